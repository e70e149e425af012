/*
 * Holds the integer and string codes for article status and type, comment review status, user role
 * and status, and category and tag status. The same small numbers such as 0 and 1 recur across
 * groups, so a stored value only has meaning next to the field it is compared with.
 */
package com.talvivo.blog.common.constant;

/**
 * 业务常量定义
 */
public class Constants {

    /**
     * The private constructor stops instances from being created, since every field is static
     * final and read as Constants.NAME.
     */
    private Constants() {
        // 工具类，禁止实例化
    }

    // ===== 文章状态 =====
    /** 草稿 */
    public static final int ARTICLE_STATUS_DRAFT = 0;
    /** 已发布 */
    public static final int ARTICLE_STATUS_PUBLISHED = 1;
    /** 私密 */
    public static final int ARTICLE_STATUS_PRIVATE = 2;
    /** 已删除（回收站） */
    public static final int ARTICLE_STATUS_TRASH = 3;

    // ===== 文章类型 =====
    /** 普通文章 */
    public static final int ARTICLE_TYPE_NORMAL = 0;
    /** 精选文章 */
    public static final int ARTICLE_TYPE_FEATURED = 1;

    // ===== 评论状态 =====
    /** 待审核 */
    public static final int COMMENT_STATUS_PENDING = 0;
    /** 已通过 */
    public static final int COMMENT_STATUS_APPROVED = 1;
    /** 已拒绝 */
    public static final int COMMENT_STATUS_REJECTED = 2;

    // ===== 用户角色 =====
    /** 普通用户 */
    public static final String USER_ROLE_USER = "user";
    /** 管理员 */
    public static final String USER_ROLE_ADMIN = "admin";

    // ===== 用户状态 =====
    /** 正常 */
    public static final int USER_STATUS_NORMAL = 0;
    /** 禁用 */
    public static final int USER_STATUS_DISABLED = 1;

    // ===== 分类状态 =====
    /** 正常 */
    public static final int CATEGORY_STATUS_NORMAL = 0;
    /** 禁用 */
    public static final int CATEGORY_STATUS_DISABLED = 1;

    // ===== 标签状态 =====
    /** 正常 */
    public static final int TAG_STATUS_NORMAL = 0;
    /** 禁用 */
    public static final int TAG_STATUS_DISABLED = 1;
}
