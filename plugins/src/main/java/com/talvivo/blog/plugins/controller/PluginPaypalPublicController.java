/*
 * Gives shop front ends one endpoint that starts a PayPal checkout: it fetches an access token,
 * settles the currency and asks the service to create a PayPal order whose description carries the
 * internal order id. Any exception along the way is turned into an error Result carrying its
 * message.
 */
package com.talvivo.blog.plugins.controller;

import com.talvivo.blog.common.result.Result;
import com.talvivo.blog.plugins.service.PluginPaypalService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * PayPal公开API控制器
 * 用于前端创建PayPal订单
 */
@RestController
@RequestMapping("/shop/plugins/paypal")
public class PluginPaypalPublicController {

    private final PluginPaypalService pluginPaypalService;

    @Autowired
    public PluginPaypalPublicController(PluginPaypalService pluginPaypalService) {
        this.pluginPaypalService = pluginPaypalService;
    }

    /**
     * 创建PayPal订单
     *
     * @param amount  支付金额
     * @param orderId 内部订单ID
     * @param currency 货币代码（默认取当前PayPal配置的货币，未配置时为USD）
     * @return PayPal订单ID等信息
     */
    @PostMapping("/create-order")
    public Result<Map<String, String>> createOrder(
            @RequestParam double amount,
            @RequestParam String orderId,
            @RequestParam(required = false) String currency) {
        try {
            // The token is requested for the sandbox environment on every call, regardless of the
            // active configuration.
            String accessToken = pluginPaypalService.getAccessToken(true);
            // Currency resolves in order: request parameter, then the active configuration's
            // currency, then USD; e.g. no parameter and a configured currency of null gives USD.
            if (currency == null) {
                currency = pluginPaypalService.getActiveConfig().getCurrency();
            }
            String paypalOrderId = pluginPaypalService.createPaypalOrder(
                    accessToken, amount, currency != null ? currency : "USD",
                    "Order: " + orderId);

            Map<String, String> result = new java.util.HashMap<>();
            result.put("paypalOrderId", paypalOrderId);
            result.put("message", "请在PayPal页面完成支付");
            return Result.success(result);
        } catch (Exception e) {
            return Result.error(e.getMessage());
        }
    }
}
