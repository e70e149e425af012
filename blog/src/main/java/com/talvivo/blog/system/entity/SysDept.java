package com.talvivo.blog.system.entity;

import com.mybatisflex.annotation.Column;
import com.mybatisflex.annotation.Table;
import com.talvivo.blog.common.entity.BaseEntity;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 部门 Entity
 * <p>树形结构，parentId 为 0 表示顶级部门</p>
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Table("sys_dept")
public class SysDept extends BaseEntity {

    /** 上级部门ID（0 为顶级） */
    private Long parentId;
    /** 部门名称 */
    private String name;
    /** 排序号 */
    private Integer sort;
    /** 部门ID路径（父部门路径拼接自身ID） */
    private String deptPath;
    /** 部门名称路径（如 顶级,研发,后端） */
    private String deptPathName;

    /** 子部门（非数据库字段） */
    @Column(ignore = true)
    private List<SysDept> children;
}
