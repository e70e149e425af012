/*
 * Issues slider captcha challenges through the injected captcha application and checks the user's
 * drag track against them. Generation flattens the library response into a map holding the
 * challenge id, both images and their sizes. Checking rejects a blank id or missing track, asks
 * the library to match, and on success writes a Redis flag keyed by that id. The flag expires
 * after five minutes, and the check must use the id returned by generation.
 */
package com.talvivo.blog.system.controller;

import cloud.tianai.captcha.application.ImageCaptchaApplication;
import cloud.tianai.captcha.application.vo.CaptchaResponse;
import cloud.tianai.captcha.application.vo.ImageCaptchaVO;
import cloud.tianai.captcha.common.response.ApiResponse;
import cloud.tianai.captcha.validator.common.model.dto.ImageCaptchaTrack;

import com.talvivo.blog.common.result.Result;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/admin/auth")
public class TianaiCaptchaController {

    /**
     * How long the pass flag lives in Redis; a reader of the flag after five minutes finds no key.
     */
    private static final Duration CAPTCHA_TTL = Duration.ofMinutes(5);
    /**
     * The full key is this prefix plus the captcha id, e.g. id "abc" gives
     * "admin:slider:captcha:abc".
     */
    private static final String SLIDER_FLAG_PREFIX = "admin:slider:captcha:";

    /**
     * The qualifier selects the bean by this name, in case several ImageCaptchaApplication beans
     * exist.
     */
    @Autowired
    @Qualifier("sliderCaptchaApplication")
    private ImageCaptchaApplication sliderCaptchaApplication;

    /**
     * Optional: without a Redis template bean the check still reports success, but no pass flag is
     * stored.
     */
    @Autowired(required = false)
    private StringRedisTemplate stringRedisTemplate;

    @GetMapping("/captcha/slider")
    public Result<Map<String, Object>> generate() {
        CaptchaResponse<ImageCaptchaVO> response = sliderCaptchaApplication.generateCaptcha("SLIDER");
        // A null response or a missing captcha body becomes an error result instead of a
        // NullPointerException below.
        if (response == null || response.getCaptcha() == null) {
            return Result.error("滑块验证码生成失败");
        }

        ImageCaptchaVO vo = response.getCaptcha();
        Map<String, Object> data = new HashMap<>();
        // The client must send this id back to the check endpoint.
        data.put("captchaId", response.getId());
        data.put("backgroundImage", vo.getBackgroundImage());
        data.put("templateImage", vo.getTemplateImage());
        data.put("backgroundImageWidth", vo.getBackgroundImageWidth());
        data.put("backgroundImageHeight", vo.getBackgroundImageHeight());
        data.put("templateImageWidth", vo.getTemplateImageWidth());
        data.put("templateImageHeight", vo.getTemplateImageHeight());
        return Result.success(data);
    }

    @PostMapping("/captcha/slider/check")
    public Result<Boolean> check(@RequestBody SliderCheckRequest request) {
        String captchaId = request.getCaptchaId();
        ImageCaptchaTrack track = request.getTrack();
        // isBlank rejects both "" and whitespace-only ids before the library is called.
        if (captchaId == null || captchaId.isBlank() || track == null) {
            return Result.error("验证码参数不完整");
        }

        ApiResponse<?> matching = sliderCaptchaApplication.matching(captchaId, track);
        if (matching == null || !matching.isSuccess()) {
            // A null response, or a library message that is null or blank, falls back to the
            // generic failure text.
            String message = matching == null ? "验证码校验失败" : matching.getMsg();
            return Result.error(message == null || message.isBlank() ? "验证码校验失败" : message);
        }

        // 记录通过标记，供后续登录校验使用
        if (stringRedisTemplate != null) {
            // The expiry is set in the same call as the value, so the key never exists without a
            // TTL.
            stringRedisTemplate.opsForValue().set(SLIDER_FLAG_PREFIX + captchaId, "ok", CAPTCHA_TTL);
        }
        return Result.success(true);
    }

    /**
     * Lombok's generated setters and getters let Jackson bind the JSON body to these fields.
     */
    @Data
    public static class SliderCheckRequest {
        private String captchaId;
        private ImageCaptchaTrack track;
    }
}
