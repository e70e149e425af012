/*
 * Persists site articles: a paged admin listing with an optional title-or-key search ordered
 * newest first, and a key lookup through the mapper's own SQL. It also provides a save that
 * inserts or updates depending on whether an id is present, and removal by id through ServiceImpl.
 */
package com.talvivo.blog.user.service.impl;

import com.mybatisflex.core.paginate.Page;
import com.mybatisflex.core.query.QueryWrapper;
import java.util.function.Consumer;
import com.mybatisflex.spring.service.impl.ServiceImpl;
import com.talvivo.blog.common.page.PageResult;
import com.talvivo.blog.user.entity.SiteArticle;
import com.talvivo.blog.user.mapper.SiteArticleMapper;
import com.talvivo.blog.user.service.SiteArticleService;

import io.micrometer.common.util.StringUtils;

import java.time.LocalDateTime;

import org.springframework.stereotype.Service;

@Service
public class SiteArticleServiceImpl extends ServiceImpl<SiteArticleMapper, SiteArticle> implements SiteArticleService {

    @Override
    public PageResult<SiteArticle> getPageList(Integer pageNum, Integer pageSize, String keyword) {
        if (pageNum == null) {
            pageNum = 1;
        }
        if (pageSize == null) {
            pageSize = 10;
        }
        Page<SiteArticle> page = new Page<>(pageNum, pageSize);
        QueryWrapper query = QueryWrapper.create()
                .select()
                .from(SiteArticle.class);

        // Title and key matches are grouped in one and-clause; a null or blank keyword skips the
        // clause and lists everything.
        if (StringUtils.isNotBlank(keyword)) {
            query.and((Consumer<QueryWrapper>) qw -> qw
                    .like(SiteArticle::getTitle, keyword)
                    .or((Consumer<QueryWrapper>) qw2 -> qw2.like(SiteArticle::getArticleKey, keyword)));
        }

        query.orderBy(SiteArticle::getCreateTime, false);

        Page<SiteArticle> pageList = page(page, query);
        PageResult<SiteArticle> result = new PageResult<>();
        result.setTotal((int) pageList.getTotalRow());
        result.setList(pageList.getRecords());
        result.setPageNum(pageNum);
        result.setPageSize(pageSize);
        result.setPages((int) pageList.getTotalPage());
        return result;
    }

    @Override
    public SiteArticle getByKey(String articleKey) {
        // This goes through the hand-written SQL, so deleted rows are skipped and only the first
        // match is returned.
        return getMapper().selectByArticleKey(articleKey);
    }

    @Override
    public SiteArticle saveExtend(SiteArticle siteArticle) {
        LocalDateTime now = LocalDateTime.now();
        // Only new articles get a create time here. On an edit, createTime stays null unless the
        // client sent it, and the update then leaves the stored value untouched.
        if (siteArticle.getId() == null) {
            siteArticle.setCreateTime(now);
        }
        siteArticle.setUpdateTime(now);
        // MyBatis-Flex's single-argument update skips null properties, so on an edit any field the
        // client left out keeps its stored value.
        if (siteArticle.getId() == null) {
            getMapper().insert(siteArticle);
        } else {
            getMapper().update(siteArticle);
        }
        return siteArticle;
    }

    @Override
    public void deleteById(Long id) {
        // removeById reports its outcome as a boolean, which is discarded here.
        removeById(id);
    }
}
