/*
 * Hand-written SQL over blog_comment for CommentService; every query skips deleted rows, status 1
 * marks approved comments, and status 0 rows form the pending list.
 */
package com.talvivo.blog.main.comment.mapper;

import com.mybatisflex.core.BaseMapper;
import com.talvivo.blog.main.comment.entity.Comment;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface CommentMapper extends BaseMapper<Comment> {
    /**
     * Top-level comments only (parent_id 0), approved, newest first; replies are read per parent
     * through selectChildren.
     */
    @Select("SELECT * FROM blog_comment WHERE article_id = #{articleId} AND parent_id = 0 AND status = 1 AND deleted = 0 ORDER BY create_time DESC")
    List<Comment> selectByArticleId(@Param("articleId") Long articleId);

    /**
     * Replies to one parent comment, approved only, in posting order.
     */
    @Select("SELECT * FROM blog_comment WHERE parent_id = #{parentId} AND status = 1 AND deleted = 0 ORDER BY create_time ASC")
    List<Comment> selectChildren(@Param("parentId") Long parentId);

    /**
     * Pending comments for moderation, newest first, across all articles and reply levels.
     */
    @Select("SELECT * FROM blog_comment WHERE status = 0 AND deleted = 0 ORDER BY create_time DESC")
    List<Comment> selectPendingList();

    // 手写统计方法
    @Select("SELECT COUNT(*) FROM blog_comment WHERE deleted = 0")
    long countComments();

    // 已审核通过评论数（status=1）
    @Select("SELECT COUNT(*) FROM blog_comment WHERE status = 1 AND deleted = 0")
    long countApprovedComments();

    // 分页查询（status 为空时不过滤）
    @Select("SELECT * FROM blog_comment WHERE deleted = 0 AND (#{status} IS NULL OR status = #{status}) ORDER BY create_time DESC LIMIT #{offset}, #{pageSize}")
    List<Comment> selectPageList(@Param("offset") int offset, @Param("pageSize") int pageSize, @Param("status") Integer status);


    // 统计总数（status 为空时不过滤）
    @Select("SELECT COUNT(*) FROM blog_comment WHERE deleted = 0 AND (#{status} IS NULL OR status = #{status})")
    long countByStatus(@Param("status") Integer status);
}
