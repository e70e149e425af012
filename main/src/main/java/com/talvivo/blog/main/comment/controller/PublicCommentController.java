/*
 * Public HTTP endpoints for posting a comment on an article and reading an article's comments. A
 * post is validated here, filled with the article's title, and handed to CommentService, which
 * stores it as pending. The read endpoint returns only what the mapper's approved, top-level query
 * yields.
 */
package com.talvivo.blog.main.comment.controller;

import com.talvivo.blog.common.result.Result;
import com.talvivo.blog.main.article.entity.Article;
import com.talvivo.blog.main.article.mapper.ArticleMapper;
import com.talvivo.blog.main.comment.entity.Comment;
import com.talvivo.blog.main.comment.service.CommentService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/comments")
public class PublicCommentController {

    @Autowired
    CommentService commentService;

    @Autowired
    ArticleMapper articleMapper;



    /**
     * The user id comes from a request attribute and may be absent, in which case the comment is
     * stored with a null user.
     */
    @PostMapping("/create")
    public Result<Comment> create(
            @RequestBody Map<String, Object> params,
            @RequestAttribute(value = "userId", required = false) Long tokenUserId) {
        // articleId is required and is parsed from its string form, so both 42 and "42" in the
        // JSON body give 42L.
        Long articleId = Long.valueOf(params.get("articleId").toString());
        String content = params.get("content") == null ? "" : params.get("content").toString().trim();
        // Whitespace-only content is trimmed to empty and rejected before any database access.
        if (content.isEmpty()) {
            return Result.error("评论内容不能为空");
        }

        Comment comment = new Comment();
        comment.setArticleId(articleId);
        comment.setContent(content);
        // parentId is optional. A missing or empty value makes it a top-level comment (0).
        comment.setParentId(0L);
        if (params.get("parentId") != null && !params.get("parentId").toString().isEmpty()) {
            comment.setParentId(Long.valueOf(params.get("parentId").toString()));
        }

        // 获取文章标题冗余
        Article article = articleMapper.selectOneById(articleId);
        // The article is looked up only after the content checks, and its title is copied onto the
        // comment row.
        if (article == null) {
            return Result.error("文章不存在");
        }
        comment.setArticleTitle(article.getTitle());

        return Result.success(commentService.addComment(comment, tokenUserId));
    }

    @GetMapping("/article/{articleId}")
    public Result<?> listByArticle(@PathVariable Long articleId) {
        return Result.success(commentService.getCommentsByArticle(articleId));
    }
}
