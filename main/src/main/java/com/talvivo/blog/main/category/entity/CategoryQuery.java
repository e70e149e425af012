/*
 * Holds typed column handles for building MyBatis-Flex queries against category columns, with
 * query() as the entry point for a new wrapper.
 */
package com.talvivo.blog.main.category.entity;

import com.mybatisflex.core.query.QueryColumn;
import com.mybatisflex.core.query.QueryWrapper;

public class CategoryQuery {
    /**
     * Each handle carries only the snake_case column name and has no table bound to it.
     */
    public static final QueryColumn ID = new QueryColumn("id");
    public static final QueryColumn NAME = new QueryColumn("name");
    public static final QueryColumn PARENT_ID = new QueryColumn("parent_id");
    public static final QueryColumn DESCRIPTION = new QueryColumn("description");
    public static final QueryColumn COVER_IMAGE = new QueryColumn("cover_image");
    public static final QueryColumn SORT_ORDER = new QueryColumn("sort_order");
    public static final QueryColumn ARTICLE_COUNT = new QueryColumn("article_count");
    public static final QueryColumn STATUS = new QueryColumn("status");
    public static final QueryColumn DELETED = new QueryColumn("deleted");

    /**
     * A new QueryWrapper is returned on each call, so callers never share query state.
     */
    public static QueryWrapper query() {
        return QueryWrapper.create();
    }
}
