package com.talvivo.blog.admin.entity;

import com.mybatisflex.annotation.Table;
import com.talvivo.blog.common.entity.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 插件记录 Entity
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Table("sys_plugin")
public class Plugin extends BaseEntity {

    /** 插件名称 */
    private String name;
    /** 插件标识 */
    private String pluginKey;
    /** 插件描述 */
    private String description;
    /** 插件版本 */
    private String version;
    /** 是否启用：0禁用,1启用 */
    private Integer enabled;
}
