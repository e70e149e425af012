/*
 * MyBatis-Flex mapper for site articles that adds one hand-written lookup by article key.
 */
package com.talvivo.blog.user.mapper;

import com.mybatisflex.core.BaseMapper;
import com.talvivo.blog.user.entity.SiteArticle;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface SiteArticleMapper extends BaseMapper<SiteArticle> {

    /**
     * The query skips rows whose deleted flag is not 0; LIMIT 1 returns only the first match when
     * keys repeat, and null when none match.
     */
    @Select("SELECT * FROM site_article WHERE article_key = #{articleKey} "
            + " AND deleted = 0 LIMIT 1")
    SiteArticle selectByArticleKey(@Param("articleKey") String articleKey);
}
