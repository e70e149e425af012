/*
 * Stores and queries business messages through LeavewordMapper. Submission fills in defaults and
 * timestamps before the insert. Listing builds one MyBatis-Flex query whose read-status and
 * keyword parts are added only when those inputs are given, pages it newest first, and copies the
 * page metadata into a PageResult. Changing the read status loads the row first, so an unknown id
 * fails with BizException instead of silently updating nothing.
 */
package com.talvivo.blog.user.service.impl;

import com.mybatisflex.core.paginate.Page;
import com.mybatisflex.core.query.QueryWrapper;
import java.util.function.Consumer;
import com.mybatisflex.spring.service.impl.ServiceImpl;
import com.talvivo.blog.common.exception.BizException;
import com.talvivo.blog.common.page.PageResult;
import com.talvivo.blog.user.entity.Leaveword;
import com.talvivo.blog.user.mapper.LeavewordMapper;
import com.talvivo.blog.user.service.LeavewordService;

import io.micrometer.common.util.StringUtils;

import java.time.LocalDateTime;

import org.springframework.stereotype.Service;

@Service
public class LeavewordServiceImpl extends ServiceImpl<LeavewordMapper, Leaveword> implements LeavewordService {

    @Override
    public void submit(Leaveword leaveword) {
        // A status set by the caller is kept, but the column is never inserted as null.
        if (leaveword.getReadStatus() == null) {
            leaveword.setReadStatus(0);
        }
        leaveword.setCreateTime(LocalDateTime.now());
        leaveword.setUpdateTime(LocalDateTime.now());
        getMapper().insert(leaveword);
    }

    @Override
    public PageResult<Leaveword> getPageList(Integer pageNum, Integer pageSize, String keyword, Integer hasRead) {
        if (pageNum == null) {
            pageNum = 1;
        }
        if (pageSize == null) {
            pageSize = 10;
        }
        // Page numbers here are 1-based, matching the controller default of 1.
        Page<Leaveword> page = new Page<>(pageNum, pageSize);
        QueryWrapper query = QueryWrapper.create()
                .select()
                .from(Leaveword.class);

        // 阅读状态过滤
        query.eq(Leaveword::getReadStatus, hasRead, hasRead != null);

        // 关键词模糊搜索：姓名/手机/邮箱/行业/消息内容
        query.and((Consumer<QueryWrapper>) qw -> qw
                .like(Leaveword::getName, keyword)
                .or((Consumer<QueryWrapper>) qw2 -> qw2.like(Leaveword::getPhone, keyword))
                .or((Consumer<QueryWrapper>) qw2 -> qw2.like(Leaveword::getEmail, keyword))
                .or((Consumer<QueryWrapper>) qw2 -> qw2.like(Leaveword::getIndustry, keyword))
                .or((Consumer<QueryWrapper>) qw2 -> qw2.like(Leaveword::getMessage, keyword)), StringUtils.isNotBlank(keyword));

        // 按创建时间降序
        query.orderBy(Leaveword::getCreateTime, false);

        // When hasRead is null and keyword is blank, both conditions are skipped and all messages
        // are listed newest first; a keyword such as "abc" matches any of the five text columns
        // containing it.
        Page<Leaveword> pageList = page(page, query);
        PageResult<Leaveword> pageResult = new PageResult<>();
        // The casts assume counts fit in an int; for example, 23 matching rows at pageSize 10 give
        // total 23 and pages 3.
        pageResult.setTotal((int) pageList.getTotalRow());
        pageResult.setList(pageList.getRecords());
        pageResult.setPageNum(pageNum);
        pageResult.setPageSize(pageSize);
        pageResult.setPages((int) pageList.getTotalPage());
        return pageResult;
    }

    @Override
    public void updateReadStatus(Long id, Integer readStatus) {
        // getById and updateById come from ServiceImpl; the fetched entity is written back with
        // only the status and update time changed.
        Leaveword leaveword = getById(id);
        if (leaveword == null) {
            throw new BizException("留言不存在");
        }
        leaveword.setReadStatus(readStatus);
        leaveword.setUpdateTime(LocalDateTime.now());
        updateById(leaveword);
    }
}
