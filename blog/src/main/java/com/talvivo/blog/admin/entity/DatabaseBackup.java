package com.talvivo.blog.admin.entity;

import com.mybatisflex.annotation.Table;
import com.talvivo.blog.common.entity.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 数据库备份记录 Entity
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Table("database_backup")
public class DatabaseBackup extends BaseEntity {

    /** 备份文件名 */
    private String fileName;
    /** 备份文件完整路径 */
    private String filePath;
    /** 文件大小（字节） */
    private Long fileSize;
    /** 状态：pending 进行中,success 成功,failed 失败 */
    private String status;
    /** 失败信息 */
    private String errorMessage;
}
