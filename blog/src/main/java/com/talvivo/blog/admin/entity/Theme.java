package com.talvivo.blog.admin.entity;

import com.mybatisflex.annotation.Table;
import com.talvivo.blog.common.entity.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 主题 Entity
 * <p>前台可切换的主题，同一时刻仅一个主题生效</p>
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Table("cms_theme")
public class Theme extends BaseEntity {

    /** 主题名称 */
    private String name;
    /** 主题标识（唯一，default 为默认主题） */
    private String themeKey;
    /** 主题描述 */
    private String description;
    /** 主题版本 */
    private String version;
    /** 主题配置（JSON） */
    private String config;
    /** 是否开启：0关闭,1开启 */
    private Integer enabled;
    /** 是否当前生效：0否,1是 */
    private Integer isActive;
}
