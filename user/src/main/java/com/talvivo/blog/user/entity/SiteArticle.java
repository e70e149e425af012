package com.talvivo.blog.user.entity;

import com.mybatisflex.annotation.Table;
import com.talvivo.blog.common.entity.BaseEntity;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 站点文章 Entity
 * <p>按唯一 key 获取的站点文章</p>
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Table("site_article")
public class SiteArticle extends BaseEntity {

    /** 文章标识 key */
    @NotBlank(message = "文章key不能为空")
    private String articleKey;
    /** 文章标题 */
    @NotBlank(message = "文章标题不能为空")
    private String title;
    /** 文章内容 */
    private String content;
    /** 是否启用：0禁用,1启用 */
    private Integer enabled;
}
