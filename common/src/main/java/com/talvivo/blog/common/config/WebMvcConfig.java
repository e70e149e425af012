/*
 * Registers JwtInterceptor for every path, so each handler call passes through it first and finds
 * request attribute userId set when a valid bearer token was sent. The interceptor never rejects a
 * request, so this registration supplies identity but no access control.
 */
package com.talvivo.blog.common.config;

import com.talvivo.blog.common.interceptor.JwtInterceptor;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Web MVC 配置：令牌拦截器作用于所有路径
 */
@Configuration
public class WebMvcConfig implements WebMvcConfigurer {

    private final JwtInterceptor jwtInterceptor;

    public WebMvcConfig(JwtInterceptor jwtInterceptor) {
        this.jwtInterceptor = jwtInterceptor;
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(jwtInterceptor).addPathPatterns("/**");
    }
}
