/*
 * Keeps one site configuration row with fixed id 1, cached in Redis under a single key.
 * getSiteConfig fills the cache on a miss and creates a default row the first time the table has
 * none. updateSiteConfig overwrites row 1, then evicts the key so the object it returns comes from
 * a fresh table read rather than from the cache.
 */
package com.talvivo.blog.admin.service;

import com.talvivo.blog.admin.entity.SiteConfig;
import com.talvivo.blog.admin.mapper.SiteConfigMapper;
import com.talvivo.blog.common.cache.RedisCache;
import com.talvivo.blog.common.exception.BizException;

import java.time.LocalDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 站点配置服务类
 */
@Service
public class SiteConfigService {

    private static final Long CONFIG_ID = 1L;
    private static final String CACHE_KEY = "site:config";
    private static final long CACHE_EXPIRE = 86400L;

    @Autowired
    private SiteConfigMapper siteConfigMapper;

    @Autowired
    private RedisCache redisCache;

    /**
     * 获取站点配置（缺失时写入默认配置，结果缓存到 Redis）
     */
    public SiteConfig getSiteConfig() {
        // The flow is Redis, then the table, then an inserted default on first access.
        SiteConfig config = this.redisCache.get(CACHE_KEY, SiteConfig.class);
        if (config == null) {
            config = this.siteConfigMapper.selectOneById(CONFIG_ID);
            if (config == null) {
                config = this.buildDefault();
                this.siteConfigMapper.insertWithPk(config);
                // The row is re-read after insertWithPk so the cached copy is the stored row
                // rather than the in-memory default.
                config = this.siteConfigMapper.selectOneById(CONFIG_ID);
            }

            // CACHE_EXPIRE keeps the entry for one day, unless updateSiteConfig evicts it earlier.
            this.redisCache.set(CACHE_KEY, config, CACHE_EXPIRE);
        }

        return config;
    }

    /**
     * 更新站点配置（固定主键，保留创建信息与删除标记）
     */
    public SiteConfig updateSiteConfig(SiteConfig config) {
        SiteConfig exist = this.siteConfigMapper.selectOneById(CONFIG_ID);
        if (exist == null) {
            throw new BizException("站点配置不存在");
        } else {
            // The caller's id is ignored, and createTime, createBy and deleted are copied from the
            // stored row, so the written values for these columns come from the database.
            config.setId(CONFIG_ID);
            config.setUpdateTime(LocalDateTime.now());
            config.setCreateTime(exist.getCreateTime());
            config.setCreateBy(exist.getCreateBy());
            config.setDeleted(exist.getDeleted());
            this.siteConfigMapper.update(config);
            // Evicting before getSiteConfig forces that call to read the updated row and cache it
            // again.
            this.redisCache.delete(CACHE_KEY);
            return this.getSiteConfig();
        }
    }

    /**
     * 构建默认配置
     */
    private SiteConfig buildDefault() {
        // Optional text fields default to empty strings rather than null, while the registration
        // and shop switches default to 1. The id is set so insertWithPk writes the row under
        // CONFIG_ID.
        SiteConfig config = new SiteConfig();
        config.setId(CONFIG_ID);
        config.setSiteName("Qanvor博客");
        config.setSiteTitle("Qanvor博客 - 一个基于 SpringBoot 的个人博客系统");
        config.setDomain("");
        config.setContactPhone("");
        config.setWechat("");
        config.setEmail("");
        config.setQq("");
        config.setLogo("");
        config.setIcon("");
        config.setRegistrationEnabled(1);
        config.setAdminRoute("/sys-manager/admin");
        config.setBeianNo("");
        config.setGonganBeianNo("");
        config.setDescription("");
        config.setAdminName("Talvivo 管理后台");
        config.setShopEnabled(1);
        config.setMediaWechat("");
        config.setMediaDouyin("");
        config.setMediaXiaohongshu("");
        config.setCreateTime(LocalDateTime.now());
        config.setUpdateTime(LocalDateTime.now());
        config.setDeleted(0);
        return config;
    }
}
