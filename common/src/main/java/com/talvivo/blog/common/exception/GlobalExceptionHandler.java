/*
 * Turns exceptions thrown by controllers into Result bodies with code 500 and the exception's
 * message. The BizException handler is the more specific match, so business errors go out without
 * logging, while any other RuntimeException is logged with its stack trace first. Neither handler
 * sets an HTTP status, so clients must read code rather than the status line.
 */
package com.talvivo.blog.common.exception;

import com.talvivo.blog.common.result.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * 全局异常处理：业务异常与运行时异常以 Result 错误返回，携带异常消息
 */
@RestControllerAdvice
public class GlobalExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    @ExceptionHandler(BizException.class)
    public Result<Void> handleBizException(BizException e) {
        return Result.error(e.getMessage());
    }

    @ExceptionHandler(RuntimeException.class)
    public Result<Void> handleRuntimeException(RuntimeException e) {
        log.error("请求处理异常", e);
        return Result.error(e.getMessage());
    }
}
