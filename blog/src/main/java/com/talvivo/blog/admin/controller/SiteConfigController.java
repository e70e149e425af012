/*
 * Admin endpoints under /admin/site-config for the global site configuration. GET returns
 * SiteConfigService.getSiteConfig, and PUT passes the request body to updateSiteConfig and wraps
 * the returned config in a success Result.
 */
package com.talvivo.blog.admin.controller;

import com.talvivo.blog.admin.entity.SiteConfig;
import com.talvivo.blog.admin.service.SiteConfigService;
import com.talvivo.blog.common.result.Result;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 管理后台站点配置API控制器
 * 用于获取和更新站点配置
 */
@RestController
@RequestMapping("/admin/site-config")
public class SiteConfigController {

    private final SiteConfigService siteConfigService;

    @Autowired
    public SiteConfigController(SiteConfigService siteConfigService) {
        this.siteConfigService = siteConfigService;
    }

    /**
     * 获取全局站点配置
     *
     * @return 站点配置对象
     */
    @GetMapping
    public Result<SiteConfig> getSiteConfig() {
        return Result.success(siteConfigService.getSiteConfig());
    }

    /**
     * 更新全局站点配置
     *
     * @param siteConfig 站点配置对象
     * @return 更新后的站点配置
     */
    @PutMapping
    public Result<SiteConfig> updateSiteConfig(@RequestBody SiteConfig siteConfig) {
        // No validation or id binding happens here. The deserialized SiteConfig goes straight to
        // the service, and what the service returns is sent back.
        return Result.success(siteConfigService.updateSiteConfig(siteConfig));
    }
}
