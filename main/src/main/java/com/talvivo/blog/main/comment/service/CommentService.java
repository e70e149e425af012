/*
 * Comment lifecycle on top of CommentMapper: new comments are stored as pending, a moderator sets
 * their status, and removal flags them deleted. The public article listing only reads status 1, so
 * a comment becomes visible only after its status is set to 1, for example through approveComment.
 * Counts and paged listings read through the mapper's hand-written SQL.
 */
package com.talvivo.blog.main.comment.service;

import com.talvivo.blog.common.constant.Constants;
import com.talvivo.blog.common.exception.BizException;
import com.talvivo.blog.common.page.PageResult;
import com.talvivo.blog.main.comment.entity.Comment;
import com.talvivo.blog.main.comment.mapper.CommentMapper;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CommentService {

    @Autowired
    private CommentMapper commentMapper;

    public List<Comment> getCommentsByArticle(Long articleId) {
        return commentMapper.selectByArticleId(articleId);
    }

    /**
     * Overwrites any status, user and child count the caller set, so a posted comment always
     * starts pending with zero children.
     */
    public Comment addComment(Comment comment, Long userId) {
        comment.setUserId(userId);
        comment.setStatus(Constants.COMMENT_STATUS_PENDING); // 待审核
        comment.setCreateTime(LocalDateTime.now());
        comment.setUpdateTime(LocalDateTime.now());
        comment.setChildCount(0);
        commentMapper.insert(comment);
        return comment;
    }

    /**
     * Stores whatever status is passed, so the same call can approve a comment or return it to
     * pending; an unknown id raises BizException.
     */
    public void approveComment(Long id, Integer status) {
        Comment comment = commentMapper.selectOneById(id);
        if (comment == null) throw new BizException("评论不存在");
        comment.setStatus(status);
        comment.setUpdateTime(LocalDateTime.now());
        commentMapper.update(comment);
    }

    public void deleteComment(Long id) {
        // Unlike category deletion, a missing id is an error here, not a silent no-op.
        Comment comment = commentMapper.selectOneById(id);
        if (comment == null) {
            throw new BizException("评论不存在");
        }
        // 逻辑删除：设置deleted为1
        comment.setDeleted(1);
        comment.setUpdateTime(LocalDateTime.now());
        commentMapper.update(comment);
    }
    public List<Comment> getPendingComments() {
        return commentMapper.selectPendingList();
    }

    public long countComments() {
        return commentMapper.countComments();
    }

    public long countApprovedComments() {
        return commentMapper.countApprovedComments();
    }

    public PageResult<Comment> getPageList(Integer pageNum, Integer pageSize, Integer status) {
        // Expects a 1-based pageNum: pageNum 2 with pageSize 20 gives offset 20. A null status
        // lists comments of every status.
        int offset = (pageNum - 1) * pageSize;
        List<Comment> list = commentMapper.selectPageList(offset, pageSize, status);
        // The total counts the non-deleted comments of the given status, the same rows the page query reads.
        int total = (int)commentMapper.countByStatus(status);
        return PageResult.of(list, total, pageNum, pageSize);
    }

}
