package com.talvivo.blog.admin.mapper;

import com.mybatisflex.core.BaseMapper;
import com.talvivo.blog.admin.entity.DatabaseBackup;

import org.apache.ibatis.annotations.Mapper;

/**
 * 数据库备份记录 Mapper
 */
@Mapper
public interface DatabaseBackupMapper extends BaseMapper<DatabaseBackup> {}
