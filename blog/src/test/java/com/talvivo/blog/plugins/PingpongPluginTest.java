/*
 * Integration tests for the PingPong plugin's admin endpoints over plugin_pay_pingpong. They cover
 * create, read, update, toggle and delete of a config, and the order of its field checks. They
 * also cover a connection test whose result depends only on the posted fields, with no outside
 * server started. Created ids are gathered from create responses and deleted through SQL after
 * each test.
 */
package com.talvivo.blog.plugins;

import com.jayway.jsonpath.JsonPath;
import com.talvivo.blog.IntegrationTest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * PingPong 插件：后台配置与本地连接测试
 */
class PingpongPluginTest extends IntegrationTest {

    /**
     * Ids returned by create, removed after each test so they can't become another test's active
     * config.
     */
    private final List<Long> created = new ArrayList<>();

    @AfterEach
    void dropOwnRows() {
        created.forEach(id -> jdbc.update("DELETE FROM plugin_pay_pingpong WHERE id = ?", id));
    }

    private String create(String token, String json) throws Exception {
        String body = mvc.perform(post("/admin/plugins/pingpong").header("Authorization", token)
                .contentType(MediaType.APPLICATION_JSON).content(json)).andReturn().getResponse().getContentAsString();
        // $..id picks up any id in the body. Refused creates contribute none.
        JsonPath.<List<Number>>read(body, "$..id").forEach(id -> created.add(id.longValue()));
        return body;
    }

    @Test
    void adminConfigJobs() throws Exception {
        String token = token();
        String name = "pingpong_" + System.nanoTime();
        // sortOrder 1000000 lifts this config above low-ordered ones, and no enabled field is
        // sent.
        String body = create(token, "{\"configName\":\"" + name + "\",\"mode\":\"sandbox\",\"apiLoginName\":\"a@b.c\","
                + "\"privateKey\":\"key\",\"currency\":\"USD\",\"sortOrder\":1000000}");
        long id = ((Number) JsonPath.read(body, "$.data.id")).longValue();
        mvc.perform(get("/admin/plugins/pingpong").param("id", String.valueOf(id)))
                .andExpect(jsonPath("$.data.enabled").value(1))
                .andExpect(jsonPath("$.data.createBy").value(1));
        // The active lookup returns this new config, relying on its high sortOrder and on enabled
        // defaulting to 1.
        mvc.perform(get("/admin/plugins/pingpong/active")).andExpect(jsonPath("$.data.id").value(id));
        // The update replaces privateKey with key2. The list then returns privateKey as stored.
        mvc.perform(put("/admin/plugins/pingpong/" + id).header("Authorization", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"configName\":\"" + name + "_x\",\"mode\":\"live\",\"apiLoginName\":\"a@b.c\","
                                + "\"privateKey\":\"key2\",\"currency\":\"EUR\"}"))
                .andExpect(jsonPath("$.code").value(200));
        // The keyword is the original name, which still matches the renamed "_x" config, so total
        // stays 1.
        mvc.perform(get("/admin/plugins/pingpong/list").param("keyword", name))
                .andExpect(jsonPath("$.data.total").value(1))
                .andExpect(jsonPath("$.data.list[0].privateKey").value("key2"));
        mvc.perform(patch("/admin/plugins/pingpong/" + id + "/toggle").contentType(MediaType.APPLICATION_JSON).content("{\"enabled\":0}"))
                .andExpect(jsonPath("$.code").value(200));
        assertEquals(0, jdbc.queryForObject("SELECT enabled FROM plugin_pay_pingpong WHERE id = ?", Integer.class, id));
        mvc.perform(delete("/admin/plugins/pingpong/" + id)).andExpect(jsonPath("$.code").value(200));
        // A second delete of the same id reports the not-found message.
        mvc.perform(delete("/admin/plugins/pingpong/" + id)).andExpect(jsonPath("$.message").value("PingPong配置不存在"));
        // Without the Authorization header, create answers HTTP 400 rather than a JSON error.
        mvc.perform(post("/admin/plugins/pingpong").contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(status().isBadRequest());
    }

    @Test
    void configNeedsNameModeLoginKeyAndCurrencyButNotPartner() throws Exception {
        String token = token();
        // Each case adds only the fields checked so far, in order: name, mode (sandbox or live
        // only), login email, private key, then currency. The last case has no partnerId and
        // enabled 0 and still succeeds, so partnerId is optional when saving.
        String[][] cases = {
                {"{\"mode\":\"live\"}", "配置名称不能为空"},
                {"{\"configName\":\"p\",\"mode\":\"test\"}", "PingPong模式必须为 sandbox 或 live"},
                {"{\"configName\":\"p\",\"mode\":\"live\",\"privateKey\":\"k\",\"currency\":\"USD\"}", "API登录邮箱不能为空"},
                {"{\"configName\":\"p\",\"mode\":\"live\",\"apiLoginName\":\"a\",\"currency\":\"USD\"}", "RSA私钥不能为空"},
                {"{\"configName\":\"p\",\"mode\":\"live\",\"apiLoginName\":\"a\",\"privateKey\":\"k\"}", "货币代码不能为空"},
                {"{\"configName\":\"p\",\"mode\":\"sandbox\",\"apiLoginName\":\"a\",\"privateKey\":\"k\",\"currency\":\"USD\","
                        + "\"enabled\":0}", "success"}};
        for (String[] c : cases) {
            assertEquals(c[1], JsonPath.read(create(token, c[0]), "$.message"));
        }
    }

    @Test
    void testConnectionChecksCredentialsLocally() throws Exception {
        // Expected outcomes: sandbox needs a partnerId in addition to login and key, live passes
        // without one, and a blank private key fails even with a partnerId.
        String[][] cases = {
                {"{\"mode\":\"sandbox\",\"apiLoginName\":\"a\",\"privateKey\":\"k\",\"partnerId\":\"p\"}", "true"},
                {"{\"mode\":\"sandbox\",\"apiLoginName\":\"a\",\"privateKey\":\"k\"}", "false"},
                {"{\"mode\":\"live\",\"apiLoginName\":\"a\",\"privateKey\":\"k\"}", "true"},
                {"{\"mode\":\"live\",\"apiLoginName\":\"a\",\"privateKey\":\" \",\"partnerId\":\"p\"}", "false"}};
        for (String[] c : cases) {
            // The parsed flag decides both the expected connected value and which of the two
            // messages must appear.
            boolean ok = Boolean.parseBoolean(c[1]);
            mvc.perform(post("/admin/plugins/pingpong/test-connection").contentType(MediaType.APPLICATION_JSON).content(c[0]))
                    .andExpect(jsonPath("$.data.connected").value(ok))
                    .andExpect(jsonPath("$.data.message").value(ok ? "PingPong 连接测试成功" : "PingPong 连接测试失败，请检查凭证"));
        }
    }
}
