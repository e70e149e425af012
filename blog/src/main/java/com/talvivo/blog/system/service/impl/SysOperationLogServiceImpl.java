/*
 * Stores operation log entries and pages through them with optional exact-match filters, newest
 * first. Both methods go through the injected logMapper field rather than the inherited mapper.
 */
package com.talvivo.blog.system.service.impl;

import cn.hutool.core.util.StrUtil;

import com.mybatisflex.core.paginate.Page;
import com.mybatisflex.core.query.QueryWrapper;
import com.mybatisflex.spring.service.impl.ServiceImpl;
import com.talvivo.blog.common.page.PageResult;
import com.talvivo.blog.system.entity.SysOperationLog;
import com.talvivo.blog.system.mapper.SysOperationLogMapper;
import com.talvivo.blog.system.service.SysOperationLogService;

import java.time.LocalDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 操作日志服务实现
 */
@Service
public class SysOperationLogServiceImpl extends ServiceImpl<SysOperationLogMapper, SysOperationLog>
        implements SysOperationLogService {

    @Autowired
    private SysOperationLogMapper logMapper;

    @Override
    public PageResult<SysOperationLog> getPage(Integer pageNum, Integer pageSize, String module, Long userId, String action) {
        // 参数校验
        int pn = (pageNum != null && pageNum >= 1) ? pageNum : 1;
        // A page number or size below 1, or missing, falls back to 1 and 10; for example pageNum 0
        // with pageSize null queries page 1 with 10 rows.
        int ps = (pageSize != null && pageSize >= 1) ? pageSize : 10;

        // 构建查询条件
        QueryWrapper query = QueryWrapper.create();

        // 模块查询
        if (StrUtil.isNotBlank(module)) {
            // Blank module or action strings and a null userId add no condition, so with all
            // filters off every log is returned.
            query.eq(SysOperationLog::getModule, module);
        }

        // 用户ID查询
        if (userId != null) {
            query.eq(SysOperationLog::getUserId, userId);
        }

        // 动作查询
        if (StrUtil.isNotBlank(action)) {
            query.eq(SysOperationLog::getAction, action);
        }

        // 按创建时间降序排序
        query.orderBy(SysOperationLog::getCreateTime, false);

        // 分页查询
        Page<SysOperationLog> page = new Page<>(pn, ps);
        Page<SysOperationLog> result = logMapper.paginate(page, query);

        // The total row count is narrowed to int, and the returned page number and size are the
        // normalized values rather than the raw arguments.
        return new PageResult<>(
                result.getRecords(),
                (int) result.getTotalRow(),
                pn,
                ps
        );
    }

    @Override
    public SysOperationLog create(SysOperationLog log, Long userId) {
        // 如果未指定用户ID，使用操作人ID
        if (log.getUserId() == null) {
            // A userId already set on the entry is kept over the operator id; createTime is
            // overwritten with the current time either way.
            log.setUserId(userId);
        }

        // 设置创建时间
        log.setCreateTime(LocalDateTime.now());

        // 插入日志
        logMapper.insert(log);
        return log;
    }
}
