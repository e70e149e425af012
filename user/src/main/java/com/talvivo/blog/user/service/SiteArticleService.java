/*
 * Contract for site articles: admin listing, public lookup by key, combined create-or-update, and
 * removal by id.
 */
package com.talvivo.blog.user.service;

import com.talvivo.blog.common.page.PageResult;
import com.talvivo.blog.user.entity.SiteArticle;

public interface SiteArticleService {
    PageResult<SiteArticle> getPageList(Integer pageNum, Integer pageSize, String keyword);

    SiteArticle getByKey(String articleKey);

    /**
     * Returns the article passed in, inserted when its id is null and updated otherwise.
     */
    SiteArticle saveExtend(SiteArticle siteArticle);

    void deleteById(Long id);
}
