/*
 * Exercises the public business-message form and its admin list over HTTP. A sender first requests
 * an email code, which the test reads from Redis, then submits the form with it. The admin side
 * searches by email, filters by read state and marks a message read. The second test checks that a
 * wrong, reused or deleted code is refused with the same message, and that only the one valid
 * submission was stored in leaveword.
 */
package com.talvivo.blog.user;

import com.jayway.jsonpath.JsonPath;
import com.talvivo.blog.IntegrationTest;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

class BusinessMessageTest extends IntegrationTest {

    private String sendCode(String email) throws Exception {
        // The response must not expose devCode, so the test reads the code from the Redis key
        // email:code: plus the address.
        mvc.perform(post("/business-messages/send-email-code").param("email", email))
                .andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.data.devCode").doesNotExist());
        return redis.opsForValue().get("email:code:" + email);
    }

    private String submit(String email, String code) throws Exception {
        // All fields except email and code are fixed sample values, which the admin list
        // assertions check.
        String json = "{\"name\":\"Ann\",\"phone\":\"123\",\"email\":\"" + email + "\",\"emailCode\":\"" + code
                + "\",\"industry\":\"retail\",\"message\":\"hello\"}";
        return mvc.perform(post("/business-messages").contentType(MediaType.APPLICATION_JSON).content(json))
                .andReturn().getResponse().getContentAsString();
    }

    @Test
    void messageWithEmailCodeIsListedAndMarkedRead() throws Exception {
        String email = "m" + System.nanoTime() + "@example.com";
        // The unique email lets the keyword search return exactly this message.
        assertEquals(200, (int) JsonPath.read(submit(email, sendCode(email)), "$.code"));

        String list = mvc.perform(get("/admin/business-messages").param("keyword", email))
                .andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.data.pageNum").value(1))
                .andExpect(jsonPath("$.data.total").value(1))
                .andExpect(jsonPath("$.data.list[0].message").value("hello"))
                .andExpect(jsonPath("$.data.list[0].industry").value("retail"))
                .andExpect(jsonPath("$.data.list[0].readStatus").value(0))
                .andReturn().getResponse().getContentAsString();
        Number id = JsonPath.read(list, "$.data.list[0].id");

        // Sets readStatus to 1; the unread filter (hasRead 0) then finds nothing, and the read
        // filter (hasRead 1) finds the message.
        mvc.perform(patch("/admin/business-messages/" + id + "/read-status").param("readStatus", "1"))
                .andExpect(jsonPath("$.code").value(200));
        mvc.perform(get("/admin/business-messages").param("keyword", email).param("hasRead", "0"))
                .andExpect(jsonPath("$.data.total").value(0));
        mvc.perform(get("/admin/business-messages").param("keyword", email).param("hasRead", "1"))
                .andExpect(jsonPath("$.data.list[0].readStatus").value(1));
        // An unknown id returns a not-found message instead of succeeding silently.
        mvc.perform(patch("/admin/business-messages/-1/read-status").param("readStatus", "1"))
                .andExpect(jsonPath("$.message").value("留言不存在"));
    }

    @Test
    void wrongOrExpiredCodeIsRefusedAndRightCodeWorksOnce() throws Exception {
        String email = "c" + System.nanoTime() + "@example.com";
        String code = sendCode(email);
        // Picks a code that cannot equal the real one.
        String wrong = code.equals("000000") ? "000001" : "000000";
        assertEquals("邮箱验证码错误或已过期", JsonPath.read(submit(email, wrong), "$.message"));
        assertEquals(200, (int) JsonPath.read(submit(email, code), "$.code"));
        // The same code fails a second time, so a code works only once.
        assertEquals("邮箱验证码错误或已过期", JsonPath.read(submit(email, code), "$.message"));

        String expired = sendCode(email);
        // Deleting the key stands for expiry before submission.
        redis.delete("email:code:" + email);
        assertEquals("邮箱验证码错误或已过期", JsonPath.read(submit(email, expired), "$.message"));
        mvc.perform(post("/business-messages/send-email-code").param("email", "not-an-email"))
                .andExpect(jsonPath("$.message").value("邮箱格式不正确"));
        // Only the single accepted submission was stored for this email.
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM leaveword WHERE email = ?", Integer.class, email));
    }
}
