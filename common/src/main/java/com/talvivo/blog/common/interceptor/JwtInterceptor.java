/*
 * Before each handler runs, reads a bearer token from the Authorization header and, when JwtUtils
 * yields a user id, stores it as request attribute userId. preHandle always returns true, so the
 * handler runs whatever the header holds.
 */
package com.talvivo.blog.common.interceptor;

import com.talvivo.blog.common.util.JwtUtils;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 令牌拦截器：有效的 "Authorization: Bearer &lt;token&gt;" 把用户 ID 放入请求属性 userId；
 * 缺少或无效的令牌不设置任何属性，也不拒绝请求
 */
@Component
public class JwtInterceptor implements HandlerInterceptor {

    private static final String BEARER = "Bearer ";

    private final JwtUtils jwtUtils;

    public JwtInterceptor(JwtUtils jwtUtils) {
        this.jwtUtils = jwtUtils;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        String header = request.getHeader("Authorization");
        // The prefix match is case-sensitive and needs the space, so "bearer x" sets nothing; the
        // token part is trimmed before parsing.
        if (header != null && header.startsWith(BEARER)) {
            Long userId = jwtUtils.getUserId(header.substring(BEARER.length()).trim());
            if (userId != null) {
                request.setAttribute("userId", userId);
            }
        }
        return true;
    }
}
