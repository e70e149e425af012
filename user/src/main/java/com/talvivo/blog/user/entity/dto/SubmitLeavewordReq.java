package com.talvivo.blog.user.entity.dto;

import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 提交业务留言请求
 */
@Data
public class SubmitLeavewordReq {

    /** 姓名 */
    private String name;
    /** 手机号 */
    private String phone;
    /** 邮箱 */
    @NotBlank(message = "邮箱不能为空")
    @Email(message = "邮箱格式不正确")
    private String email;
    /** 邮箱验证码 */
    @NotBlank(message = "邮箱验证码不能为空")
    private String emailCode;
    /** 所属行业 */
    private String industry;
    /** 留言内容 */
    private String message;
}
