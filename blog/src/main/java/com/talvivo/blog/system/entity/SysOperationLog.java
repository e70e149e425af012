package com.talvivo.blog.system.entity;

import com.mybatisflex.annotation.Table;
import com.talvivo.blog.common.entity.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 操作日志 Entity
 * <p>由 OperationLogAspect 记录后台写操作</p>
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Table("sys_operation_log")
public class SysOperationLog extends BaseEntity {

    /** 模块（controller 名小写） */
    private String module;
    /** 动作：create/update/delete/login/other 等 */
    private String action;
    /** 业务ID（删除操作时记录） */
    private Long businessId;
    /** 业务名称（删除操作时记录） */
    private String businessName;
    /** 操作内容 */
    private String content;
    /** 操作人ID */
    private Long userId;
    /** 操作IP */
    private String ip;
}
