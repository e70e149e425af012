/*
 * Integration tests for the PayPal plugin: admin CRUD of plugin_paypal_config rows, field
 * validation, choosing the active config, and order creation, capture and webhook handling. PayPal
 * calls go to a local stub run as a separate JVM from ../stubs/paypal/PaypalStub.java. The stub
 * starts once before all tests, and its printed URL is handed to both base-url properties. Every
 * line it prints is queued in STUB_OUT so tests can assert on the orders it received. Each test
 * records the ids of the configs it creates and deletes those rows afterwards.
 */
package com.talvivo.blog.plugins;

import com.jayway.jsonpath.JsonPath;
import com.talvivo.blog.IntegrationTest;
import com.talvivo.blog.plugins.service.PluginPaypalService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.client.HttpClientErrorException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * PayPal 插件：后台配置与下单、回调，PayPal 由 stubs/paypal 的替身代替（测试自行启动）
 */
class PaypalPluginTest extends IntegrationTest {

    /**
     * Message expected whenever no enabled config can be found.
     */
    private static final String NO_CONFIG = "未配置PayPal支付信息，请先在后台配置";
    /**
     * Stub output lines in order. The first is the startup line holding its URL, and later ones
     * report the orders it received.
     */
    private static final BlockingQueue<String> STUB_OUT = new LinkedBlockingQueue<>();
    private static Process stub;
    private static String stubUrl;

    @Autowired
    private PluginPaypalService paypalService;

    /**
     * Ids taken from create responses. They are deleted after each test so they don't leak into
     * other tests' keyword or active-config queries.
     */
    private final List<Long> created = new ArrayList<>();

    @BeforeAll
    static void startStub() throws Exception {
        // Runs the stub with the same java binary as the tests, in single-file source mode. The
        // relative path assumes the working directory is the blog module.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        stub = new ProcessBuilder(java, "../stubs/paypal/PaypalStub.java", "0").redirectErrorStream(true).start();
        // A daemon thread drains the stub's merged output into the queue. This keeps the stub from
        // blocking on a full pipe and keeps the thread from holding the test JVM open.
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(stub.getInputStream())).lines().forEach(STUB_OUT::add));
        reader.setDaemon(true);
        reader.start();
        String first = STUB_OUT.poll(60, TimeUnit.SECONDS);
        stubUrl = first.substring(first.indexOf("http://"));
    }

    @AfterAll
    static void stopStub() {
        stub.destroy();
    }

    /**
     * Both suppliers read stubUrl only when asked, after startStub has set it. Sandbox and live
     * both point at the stub, so a config switched to live still reaches it.
     */
    @DynamicPropertySource
    static void paypalAtStub(DynamicPropertyRegistry registry) {
        registry.add("blog.paypal.sandbox-base-url", () -> stubUrl);
        registry.add("blog.paypal.live-base-url", () -> stubUrl);
    }

    @AfterEach
    void dropOwnRows() {
        // Removes rows through SQL, so cleanup happens even when a test fails before its own API
        // delete.
        created.forEach(id -> jdbc.update("DELETE FROM plugin_paypal_config WHERE id = ?", id));
    }

    /**
     * Collects every id found anywhere in the response ($..id). An error response without an id
     * adds nothing to the cleanup list.
     */
    private String create(String token, String json) throws Exception {
        String body = mvc.perform(post("/admin/plugins/paypal").header("Authorization", token)
                .contentType(MediaType.APPLICATION_JSON).content(json)).andReturn().getResponse().getContentAsString();
        JsonPath.<List<Number>>read(body, "$..id").forEach(id -> created.add(id.longValue()));
        return body;
    }

    /**
     * Creates a sandbox config with fixed credentials and USD, sends no enabled field, and returns
     * its id. Such a config reads back as enabled=1.
     */
    private long createEnabled(String token, String name, int sortOrder) throws Exception {
        String body = create(token, "{\"configName\":\"" + name + "\",\"mode\":\"sandbox\",\"clientId\":\"cid\","
                + "\"clientSecret\":\"secret\",\"currency\":\"USD\",\"sortOrder\":" + sortOrder + "}");
        return ((Number) JsonPath.read(body, "$.data.id")).longValue();
    }

    @Test
    void adminConfigJobs() throws Exception {
        String token = token();
        String name = "paypal_" + System.nanoTime();
        long id = createEnabled(token, name, 0);
        // createBy reads 1 for a config created with this token.
        mvc.perform(get("/admin/plugins/paypal").param("id", String.valueOf(id)))
                .andExpect(jsonPath("$.data.configName").value(name))
                .andExpect(jsonPath("$.data.enabled").value(1))
                .andExpect(jsonPath("$.data.createBy").value(1));
        // The update sends no clientId or clientSecret. The list still shows clientId cid
        // afterwards, so omitted fields keep their stored values.
        mvc.perform(put("/admin/plugins/paypal/" + id).header("Authorization", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"configName\":\"" + name + "_x\",\"mode\":\"live\",\"currency\":\"EUR\"}"))
                .andExpect(jsonPath("$.code").value(200));
        mvc.perform(get("/admin/plugins/paypal/list").param("keyword", name))
                .andExpect(jsonPath("$.data.total").value(1))
                .andExpect(jsonPath("$.data.list[0].mode").value("live"))
                .andExpect(jsonPath("$.data.list[0].clientId").value("cid"));
        // The toggle is sent without an Authorization header. Its effect is then read straight
        // from the enabled column.
        mvc.perform(patch("/admin/plugins/paypal/" + id + "/toggle").contentType(MediaType.APPLICATION_JSON).content("{\"enabled\":0}"))
                .andExpect(jsonPath("$.code").value(200));
        assertEquals(0, jdbc.queryForObject("SELECT enabled FROM plugin_paypal_config WHERE id = ?", Integer.class, id));
        mvc.perform(delete("/admin/plugins/paypal/" + id)).andExpect(jsonPath("$.code").value(200));
        mvc.perform(get("/admin/plugins/paypal").param("id", String.valueOf(id)))
                .andExpect(jsonPath("$.message").value("PayPal配置不存在"));
        mvc.perform(get("/admin/plugins/paypal/list").param("keyword", name)).andExpect(jsonPath("$.data.total").value(0));
        // 未登录时缺少 userId，创建被拒
        mvc.perform(post("/admin/plugins/paypal").contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(status().isBadRequest());
    }

    @Test
    void configNeedsNameModeAndCurrency() throws Exception {
        String token = token();
        // Each case pairs a body with its expected message, in check order: name, mode, then
        // currency. Mode is case-sensitive and required, since both "Sandbox" and a missing mode
        // fail.
        String[][] cases = {
                {"{\"mode\":\"sandbox\",\"currency\":\"USD\"}", "配置名称不能为空"},
                {"{\"configName\":\"p\",\"mode\":\"Sandbox\",\"currency\":\"USD\"}", "PayPal模式必须为 sandbox 或 live"},
                {"{\"configName\":\"p\",\"currency\":\"USD\"}", "PayPal模式必须为 sandbox 或 live"},
                {"{\"configName\":\"p\",\"mode\":\"live\",\"currency\":\" \"}", "货币代码不能为空"}};
        for (String[] c : cases) {
            assertEquals(c[1], JsonPath.read(create(token, c[0]), "$.message"));
        }
        // 不存在的配置先报不存在，再校验
        mvc.perform(put("/admin/plugins/paypal/-1").header("Authorization", token).contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(jsonPath("$.message").value("PayPal配置不存在"));
    }

    @Test
    void activeConfigIsEnabledOneWithHighestSortOrder() throws Exception {
        String token = token();
        // Sort orders of one million and above outrank the small values other tests use, so these
        // two decide which config is active.
        long low = createEnabled(token, "paypal_low_" + System.nanoTime(), 1_000_000);
        long high = createEnabled(token, "paypal_high_" + System.nanoTime(), 1_000_001);
        mvc.perform(get("/admin/plugins/paypal/active")).andExpect(jsonPath("$.data.id").value(high));
        // After the higher config is disabled, the lower one becomes active, so only enabled rows
        // compete.
        paypalService.toggleEnabled(high, 0);
        mvc.perform(get("/admin/plugins/paypal/active")).andExpect(jsonPath("$.data.id").value(low));
    }

    @Test
    void createOrderThroughStandInThenMissingConfig() throws Exception {
        long id = createEnabled(token(), "paypal_order_" + System.nanoTime(), 0);
        // The amount 9.5 goes out as a request parameter. The stub's line shows it with two
        // decimals and the config's currency, "9.50 USD".
        String body = mvc.perform(post("/shop/plugins/paypal/create-order").param("amount", "9.5").param("orderId", "A1"))
                .andExpect(jsonPath("$.code").value(200)).andReturn().getResponse().getContentAsString();
        String orderId = JsonPath.read(body, "$.data.paypalOrderId");
        // The stub prints one line per order it receives, and poll waits up to 10 seconds for it.
        assertEquals("order " + orderId + " 9.50 USD", STUB_OUT.poll(10, TimeUnit.SECONDS));

        // 替身一律未付款：扣款得 422 与原因，未知订单得 404
        String accessToken = paypalService.getAccessToken(true);
        // Failed captures surface as Spring's HttpClientErrorException, carrying the stub's status
        // code and response body.
        HttpClientErrorException unpaid = assertThrows(HttpClientErrorException.class,
                () -> paypalService.captureOrder(accessToken, orderId, true));
        assertEquals(422, unpaid.getStatusCode().value());
        assertTrue(unpaid.getResponseBodyAsString().contains("ORDER_NOT_APPROVED"));
        assertEquals(404, assertThrows(HttpClientErrorException.class,
                () -> paypalService.captureOrder(accessToken, "NO" + orderId, true)).getStatusCode().value());

        // With the sandbox config enabled, the connection test reports connected and the sandbox
        // success message.
        mvc.perform(get("/shop/plugins/paypal/webhook/test-connection"))
                .andExpect(jsonPath("$.data.connected").value(true))
                .andExpect(jsonPath("$.data.message").value("沙箱环境连接成功"));

        // Blanking the secret in SQL leaves the config enabled, but order creation now fails with
        // the missing-credentials message.
        jdbc.update("UPDATE plugin_paypal_config SET client_secret = '' WHERE id = ?", id);
        mvc.perform(post("/shop/plugins/paypal/create-order").param("amount", "1").param("orderId", "A2"))
                .andExpect(jsonPath("$.message").value("PayPal Client ID 或 Client Secret 未配置"));

        // Once this config is disabled and the other tests' rows are deleted, order creation and
        // the connection test both return code 500 with NO_CONFIG.
        mvc.perform(patch("/admin/plugins/paypal/" + id + "/toggle").contentType(MediaType.APPLICATION_JSON).content("{\"enabled\":0}"));
        mvc.perform(post("/shop/plugins/paypal/create-order").param("amount", "9.5").param("orderId", "A3"))
                .andExpect(jsonPath("$.code").value(500))
                .andExpect(jsonPath("$.message").value(NO_CONFIG));
        mvc.perform(get("/shop/plugins/paypal/webhook/test-connection"))
                .andExpect(jsonPath("$.code").value(500))
                .andExpect(jsonPath("$.message").value(NO_CONFIG));
    }

    @Test
    void webhookAcceptsEventAndRejectsUnreadableBody() throws Exception {
        // A well-formed event gets code 200. A body that is not valid JSON gets a message starting
        // with the failure prefix.
        mvc.perform(post("/shop/plugins/paypal/webhook").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"event_type\":\"CHECKOUT.ORDER.APPROVED\"}"))
                .andExpect(jsonPath("$.code").value(200));
        String body = mvc.perform(post("/shop/plugins/paypal/webhook").contentType(MediaType.APPLICATION_JSON).content("{oops"))
                .andReturn().getResponse().getContentAsString();
        assertTrue(JsonPath.<String>read(body, "$.message").startsWith("处理PayPal回调失败: "));
    }
}
