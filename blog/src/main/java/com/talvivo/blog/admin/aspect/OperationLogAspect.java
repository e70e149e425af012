/*
 * Wraps REST controller handlers so that each one that returns normally leaves an operation-log
 * row. process runs the target first, then picks an action: login for the login advice, else a
 * non-empty @OperationLog action, else one derived from the mapping annotation. For deletes it
 * looks for a business id and name in the return value or arguments by reflection. The content is
 * the controller name and action plus the first argument that serializes to JSON, with long
 * rich-text and password fields removed. It then adds the userId request attribute and client IP
 * and saves through SysOperationLogService, and any failure to save is logged and dropped.
 */
package com.talvivo.blog.admin.aspect;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talvivo.blog.common.annotation.OperationLog;
import com.talvivo.blog.common.util.IpUtils;
import com.talvivo.blog.system.entity.SysOperationLog;
import com.talvivo.blog.system.service.SysOperationLogService;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.multipart.MultipartFile;

/**
 * 操作日志 AOP 切面
 * <p>
 * 拦截所有 RestController 的写操作方法，
 * 自动记录操作日志。
 * <p>
 * 覆盖:
 * - 所有 CRUD 操作 (自动 create/update/delete)
 * - 后台登录 (SysUserController.login)
 * <p>
 * 被标记 @OperationLog 的方法以自定义 action 为准,
 * 其他方法根据 POST/PUT/DELETE 自动映射:
 *   POST   → create
 *   PUT    → update
 *   DELETE → delete
 * <p>
 * 特例补充：
 * - 后台登录 → login (登录结果特殊处理)
 * - delete 操作尝试记录 businessId
 * - 富文本字段不记录
 * - 密码字段不记录
 */
@Aspect
@Component
public class OperationLogAspect {

    private static final Logger log = LoggerFactory.getLogger(OperationLogAspect.class);

    /**
     * Persists each built entry; exceptions from its create call are caught in process and only
     * logged.
     */
    @Autowired
    private SysOperationLogService logService;

    /**
     * Serializes handler arguments for the content text, so its settings decide the JSON key names
     * that the rich-text and password checks search for.
     */
    @Autowired
    private ObjectMapper objectMapper;

    /** 记录时 content 最大长度，避免 DB 字段溢出 */
    private static final int MAX_CONTENT_LEN = 900;

    /** 跳过记录的方法名（只读查询） */
    private static final Set<String> SKIP_METHODS = new HashSet<>(Arrays.asList(
            "page", "detail", "all", "enabled",
            "captcha", "getCaptcha", "generate", "check"
    ));

    /** 含有富文本/大量内容的字段名 */
    private static final Set<String> RICH_TEXT_FIELDS = new HashSet<>(Arrays.asList(
            "content", "articleContent", "richText", "htmlContent", "markdown",
            "description", "summary"
    ));

    /** 密码字段名，不记录 */
    private static final Set<String> PASSWORD_FIELDS = new HashSet<>(Arrays.asList(
            "password", "oldPassword", "newPassword", "confirmPassword"
    ));

    // ------------------------------------------------------------------ //
    //  切点：所有 controller 类中的写路径方法
    // ------------------------------------------------------------------ //

    /**
     * AOP 切点：
     * 拦截 RestController 中所有带 @PostMapping/@PutMapping/@DeleteMapping/@RequestMapping
     * 的方法。
     * 由于 SKIP_METHODS 已排除只读方法，这些方法基本都是写操作。
     */
    @Around("@within(org.springframework.web.bind.annotation.RestController) && " +
            "(@annotation(org.springframework.web.bind.annotation.PostMapping) || " +
            "@annotation(org.springframework.web.bind.annotation.PutMapping) || " +
            "@annotation(org.springframework.web.bind.annotation.DeleteMapping) || " +
            "@annotation(org.springframework.web.bind.annotation.RequestMapping))")
    public Object aroundSave(ProceedingJoinPoint joinPoint) throws Throwable {
        // Passes null so that mapAction derives the action. Only mapping annotations placed
        // directly on the method match, so @GetMapping and @PatchMapping handlers are not
        // intercepted, and a class-level @RequestMapping alone does not match either.
        return process(joinPoint, null);
    }

    /**
     * 后台登录操作记录，action 固定为 login
     */
    @Around("execution(* com.talvivo.blog.system.controller.SysUserController.login(..))")
    public Object aroundLogin(ProceedingJoinPoint joinPoint) throws Throwable {
        // If the login method also carries a matched mapping annotation inside a RestController,
        // both advices wrap it and each runs process, so one call can write two rows.
        return process(joinPoint, "login");
    }

    // ------------------------------------------------------------------ //
    //  核心处理
    // ------------------------------------------------------------------ //

    private Object process(ProceedingJoinPoint joinPoint, String forcedAction) throws Throwable {
        // 1. 执行目标方法
        Object result;
        // The target runs before anything is logged. Only an Exception skips logging and is
        // rethrown unchanged; other Throwables such as Errors bypass this catch and get no warning
        // line.
        try {
            result = joinPoint.proceed();
        } catch (Exception e) {
            // 操作失败不记录日志，直接重新抛出
            log.warn("操作异常，不记录日志: {}", e.getMessage());
            throw e;
        }

        // 2. 获取方法信息
        MethodSignature sig = (MethodSignature) joinPoint.getSignature();
        Method method = sig.getMethod();
        // The skip check is by simple method name only and comes after the target has run, so a
        // method named check or page in any controller is never logged.
        String methodName = method.getName();

        // 跳过只读方法
        if (SKIP_METHODS.contains(methodName)) {
            return result;
        }

        // 3. 确定请求路径
        String requestPath = getRequestPath();

        // 4. 确定 action
        String action;
        // The login advice's fixed action takes precedence over @OperationLog and the mapping
        // type.
        if (forcedAction != null) {
            action = forcedAction;
        } else {
            // requestPath is passed along, but mapAction decides from annotations alone.
            action = mapAction(method, requestPath);
        }

        // 5. 尝试提取 delete 操作的 businessId
        Long businessId = null;
        String businessName = null;
        // Business id and name are looked up only for deletes; for every other action both stay
        // null on the entry.
        if ("delete".equals(action)) {
            businessId = extractBusinessId(joinPoint, method, result);
            businessName = extractBusinessName(joinPoint, method, result);
        }

        // 6. 构建操作日志
        SysOperationLog opLog = buildLog(joinPoint, method, action, result, businessId, businessName);

        // 7. 从请求属性中提取 userId
        Long currentUserId = getCurrentUserId();
        // A missing or non-Long userId attribute leaves the entry's userId unset, and null is
        // passed to the service.
        if (currentUserId != null) {
            opLog.setUserId(currentUserId);
        }
        opLog.setIp(IpUtils.getClientIp(getRequest()));

        // 8. 保存日志
        try {
            // Save errors are swallowed so that a logging failure never changes the handler's
            // response.
            logService.create(opLog, currentUserId);
        } catch (Exception e) {
            // 记录日志失败不应影响主流程
            log.error("记录操作日志失败: {}", e.getMessage(), e);
        }

        return result;
    }

    /**
     * 从 RequestContextHolder 获取 HTTP 请求路径
     */
    private String getRequestPath() {
        // Returns an empty string when no request is bound to the thread or the attributes are not
        // servlet-based, because the failed cast lands in the catch.
        try {
            ServletRequestAttributes attrs = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
            if (attrs == null) {
                return "";
            }
            return attrs.getRequest().getRequestURI();
        } catch (Exception e) {
            return "";
        }
    }

    // ------------------------------------------------------------------ //
    //  Action 映射
    // ------------------------------------------------------------------ //

    private String mapAction(Method method, String requestPath) {
        // 1. @OperationLog 注解优先（action 非空时）
        OperationLog annotation = method.getAnnotation(OperationLog.class);
        // A non-empty action on @OperationLog wins; an empty one falls through to the mapping
        // annotations.
        if (annotation != null) {
            String actionValue = annotation.action();
            if (actionValue != null && !actionValue.isEmpty()) {
                return actionValue;
            }
        }

        // 2. 根据方法上的注解类型推导
        PostMapping pm = method.getAnnotation(PostMapping.class);
        // The checks run in POST, PUT, DELETE order, so a method carrying several mapping
        // annotations gets the first match.
        if (pm != null) return "create";

        PutMapping pu = method.getAnnotation(PutMapping.class);
        if (pu != null) return "update";

        DeleteMapping dm = method.getAnnotation(DeleteMapping.class);
        if (dm != null) return "delete";

        // RequestMapping with explicit method
        RequestMapping rm = method.getAnnotation(RequestMapping.class);
        // Only the first declared RequestMethod counts, so method = {GET, POST} yields other, and
        // a @RequestMapping with no method list also yields other.
        if (rm != null && rm.method().length > 0) {
            if (rm.method()[0] == RequestMethod.POST) return "create";
            if (rm.method()[0] == RequestMethod.PUT) return "update";
            if (rm.method()[0] == RequestMethod.DELETE) return "delete";
        }

        return "other";
    }

    /**
     * 从请求属性中获取当前用户ID
     */
    private Long getCurrentUserId() {
        // The userId attribute must already be a Long; an Integer or String value is ignored and
        // null is returned.
        try {
            ServletRequestAttributes attrs = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
            if (attrs == null) return null;
            Object userId = attrs.getRequest().getAttribute("userId");
            return (userId instanceof Long) ? (Long) userId : null;
        } catch (Exception e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ //
    //  提取业务ID / 业务名称
    // ------------------------------------------------------------------ //

    /**
     * 尝试从方法参数或返回结果中提取 businessId
     */
    private Long extractBusinessId(ProceedingJoinPoint joinPoint, Method method, Object result) {
        // 1. 从返回结果提取 id 字段
        if (result != null) {
            // getDeclaredField sees only the result's own class, so an inherited id field, or an
            // id held inside a nested object, is not found here.
            try {
                Field f = result.getClass().getDeclaredField("id");
                f.setAccessible(true);
                Object idVal = f.get(result);
                if (idVal instanceof Number) {
                    return ((Number) idVal).longValue();
                }
            } catch (Exception ignored) {
                // 无 id 字段或无法访问，忽略
            }
        }

        // 2. 从方法参数提取 id
        Object[] args = joinPoint.getArgs();
        // Falls back to the first Number argument; for example, delete(@PathVariable Long id)
        // called with 7 gives businessId 7.
        if (args != null) {
            for (Object arg : args) {
                if (arg instanceof Number) {
                    return ((Number) arg).longValue();
                }
            }
        }

        return null;
    }

    /**
     * 尝试从返回结果中提取业务名称
     */
    private String extractBusinessName(ProceedingJoinPoint joinPoint, Method method, Object result) {
        // Without a return value there is nothing to read a name from.
        if (result == null) return null;
        try {
            // 尝试取常用字段：name / title / username / productName / orderNo
            for (String fieldName : new String[]{"name", "title", "username", "productName", "orderNo"}) {
                // Names are tried in the listed order and the first non-empty String wins. A
                // missing field moves on to the next name, while any other reflection error
                // reaches the outer catch and ends the search with null.
                try {
                    Field f = result.getClass().getDeclaredField(fieldName);
                    f.setAccessible(true);
                    Object val = f.get(result);
                    if (val instanceof String) {
                        String strVal = (String) val;
                        if (!strVal.isEmpty()) return strVal;
                    }
                } catch (NoSuchFieldException ignored) {
                    // 继续尝试下一个字段
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * 构建日志实体（不包含 userId/ip，由调用方设置）
     */
    private SysOperationLog buildLog(ProceedingJoinPoint joinPoint, Method method,
                                      String action, Object result,
                                      Long businessId, String businessName) {
        SysOperationLog opLog = new SysOperationLog();
        // module：按 controller 类名推导
        String className = joinPoint.getTarget().getClass().getSimpleName();
        // Module is the controller's simple name without a trailing Controller, lowercased; for
        // example, BannedIpController gives bannedip.
        if (className.endsWith("Controller")) {
            className = className.substring(0, className.length() - "Controller".length());
        }
        opLog.setModule(className.toLowerCase());
        opLog.setAction(action);

        // businessId / businessName
        opLog.setBusinessId(businessId);
        opLog.setBusinessName(businessName);

        // content
        String content = buildContent(joinPoint, method, action, result);
        // Content is cut to MAX_CONTENT_LEN characters plus "...". The parameters are already cut
        // in extractParams, but the class and action prefix can push the total over the limit.
        opLog.setContent(truncate(content, MAX_CONTENT_LEN));

        return opLog;
    }

    /**
     * 构建操作内容描述
     */
    private String buildContent(ProceedingJoinPoint joinPoint, Method method,
                                 String action, Object result) {
        StringBuilder sb = new StringBuilder();

        // controller 类名.action
        String className = joinPoint.getTarget().getClass().getSimpleName();
        // Unlike module, this prefix keeps the original case, giving for example
        // FriendLink.delete.
        if (className.endsWith("Controller")) {
            className = className.substring(0, className.length() - "Controller".length());
        }
        sb.append(className).append(".").append(action);

        // 登录操作特殊处理
        if ("login".equals(action)) {
            Object[] args = joinPoint.getArgs();
            // The username is read only when the first argument is a Map; no other key of that map
            // is appended.
            if (args != null && args.length > 0 && args[0] instanceof java.util.Map) {
                @SuppressWarnings("unchecked")
                java.util.Map<String, String> params = (java.util.Map<String, String>) args[0];
                String username = params.get("username");
                sb.append(" - user: ").append(username != null ? username : "unknown");
            }
            // 判断登录结果
            if (result != null) {
                try {
                    // Success is judged from the result's own data field. A Map containing a token
                    // key gives success, any other data gives failed, and a missing or unreadable
                    // field gives unknown.
                    Field dataField = result.getClass().getDeclaredField("data");
                    dataField.setAccessible(true);
                    Object data = dataField.get(result);
                    if (data instanceof java.util.Map) {
                        @SuppressWarnings("unchecked")
                        java.util.Map<String, Object> resultMap = (java.util.Map<String, Object>) data;
                        if (resultMap.containsKey("token")) {
                            sb.append(" - success");
                        } else {
                            sb.append(" - failed");
                        }
                    } else {
                        sb.append(" - failed");
                    }
                } catch (Exception ignored) {
                    sb.append(" - unknown");
                }
            }
            // Login returns early, so its arguments never reach extractParams.
            return sb.toString();
        }

        // 从请求参数提取有用信息
        String paramsStr = extractParams(joinPoint);
        // A null and an empty string both leave only the class and action prefix.
        if (paramsStr != null && !paramsStr.isEmpty()) {
            sb.append(" - ").append(paramsStr);
        }

        return sb.toString();
    }

    /**
     * 从方法参数中提取可读内容（取第一个可序列化的参数）
     */
    private String extractParams(ProceedingJoinPoint joinPoint) {
        Object[] args = joinPoint.getArgs();
        if (args == null || args.length == 0) {
            return "";
        }

        // Arguments are scanned in order and the first one that serializes is used, so a path id
        // ahead of the body becomes the content; for example, update(7, body) logs just 7.
        for (Object arg : args) {
            if (arg == null) continue;
            if (arg instanceof HttpServletRequest) continue;
            if (arg instanceof Map) continue; // Map 参数跳过
            if (arg instanceof MultipartFile) continue; // 文件上传

            try {
                // 序列化用户提交的 DTO 对象
                String json = objectMapper.writeValueAsString(arg);

                // 含有较长富文本字段或密码字段时，去掉这些字段再序列化
                if (containsRichTextFields(json) || containsPasswordFields(json)) {
                    // When a long rich-text value or any password key is present, the argument is
                    // rebuilt from its fields without those names, and that result is not
                    // shortened here.
                    return filterRichTextFields(arg);
                }

                // 截断过长参数
                if (json.length() > MAX_CONTENT_LEN) {
                    // Adds a marker after MAX_CONTENT_LEN characters; buildLog then cuts the whole
                    // content to the same limit again.
                    json = json.substring(0, MAX_CONTENT_LEN) + "...(truncated)";
                }
                return json;
            } catch (Exception e) {
                // 序列化失败，跳过
                log.debug("序列化参数失败: {}", e.getMessage());
            }
        }
        return "";
    }

    /**
     * 检查 JSON 中是否包含值长度超过 200 的富文本字段
     */
    private boolean containsRichTextFields(String json) {
        // For each name, this finds the key's first quoted occurrence, the first quote after the
        // following colon, and the next quote after that. The gap is the value length plus one, so
        // "content":"abc" gives 4, and only values of 200 or more characters count.
        for (String field : RICH_TEXT_FIELDS) {
            if (json.contains("\"" + field + "\"")) {
                // 找到字段及其值的长度
                int idx = json.indexOf("\"" + field + "\"");
                int colonIdx = json.indexOf(':', idx);
                int valueStart = json.indexOf('"', colonIdx);
                if (valueStart > 0) {
                    int valueEnd = json.indexOf('"', valueStart + 1);
                    if (valueEnd > valueStart && (valueEnd - valueStart) > 200) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 检查 JSON 中是否包含密码字段
     */
    private boolean containsPasswordFields(String json) {
        for (String field : PASSWORD_FIELDS) {
            // Any password key counts, even when its value is null or empty.
            if (json.contains("\"" + field + "\"")) return true;
        }
        return false;
    }

    /**
     * 去掉富文本字段和密码字段，只序列化其余非空字段
     */
    private String filterRichTextFields(Object obj) {
        // Only fields declared on the argument's own class are read, so inherited fields are
        // dropped, null values are skipped, and the HashMap gives no fixed key order.
        try {
            Map<String, Object> filtered = new HashMap<>();
            Field[] fields = obj.getClass().getDeclaredFields();
            for (Field f : fields) {
                f.setAccessible(true);
                String name = f.getName();
                if (!RICH_TEXT_FIELDS.contains(name) && !PASSWORD_FIELDS.contains(name)) {
                    Object val = f.get(obj);
                    if (val != null) {
                        filtered.put(name, val);
                    }
                }
            }
            return objectMapper.writeValueAsString(filtered);
        } catch (Exception e) {
            // 序列化失败，退回 toString
            return obj.toString();
        }
    }

    // ------------------------------------------------------------------ //
    //  工具方法
    // ------------------------------------------------------------------ //

    private HttpServletRequest getRequest() {
        try {
            ServletRequestAttributes attrs = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
            if (attrs == null) return null;
            return attrs.getRequest();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * For example, a 1000-character string becomes its first 900 characters followed by "...".
     */
    private String truncate(String str, int maxLen) {
        if (str == null) return null;
        if (str.length() > maxLen) {
            return str.substring(0, maxLen) + "...";
        }
        return str;
    }
}
