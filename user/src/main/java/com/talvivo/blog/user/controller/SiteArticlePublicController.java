/*
 * Publicly serves one site article by its key, but only when its enabled flag is exactly 1.
 */
package com.talvivo.blog.user.controller;

import com.talvivo.blog.common.result.Result;
import com.talvivo.blog.user.entity.SiteArticle;
import com.talvivo.blog.user.service.SiteArticleService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/site-articles")
public class SiteArticlePublicController {

    /**
     * The service's getByKey already leaves out rows whose deleted flag is not 0.
     */
    @Autowired
    SiteArticleService siteArticleService;

    /**
     * 根据文章 key 获取已启用的文章内容
     * GET /site-articles/{articleKey}
     */
    @GetMapping("/{articleKey}")
    public Result<SiteArticle> getByKey(@PathVariable String articleKey) {
        SiteArticle article = siteArticleService.getByKey(articleKey);
        // Absent, null-flag and disabled articles all get the same 404 result; for example,
        // enabled = 0 is reported exactly like a missing key.
        if (article == null || article.getEnabled() == null || article.getEnabled() != 1) {
            return Result.error(404, "文章不存在或未启用");
        }
        return Result.success(article);
    }
}
