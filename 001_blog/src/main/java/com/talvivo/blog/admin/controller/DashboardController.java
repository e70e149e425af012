package com.talvivo.blog.admin.controller;

import com.talvivo.blog.common.result.Result;
import com.talvivo.blog.main.article.service.ArticleService;
import com.talvivo.blog.main.comment.service.CommentService;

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

    @Autowired
    public DashboardController(ArticleService articleService,
                              CommentService commentService) {
        this.articleService = articleService;
        this.commentService = commentService;
    }

    /**
     * 获取仪表盘统计数据
     */
    @GetMapping
    public Result<Map<String, Object>> getDashboard() {
        Map<String, Object> data = new HashMap<>();
        
        // 文章统计
        data.put("totalArticles", articleService.getPageList(1, 1, null, null).getTotal());
        
        // 评论统计
        data.put("totalComments", commentService.countComments());
        data.put("approvedComments", commentService.countApprovedComments());
        
        // 用户统计（固定值）
        data.put("totalUsers", 10L);
        // These user and view figures do not come from any service, so they never change with site
        // activity.
        data.put("activeUsers", 5L);
        
        // 访问统计（模拟数据）
        data.put("totalViews", 10000L);
        data.put("todayViews", 150L);
        
        return Result.success(data);
    }
}
