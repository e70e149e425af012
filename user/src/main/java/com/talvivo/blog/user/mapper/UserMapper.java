/*
 * MyBatis-Flex mapper for blog users with three hand-written lookups, each ignoring rows whose
 * deleted flag is not 0.
 */
package com.talvivo.blog.user.mapper;

import com.mybatisflex.core.BaseMapper;
import com.talvivo.blog.user.entity.User;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * Each lookup maps to a single User: it returns null on no match and expects at most one live row.
 * selectByAccount compares one value against both username and email, so a login string can match
 * either column.
 */
public interface UserMapper extends BaseMapper<User> {

    /**
     * 根据用户名查询用户
     */
    @Select("SELECT * FROM blog_user WHERE username = #{username} AND deleted = 0")
    User selectByUsername(@Param("username") String username);

    /**
     * 根据邮箱查询用户
     */
    @Select("SELECT * FROM blog_user WHERE email = #{email} AND deleted = 0")
    User selectByEmail(@Param("email") String email);

    /**
     * 根据用户名或邮箱查询用户
     */
    @Select("SELECT * FROM blog_user WHERE (username = #{account} OR email = #{account}) AND deleted = 0")
    User selectByAccount(@Param("account") String account);
}
