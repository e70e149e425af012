/*
 * Serves GET /config/shop-config for front-end pages. It reads no request input and wraps whatever
 * ShopConfigService.getShopConfig returns in a success Result, the same call the admin shop config
 * endpoint makes.
 */
package com.talvivo.blog.admin.controller;

import com.talvivo.blog.admin.entity.ShopConfig;
import com.talvivo.blog.admin.service.ShopConfigService;
import com.talvivo.blog.common.result.Result;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 商店基础配置公共控制器
 * 提供前台页面获取商店基础配置
 */
@RestController
@RequestMapping("/config")
public class PublicShopConfigController {

    private final ShopConfigService shopConfigService;

    @Autowired
    public PublicShopConfigController(ShopConfigService shopConfigService) {
        this.shopConfigService = shopConfigService;
    }

    /**
     * 获取商店基础配置
     * @return 商店基础配置
     */
    @GetMapping("/shop-config")
    public Result<ShopConfig> getShopConfig() {
        // The service result goes into Result.success with no null check, so an absent config
        // still comes back as a success response.
        return Result.success(shopConfigService.getShopConfig());
    }
}
