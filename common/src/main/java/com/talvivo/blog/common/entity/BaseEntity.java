/*
 * Shared base for the mapped entities: a database-generated id, insert timestamps, audit user ids
 * and a logical-delete flag that MyBatis-Flex filters queries on.
 */
package com.talvivo.blog.common.entity;

import com.mybatisflex.annotation.Column;
import com.mybatisflex.annotation.Id;
import com.mybatisflex.annotation.KeyType;
import com.mybatisflex.annotation.Table;
import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 实体基类：主键、审计字段与逻辑删除标记（0 正常，1 已删除）
 * <p>空表名：以 BaseEntity::getXxx 引用的列不带表名前缀，作用于查询所在的实体表</p>
 */
@Table("")
@Data
public class BaseEntity implements Serializable {

    @Id(keyType = KeyType.Auto)
    private Long id;

    /**
     * Set by the SQL now() on insert only; no update value is declared here or on updateTime.
     */
    @Column(onInsertValue = "now()")
    private LocalDateTime createTime;

    @Column(onInsertValue = "now()")
    private LocalDateTime updateTime;

    private Long createBy;

    private Long updateBy;

    /**
     * Deletes mark rows through this flag instead of removing them.
     */
    @Column(isLogicDelete = true)
    private Integer deleted;
}
