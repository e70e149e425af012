/*
 * Unchecked exception whose message GlobalExceptionHandler returns to the client in a code-500
 * Result.
 */
package com.talvivo.blog.common.exception;

/**
 * 业务异常：消息直接返回给客户端
 */
public class BizException extends RuntimeException {

    public BizException(String message) {
        super(message);
    }
}
