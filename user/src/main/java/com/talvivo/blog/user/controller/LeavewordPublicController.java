/*
 * Handles the public side of business messages in two steps: a visitor first asks for a six-digit
 * email code, then submits the message along with that code. The code is kept in Redis under the
 * email address for five minutes and is mailed only when a mail sender is configured. Submission
 * succeeds only when the code read from Redis equals the one supplied; the entry is then deleted,
 * so each code works once, and the message is stored unread through LeavewordService. The two
 * endpoints share state only through the Redis key built from EMAIL_CODE_KEY and the address.
 */
package com.talvivo.blog.user.controller;

import com.talvivo.blog.common.exception.BizException;
import com.talvivo.blog.common.result.Result;
import com.talvivo.blog.user.entity.Leaveword;
import com.talvivo.blog.user.entity.dto.SubmitLeavewordReq;
import com.talvivo.blog.user.service.LeavewordService;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;

import java.security.SecureRandom;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 业务留言 前台接口
 */
@RestController
@RequestMapping("/business-messages")
public class LeavewordPublicController {

    private final LeavewordService leavewordService;
    private final StringRedisTemplate redisTemplate;

    /**
     * The prefix is joined to the address exactly as typed, so differently cased spellings of one
     * address are separate keys; send and submit must build the key the same way or codes are
     * never found.
     */
    private static final String EMAIL_CODE_KEY = "email:code:";

    @Autowired
    public LeavewordPublicController(
            LeavewordService leavewordService,
            StringRedisTemplate redisTemplate) {
        this.leavewordService = leavewordService;
        this.redisTemplate = redisTemplate;
    }

    private static final Duration EMAIL_CODE_TTL = Duration.ofMinutes(5);
    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
    /**
     * One instance is shared across requests; SecureRandom makes each code hard to predict from
     * earlier ones.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * This is optional: when no JavaMailSender bean exists it stays null, and codes are still
     * stored but never mailed.
     */
    @Autowired(required = false)
    private JavaMailSender mailSender;

    /**
     * 发送邮箱验证码（写入 Redis，TTL 5 分钟）
     * 有 mailSender 时实际发邮件，sent 表示是否发送成功
     */
    @PostMapping("/send-email-code")
    public Result<Map<String, Object>> sendEmailCode(@RequestParam @NotBlank String email) {
        // The whole string must match, so an address without a dot and a suffix of at least two
        // letters after the @ is rejected before anything is stored.
        if (!EMAIL_PATTERN.matcher(email).matches()) {
            throw new BizException("邮箱格式不正确");
        }
        // 6 位数字验证码
        String code = String.format("%06d", SECURE_RANDOM.nextInt(1000000));
        // nextInt(1000000) yields 0 to 999999 and %06d pads it, so 4217 becomes "004217"; set
        // overwrites any earlier code for the address and restarts the five-minute expiry.
        redisTemplate.opsForValue().set(EMAIL_CODE_KEY + email, code, EMAIL_CODE_TTL);

        Map<String, Object> result = new HashMap<>();
        if (mailSender != null) {
            try {
                SimpleMailMessage msg = new SimpleMailMessage();
                msg.setTo(email);
                msg.setSubject("Talvivo Blog 业务咨询验证码");
                msg.setText("您的验证码为：" + code + "，5分钟内有效。");
                mailSender.send(msg);
                result.put("sent", true);
            } catch (Exception e) {
                // Any send failure is swallowed and reported as sent=false, while the code already
                // stored in Redis stays valid until it expires.
                result.put("sent", false);
            }
        } else {
            result.put("sent", false);
        }
        // The response carries only the sent flag, never the code itself.
        return Result.success(result);
    }

    @PostMapping
    public Result<String> submit(@Valid @RequestBody SubmitLeavewordReq req) {
        // 校验验证码
        String redisCode = redisTemplate.opsForValue().get(EMAIL_CODE_KEY + req.getEmail());
        // A missing or expired key gives null, and a null submitted code makes equals false, so
        // both cases fall into the error branch.
        if (redisCode != null && redisCode.equals(req.getEmailCode())) {
            // 验证成功，删除验证码
            redisTemplate.delete(EMAIL_CODE_KEY + req.getEmail());
        } else {
            throw new BizException("邮箱验证码错误或已过期");
        }
        Leaveword leaveword = new Leaveword();
        leaveword.setName(req.getName());
        leaveword.setPhone(req.getPhone());
        leaveword.setEmail(req.getEmail());
        leaveword.setIndustry(req.getIndustry());
        leaveword.setMessage(req.getMessage());
        // New messages start unread, which is the value the admin filter hasRead=0 selects.
        leaveword.setReadStatus(0);
        leavewordService.submit(leaveword);
        return Result.success("留言提交成功，我们会尽快与您联系！");
    }
}
