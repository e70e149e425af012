package com.talvivo.blog.system.mapper;

import com.mybatisflex.core.BaseMapper;
import com.talvivo.blog.system.entity.SysOperationLog;

import org.springframework.stereotype.Repository;

/**
 * 操作日志 Mapper
 */
@Repository
public interface SysOperationLogMapper extends BaseMapper<SysOperationLog> {
}
