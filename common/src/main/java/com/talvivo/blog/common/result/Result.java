/*
 * Uniform response body made of code, message and data. success sets code 200 and message
 * "success", with data when one is given. error leaves data null and uses code 500 unless the
 * caller passes another code.
 */
package com.talvivo.blog.common.result;

import lombok.Data;

import java.io.Serializable;

/**
 * 统一响应结果
 * <p>{"code":200,"message":"success","data":...}</p>
 */
@Data
public class Result<T> implements Serializable {

    private int code;
    private String message;
    private T data;

    public static <T> Result<T> success() {
        return success(null);
    }

    public static <T> Result<T> success(T data) {
        Result<T> result = new Result<>();
        result.code = 200;
        result.message = "success";
        result.data = data;
        return result;
    }

    public static <T> Result<T> error(String message) {
        return error(500, message);
    }

    public static <T> Result<T> error(int code, String message) {
        Result<T> result = new Result<>();
        result.code = code;
        result.message = message;
        return result;
    }
}
