package com.talvivo.blog.system.entity;

import com.mybatisflex.annotation.Table;
import com.talvivo.blog.common.entity.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 角色 Entity
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Table("sys_role")
public class SysRole extends BaseEntity {

    /** 角色名称 */
    private String roleName;
    /** 角色编码（super_admin 为超级管理员） */
    private String roleCode;
    /** 顺序 */
    private Integer sortOrder;
    /** 是否启用：0停用,1启用 */
    private Integer enabled;
}
