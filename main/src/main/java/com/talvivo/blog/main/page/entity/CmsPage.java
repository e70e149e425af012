package com.talvivo.blog.main.page.entity;

import com.mybatisflex.annotation.Table;
import com.talvivo.blog.common.entity.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * CMS 单页 Entity
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Table("cms_page")
public class CmsPage extends BaseEntity {

    /** 页面名称 */
    private String name;
    /** 页面唯一标识 */
    private String key;
    /** 是否启用：0禁用,1启用 */
    private Integer enabled;
    /** 是否显示在导航：0否,1是 */
    private Integer inNav;
    /** 导航排序（升序） */
    private Integer navSort;
}
