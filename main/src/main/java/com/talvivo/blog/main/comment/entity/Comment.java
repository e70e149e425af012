package com.talvivo.blog.main.comment.entity;

import com.mybatisflex.annotation.Table;
import com.talvivo.blog.common.entity.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 文章评论 Entity
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Table("blog_comment")
public class Comment extends BaseEntity {

    /** 文章ID */
    private Long articleId;
    /** 文章标题（冗余） */
    private String articleTitle;
    /** 评论用户ID（匿名为空） */
    private Long userId;
    /** 父评论ID，0 表示顶级评论 */
    private Long parentId;
    /** 评论内容 */
    private String content;
    /** 状态：0待审核,1已通过 */
    private Integer status;
    /** 回复数量 */
    private Integer childCount;
}
