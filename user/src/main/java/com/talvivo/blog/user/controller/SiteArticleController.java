/*
 * Admin CRUD endpoints for site articles: a paged listing with an optional keyword, deletion by
 * id, and a single POST that creates or edits depending on whether the body carries an id. Each
 * handler forwards to SiteArticleService and wraps the outcome in a Result.
 */
package com.talvivo.blog.user.controller;

import com.talvivo.blog.common.page.PageResult;
import com.talvivo.blog.common.result.Result;
import com.talvivo.blog.user.entity.SiteArticle;
import com.talvivo.blog.user.service.SiteArticleService;

import jakarta.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/admin/site-articles")
public class SiteArticleController {

    /**
     * The service is constructor-injected, so the controller cannot be built without it.
     */
    private final SiteArticleService siteArticleService;

    @Autowired
    public SiteArticleController(SiteArticleService siteArticleService) {
        this.siteArticleService = siteArticleService;
    }

    /**
     * 分页查询站点文章列表（管理后台）
     * GET /admin/site-articles?pageNum=1&pageSize=10&keyword=xxx
     */
    @GetMapping
    public Result<PageResult<SiteArticle>> getPageList(
            @RequestParam(defaultValue = "1") Integer pageNum,
            @RequestParam(defaultValue = "10") Integer pageSize,
            @RequestParam(required = false) String keyword) {
        // Missing pageNum and pageSize default to 1 and 10, and a blank keyword lists every
        // article.
        return Result.success(siteArticleService.getPageList(pageNum, pageSize, keyword));
    }

    /**
     * 新增或编辑站点文章（管理后台）
     * POST /admin/site-articles
     */
    @PostMapping
    public Result<SiteArticle> save(@Valid @RequestBody SiteArticle siteArticle) {
        // Bean validation runs on the body first; the returned article is the same object after
        // the service has stamped its timestamps.
        return Result.success(siteArticleService.saveExtend(siteArticle));
    }

    /**
     * 删除站点文章（管理后台）
     * DELETE /admin/site-articles/{id}
     */
    @DeleteMapping("/{id}")
    public Result<Void> delete(@PathVariable Long id) {
        // Removal is delegated by id, and the handler returns success whenever the service call
        // does not throw.
        siteArticleService.deleteById(id);
        return Result.success();
    }
}
