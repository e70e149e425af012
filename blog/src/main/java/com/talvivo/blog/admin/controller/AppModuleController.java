/*
 * Admin endpoints for app modules: listing first makes sure the default modules are seeded and
 * then returns every module, and toggle sets one module's enabled value from a JSON body.
 */
package com.talvivo.blog.admin.controller;

import com.talvivo.blog.admin.entity.AppModule;
import com.talvivo.blog.admin.service.AppModuleService;
import com.talvivo.blog.common.result.Result;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * APP 模块管理 Admin Controller
 */
@RestController
@RequestMapping("/admin/app-modules")
public class AppModuleController {

    private final AppModuleService appModuleService;

    @Autowired
    public AppModuleController(AppModuleService appModuleService) {
        this.appModuleService = appModuleService;
    }

    /**
     * 获取所有模块 (admin)
     */
    @GetMapping
    public Result<List<AppModule>> list() {
        // 确保默认模块已初始化
        appModuleService.initDefaultModules();
        // initDefaultModules runs on every list request before listAll, so even the first call
        // returns the seeded defaults.
        return Result.success(appModuleService.listAll());
    }

    /**
     * 切换模块启用/禁用
     */
    @PatchMapping("/{id}/toggle")
    public Result<Void> toggle(@PathVariable Long id, @RequestBody Map<String, Integer> params) {
        // The body must hold an enabled key, as in {"enabled": 0}; without it a RuntimeException
        // is thrown before the service is called.
        Integer enabled = params.get("enabled");
        if (enabled == null) {
            throw new RuntimeException("enabled 参数不能为空");
        }
        // PATCH handlers fall outside the operation-log aspect's pointcut, so toggles are not
        // logged.
        appModuleService.toggleEnabled(id, enabled);
        return Result.success();
    }
}
