/*
 * Serves GET /config/site for front-end pages. It reads no request input and wraps
 * SiteConfigService.getSiteConfig in a success Result, the same call the admin site config GET
 * endpoint makes.
 */
package com.talvivo.blog.admin.controller;

import com.talvivo.blog.admin.entity.SiteConfig;
import com.talvivo.blog.admin.service.SiteConfigService;
import com.talvivo.blog.common.result.Result;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 公开站点配置API控制器
 * 前台页面用于获取站点配置信息
 */
@RestController
@RequestMapping("/config")
public class PublicSiteConfigController {

    private final SiteConfigService siteConfigService;

    @Autowired
    public PublicSiteConfigController(SiteConfigService siteConfigService) {
        this.siteConfigService = siteConfigService;
    }

    /**
     * 获取公开站点配置
     *
     * @return 站点配置
     */
    @GetMapping("/site")
    public Result<SiteConfig> getPublicSiteConfig() {
        // There is no null check or field filtering here, so whatever SiteConfig the service
        // returns is serialized to the client as it is.
        return Result.success(siteConfigService.getSiteConfig());
    }
}
