/*
 * Manages stored PayPal configuration rows and calls the PayPal REST API with them. The list,
 * page, detail, create, update, delete and toggle methods read and write rows through the injected
 * mapper, and create and update run validate first. Payment calls go in a fixed order:
 * getAccessToken picks the first enabled row and exchanges its client ID and secret for a bearer
 * token, createPaypalOrder uses that token to open an order and returns its id, and captureOrder
 * takes the token and that id to capture the payment. One RestTemplate and one ObjectMapper, held
 * per service instance, serve every HTTP call and JSON parse.
 */
package com.talvivo.blog.plugins.service.impl;

import cn.hutool.core.util.StrUtil;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mybatisflex.core.paginate.Page;
import com.mybatisflex.core.query.QueryWrapper;
import com.mybatisflex.spring.service.impl.ServiceImpl;
import com.talvivo.blog.common.exception.BizException;
import com.talvivo.blog.common.page.PageResult;
import com.talvivo.blog.plugins.entity.PluginPaypalConfig;
import com.talvivo.blog.plugins.mapper.PluginPaypalConfigMapper;
import com.talvivo.blog.plugins.service.PluginPaypalService;

import io.micrometer.common.util.StringUtils;

import java.time.LocalDateTime;
import java.util.Base64;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * PayPal 支付配置 Service 实现
 */
@Service
public class PluginPaypalServiceImpl extends ServiceImpl<PluginPaypalConfigMapper, PluginPaypalConfig> implements PluginPaypalService {

    /**
     * Each URL is the configured base URL plus a fixed API path, joined when Spring injects the
     * property, so the property must be present or the bean cannot be created.
     */
    @Value("${blog.paypal.sandbox-base-url}/v1/oauth2/token")
    private String SANDBOX_TOKEN_URL;
    @Value("${blog.paypal.live-base-url}/v1/oauth2/token")
    private String LIVE_TOKEN_URL;
    @Value("${blog.paypal.sandbox-base-url}/v2/checkout/orders")
    private String SANDBOX_ORDER_URL;
    @Value("${blog.paypal.live-base-url}/v2/checkout/orders")
    private String LIVE_ORDER_URL;
    /**
     * Holds the same orders path as the order URL; captureOrder adds "/{orderId}/capture" to it at
     * call time.
     */
    @Value("${blog.paypal.sandbox-base-url}/v2/checkout/orders")
    private String SANDBOX_CAPTURE_URL;
    @Value("${blog.paypal.live-base-url}/v2/checkout/orders")
    private String LIVE_CAPTURE_URL;

    /**
     * Built here instead of injected, so these calls use a default RestTemplate and ObjectMapper
     * with no shared settings.
     */
    private final RestTemplate restTemplate = new RestTemplate();
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Autowired
    private PluginPaypalConfigMapper configMapper;

    @Override
    public List<PluginPaypalConfig> listAll() {
        // Unlike getPage, this applies no deleted filter and no keyword filter, and it sorts by
        // sort_order descending, then id ascending.
        return configMapper.selectListByQuery(
                QueryWrapper.create()
                        .orderBy("sort_order", false)
                        .orderBy("id", true)
        );
    }

    @Override
    public PageResult<PluginPaypalConfig> getPage(Integer pageNum, Integer pageSize, String keyword) {
        // Page number and size fall back when null or below 1, so pageNum=-3 with pageSize=null
        // gives pn=1 and ps=10.
        int pn = (pageNum != null && pageNum >= 1) ? pageNum : 1;
        int ps = (pageSize != null && pageSize >= 1) ? pageSize : 10;
        QueryWrapper query = new QueryWrapper();
        query.eq("deleted", 0);
        // The predicate is applied to the keyword, so a null or blank keyword adds no name filter
        // and every undeleted row is paged.
        query.like("config_name", keyword, StringUtils::isNotBlank);
        query.orderBy("sort_order", false);
        query.orderBy("id", false);
        Page<PluginPaypalConfig> pageList = configMapper.paginate(pn, ps, query);
        // The row total is cast to int to fit PageResult.
        return new PageResult<>(pageList.getRecords(), (int) pageList.getTotalRow(), pn, ps);
    }

    @Override
    public PluginPaypalConfig getDetail(Long id) {
        PluginPaypalConfig config = configMapper.selectOneById(id);
        if (config == null) {
            throw new BizException("PayPal配置不存在");
        }
        return config;
    }

    @Override
    public PluginPaypalConfig create(PluginPaypalConfig config, Long userId) {
        validate(config);
        // Only null fields get defaults, so an explicit enabled=0 or sortOrder=5 from the caller
        // is kept.
        if (config.getEnabled() == null) config.setEnabled(1);
        if (config.getSortOrder() == null) config.setSortOrder(0);
        LocalDateTime now = LocalDateTime.now();
        config.setCreateTime(now);
        config.setUpdateTime(now);
        config.setCreateBy(userId);
        config.setUpdateBy(userId);
        configMapper.insert(config);
        return config;
    }

    @Override
    public void update(PluginPaypalConfig config, Long userId) {
        // The existence check comes before validation, so an unknown id fails with "not found"
        // even when the fields are also invalid.
        PluginPaypalConfig exist = configMapper.selectOneById(config.getId());
        if (exist == null) {
            throw new BizException("PayPal配置不存在");
        }
        validate(config);
        config.setUpdateTime(LocalDateTime.now());
        config.setUpdateBy(userId);
        configMapper.update(config);
    }

    @Override
    public void delete(Long id) {
        PluginPaypalConfig exist = configMapper.selectOneById(id);
        if (exist == null) {
            throw new BizException("PayPal配置不存在");
        }
        // Looking the row up first makes a missing id raise BizException instead of silently
        // deleting nothing.
        configMapper.deleteById(id);
    }

    @Override
    public void toggleEnabled(Long id, Integer enabled) {
        PluginPaypalConfig config = configMapper.selectOneById(id);
        if (config == null) {
            throw new BizException("PayPal配置不存在");
        }
        config.setEnabled(enabled);
        config.setUpdateTime(LocalDateTime.now());
        configMapper.update(config);
    }

    @Override
    public PluginPaypalConfig getActiveConfig() {
        List<PluginPaypalConfig> list = configMapper.selectEnabled();
        // Returns the first row the mapper gives back, or null when no row is enabled.
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public String getAccessToken(boolean sandbox) {
        // The sandbox flag comes from the caller, not from the stored mode field. Credentials are
        // checked here and not in validate, so a saved row with a blank ID or secret fails only
        // when a token is requested.
        PluginPaypalConfig config = getActiveConfig();
        if (config == null) {
            throw new BizException("未配置PayPal支付信息，请先在后台配置");
        }
        if (StrUtil.isBlank(config.getClientId()) || StrUtil.isBlank(config.getClientSecret())) {
            throw new BizException("PayPal Client ID 或 Client Secret 未配置");
        }
        return fetchAccessToken(config.getClientId(), config.getClientSecret(), sandbox);
    }

    @Override
    public String createPaypalOrder(String accessToken, double amount, String currency, String description) {
        String url = accessToken.contains("sandbox") ? SANDBOX_ORDER_URL : LIVE_ORDER_URL;
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("Authorization", "Bearer " + accessToken);

        // The JSON is built by hand with one purchase unit and intent CAPTURE. The amount is
        // formatted to two decimals, so 9.5 becomes "9.50", and currency and description go
        // through escapeJson to keep the string valid.
        String body = "{\"intent\":\"CAPTURE\""
                + ",\"purchase_units\":[{\"amount\":{\"currency_code\":\"" + escapeJson(currency) + "\",\"value\":\""
                + String.format("%.2f", amount)
                + "\"},\"description\":\"" + escapeJson(description) + "\"}]"
                + ",\"application_context\":{\"return_url\":\"https://example.com/paypal/success\",\"cancel_url\":\"https://example.com/paypal/cancel\"}}";

        HttpEntity<String> entity = new HttpEntity<>(body, headers);
        ResponseEntity<String> response = restTemplate.postForEntity(url, entity, String.class);

        if (response.getStatusCode().is2xxSuccessful() && response.getBody() != null) {
            try {
                JsonNode node = objectMapper.readTree(response.getBody());
                // path() returns a missing node instead of null, so a success body with no "id"
                // field yields an empty string rather than an exception.
                return node.path("id").asText();
            } catch (Exception e) {
                throw new BizException("解析PayPal响应失败: " + e.getMessage());
            }
        }
        throw new BizException("创建PayPal订单失败: " + response.getStatusCode());
    }

    @Override
    public String captureOrder(String accessToken, String paypalOrderId, boolean finalCapture) {
        // The order id is placed in the URL path, and the body sends only the final_capture flag.
        String url = SANDBOX_CAPTURE_URL + "/" + paypalOrderId + "/capture";

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("Authorization", "Bearer " + accessToken);

        String body = "{\"final_capture\":" + finalCapture + "}";
        HttpEntity<String> entity = new HttpEntity<>(body, headers);
        ResponseEntity<String> response = restTemplate.postForEntity(url, entity, String.class);

        if (response.getStatusCode().is2xxSuccessful() && response.getBody() != null) {
            // The raw response body is returned unparsed, so callers read the capture status from
            // it themselves.
            return response.getBody();
        }
        throw new BizException("PayPal扣款失败: " + response.getStatusCode());
    }

    private String fetchAccessToken(String clientId, String clientSecret, boolean sandbox) {
        String tokenUrl = sandbox ? SANDBOX_TOKEN_URL : LIVE_TOKEN_URL;

        // Builds an HTTP Basic credential from "clientId:clientSecret" in Base64, sent with the
        // client_credentials form body the OAuth2 token endpoint expects.
        String auth = Base64.getEncoder().encodeToString((clientId + ":" + clientSecret).getBytes());
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        headers.set("Authorization", "Basic " + auth);

        String body = "grant_type=client_credentials";
        HttpEntity<String> entity = new HttpEntity<>(body, headers);
        ResponseEntity<String> response = restTemplate.postForEntity(tokenUrl, entity, String.class);

        // RestTemplate's default error handler already throws on 4xx and 5xx, so the final
        // BizException covers other non-2xx codes and an empty body.
        if (response.getStatusCode().is2xxSuccessful() && response.getBody() != null) {
            try {
                JsonNode node = objectMapper.readTree(response.getBody());
                // A body without access_token yields an empty string, not null.
                return node.path("access_token").asText();
            } catch (Exception e) {
                throw new BizException("解析PayPal令牌响应失败: " + e.getMessage());
            }
        }
        throw new BizException("获取PayPal访问令牌失败");
    }

    private void validate(PluginPaypalConfig config) {
        if (StrUtil.isBlank(config.getConfigName())) {
            throw new BizException("配置名称不能为空");
        }
        // Mode must be exactly the lowercase word "sandbox" or "live"; "Live" or "SANDBOX" are
        // rejected.
        if (StrUtil.isBlank(config.getMode()) || (!"sandbox".equals(config.getMode()) && !"live".equals(config.getMode()))) {
            throw new BizException("PayPal模式必须为 sandbox 或 live");
        }
        if (StrUtil.isBlank(config.getCurrency())) {
            throw new BizException("货币代码不能为空");
        }
    }

    /**
     * Backslashes are escaped first so the backslashes added for quotes and newlines are not
     * doubled. For example, a"b becomes a\"b, and null becomes an empty string.
     */
    private String escapeJson(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }
}
