package com.talvivo.blog.user.entity;

import com.mybatisflex.annotation.Table;
import com.talvivo.blog.common.entity.BaseEntity;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 前台用户 Entity
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Table("blog_user")
public class User extends BaseEntity {

    /** 用户名 */
    private String username;
    /** 密码（加密） */
    private String password;
    /** 昵称 */
    private String nickname;
    /** 邮箱 */
    private String email;
    /** 头像 URL */
    private String avatar;
    /** 角色：user / admin */
    private String role;
    /** 状态：0启用,1禁用 */
    private Integer status;
    /** 最后登录时间 */
    private LocalDateTime lastLoginTime;
    /** 文章数量 */
    private Integer articleCount;
    /** 评论数量 */
    private Integer commentCount;
}
