package com.talvivo.blog.system.entity;

import com.mybatisflex.annotation.Table;
import com.talvivo.blog.common.entity.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 系统用户 Entity
 * <p>后台管理账号</p>
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Table("sys_user")
public class SysUser extends BaseEntity {

    /** 用户名（唯一） */
    private String username;
    /** 密码（BCrypt，兼容旧 MD5） */
    private String password;
    /** 真实姓名 */
    private String realName;
    /** 手机号 */
    private String phone;
    /** 角色标识（默认 sales） */
    private String role;
    /** 数据权限范围（默认 self） */
    private String dataScope;
    /** 状态：0禁用,1启用 */
    private Integer status;
    /** 所属部门ID */
    private Long deptId;
}
