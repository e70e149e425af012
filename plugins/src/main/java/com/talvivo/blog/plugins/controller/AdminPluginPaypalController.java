/*
 * Exposes admin REST endpoints under /admin/plugins/paypal to list, read, create, update, delete
 * and toggle PayPal configuration records, and to fetch the active one. Each handler only binds
 * HTTP input, passes it to the injected PluginPaypalService and wraps the return value in
 * Result.success, so validation, persistence and error handling sit in the service. Create and
 * update also forward the userId request attribute, which an earlier step of the request must set.
 */
package com.talvivo.blog.plugins.controller;

import com.talvivo.blog.common.page.PageResult;
import com.talvivo.blog.common.result.Result;
import com.talvivo.blog.plugins.entity.PluginPaypalConfig;
import com.talvivo.blog.plugins.service.PluginPaypalService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/admin/plugins/paypal")
public class AdminPluginPaypalController {

    /**
     * Set once by constructor injection and shared by every handler; the controller keeps no other
     * state.
     */
    private final PluginPaypalService pluginPaypalService;

    @Autowired
    public AdminPluginPaypalController(PluginPaypalService pluginPaypalService) {
        this.pluginPaypalService = pluginPaypalService;
    }

    /**
     * 获取PayPal配置列表（分页）
     *
     * @param pageNum  页码
     * @param pageSize 每页数量
     * @param keyword  关键词
     * @return 分页结果
     */
    @GetMapping("/list")
    public Result<PageResult<PluginPaypalConfig>> list(
            @RequestParam(defaultValue = "1") Integer pageNum,
            @RequestParam(defaultValue = "10") Integer pageSize,
            @RequestParam(required = false) String keyword) {
        // Omitted pageNum and pageSize fall back to 1 and 10; keyword may be null, and how it
        // filters is decided by the service.
        return Result.success(pluginPaypalService.getPage(pageNum, pageSize, keyword));
    }

    /**
     * 获取PayPal配置详情
     *
     * @param id 配置ID
     * @return 配置详情
     */
    @GetMapping
    public Result<PluginPaypalConfig> getDetail(@RequestParam Long id) {
        // Reached as a GET on the base path with a query parameter, e.g.
        // /admin/plugins/paypal?id=5, so it does not collide with the /list and /active paths.
        return Result.success(pluginPaypalService.getDetail(id));
    }

    /**
     * 创建PayPal支付配置
     *
     * @param config PayPal配置信息
     * @param userId 当前用户ID（从请求属性中获取）
     * @return 创建后的配置
     */
    @PostMapping
    public Result<PluginPaypalConfig> create(
            @RequestBody PluginPaypalConfig config,
            @RequestAttribute("userId") Long userId) {
        // The userId attribute is required by default, so Spring rejects a request that lacks it
        // before this method runs.
        return Result.success(pluginPaypalService.create(config, userId));
    }

    /**
     * 更新PayPal支付配置
     *
     * @param id     配置ID
     * @param config PayPal配置信息
     * @param userId 当前用户ID（从请求属性中获取）
     * @return 空结果
     */
    @PutMapping("/{id}")
    public Result<Void> update(
            @PathVariable Long id,
            @RequestBody PluginPaypalConfig config,
            @RequestAttribute("userId") Long userId) {
        // The id from the URL overwrites any id sent in the body, so the record updated is the one
        // named in the path.
        config.setId(id);
        pluginPaypalService.update(config, userId);
        return Result.success();
    }

    /**
     * 删除PayPal支付配置
     *
     * @param id 配置ID
     * @return 空结果
     */
    @DeleteMapping("/{id}")
    public Result<Void> delete(@PathVariable Long id) {
        pluginPaypalService.delete(id);
        return Result.success();
    }

    /**
     * 启用/禁用PayPal配置
     *
     * @param id     配置ID
     * @param params 请求参数（包含enabled字段）
     * @return 空结果
     */
    @PatchMapping("/{id}/toggle")
    public Result<Void> toggleEnabled(@PathVariable Long id, @RequestBody Map<String, Integer> params) {
        // Yields null when the body has no enabled key; the value is passed on unchecked, so the
        // service decides what null or values other than 0 and 1 mean.
        Integer enabled = params.get("enabled");
        pluginPaypalService.toggleEnabled(id, enabled);
        return Result.success();
    }

    /**
     * 获取当前激活的PayPal配置
     *
     * @return PayPal配置详情
     */
    @GetMapping("/active")
    public Result<PluginPaypalConfig> getActive() {
        return Result.success(pluginPaypalService.getActiveConfig());
    }
}
