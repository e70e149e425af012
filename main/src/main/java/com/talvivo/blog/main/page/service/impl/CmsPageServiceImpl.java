/*
 * Implements CMS page operations with MyBatis-Flex query wrappers on CmsPageMapper. Listing builds
 * an optional keyword and enabled filter and lets the mapper paginate. Public reads require
 * enabled = 1, and writes stamp a timestamp before passing the entity to the mapper.
 */
package com.talvivo.blog.main.page.service.impl;

import cn.hutool.core.util.StrUtil;

import com.mybatisflex.core.paginate.Page;
import com.mybatisflex.core.query.QueryWrapper;
import com.talvivo.blog.common.page.PageResult;
import com.talvivo.blog.main.page.entity.CmsPage;
import com.talvivo.blog.main.page.mapper.CmsPageMapper;
import com.talvivo.blog.main.page.service.CmsPageService;

import java.time.LocalDateTime;
import java.util.List;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CmsPageServiceImpl implements CmsPageService {

    @Autowired
    private CmsPageMapper cmsPageMapper;

    @Override
    public PageResult<CmsPage> getPageList(Integer pageNum, Integer pageSize, String keyword, Integer enabled) {
        // Bad paging input is defaulted rather than rejected: pageNum 0 and a null pageSize become
        // page 1 of 10.
        int pn = pageNum == null || pageNum < 1 ? 1 : pageNum;
        int ps = pageSize == null || pageSize < 1 ? 10 : pageSize;

        QueryWrapper query = QueryWrapper.create();
        if (StrUtil.isNotBlank(keyword)) {
            // The keyword condition is grouped, so it reads as (name LIKE ... OR key LIKE ...) AND
            // enabled = ?, and the OR cannot bypass the enabled filter.
            query.and((Consumer<QueryWrapper>) q -> q
                    .like("name", keyword)
                    .or((Consumer<QueryWrapper>) q2 -> q2.like(CmsPage::getKey, keyword))
            );
        }
        if (enabled != null) {
            query.eq("enabled", enabled);
        }
        // Sorted by id descending, so the highest ids come first.
        query.orderBy("id", false);

        Page<CmsPage> page = cmsPageMapper.paginate(new Page<>(pn, ps), query);
        return new PageResult<>(page.getRecords(), (int) page.getTotalRow(), pn, ps);
    }

    @Override
    public CmsPage getById(Long id) {
        return cmsPageMapper.selectOneById(id);
    }

    @Override
    public CmsPage getByKey(String key) {
        // A missing key and a disabled page both yield null.
        return cmsPageMapper.selectOneByQuery(QueryWrapper.create()
                .eq(CmsPage::getKey, key)
                .eq(CmsPage::getEnabled, 1));
    }


    @Override
    public List<CmsPage> listEnabled() {
        return cmsPageMapper.selectListByQuery(QueryWrapper.create()
                .eq("enabled", 1)
                .eq("in_nav", 1)
                .orderBy("nav_sort", true));
    }

    @Override
    public CmsPage create(CmsPage page) {
        page.setCreateTime(LocalDateTime.now());
        cmsPageMapper.insert(page);
        return page;
    }

    @Override
    public void update(CmsPage page) {
        page.setUpdateTime(LocalDateTime.now());
        cmsPageMapper.update(page);
    }

    @Override
    public void deleteById(Long id) {
        // Delegates directly to the mapper; unlike the category and comment services, no deleted
        // flag is set here.
        cmsPageMapper.deleteById(id);
    }
}
