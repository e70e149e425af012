/*
 * Collects dashboard statistics for one GET endpoint by asking the injected article, comment and
 * user services and the article mapper for counts. Each count goes under a fixed key of one map,
 * which is returned through Result.success. The endpoint uses @GetMapping, so the operation log
 * aspect's pointcut does not match it and dashboard reads are not logged.
 */
package com.talvivo.blog.admin.controller;

import com.mybatisflex.core.query.QueryWrapper;
import com.talvivo.blog.common.constant.Constants;
import com.talvivo.blog.common.result.Result;
import com.talvivo.blog.main.article.mapper.ArticleMapper;
import com.talvivo.blog.main.article.service.ArticleService;
import com.talvivo.blog.main.comment.service.CommentService;
import com.talvivo.blog.user.entity.User;
import com.talvivo.blog.user.service.UserService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 后台仪表盘 Controller
 */
@RestController
@RequestMapping("/admin/dashboard")
public class DashboardController {

    private final ArticleService articleService;
    private final CommentService commentService;
    private final UserService userService;
    private final ArticleMapper articleMapper;

    /**
     * Constructor injection sets each dependency once into a final field.
     */
    @Autowired
    public DashboardController(ArticleService articleService,
                              CommentService commentService,
                              UserService userService,
                              ArticleMapper articleMapper) {
        this.articleService = articleService;
        this.commentService = commentService;
        this.userService = userService;
        this.articleMapper = articleMapper;
    }

    /**
     * 获取仪表盘统计数据
     */
    @GetMapping
    public Result<Map<String, Object>> getDashboard() {
        // A HashMap gives the keys no fixed order in the response.
        Map<String, Object> data = new HashMap<>();
        
        // 文章统计
        data.put("totalArticles", articleService.getPageList(1, 1, null, null).getTotal());
        
        // 评论统计
        data.put("totalComments", commentService.countComments());
        // Approved comments are counted apart from the total, so the unapproved number is the
        // difference between the two.
        data.put("approvedComments", commentService.countApprovedComments());
        
        // 用户统计（未删除的用户；其中状态正常的为活跃用户）
        data.put("totalUsers", userService.count());
        // Unlike the plain count above, this passes a QueryWrapper, so the two figures differ only
        // by the status condition.
        data.put("activeUsers", userService.count(QueryWrapper.create().eq(User::getStatus, Constants.USER_STATUS_NORMAL)));
        
        // 访问统计（总浏览量为未删除文章的浏览量之和；今日访问无存储来源，为模拟数据）
        data.put("totalViews", articleMapper.sumViewCount());
        // The same value, 150, is returned on every call.
        data.put("todayViews", 150L);
        
        return Result.success(data);
    }
}
