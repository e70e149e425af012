/*
 * Checks admin login over HTTP. The returned token must authenticate later calls and stamp the
 * caller's id as createBy, while missing or altered tokens are rejected with HTTP 400. Each
 * attempt must write one login row to sys_operation_log, marked success or failed. Before each
 * test, the Redis failure counters for the admin account and local IP and the old login rows are
 * cleared, so attempt counts start fresh.
 */
package com.talvivo.blog.system;

import com.jayway.jsonpath.JsonPath;
import com.talvivo.blog.IntegrationTest;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class SignInTest extends IntegrationTest {

    @BeforeEach
    void clearFailures() {
        redis.delete(List.of("login:fail:account:admin", "login:fail:ip:127.0.0.1"));
        jdbc.update("DELETE FROM sys_operation_log WHERE action = 'login'");
    }

    /**
     * Returns the raw body because login failures are read from its code and message fields, not
     * from the HTTP status.
     */
    private String login(String password) throws Exception {
        return mvc.perform(post("/admin/auth/login").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"username\":\"admin\",\"password\":\"" + password + "\"}"))
                .andReturn().getResponse().getContentAsString();
    }

    @Test
    void tokenFromLoginSetsUserIdForLaterCalls() throws Exception {
        String body = login("admin123");
        String token = JsonPath.read(body, "$.data.token");
        Number userId = JsonPath.read(body, "$.data.userId");

        String role = "{\"roleName\":\"editor\",\"roleCode\":\"editor_" + System.nanoTime() + "\"}";
        // createBy in the created role must equal the userId from the login response, which shows
        // the Bearer token set the current user.
        mvc.perform(post("/admin/rbac/roles").header("Authorization", "Bearer " + token)
                        .contentType(MediaType.APPLICATION_JSON).content(role))
                .andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.data.createBy").value(userId.longValue()));
        mvc.perform(get("/admin/rbac/user-menus").header("Authorization", "Bearer " + token))
                .andExpect(jsonPath("$.code").value(200));

        // With no header at all, and with one extra character appended to the token, the request
        // fails with HTTP 400.
        mvc.perform(post("/admin/rbac/roles").contentType(MediaType.APPLICATION_JSON).content(role))
                .andExpect(status().isBadRequest());
        mvc.perform(post("/admin/rbac/roles").header("Authorization", "Bearer " + token + "x")
                        .contentType(MediaType.APPLICATION_JSON).content(role))
                .andExpect(status().isBadRequest());

        List<Map<String, Object>> logs = jdbc.queryForList("SELECT content FROM sys_operation_log WHERE action = 'login'");
        // Exactly one row is expected because the setup step removed older login rows and this
        // test logs in once.
        assertEquals(1, logs.size());
        assertEquals("SysUser.login - user: admin - success", logs.get(0).get("content"));
    }

    @Test
    void wrongPasswordAnswersRemainingAttemptsAndIsLoggedAsFailed() throws Exception {
        String body = login("wrong");
        // The first wrong password leaves 4 attempts, which fits a limit of five failures.
        assertEquals(500, (int) JsonPath.read(body, "$.code"));
        assertEquals("密码错误，剩余尝试机会 4 次", JsonPath.read(body, "$.message"));
        assertEquals("SysUser.login - user: admin - failed",
                jdbc.queryForObject("SELECT content FROM sys_operation_log WHERE action = 'login'", String.class));
    }
}
