/*
 * Serves admin REST endpoints under /admin/plugins/pingpong for managing PingPong configuration
 * records, in the same shape as the PayPal admin controller: each handler binds request data,
 * delegates to PluginPingpongService and wraps the result in Result.success. The extra
 * test-connection endpoint checks credentials taken straight from the request body without saving
 * them, and reports the outcome as a map instead of as an error.
 */
package com.talvivo.blog.plugins.controller;

import com.talvivo.blog.common.page.PageResult;
import com.talvivo.blog.common.result.Result;
import com.talvivo.blog.plugins.entity.PluginPingpongConfig;
import com.talvivo.blog.plugins.service.PluginPingpongService;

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
@RequestMapping("/admin/plugins/pingpong")
public class AdminPluginPingpongController {

    /**
     * Injected once through the constructor and used by every handler.
     */
    private final PluginPingpongService pluginPingpongService;

    @Autowired
    public AdminPluginPingpongController(PluginPingpongService pluginPingpongService) {
        this.pluginPingpongService = pluginPingpongService;
    }

    /**
     * 获取PingPong配置列表（分页）
     *
     * @param pageNum  页码
     * @param pageSize 每页数量
     * @param keyword  关键词
     * @return 分页结果
     */
    @GetMapping("/list")
    public Result<PageResult<PluginPingpongConfig>> list(
            @RequestParam(defaultValue = "1") Integer pageNum,
            @RequestParam(defaultValue = "10") Integer pageSize,
            @RequestParam(required = false) String keyword) {
        // pageNum and pageSize default to 1 and 10 when omitted; keyword is optional and may be
        // null.
        return Result.success(pluginPingpongService.getPage(pageNum, pageSize, keyword));
    }

    /**
     * 获取PingPong配置详情
     *
     * @param id 配置ID
     * @return 配置详情
     */
    @GetMapping
    public Result<PluginPingpongConfig> getDetail(@RequestParam Long id) {
        return Result.success(pluginPingpongService.getDetail(id));
    }

    /**
     * 创建PingPong支付配置
     *
     * @param config PingPong配置信息
     * @param userId 当前用户ID（从请求属性中获取）
     * @return 创建后的配置
     */
    @PostMapping
    public Result<PluginPingpongConfig> create(
            @RequestBody PluginPingpongConfig config,
            @RequestAttribute("userId") Long userId) {
        // userId comes from a required request attribute; a request without it is rejected by
        // Spring before this body runs.
        return Result.success(pluginPingpongService.create(config, userId));
    }

    /**
     * 更新PingPong支付配置
     *
     * @param id     配置ID
     * @param config PingPong配置信息
     * @param userId 当前用户ID（从请求属性中获取）
     * @return 空结果
     */
    @PutMapping("/{id}")
    public Result<Void> update(
            @PathVariable Long id,
            @RequestBody PluginPingpongConfig config,
            @RequestAttribute("userId") Long userId) {
        // Overwrites any id in the body with the path id so the service updates the record named
        // in the URL.
        config.setId(id);
        pluginPingpongService.update(config, userId);
        return Result.success();
    }

    /**
     * 删除PingPong支付配置
     *
     * @param id 配置ID
     * @return 空结果
     */
    @DeleteMapping("/{id}")
    public Result<Void> delete(@PathVariable Long id) {
        pluginPingpongService.delete(id);
        return Result.success();
    }

    /**
     * 启用/禁用PingPong配置
     *
     * @param id     配置ID
     * @param params 请求参数（包含enabled字段）
     * @return 空结果
     */
    @PatchMapping("/{id}/toggle")
    public Result<Void> toggleEnabled(@PathVariable Long id, @RequestBody Map<String, Integer> params) {
        // Returns null if the body has no enabled key; the value reaches the service as is.
        Integer enabled = params.get("enabled");
        pluginPingpongService.toggleEnabled(id, enabled);
        return Result.success();
    }

    /**
     * 获取当前激活的PingPong配置
     *
     * @return PingPong配置详情
     */
    @GetMapping("/active")
    public Result<PluginPingpongConfig> getActive() {
        return Result.success(pluginPingpongService.getActiveConfig());
    }

    /**
     * 测试PingPong连接
     *
     * @param config PingPong配置信息
     * @return 测试结果
     */
    @PostMapping("/test-connection")
    public Result<Map<String, Object>> testConnection(@RequestBody PluginPingpongConfig config) {
        // Sandbox is chosen only when mode is exactly the lowercase string sandbox; any other
        // value, including null, tests the live environment, and calling equals on the literal
        // keeps a null mode from throwing.
        boolean connected = pluginPingpongService.testConnection(
                config.getApiLoginName(),
                config.getPrivateKey(),
                config.getPartnerId(),
                "sandbox".equals(config.getMode()));
        // Both outcomes return a success Result, so callers must read the connected flag; e.g. a
        // false from the service yields connected false with the failure message.
        Map<String, Object> result = new java.util.HashMap<>();
        result.put("connected", connected);
        result.put("message", connected ? "PingPong 连接测试成功" : "PingPong 连接测试失败，请检查凭证");
        return Result.success(result);
    }
}
