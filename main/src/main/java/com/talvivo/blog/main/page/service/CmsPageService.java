/*
 * Operations on CMS pages, implemented by CmsPageServiceImpl.
 */
package com.talvivo.blog.main.page.service;

import com.talvivo.blog.common.page.PageResult;
import com.talvivo.blog.main.page.entity.CmsPage;

import java.util.List;

public interface CmsPageService {
    PageResult<CmsPage> getPageList(Integer pageNum, Integer pageSize, String keyword, Integer enabled);
    CmsPage getById(Long id);
    // 根据唯一标识 key 查询单页（只返回启用状态）
    CmsPage getByKey(String key);
    /**
     * Returns pages that are enabled and also flagged for navigation, in navigation order.
     */
    List<CmsPage> listEnabled();
    CmsPage create(CmsPage page);
    void update(CmsPage page);
    void deleteById(Long id);
}
