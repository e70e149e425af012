package com.talvivo.blog.user.service;

import com.talvivo.blog.common.page.PageResult;
import com.talvivo.blog.user.entity.User;

import java.util.Map;

/**
 * 用户扩展服务接口
 *
 */
public interface UserExtendService {

    /**
     * 用户登录
     *
     * @param username 用户名
     * @param password 密码
     * @param ip       客户端 IP，用于登录失败频率限制
     */
    Map<String, Object> login(String username, String password, String ip);

    /**
     * 发送邮箱验证码
     *
     * @param email 目标邮箱
     * @param type  类型: "register" 注册 / "reset" 找回密码
     */
    Map<String, Object> sendEmailCode(String email, String type);

    /**
     * 找回/重置密码
     *
     * @param email       邮箱
     * @param emailCode   邮箱验证码
     * @param newPassword 新密码
     */
    void resetPassword(String email, String emailCode, String newPassword);

    /**
     * 用户注册（需邮箱验证码）
     */
    User register(String username, String password, String nickname, String email, String emailCode);

    User getUserInfo(Long userId);

    void updateUserInfo(User user, Long userId);

    /**
     * 修改密码
     *
     * @param userId      用户ID
     * @param oldPassword 原密码
     * @param newPassword 新密码
     */
    void changePassword(Long userId, String oldPassword, String newPassword);

    PageResult<User> getPageList(Integer pageNum, Integer pageSize, String role, String keyword);

    /**
     * 创建用户（管理员操作，无需邮箱验证码）
     *
     * @param username 用户名
     * @param password 密码
     * @param nickname 昵称
     * @param email    邮箱（选填）
     * @param role     角色：user / admin
     */
    User createUser(String username, String password, String nickname, String email, String role);

    /**
     * 切换账号状态（禁用/启用）
     *
     * @param id     用户ID
     * @param status 目标状态：0 启用 / 1 禁用
     */
    void updateStatus(Long id, Integer status);
}
