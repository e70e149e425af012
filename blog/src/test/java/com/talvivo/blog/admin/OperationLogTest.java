/*
 * Checks that write requests to the theme admin API leave rows in sys_operation_log with module,
 * action, content, user id, IP and business id. Reads, PATCH calls and failed calls must leave no
 * row. The test logs in as admin to get a bearer token and records the highest log id, so only
 * rows written afterwards are read back. It then drives five theme requests and finally queries
 * the log through SysOperationLogService.getPage with module, user and action filters.
 */
package com.talvivo.blog.admin;

import com.jayway.jsonpath.JsonPath;
import com.talvivo.blog.IntegrationTest;
import com.talvivo.blog.common.page.PageResult;
import com.talvivo.blog.system.entity.SysOperationLog;
import com.talvivo.blog.system.service.SysOperationLogService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

class OperationLogTest extends IntegrationTest {

    @Autowired
    SysOperationLogService logService;

    @Test
    void writesAreLoggedWithModuleActionUserAndIp() throws Exception {
        // Clears the login failure counters for the admin account and the local IP in Redis first,
        // so that earlier failed attempts cannot block this login.
        redis.delete(List.of("login:fail:account:admin", "login:fail:ip:127.0.0.1"));
        String login = mvc.perform(post("/admin/auth/login").contentType(MediaType.APPLICATION_JSON)
                .content("{\"username\":\"admin\",\"password\":\"admin123\"}")).andReturn().getResponse().getContentAsString();
        String token = JsonPath.read(login, "$.data.token");
        long userId = ((Number) JsonPath.read(login, "$.data.userId")).longValue();

        // COALESCE gives 0 on an empty table, so the later id > ? query still selects every new
        // row.
        long lastId = jdbc.queryForObject("SELECT COALESCE(MAX(id), 0) FROM sys_operation_log", Long.class);
        String key = "log" + System.nanoTime();
        // This create is sent without an Authorization header.
        String created = mvc.perform(post("/admin/themes").contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"n\",\"themeKey\":\"" + key + "\"}")).andReturn().getResponse().getContentAsString();
        long id = ((Number) JsonPath.read(created, "$.data.id")).longValue();
        // Only this request sends the token and an X-Forwarded-For header. Its row is therefore
        // the one expected to carry the user id and the forwarded IP.
        mvc.perform(put("/admin/themes/{id}", id).header("Authorization", "Bearer " + token)
                .header("X-Forwarded-For", "10.9.8.7").contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"" + key + "-renamed\"}"));
        // 读操作、PATCH 与失败的调用不记录
        mvc.perform(get("/admin/themes/{id}", id));
        mvc.perform(patch("/admin/themes/{id}/toggle", id).contentType(MediaType.APPLICATION_JSON).content("{\"enabled\":0}"));
        // Posting the same themeKey again is expected to fail, so it adds no row.
        mvc.perform(post("/admin/themes").contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"n\",\"themeKey\":\"" + key + "\"}"));
        // The delete, like the create, is sent without a token.
        mvc.perform(delete("/admin/themes/{id}", id));

        List<Map<String, Object>> logs = jdbc.queryForList(
                "SELECT * FROM sys_operation_log WHERE id > ? AND module = 'theme' ORDER BY id", lastId);
        // Of the five requests only create, update and delete are logged, in that id order.
        assertEquals(3, logs.size());
        assertEquals("create", logs.get(0).get("action"));
        // The content is the handler name followed by the request body serialized as JSON, so it
        // contains the unique key.
        assertTrue(((String) logs.get(0).get("content")).startsWith("Theme.create - {"));
        assertTrue(((String) logs.get(0).get("content")).contains(key));

        // 内容取第一个可序列化的参数：路径上的 id
        Map<String, Object> update = logs.get(1);
        assertEquals("update", update.get("action"));
        assertEquals("Theme.update - " + id, update.get("content"));
        assertEquals(userId, ((Number) update.get("user_id")).longValue());
        assertEquals("10.9.8.7", update.get("ip"));
        // business_id stays null for the update but holds the theme id for the delete.
        assertNull(update.get("business_id"));

        Map<String, Object> delete = logs.get(2);
        assertEquals("delete", delete.get("action"));
        assertEquals(id, ((Number) delete.get("business_id")).longValue());
        // Without X-Forwarded-For the IP is the MockMvc default remote address 127.0.0.1. Without
        // a token, user_id is null.
        assertEquals("127.0.0.1", delete.get("ip"));
        assertNull(delete.get("user_id"));

        // Requests page 1 of size 5, filtered by module theme, the admin user id and action
        // update. Every returned row must match those filters, and at least the update above must
        // be counted.
        PageResult<SysOperationLog> page = logService.getPage(1, 5, "theme", userId, "update");
        assertTrue(page.getList().stream().allMatch(l -> "update".equals(l.getAction()) && l.getUserId() == userId));
        assertTrue(page.getTotal() >= 1);
    }
}
