package com.talvivo.blog.system.service;

import com.talvivo.blog.common.page.PageResult;
import com.talvivo.blog.system.entity.SysUser;

import java.util.List;

/**
 * 用户管理服务接口
 */
public interface SysUserService {

    /**
     * 分页查询用户
     *
     * @param pageNum  页码
     * @param pageSize 每页条数
     * @param keyword  真实姓名关键字（可选）
     * @param role     角色（可选）
     * @param status   状态（可选）
     * @param deptId   部门ID（可选）
     * @return 用户分页结果
     */
    PageResult<SysUser> getPage(Integer pageNum, Integer pageSize, String keyword, String role, Integer status, Long deptId);

    /**
     * 根据ID获取用户
     *
     * @param id 用户ID
     * @return 用户信息
     */
    SysUser getById(Long id);

    /**
     * 根据用户名获取用户
     *
     * @param username 用户名
     * @return 用户信息
     */
    SysUser getByUsername(String username);

    /**
     * 创建用户
     *
     * @param user   用户信息
     * @param userId 操作人ID
     * @return 创建后的用户信息
     */
    SysUser create(SysUser user, Long userId);

    /**
     * 更新用户
     *
     * @param user   用户信息
     * @param userId 操作人ID
     */
    void update(SysUser user, Long userId);

    /**
     * 删除用户
     *
     * @param id     用户ID
     * @param userId 操作人ID
     */
    void delete(Long id, Long userId);

    /**
     * 更新用户状态
     *
     * @param id     用户ID
     * @param status 状态
     * @param userId 操作人ID
     */
    void updateStatus(Long id, Integer status, Long userId);

    /**
     * 获取用户列表（用于下拉选择）
     *
     * @return 用户列表
     */
    List<SysUser> listAll();

    /**
     * 修改密码
     *
     * @param userId      用户ID
     * @param oldPassword 原密码
     * @param newPassword 新密码
     */
    void changePassword(Long userId, String oldPassword, String newPassword);
}
