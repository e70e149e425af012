/*
 * Screens comment and forum write requests for banned words before they reach controllers.
 * doFilter picks a field list by URI prefix, ignores methods other than POST and PUT, and wraps
 * the request so its body can be read here and still handed on. It then parses the body as a JSON
 * object and asks SensitiveWordService about each listed string field. A hit ends the request with
 * HTTP 200 carrying code 403 in the JSON body; every other outcome, including parse failures,
 * passes the request down the chain.
 */
package com.talvivo.blog.admin.filter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talvivo.blog.admin.service.SensitiveWordService;
import com.talvivo.blog.common.filter.CachedBodyHttpServletRequest;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * 敏感词过滤器：拦截评论和论坛发帖的包含敏感词请求
 * <p>命中敏感词返回 HTTP 200 + { code: 403, message: "内容包含禁止词汇，请修改后重试", data: null }</p>
 */
@Component
@Order(2)
public class SensitiveWordFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(SensitiveWordFilter.class);

    @Autowired
    private SensitiveWordService sensitiveWordService;

    /**
     * Shared and only used to read bodies into maps, so one instance serves all request threads.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * 需要检查的路径规则
     * <ul>
     *   <li>/comments/create / /comments/{id}  → 检查 content 字段</li>
     *   <li>/api/forum/post / /api/forum/post/{id} → 检查 title + content</li>
     *   <li>/api/forum/comment → 检查 content</li>
     * </ul>
     */
    private static final Map<String, List<String>> CHECKED_PATH_FIELDS = buildCheckedPaths();

    /**
     * Map.of gives no fixed order even inside the LinkedHashMap, but results do not depend on it,
     * because overlapping prefixes carry identical lists: /comments/create and /comments/ both
     * give content.
     */
    private static Map<String, List<String>> buildCheckedPaths() {
        return new LinkedHashMap<>(Map.of(
                "/comments/create", Arrays.asList("content"),
                "/comments/", Arrays.asList("content"),
                "/api/forum/post", Arrays.asList("title", "content"),
                "/api/forum/post/", Arrays.asList("title", "content"),
                "/api/forum/comment", Arrays.asList("content")
        ));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        String path = httpRequest.getRequestURI();

        // 非目标路径直接放行
        List<String> checkedFields = matchCheckedFields(path);
        // Null means no prefix matched, so the original, unwrapped request passes untouched.
        if (checkedFields == null) {
            chain.doFilter(request, response);
            return;
        }

        // 只检查 POST / PUT 请求
        if (!"POST".equalsIgnoreCase(httpRequest.getMethod())
                && !"PUT".equalsIgnoreCase(httpRequest.getMethod())) {
            chain.doFilter(request, response);
            return;
        }

        // 读取请求体（使用缓存包装器，确保后续 Controller 可重复读取）
        CachedBodyHttpServletRequest wrappedRequest = new CachedBodyHttpServletRequest(httpRequest);
        String body = wrappedRequest.getCachedBodyString();

        // An empty or whitespace-only body has nothing to scan, but the wrapped request is still
        // forwarded.
        if (body == null || body.isBlank()) {
            chain.doFilter(wrappedRequest, response);
            return;
        }

        // 解析 JSON 并扫描敏感词
        try {
            // A JSON literal null yields a null map, which scanForSensitive treats as clean; a
            // JSON array fails to bind to Map and lands in the JsonProcessingException branch.
            Map<String, Object> params = OBJECT_MAPPER.readValue(body, Map.class);
            String matchedWord = scanForSensitive(params, checkedFields);

            if (matchedWord != null) {
                log.warn("敏感词拦截: path={}, word={}, ip={}",
                        path, matchedWord, getClientIp(httpRequest));
                httpResponse.setContentType("application/json;charset=UTF-8");
                // Status stays 200 so callers read the rejection from the body's code field;
                // flushBuffer commits the response, and returning skips the chain.
                httpResponse.setStatus(HttpServletResponse.SC_OK);
                httpResponse.getWriter().write(
                        "{\"code\":403,\"message\":\"内容包含禁止词汇，请修改后重试\",\"data\":null}");
                httpResponse.flushBuffer();
                return;
            }
        } catch (JsonProcessingException e) {
            // 非 JSON 请求体，放行
            log.debug("敏感词过滤请求体解析失败，放行: {}", e.getMessage());
            chain.doFilter(wrappedRequest, response);
            return;
        } catch (Exception e) {
            log.debug("敏感词过滤未知异常，放行: {}", e.getMessage());
        }

        chain.doFilter(wrappedRequest, response);
    }

    /**
     * 在指定字段中扫描敏感词
     *
     * @return 命中的敏感词，无则返回 null
     */
    private String scanForSensitive(Map<String, Object> params, List<String> fields) {
        if (params == null || fields == null) {
            return null;
        }
        // Fields are checked in list order, so for forum posts a hit in title is reported before
        // one in content; missing keys and non-string values such as numbers or nested objects are
        // skipped.
        for (String field : fields) {
            Object value = params.get(field);
            if (value instanceof String s) {
                String matched = sensitiveWordService.containsSensitive(s);
                if (matched != null) {
                    return matched;
                }
            }
        }
        return null;
    }

    /**
     * 判断请求路径是否需要敏感词检查
     * 按前缀匹配，返回首个命中规则的检查字段
     */
    private List<String> matchCheckedFields(String path) {
        if (path == null) {
            return null;
        }
        // Matching is by plain prefix, so /api/forum/postfoo or /comments/abc/like would also be
        // checked.
        for (Map.Entry<String, List<String>> entry : CHECKED_PATH_FIELDS.entrySet()) {
            if (path.startsWith(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    private String getClientIp(HttpServletRequest request) {
        // Used only for the log line. Headers are tried in turn, and a blank value or the literal
        // unknown moves on to the next, ending at the socket address; a multi-address
        // X-Forwarded-For is returned whole.
        String ip = request.getHeader("X-Forwarded-For");
        if (ip == null || ip.isBlank() || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("Proxy-Client-IP");
        }
        if (ip == null || ip.isBlank() || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("WL-Proxy-Client-IP");
        }
        if (ip == null || ip.isBlank() || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getRemoteAddr();
        }
        return ip;
    }
}
