/*
 * Hand-written SQL reads of the blog_category table for the category service; every query here
 * skips rows whose deleted flag is set, and the list queries sort by sort_order ascending.
 */
package com.talvivo.blog.main.category.mapper;

import com.mybatisflex.core.BaseMapper;
import com.talvivo.blog.main.category.entity.Category;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface CategoryMapper extends BaseMapper<Category> {
    @Select("SELECT * FROM blog_category WHERE status = 0 AND deleted = 0 ORDER BY sort_order ")
    List<Category> selectEnabledList();

    @Select("SELECT * FROM blog_category WHERE deleted = 0 ORDER BY sort_order ")
    List<Category> selectTree();

    /**
     * MySQL-style LIMIT offset, count; the caller computes the offset from a 1-based page number.
     */
    @Select("SELECT * FROM blog_category WHERE status = 0 AND deleted = 0 ORDER BY sort_order LIMIT #{offset}, #{pageSize}")
    List<Category> selectPageList(@Param("offset") int offset, @Param("pageSize") int pageSize);

    @Select("SELECT COUNT(1) FROM blog_category WHERE status = 0 AND deleted = 0")
    long countCategories();
}
