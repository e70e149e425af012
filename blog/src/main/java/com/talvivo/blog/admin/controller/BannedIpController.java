/*
 * Admin endpoints for banned IP entries: list, detail, create, update, delete, enabled toggle and
 * a cache refresh. Each handler passes its input to BannedIpService and wraps the outcome in
 * Result. The POST, PUT and DELETE handlers are picked up by the operation-log aspect and recorded
 * as create, update or delete, while GET and PATCH ones are not.
 */
package com.talvivo.blog.admin.controller;

import com.talvivo.blog.admin.entity.BannedIp;
import com.talvivo.blog.admin.service.BannedIpService;
import com.talvivo.blog.common.result.Result;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 封禁IP管理 Controller（Admin端）
 */
@RestController
@RequestMapping("/admin/banned-ips")
public class BannedIpController {

    private final BannedIpService bannedIpService;

    @Autowired
    public BannedIpController(BannedIpService bannedIpService) {
        this.bannedIpService = bannedIpService;
    }

    /**
     * 获取封禁IP列表
     */
    @GetMapping
    public Result<List<BannedIp>> list(@RequestParam(required = false) String keyword) {
        // keyword is optional, and a missing value reaches the service as null.
        return Result.success(bannedIpService.list(keyword));
    }

    /**
     * 获取封禁IP详情
     */
    @GetMapping("/{id}")
    public Result<BannedIp> getDetail(@PathVariable Long id) {
        return Result.success(bannedIpService.getDetail(id));
    }

    /**
     * 新增封禁IP
     */
    @PostMapping
    public Result<BannedIp> create(@RequestBody BannedIp bannedIp) {
        return Result.success(bannedIpService.create(bannedIp));
    }

    /**
     * 更新封禁IP
     */
    @PutMapping("/{id}")
    public Result<Void> update(@PathVariable Long id, @RequestBody BannedIp bannedIp) {
        // The path id overwrites any id in the body, so the update always targets the record named
        // in the URL.
        bannedIp.setId(id);
        bannedIpService.update(bannedIp);
        return Result.success();
    }

    /**
     * 删除封禁IP
     */
    @DeleteMapping("/{id}")
    public Result<Void> delete(@PathVariable Long id) {
        // Logged as delete. Unless the returned Result declares a numeric id field, the aspect
        // takes this path id as the businessId.
        bannedIpService.delete(id);
        return Result.success();
    }

    /**
     * 切换启用/禁用
     */
    @PatchMapping("/{id}/toggle")
    public Result<Void> toggleEnabled(@PathVariable Long id,
                                       @RequestBody Map<String, Integer> params) {
        // A body without an enabled key passes null straight to the service.
        bannedIpService.toggleEnabled(id, params.get("enabled"));
        return Result.success();
    }

    /**
     * 刷新缓存
     */
    @PostMapping("/refresh")
    public Result<Void> refreshCache() {
        // Mapped as POST, so the aspect logs this as a create action whose content is just
        // BannedIp.create, since there are no arguments.
        bannedIpService.refreshCache();
        return Result.success();
    }
}
