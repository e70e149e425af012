/*
 * Admin endpoints under /admin/shop-config for the single shop configuration. GET returns what
 * ShopConfigService.getShopConfig yields, and PUT passes the request body to updateShopConfig and
 * returns the service's result.
 */
package com.talvivo.blog.admin.controller;

import com.talvivo.blog.admin.entity.ShopConfig;
import com.talvivo.blog.admin.service.ShopConfigService;
import com.talvivo.blog.common.result.Result;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 商店基础配置管理控制器
 * 提供商店基础配置的查询和更新功能
 */
@RestController
@RequestMapping("/admin/shop-config")
public class ShopConfigController {

    private final ShopConfigService shopConfigService;

    @Autowired
    public ShopConfigController(ShopConfigService shopConfigService) {
        this.shopConfigService = shopConfigService;
    }

    /**
     * 获取商店基础配置
     * @return 商店基础配置
     */
    @GetMapping
    public Result<ShopConfig> getShopConfig() {
        return Result.success(shopConfigService.getShopConfig());
    }

    /**
     * 更新商店基础配置
     * @param shopConfig 商店基础配置
     * @return 更新后的配置
     */
    @PutMapping
    public Result<ShopConfig> updateShopConfig(@RequestBody ShopConfig shopConfig) {
        // The body goes to the service unchanged, and no id is taken from the path. Which record
        // gets written is therefore decided by the service and by any id in the JSON.
        return Result.success(shopConfigService.updateShopConfig(shopConfig));
    }
}
