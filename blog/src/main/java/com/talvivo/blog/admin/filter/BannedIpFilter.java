/*
 * Rejects requests whose client address is on the ban list before any later filter or controller
 * sees them. OncePerRequestFilter runs the check once per request, and Order(1) places it ahead of
 * the sensitive-word filter at Order(2).
 */
package com.talvivo.blog.admin.filter;

import com.talvivo.blog.admin.service.BannedIpService;
import com.talvivo.blog.common.util.IpUtils;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 封禁 IP 校验过滤器
 * <p>拦截请求 → 提取客户端 IP → 查询是否封禁 → 命中则 403</p>
 */
@Component
@Order(1)
public class BannedIpFilter extends OncePerRequestFilter {

    private static final Logger log = LoggerFactory.getLogger(BannedIpFilter.class);

    @Autowired
    private BannedIpService bannedIpService;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain chain) throws ServletException, IOException {
        // The address comes from IpUtils, so the ban lookup and the log line use that helper's
        // resolution of proxy headers.
        String ip = IpUtils.getClientIp(request);
        if (bannedIpService.isBanned(ip)) {
            log.warn("恶意IP访问已拦截：{} {}", ip, request.getRequestURI());
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            response.setContentType("application/json;charset=UTF-8");
            // A banned caller gets a real HTTP 403 with a JSON body in the code/message/data
            // shape; returning without chain.doFilter stops the request here.
            response.getWriter().write("{\"code\":403,\"message\":\"您的IP已被禁止访问\",\"data\":null}");
            return;
        }
        chain.doFilter(request, response);
    }
}
