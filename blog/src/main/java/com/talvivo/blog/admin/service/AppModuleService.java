/*
 * Manages application module rows and seeds five defaults when the table is empty. Toggling a
 * module also mirrors the shop module's flag into the single site-config row (ID 1) and evicts the
 * "site:config" Redis key, so readers of the cached site config pick up the change. Module lookups
 * load the whole table and filter in memory.
 */
package com.talvivo.blog.admin.service;

import com.talvivo.blog.admin.entity.AppModule;
import com.talvivo.blog.admin.entity.SiteConfig;
import com.talvivo.blog.admin.mapper.AppModuleMapper;
import com.talvivo.blog.admin.mapper.SiteConfigMapper;
import com.talvivo.blog.common.cache.RedisCache;
import com.talvivo.blog.common.exception.BizException;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 应用模块管理 Service
 *
 * <p>提供应用模块的查询、启用/禁用以及默认模块初始化能力。
 * 商城模块启用状态同步到站点配置。
 *
 * @see com.talvivo.blog.admin.entity.AppModule
 * @see com.talvivo.blog.admin.mapper.AppModuleMapper
 */
@Service
public class AppModuleService {

    /** 博客模块标识 */
    public static final String BLOG_MODULE_KEY = "blog";

    /** 商城模块标识 */
    public static final String SHOP_MODULE_KEY = "shop";

    /** 会员卡模块标识（可选模块） */
    public static final String MMS_MODULE_KEY = "mms";

    /** 论坛模块标识（可选模块） */
    public static final String FORUM_MODULE_KEY = "forum";

    /** 站点配置唯一行 ID */
    private static final Long SITE_CONFIG_ID = 1L;

    @Autowired
    private AppModuleMapper appModuleMapper;

    @Autowired
    private SiteConfigMapper siteConfigMapper;

    @Autowired
    private RedisCache redisCache;

    /**
     * 查询所有模块
     *
     * @return 所有模块列表
     */
    public List<AppModule> listAll() {
        // No ordering is applied here, so rows come back in whatever order the database returns.
        return appModuleMapper.selectAll();
    }

    /**
     * 根据模块标识获取模块
     *
     * @param moduleKey 模块唯一标识
     * @return 模块信息，不存在时返回 null
     */
    public AppModule getByKey(String moduleKey) {
        // Every row is loaded and filtered in Java. The first matching row wins, and moduleKey
        // must be non-null because equals is called on it.
        List<AppModule> list = appModuleMapper.selectAll();
        return list.stream()
                .filter(m -> moduleKey.equals(m.getModuleKey()))
                .findFirst()
                .orElse(null);
    }

    /**
     * 切换模块启用状态
     *
     * <p>博客模块（blog）不可关闭。
     * 商城模块（shop）启用状态同步到站点配置的 shopEnabled。
     *
     * @param id      模块 ID
     * @param enabled 启用状态（0=禁用 1=启用）
     * @throws BizException 博客模块关闭或模块不存在时抛出
     */
    public void toggleEnabled(Long id, Integer enabled) {
        AppModule module = appModuleMapper.selectOneById(id);
        if (module == null) {
            throw new BizException("模块不存在");
        }
        // Only an explicit 0 is rejected for the blog module, so a null or any other value is
        // still written to it.
        if (BLOG_MODULE_KEY.equals(module.getModuleKey()) && enabled != null && enabled == 0) {
            throw new BizException("博客模块不可关闭");
        }
        // The value is stored as given, with no range check.
        module.setEnabled(enabled);
        module.setUpdateTime(LocalDateTime.now());
        appModuleMapper.update(module);

        // 商城模块同步到站点配置的 shopEnabled
        if (SHOP_MODULE_KEY.equals(module.getModuleKey())) {
            // The module update has already been written by this point. If site-config row 1 is
            // absent, the shop flag is simply not mirrored.
            SiteConfig config = siteConfigMapper.selectOneById(SITE_CONFIG_ID);
            if (config != null) {
                // A null flag becomes 0 here. For example, toggleEnabled(shopId, null) stores null
                // on the module but 0 in shopEnabled.
                config.setShopEnabled(enabled != null ? enabled : 0);
                config.setUpdateTime(LocalDateTime.now());
                siteConfigMapper.update(config);
                // Evicting the cached site config makes the next reader reload it with the new
                // shopEnabled value.
                redisCache.delete("site:config");
            }
        }
    }

    /**
     * 初始化默认模块
     *
     * <p>仅当表中无数据时执行，插入博客（默认启用）以及商城、会员卡、CRM、论坛（默认禁用）。
     */
    public void initDefaultModules() {
        List<AppModule> existing = appModuleMapper.selectAll();
        // Seeding is all-or-nothing: a single existing row skips all five defaults.
        if (!existing.isEmpty()) {
            return;
        }

        LocalDateTime now = LocalDateTime.now();
        // Only the blog module starts enabled. Sort orders run 100, 80, 60, 40 and 30. The CRM key
        // is a bare "crm" literal with no constant.
        List<AppModule> defaults = List.of(
                buildModule("博客", BLOG_MODULE_KEY, 1, "博客文章发布与管理，支持 Markdown 与富文本双模式编辑", 0L, 100),
                buildModule("商城", SHOP_MODULE_KEY, 0, "在线商城模块，支持商品管理、订单处理与多种支付方式", 1L, 80),
                buildModule("会员卡", MMS_MODULE_KEY, 0, "会员体系模块，支持会员充值、消费记录与余额管理", 2L, 60),
                buildModule("CRM", "crm", 0, "客户关系管理模块，支持客户信息管理、跟进记录与销售漏斗分析", 3L, 40),
                buildModule("论坛", FORUM_MODULE_KEY, 0, "社区论坛模块，支持板块管理、帖子发布、评论互动与内容审核", 4L, 30)
        );

        // All seeded rows share one timestamp, taken once before the loop.
        for (AppModule m : defaults) {
            m.setCreateTime(now);
            m.setUpdateTime(now);
            appModuleMapper.insert(m);
        }
    }

    // ── 辅助 ──

    private AppModule buildModule(String name, String moduleKey, int enabled,
                                   String description, long coverImageOrder, int sortOrder) {
        AppModule m = new AppModule();
        m.setName(name);
        m.setModuleKey(moduleKey);
        m.setEnabled(enabled);
        m.setDescription(description);
        // The cover image starts as an empty string rather than null.
        m.setCoverImage("");
        m.setSortOrder(sortOrder);
        return m;
    }
}
