/*
 * Base class for integration tests. It boots the full application context under the test profile
 * and gives subclasses a MockMvc client, a JdbcTemplate and a StringRedisTemplate. token logs in
 * as the seeded admin and returns the bearer header value.
 */
package com.talvivo.blog;

import com.jayway.jsonpath.JsonPath;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import java.util.List;

/**
 * 集成测试基类：整个程序的上下文，连接测试库（blog_test）与 Redis 库 1
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
public abstract class IntegrationTest {

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected JdbcTemplate jdbc;

    @Autowired
    protected StringRedisTemplate redis;

    /**
     * 以初始管理员登录，返回 Authorization 头的值
     */
    protected String token() throws Exception {
        // Deletes the failed-login counters for the admin account and the local IP first, so
        // failures left in Redis by other tests cannot affect this login.
        redis.delete(List.of("login:fail:account:admin", "login:fail:ip:127.0.0.1"));
        String body = mvc.perform(MockMvcRequestBuilders.post("/admin/auth/login").contentType(MediaType.APPLICATION_JSON)
                .content("{\"username\":\"admin\",\"password\":\"admin123\"}")).andReturn().getResponse().getContentAsString();
        return "Bearer " + JsonPath.read(body, "$.data.token");
    }
}
