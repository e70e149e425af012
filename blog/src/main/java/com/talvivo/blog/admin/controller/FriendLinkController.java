/*
 * Admin endpoints for friend links: full and enabled-only lists, detail, create, update, delete
 * and an enabled toggle, each delegating to FriendLinkService and wrapping the outcome in Result.
 * The operation-log aspect records create, update and delete, and skips the GET and PATCH
 * handlers.
 */
package com.talvivo.blog.admin.controller;

import com.talvivo.blog.admin.entity.FriendLink;
import com.talvivo.blog.admin.service.FriendLinkService;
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
import org.springframework.web.bind.annotation.RestController;

/**
 * 友情链接管理 Controller
 */
@RestController
@RequestMapping("/admin/friend-links")
public class FriendLinkController {

    private final FriendLinkService friendLinkService;

    @Autowired
    public FriendLinkController(FriendLinkService friendLinkService) {
        this.friendLinkService = friendLinkService;
    }

    /**
     * 获取所有友情链接(后台管理)
     */
    @GetMapping
    public Result<List<FriendLink>> list() {
        // Returns every link, whereas listEnabled delegates to the service's enabled-only query.
        return Result.success(friendLinkService.list());
    }

    /**
     * 获取启用的友情链接列表
     */
    @GetMapping("/enabled")
    public Result<List<FriendLink>> listEnabled() {
        return Result.success(friendLinkService.listEnabled());
    }

    /**
     * 获取友情链接详情
     */
    @GetMapping("/{id}")
    public Result<FriendLink> getDetail(@PathVariable Long id) {
        return Result.success(friendLinkService.getDetail(id));
    }

    /**
     * 新增友情链接
     */
    @PostMapping
    public Result<FriendLink> create(@RequestBody FriendLink link) {
        return Result.success(friendLinkService.create(link));
    }

    /**
     * 更新友情链接
     */
    @PutMapping("/{id}")
    public Result<Void> update(@PathVariable Long id, @RequestBody FriendLink link) {
        // The path id overwrites any id in the body, so the update targets the record named in the
        // URL.
        link.setId(id);
        friendLinkService.update(link);
        return Result.success();
    }

    /**
     * 删除友情链接
     */
    @DeleteMapping("/{id}")
    public Result<Void> delete(@PathVariable Long id) {
        // Logged as delete, with businessId taken from this path id unless the returned Result
        // declares a numeric id field.
        friendLinkService.delete(id);
        return Result.success();
    }

    /**
     * 切换启用/禁用状态
     */
    @PatchMapping("/{id}/toggle")
    public Result<Void> toggleEnabled(@PathVariable Long id, @RequestBody Map<String, Integer> params) {
        // A body without an enabled key passes null to the service, since nothing here checks it.
        Integer enabled = params.get("enabled");
        friendLinkService.toggleEnabled(id, enabled);
        return Result.success();
    }
}
