/*
 * Holds column handles for the tag table and a factory for empty query wrappers. Callers chain
 * conditions onto a wrapper, as TagService.list does with STATUS, DELETED and ARTICLE_COUNT.
 */
package com.talvivo.blog.main.tag.entity;

import com.mybatisflex.core.query.QueryColumn;
import com.mybatisflex.core.query.QueryWrapper;

/**
 * 标签查询条件构建器
 *
 */
public class TagQuery {

    public static final QueryColumn ID = new QueryColumn("id");
    public static final QueryColumn NAME = new QueryColumn("name");
    public static final QueryColumn COLOR = new QueryColumn("color");
    public static final QueryColumn ARTICLE_COUNT = new QueryColumn("article_count");
    public static final QueryColumn STATUS = new QueryColumn("status");
    public static final QueryColumn DELETED = new QueryColumn("deleted");

    /**
     * 获取查询构建器
     */
    public static QueryWrapper query() {
        // Each call gives a new wrapper, so conditions from one query never carry into the next.
        return QueryWrapper.create();
    }

}
