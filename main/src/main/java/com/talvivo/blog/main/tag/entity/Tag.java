package com.talvivo.blog.main.tag.entity;

import com.mybatisflex.annotation.Table;
import com.talvivo.blog.common.entity.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 博客标签 Entity
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Table("blog_tag")
public class Tag extends BaseEntity {

    /** 标签名称 */
    private String name;
    /** 标签颜色 */
    private String color;
    /** 文章数量 */
    private Integer articleCount;
    /** 状态：0启用,1禁用 */
    private Integer status;
}
