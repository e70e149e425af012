package com.talvivo.blog.main.article.mapper;

import com.mybatisflex.core.BaseMapper;
import com.talvivo.blog.main.article.entity.Article;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * 文章Mapper
 */
@Mapper
public interface ArticleMapper extends BaseMapper<Article> {

    /**
     * 分页查询文章（管理端，包含所有状态）
     */
    @Select("SELECT id, title, summary, cover_image, author_id, author_name, category_id, " +
           "category_name, tag_ids, tag_names, status, is_top, is_featured, view_count, " +
           "like_count, collect_count, comment_count, create_time, update_time " +
           "FROM blog_article WHERE deleted = 0 " +
           "ORDER BY is_top DESC, create_time DESC")
    List<Article> selectPageListForAdmin(@Param("offset") int offset, @Param("limit") int limit);

    /**
     * 搜索文章（管理端，包含所有状态）
     */
    @Select("SELECT id, title, summary, cover_image, author_id, author_name, category_id, " +
           "category_name, tag_ids, tag_names, status, is_top, is_featured, view_count, " +
           "like_count, collect_count, comment_count, create_time, update_time " +
           "FROM blog_article WHERE deleted = 0 " +
           "AND (title LIKE CONCAT('%', #{keyword}, '%') OR summary LIKE CONCAT('%', #{keyword}, '%')) " +
           "ORDER BY is_top DESC, create_time DESC")
    List<Article> searchArticlesForAdmin(@Param("keyword") String keyword, @Param("offset") int offset, @Param("limit") int limit);

    /**
     * 分页查询已发布文章（前台，仅已发布）
     */
    @Select("SELECT * FROM blog_article WHERE status = 1 AND deleted = 0 " +
           "ORDER BY is_top DESC, create_time DESC")
    List<Article> selectPublishedList(@Param("offset") int offset, @Param("limit") int limit);

    /**
     * 搜索已发布文章（前台，仅已发布）
     */
    @Select("SELECT * FROM blog_article WHERE status = 1 AND deleted = 0 " +
           "AND (title LIKE CONCAT('%', #{keyword}, '%') OR summary LIKE CONCAT('%', #{keyword}, '%')) " +
           "ORDER BY is_top DESC, create_time DESC")
    List<Article> searchArticles(@Param("keyword") String keyword, @Param("offset") int offset, @Param("limit") int limit);

    /**
     * 增加文章浏览量
     */
    @Select("UPDATE blog_article SET view_count = view_count + 1 " +
           "WHERE id = #{id} AND deleted = 0")
    void incrementViewCount(@Param("id") long id);

    /**
     * 按年月统计文章归档
     */
    @Select("SELECT DATE_FORMAT(create_time, '%Y-%m') as date, COUNT(*) as count " +
           "FROM blog_article WHERE status = 1 AND deleted = 0 " +
           "GROUP BY DATE_FORMAT(create_time, '%Y-%m') " +
           "ORDER BY date DESC")
    List<Map<String, Object>> selectArchives();

    /**
     * 按年筛选文章
     */
    @Select("SELECT * FROM blog_article WHERE status = 1 AND deleted = 0 " +
           "AND YEAR(create_time) = #{year} " +
           "ORDER BY create_time DESC")
    List<Article> selectByYear(@Param("year") int year);

    /**
     * 按年统计文章数
     */
    @Select("SELECT COUNT(*) FROM blog_article " +
           "WHERE status = 1 AND deleted = 0 " +
           "AND YEAR(create_time) = #{year}")
    long countByYear(@Param("year") int year);

    /**
     * 统计未删除文章的总浏览量
     */
    @Select("SELECT COALESCE(SUM(view_count), 0) FROM blog_article WHERE deleted = 0")
    long sumViewCount();
}
