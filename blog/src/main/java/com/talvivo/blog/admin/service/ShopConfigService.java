/*
 * Serves the single shop configuration row, fixed at primary key 1, through a Redis read-through
 * cache. getShopConfig tries the cache key, then the table, and on first access inserts a built
 * default under that key before re-reading and caching it. updateShopConfig writes the caller's
 * object over row 1, keeping the stored creation fields. It then evicts the key so its closing
 * getShopConfig call reloads from the table.
 */
package com.talvivo.blog.admin.service;

import com.talvivo.blog.admin.entity.ShopConfig;
import com.talvivo.blog.admin.mapper.ShopConfigMapper;
import com.talvivo.blog.common.cache.RedisCache;
import com.talvivo.blog.common.exception.BizException;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 商城配置 Service
 */
@Service
public class ShopConfigService {

    private static final Long CONFIG_ID = 1L;
    private static final String CACHE_KEY = "shop:config";
    /**
     * Passed as the expiry to RedisCache.set each time the cache is refilled.
     */
    private static final long CACHE_EXPIRE = 86400L;

    @Autowired
    ShopConfigMapper shopConfigMapper;

    @Autowired
    private RedisCache redisCache;

    public ShopConfig getShopConfig() {
        ShopConfig config = this.redisCache.get(CACHE_KEY, ShopConfig.class);
        if (config == null) {
            config = this.shopConfigMapper.selectOneById(CONFIG_ID);
            if (config == null) {
                config = this.buildDefault();
                this.shopConfigMapper.insertWithPk(config);
                // The row is re-read after the insert so the cached object is what the table
                // actually stored, including any column defaults.
                config = this.shopConfigMapper.selectOneById(CONFIG_ID);
            }

            this.redisCache.set(CACHE_KEY, config, CACHE_EXPIRE);
        }

        return config;
    }

    /**
     * Despite the method's name, selectAll applies no enabled filter here.
     */
    public List<ShopConfig> listEnabled() {
        return this.shopConfigMapper.selectAll();
    }

    public ShopConfig updateShopConfig(ShopConfig config) {
        ShopConfig exist = this.shopConfigMapper.selectOneById(CONFIG_ID);
        if (exist == null) {
            throw new BizException("商城配置不存在");
        } else {
            // The caller's id is replaced with CONFIG_ID, and createTime and createBy are taken
            // from the stored row, so these columns come from the database rather than from the
            // request.
            config.setId(CONFIG_ID);
            config.setUpdateTime(LocalDateTime.now());
            config.setCreateTime(exist.getCreateTime());
            config.setCreateBy(exist.getCreateBy());
            this.shopConfigMapper.update(config);
            // The eviction must happen before getShopConfig, or it would return the stale cached
            // object instead of the updated row.
            this.redisCache.delete(CACHE_KEY);
            return this.getShopConfig();
        }
    }

    private ShopConfig buildDefault() {
        // The id is preset so insertWithPk stores the default under the key that every lookup
        // uses.
        ShopConfig config = new ShopConfig();
        config.setId(CONFIG_ID);
        config.setShopName("Qanvor商城");
        config.setNavName("优选");
        config.setIndependent(0);
        config.setAccessPath("/shop");
        config.setPageTitle("Qanvor商城");
        config.setDescription("精选好物，品质生活");
        config.setStatus(1);
        config.setPayChannels("alipay,wechat");
        config.setCreateTime(LocalDateTime.now());
        config.setUpdateTime(LocalDateTime.now());
        config.setDeleted(0);
        return config;
    }
}
