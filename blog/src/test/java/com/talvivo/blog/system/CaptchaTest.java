/*
 * Integration tests for the login captchas: the image captcha at /auth/captcha in character, math
 * and parallelogram forms, and the slider captcha at /admin/auth/captcha/slider with its check
 * endpoint. Tests switch fields on the shared CaptchaProperties bean at runtime and set them back
 * in finally blocks. They read stored answers from Redis and from the slider library's cache store
 * to build passing and failing submissions.
 */
package com.talvivo.blog.system;

import cloud.tianai.captcha.application.ImageCaptchaApplication;
import com.jayway.jsonpath.JsonPath;
import com.talvivo.blog.IntegrationTest;
import com.talvivo.blog.captcha.CaptchaProperties;
import com.talvivo.blog.user.enums.CaptchaCategory;
import com.talvivo.blog.user.enums.CaptchaType;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

class CaptchaTest extends IntegrationTest {

    @Autowired
    private CaptchaProperties captchaProperties;

    @Autowired
    private ImageCaptchaApplication sliderCaptchaApplication;

    /** 取图形验证码，返回 Redis 中保存的验证码文本 */
    private String imageCaptchaCode() throws Exception {
        // The answer is stored under "captcha:" plus the returned id. Its TTL must be above 290
        // and at most 300 seconds, which leaves ten seconds of slack for a slow request.
        String body = mvc.perform(get("/auth/captcha")).andReturn().getResponse().getContentAsString();
        assertTrue(JsonPath.<String>read(body, "$.data.captchaImage").startsWith("data:image/png;base64,iVBOR"));
        String key = "captcha:" + JsonPath.read(body, "$.data.captchaId");
        long ttl = redis.getExpire(key, TimeUnit.SECONDS);
        assertTrue(ttl > 290 && ttl <= 300, "ttl " + ttl);
        return redis.opsForValue().get(key);
    }

    @Test
    void imageCaptchaKeepsCharOrNonNegativeMathCodeInRedis() throws Exception {
        // The default CHAR type stores four letters or digits.
        assertTrue(imageCaptchaCode().matches("[a-zA-Z0-9]{4}"));

        // MATH codes are random, so 20 draws are checked. Each must look like "12-5=", with one to
        // four digits per operand, and any subtraction must have a first operand no smaller than
        // the second. "5-12=" would fail.
        captchaProperties.setType(CaptchaType.MATH);
        try {
            for (int i = 0; i < 20; i++) {
                Matcher m = Pattern.compile("(\\d{1,4})([+-])(\\d{1,4})=").matcher(imageCaptchaCode());
                assertTrue(m.matches());
                assertTrue(m.group(2).equals("+") || Integer.parseInt(m.group(1)) >= Integer.parseInt(m.group(3)));
            }
        } finally {
            // Sets the type back to CHAR rather than to a saved value, even when an assertion
            // fails.
            captchaProperties.setType(CaptchaType.CHAR);
        }
    }

    @Test
    void parallelogramCaptchaDrawsAShearedParallelogram() throws Exception {
        // The current category is saved first and restored in finally, so other tests keep the
        // configured category.
        CaptchaCategory before = captchaProperties.getCategory();
        captchaProperties.setCategory(CaptchaCategory.PARALLELOGRAM);
        try {
            String body = mvc.perform(get("/auth/captcha")).andReturn().getResponse().getContentAsString();
            String png = JsonPath.<String>read(body, "$.data.captchaImage").substring("data:image/png;base64,".length());
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(png)));
            // Pixels are compared by exact RGB against the configured parallelogram color.
            int color = captchaProperties.getParallelogramColor().getRGB();
            // 切变后顶边中点在平行四边形内，左上角在其外
            assertEquals(color, image.getRGB(image.getWidth() / 2, 0));
            assertNotEquals(color, image.getRGB(0, 0));
        } finally {
            captchaProperties.setCategory(before);
        }
    }

    private String slider() throws Exception {
        // Fetches a slider challenge, checks that both images are data URLs and that the
        // background is 600 wide, and returns its id.
        String body = mvc.perform(get("/admin/auth/captcha/slider")).andReturn().getResponse().getContentAsString();
        assertTrue(JsonPath.<String>read(body, "$.data.backgroundImage").startsWith("data:image/"));
        assertTrue(JsonPath.<String>read(body, "$.data.templateImage").startsWith("data:image/"));
        assertEquals(600, (int) JsonPath.read(body, "$.data.backgroundImageWidth"));
        return JsonPath.read(body, "$.data.captchaId");
    }

    private String check(String id, float endX) throws Exception {
        // A minimal two-point drag: press at x=0, release at endX 400 ms later, on a 600 by 216
        // background. Only endX differs between passing and failing checks.
        String track = "{\"bgImageWidth\":600,\"bgImageHeight\":216,\"trackList\":["
                + "{\"x\":0,\"y\":0,\"t\":0,\"type\":\"down\"},{\"x\":" + endX + ",\"y\":2,\"t\":400,\"type\":\"up\"}]}";
        return mvc.perform(post("/admin/auth/captcha/slider/check").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"captchaId\":\"" + id + "\",\"track\":" + track + "}"))
                .andReturn().getResponse().getContentAsString();
    }

    @Test
    void sliderCheckPassesOnlyTheMatchingTrackAndStoresItsFlag() throws Exception {
        String id = slider();
        // 库内缓存的是缺口位置占背景宽度的比例；滑到该位置才算匹配
        Float percentage = sliderCaptchaApplication.getCacheStore().getCache("captcha:" + id).getFloat("percentage");
        // If the cached percentage is 0.25, endX is 150. data true means passed, and the pass also
        // leaves "ok" under admin:slider:captcha: plus the id.
        assertTrue(JsonPath.<Boolean>read(check(id, percentage * 600), "$.data"));
        assertEquals("ok", redis.opsForValue().get("admin:slider:captcha:" + id));
        // 已用过的验证码不可再次通过
        assertEquals(500, (int) JsonPath.read(check(id, percentage * 600), "$.code"));

        String wrong = slider();
        // Releasing 30 pixels past the gap fails with code 500 and stores no ok flag.
        float off = sliderCaptchaApplication.getCacheStore().getCache("captcha:" + wrong).getFloat("percentage") * 600 + 30;
        assertEquals(500, (int) JsonPath.read(check(wrong, off), "$.code"));
        assertNull(redis.opsForValue().get("admin:slider:captcha:" + wrong));

        // A body with no track is refused with the incomplete-parameters message.
        mvc.perform(post("/admin/auth/captcha/slider/check").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"captchaId\":\"" + slider() + "\"}"))
                .andExpect(jsonPath("$.message").value("验证码参数不完整"));
    }
}
