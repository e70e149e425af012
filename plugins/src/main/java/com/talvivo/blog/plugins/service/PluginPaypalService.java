package com.talvivo.blog.plugins.service;

import com.talvivo.blog.common.page.PageResult;
import com.talvivo.blog.plugins.entity.PluginPaypalConfig;

import java.util.List;

public interface PluginPaypalService {

    List<PluginPaypalConfig> listAll();

    PageResult<PluginPaypalConfig> getPage(Integer pageNum, Integer pageSize, String keyword);

    PluginPaypalConfig getDetail(Long id);

    PluginPaypalConfig create(PluginPaypalConfig config, Long userId);

    void update(PluginPaypalConfig config, Long userId);

    void delete(Long id);

    void toggleEnabled(Long id, Integer enabled);

    PluginPaypalConfig getActiveConfig();

    /**
     * 获取PayPal Access Token
     *
     * @param sandbox 是否为沙箱环境
     * @return Access Token
     */
    String getAccessToken(boolean sandbox);

    /**
     * 创建PayPal订单
     *
     * @param accessToken Access Token
     * @param amount      金额
     * @param currency    货币代码
     * @param description 订单描述
     * @return PayPal订单ID
     */
    String createPaypalOrder(String accessToken, double amount, String currency, String description);

    /**
     * 确认PayPal支付
     *
     * @param accessToken  Access Token
     * @param paypalOrderId PayPal订单ID
     * @param sandbox      是否为沙箱环境
     * @return 确认结果
     */
    String captureOrder(String accessToken, String paypalOrderId, boolean sandbox);
}
