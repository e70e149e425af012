/*
 * Issues and checks JWTs that carry userId and username and an expiry, all signed with the UTF-8
 * bytes of jwt.secret. The interceptor depends on getUserId giving null for any bad token and
 * never throwing. Passwords are compared as hex MD5 digests.
 */
package com.talvivo.blog.common.util;

import cn.hutool.crypto.SecureUtil;
import cn.hutool.jwt.JWT;
import cn.hutool.jwt.JWTUtil;
import cn.hutool.jwt.JWTValidator;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * JWT 令牌与密码摘要工具
 */
@Component
public class JwtUtils {

    @Value("${jwt.secret}")
    private String secret;

    /** 令牌有效期（秒） */
    @Value("${jwt.expire:86400}")
    private long expire;

    public String generateToken(Long userId, String username) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("userId", userId);
        payload.put("username", username);
        // Expiry is now plus expire seconds, so the default 86400 gives one day. expire is a long,
        // so expire * 1000 is computed in long arithmetic.
        payload.put(JWT.EXPIRES_AT, new Date(System.currentTimeMillis() + expire * 1000));
        return JWTUtil.createToken(payload, key());
    }

    /**
     * 读取令牌中的用户 ID；签名不符、已过期或格式错误时返回 null
     */
    public Long getUserId(String token) {
        try {
            JWT jwt = JWTUtil.parseToken(token);
            // The signature is checked before the dates. validateDate throws on an expired token,
            // and the catch turns that into null, as it does for parse errors.
            if (!jwt.setKey(key()).verify()) {
                return null;
            }
            JWTValidator.of(jwt).validateDate();
            Object userId = jwt.getPayload("userId");
            // The parsed claim's number type is not fixed, so it goes through toString into a
            // Long. A non-numeric claim throws and so yields null.
            return userId == null ? null : Long.valueOf(userId.toString());
        } catch (Exception e) {
            return null;
        }
    }

    public static String encryptPassword(String password) {
        return SecureUtil.md5(password);
    }

    public static boolean verifyPassword(String password, String encryptedPassword) {
        // Compares hex digest strings; a null stored hash gives false.
        return encryptPassword(password).equals(encryptedPassword);
    }

    private byte[] key() {
        return secret.getBytes(StandardCharsets.UTF_8);
    }
}
