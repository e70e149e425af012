package com.talvivo.blog.admin.entity;

import com.mybatisflex.annotation.Table;
import com.talvivo.blog.common.entity.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 站点导航 Entity
 * <p>按主题区分的前台导航菜单</p>
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Table("cms_nav")
public class CmsNav extends BaseEntity {

    /** 导航名称 */
    private String name;
    /** 链接地址 */
    private String url;
    /** 所属主题标识 */
    private String theme;
    /** 顺序 */
    private Integer sortOrder;
    /** 状态：0禁用,1启用 */
    private Integer status;
}
