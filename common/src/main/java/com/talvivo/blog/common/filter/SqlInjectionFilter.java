/*
 * Screens each HTTP request once for SQL-like text before the rest of the filter chain sees it.
 * Requests whose path starts with a fixed prefix, and multipart requests, pass straight through
 * unchecked. Every other request is wrapped, and its parameter values and then its body are tested
 * against one case-insensitive pattern. A match ends the request with status 400 and a fixed JSON
 * error body. Otherwise the wrapped request is forwarded.
 */
package com.talvivo.blog.common.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * SQL 注入审计过滤器
 * 检测请求参数和请求体中的 SQL 注入特征，命中时返回 400
 */
@Component
public class SqlInjectionFilter extends OncePerRequestFilter {

    private static final Logger log = LoggerFactory.getLogger(SqlInjectionFilter.class);

    /** SQL 注入检测正则 */
    private static final Pattern SQL_INJECTION_PATTERN = Pattern.compile(
            // 组合攻击：UNION + SELECT
            "(?i)\\b(union\\s+(all\\s+)?select|" +
            // 堆叠注入：INSERT INTO / DELETE FROM / DROP TABLE
            "insert\\s+into|delete\\s+from|drop\\s+(table|database|column)|" +
            // ALTER 表结构
            "alter\\s+table)\\b|" +
            // SQL 注释注入（引号或分号后接 --）
            "('\\s*--|;\\s*--)|" +
            // 行内注释注入
            "(/\\*.*?\\*/)|" +
            // 布尔盲注：OR 1=1 / AND 1=2
            "\\b(or|and)\\s+[0-9]+=[0-9]+|" +
            // 执行命令：exec(…) / execute(…) / xp_cmdshell
            "\\b(exec|execute)\\s*\\(|\\b(xp_cmdshell|sp_executesql)\\b|" +
            // 时间盲注：sleep(n) / benchmark(n,expr) / waitfor delay
            "\\b(sleep|benchmark)\\s*\\(|\\bwaitfor\\s+delay\\b|" +
            // 文件操作：load_file / into outfile / into dumpfile
            "\\b(load_file|into\\s+outfile|into\\s+dumpfile)\\b|" +
            // 信息泄露
            "\\b(information_schema|mysql\\.\\w+)\\b"
    );

    /** 排除路径：不需要检测的请求路径前缀 */
    private static final String[] SKIP_PREFIXES = {
            "/uploads/",
            "/api/upload",
            "/favicon.ico",
            "/swagger-resources",
            "/v3/api-docs",
            "/webjars/"
    };

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain chain) throws ServletException, IOException {
        // getRequestURI gives the path without the query string, so query text never affects the
        // prefix skip; query values are still screened later as parameters.
        String uri = request.getRequestURI();

        // 排除静态资源和文件上传
        for (String prefix : SKIP_PREFIXES) {
            // This is a plain prefix test, so '/api/uploads' and '/api/upload-x' also skip
            // screening, while '/api/v1/upload' does not.
            if (uri.startsWith(prefix)) {
                chain.doFilter(request, response);
                return;
            }
        }

        // multipart/form-data 请求跳过
        String contentType = request.getContentType();
        // Lower-casing lets 'Multipart/form-data' skip as well; a request with no Content-Type
        // falls through to the check.
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/")) {
            chain.doFilter(request, response);
            return;
        }

        // 包裹请求以支持多次读取 body
        CachedBodyHttpServletRequest cachedRequest = new CachedBodyHttpServletRequest(request);

        if (hasSqlInjection(cachedRequest)) {
            log.warn("SQL \u6ce8\u5165\u62e6\u622a: uri={}, remoteAddr={}, userAgent={}",
                    uri, cachedRequest.getRemoteAddr(), cachedRequest.getHeader("User-Agent"));
            // The error response is written here and the chain is not called, so no later filter
            // or controller runs for a blocked request.
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write(
                    "{\"code\":400,\"message\":\"\u8bf7\u6c42\u53c2\u6570\u5305\u542b\u975e\u6cd5\u5185\u5bb9\uff0c\u8bf7\u68c0\u67e5\u8f93\u5165\",\"data\":null}");
            return;
        }

        // The wrapper, not the original request, is forwarded, so downstream code gets the same
        // object whose parameters and body were just examined.
        chain.doFilter(cachedRequest, response);
    }

    /**
     * 检测请求中是否包含 SQL 注入特征
     */
    private boolean hasSqlInjection(CachedBodyHttpServletRequest request) {
        // 检查请求参数
        Map<String, String[]> parameterMap = request.getParameterMap();
        if (parameterMap != null) {
            for (String[] values : parameterMap.values()) {
                if (values != null) {
                    for (String value : values) {
                        // Each value of each parameter is tested on its own, and the first hit
                        // ends the scan; for example 'a or 1=1' matches the boolean branch, but
                        // 'order 1=1' does not, because 'or' must be followed by whitespace.
                        if (isDangerous(value)) {
                            return true;
                        }
                    }
                }
            }
        }

        // 检查请求体
        try {
            // An empty body skips the pattern, and any exception in this block, including one from
            // reading the body, is swallowed and leaves the result false.
            String body = request.getCachedBodyString();
            if (!body.isEmpty() && isDangerous(body)) {
                return true;
            }
        } catch (Exception e) {
            // 读取失败时视为未命中
        }

        return false;
    }

    /**
     * 判断字符串是否包含 SQL 注入特征
     */
    private boolean isDangerous(String value) {
        // find() searches anywhere in the value and the pattern ignores case; words such as
        // 'execute' or 'sleep' and a plain 'x -- y' only match in their SQL forms.
        if (value == null || value.isEmpty()) {
            return false;
        }

        // 正则匹配 SQL 注入特征
        return SQL_INJECTION_PATTERN.matcher(value).find();
    }
}
