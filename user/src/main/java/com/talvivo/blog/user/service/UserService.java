package com.talvivo.blog.user.service;

import com.mybatisflex.core.service.IService;
import com.talvivo.blog.common.page.PageResult;
import com.talvivo.blog.user.entity.User;

import org.apache.ibatis.annotations.Param;

public interface UserService extends IService<User> {

    /**
     * 根据用户名查询用户
     */
    User selectByUsername(@Param("username") String username);

    /**
     * 根据邮箱查询用户
     */
    User selectByEmail(@Param("email") String email);

    User selectByAccount(@Param("account") String account);

    /**
     * 分页查询用户列表（管理后台）
     *
     * @param pageNum  页码
     * @param pageSize 每页条数
     * @param role     角色过滤（可选）
     * @param keyword  昵称/邮箱/用户名模糊搜索（可选）
     */
    PageResult<User> getPageList(Integer pageNum, Integer pageSize, String role, String keyword);
}
