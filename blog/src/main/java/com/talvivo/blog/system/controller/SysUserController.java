/*
 * Exposes the admin login endpoint. It reads username and password from a JSON body, passes them
 * to UserExtendService.login together with the client IP resolved by IpUtils, and wraps the
 * returned map in a success result.
 */
package com.talvivo.blog.system.controller;

import com.talvivo.blog.common.exception.BizException;
import com.talvivo.blog.common.result.Result;
import com.talvivo.blog.common.util.IpUtils;
import com.talvivo.blog.user.service.UserExtendService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 后台登录
 * <p>以 @Controller + @ResponseBody 声明（而非 @RestController），登录只由 OperationLogAspect 的
 * 登录切点记录一次（action 为 login），不再被写操作切点重复记录。</p>
 */
@Controller
@ResponseBody
@RequestMapping("/admin/auth")
public class SysUserController {

    @Autowired
    private UserExtendService userExtendService;

    /**
     * 登录：请求体 {"username":…, "password":…}，成功返回令牌与用户信息；
     * 失败返回服务给出的消息（如剩余尝试次数），并作为失败登录记入操作日志
     */
    @PostMapping("/login")
    public Result<Map<String, Object>> login(@RequestBody Map<String, String> params, HttpServletRequest request) {
        try {
            return Result.success(userExtendService.login(
                    params.get("username"), params.get("password"), IpUtils.getClientIp(request)));
        } catch (BizException e) {
            // A BizException from the service becomes an error result carrying its message instead
            // of propagating, so a failed login still answers in the Result shape.
            return Result.error(e.getMessage());
        }
    }
}
