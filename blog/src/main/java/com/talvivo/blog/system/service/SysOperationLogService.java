package com.talvivo.blog.system.service;

import com.mybatisflex.core.service.IService;
import com.talvivo.blog.common.page.PageResult;
import com.talvivo.blog.system.entity.SysOperationLog;

/**
 * 操作日志服务接口
 */
public interface SysOperationLogService extends IService<SysOperationLog> {

    /**
     * 分页查询操作日志
     *
     * @param pageNum  页码
     * @param pageSize 每页条数
     * @param module   模块名（可选）
     * @param userId   用户ID（可选）
     * @param action   动作（可选）
     * @return 日志分页结果
     */
    PageResult<SysOperationLog> getPage(Integer pageNum, Integer pageSize, String module, Long userId, String action);

    /**
     * 记录操作日志
     *
     * @param log 操作日志
     * @param userId 操作人ID
     * @return 操作日志
     */
    SysOperationLog create(SysOperationLog log, Long userId);
}
