package com.talvivo.blog.system.entity;

import com.mybatisflex.annotation.Table;
import com.talvivo.blog.common.entity.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 角色菜单关联 Entity
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Table("sys_role_menu")
public class SysRoleMenu extends BaseEntity {

    /** 角色ID */
    private Long roleId;
    /** 菜单ID */
    private Long menuId;
}
