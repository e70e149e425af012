/*
 * Manages blog categories: reads go through CategoryMapper, either its hand-written SQL or
 * query-builder conditions, and writes stamp timestamps and flags before saving. Removal is
 * logical, setting deleted to 1, and every read here filters on deleted = 0, so a removed category
 * drops out of all listings. Paged listing pairs a page query with a count over the same filter.
 */
package com.talvivo.blog.main.category.service;

import com.mybatisflex.core.query.QueryOrderBy;
import com.talvivo.blog.common.constant.Constants;
import com.talvivo.blog.common.page.PageResult;
import com.talvivo.blog.main.category.entity.Category;
import com.talvivo.blog.main.category.entity.CategoryQuery;
import com.talvivo.blog.main.category.mapper.CategoryMapper;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CategoryService {

    @Autowired
    private CategoryMapper categoryMapper;

    public List<Category> list() {
        return categoryMapper.selectListByQuery(
            CategoryQuery.query()
                .where(CategoryQuery.STATUS.eq(Constants.CATEGORY_STATUS_NORMAL))
                .and(CategoryQuery.DELETED.eq(0))
                .orderBy(new QueryOrderBy[]{CategoryQuery.SORT_ORDER.asc()})
        );
    }

    /** 分页查询启用的分类 */
    public PageResult<Category> getPageList(Integer pageNum, Integer pageSize) {
        // pageNum is 1-based and not clamped; for pageNum 3 and pageSize 10 the offset is 20, so
        // rows 21 to 30 are read.
        int offset = (pageNum - 1) * pageSize;
        List<Category> list = categoryMapper.selectPageList(offset, pageSize);
        int total = (int)categoryMapper.countCategories();
        return PageResult.of(list, total, pageNum, pageSize);
    }

    /** 查询启用的分类（status = 0 启用） */
    public List<Category> listEnabled() {
        return categoryMapper.selectEnabledList();
    }

    /** 新增分类 */
    public Category create(Category category) {
        category.setCreateTime(LocalDateTime.now());
        category.setUpdateTime(LocalDateTime.now());
        category.setDeleted(0);
        // A caller-supplied status is kept; only a missing one falls back to the normal status.
        if (category.getStatus() == null) {
            category.setStatus(Constants.CATEGORY_STATUS_NORMAL);
        }
        categoryMapper.insert(category);
        return category;
    }

    /** 修改分类 */
    public void update(Category category) {
        category.setUpdateTime(LocalDateTime.now());
        categoryMapper.update(category);
    }

    /** 删除分类（逻辑删除） */
    public void delete(Long id) {
        Category category = categoryMapper.selectOneById(id);
        // An unknown id is ignored rather than reported.
        if (category != null) {
            category.setDeleted(1);
            category.setUpdateTime(LocalDateTime.now());
            categoryMapper.update(category);
        }
    }
}
