/*
 * Public read-only route to the same module list at /app-modules/list, seeding defaults through
 * the service before returning the modules.
 */
package com.talvivo.blog.admin.controller;

import com.talvivo.blog.admin.entity.AppModule;
import com.talvivo.blog.admin.service.AppModuleService;
import com.talvivo.blog.common.result.Result;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * APP 模块公共查询 Controller
 * 公开端点
 */
@RestController
@RequestMapping("/app-modules")
public class AppModulePublicController {

    private final AppModuleService appModuleService;

    @Autowired
    public AppModulePublicController(AppModuleService appModuleService) {
        this.appModuleService = appModuleService;
    }

    /**
     * 获取所有 APP 模块 (public)
     */
    @GetMapping("/list")
    public Result<List<AppModule>> list() {
        // 确保默认模块已初始化
        appModuleService.initDefaultModules();
        // The seed-then-listAll sequence is the same as in the admin list; any filtering of
        // disabled modules is left to listAll.
        return Result.success(appModuleService.listAll());
    }
}
