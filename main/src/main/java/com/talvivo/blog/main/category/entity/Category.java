package com.talvivo.blog.main.category.entity;

import com.mybatisflex.annotation.Table;
import com.talvivo.blog.common.entity.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@Table("blog_category")
public class Category extends BaseEntity {

    private String name;           // 管理标题
    private Long parentId;              // 上级类别
    private String description;    // 内容描述
    private String coverImage;     // 分类图标(封面)
    private Integer sortOrder;          // 顺序
    private Integer articleCount;       // 文章数量
    private Integer status;             // 状态：0禁用,1启用

    // 类别别名
    private String catAlias;       // 类别别名
    private String catType;        // 类别类型 (list/single/external)
    private String outUrl;         // 外部链接
    private Integer isShow;        // 前台显示（1显示 0隐藏）
    // 模板字段
    private String templateList;   // 列表模板
    private String templateDetail; // 详情模板

    // SEO信息
    private String seoTitle;       // SEO标题
    private String seoKeywords;     // SEO关键词
}
