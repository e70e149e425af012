package com.talvivo.blog.system.entity;

import com.mybatisflex.annotation.Column;
import com.mybatisflex.annotation.Table;
import com.talvivo.blog.common.entity.BaseEntity;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 菜单 Entity
 * <p>树形结构，parentId 为 0 表示根节点</p>
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Table("sys_menu")
public class SysMenu extends BaseEntity {

    /** 上级菜单ID（0 为根） */
    private Long parentId;
    /** 菜单名称 */
    private String menuName;
    /** 菜单类型（dir 为目录） */
    private String menuType;
    /** 路由路径 */
    private String path;
    /** 图标 */
    private String icon;
    /** 顺序 */
    private Integer sortOrder;
    /** 是否启用：0停用,1启用 */
    private Integer enabled;

    /** 子菜单（非数据库字段） */
    @Column(ignore = true)
    private List<SysMenu> children;
}
