package com.talvivo.blog.main.article.entity;

import com.mybatisflex.annotation.Table;
import com.talvivo.blog.common.entity.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 博客文章 Entity
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Table("blog_article")
public class Article extends BaseEntity {

    /** 文章标题 */
    private String title;
    /** 文章摘要 */
    private String summary;
    /** 文章正文 */
    private String content;
    /** 封面图片 URL */
    private String coverImage;
    /** 作者ID */
    private Long authorId;
    /** 作者名称 */
    private String authorName;
    /** 分类ID */
    private Long categoryId;
    /** 分类名称（查询时按分类ID填充） */
    private String categoryName;
    /** 标签ID，逗号分隔 */
    private String tagIds;
    /** 标签名称，逗号分隔（查询时按标签ID填充） */
    private String tagNames;
    /** 状态：0草稿,1已发布,2已下架 */
    private Integer status;
    /** 是否置顶：0否,1是 */
    private Integer isTop;
    /** 是否推荐：0否,1是 */
    private Integer isFeatured;
    /** 浏览量 */
    private Integer viewCount;
    /** 点赞数 */
    private Integer likeCount;
    /** 收藏数 */
    private Integer collectCount;
    /** 评论数 */
    private Integer commentCount;
}
