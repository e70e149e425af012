/*
 * Receives PayPal webhook calls and offers a connection check. The webhook handler parses the raw
 * body as JSON, logs its event_type and acknowledges; it changes no order or configuration state.
 * The test endpoint counts a connection as working when the service hands back an access token
 * without throwing.
 */
package com.talvivo.blog.plugins.controller;

import com.talvivo.blog.common.result.Result;
import com.talvivo.blog.plugins.service.PluginPaypalService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/shop/plugins/paypal/webhook")
public class PluginPaypalWebhookController {

    private final PluginPaypalService pluginPaypalService;

    @Autowired
    public PluginPaypalWebhookController(PluginPaypalService pluginPaypalService) {
        this.pluginPaypalService = pluginPaypalService;
    }

    /**
     * 接收PayPal支付回调
     */
    @PostMapping
    public Result<Void> receiveWebhook(@RequestBody String body) {
        try {
            // Invalid JSON throws here and comes back as an error Result; a body without
            // event_type gives an empty string, because path yields a missing node whose text is
            // empty.
            com.fasterxml.jackson.databind.JsonNode node = new com.fasterxml.jackson.databind.ObjectMapper().readTree(body);
            String eventType = node.path("event_type").asText();
            System.out.println("[PayPal Webhook] Received event: " + eventType);
            return Result.success();
        } catch (Exception e) {
            return Result.error("处理PayPal回调失败: " + e.getMessage());
        }
    }

    /**
     * 测试PayPal连接
     *
     * @param sandbox 是否为沙箱环境
     * @return 测试结果
     */
    @GetMapping("/test-connection")
    public Result<Map<String, Object>> testConnection(@RequestParam(defaultValue = "true") boolean sandbox) {
        try {
            pluginPaypalService.getAccessToken(sandbox);
            Map<String, Object> result = new java.util.HashMap<>();
            result.put("connected", true);
            result.put("message", sandbox ? "沙箱环境连接成功" : "正式环境连接成功");
            return Result.success(result);
        } catch (Exception e) {
            // Failures carry code 500 and the exception message; when the parameter is omitted the
            // check targets the sandbox environment.
            return Result.error(500, e.getMessage());
        }
    }
}
