package com.talvivo.blog.system.entity;

import com.mybatisflex.annotation.Table;
import com.talvivo.blog.common.entity.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 用户角色关联 Entity
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Table("sys_user_role")
public class SysUserRole extends BaseEntity {

    /** 用户ID */
    private Long userId;
    /** 角色ID */
    private Long roleId;
}
