/*
 * Admin endpoints for business messages: a paged, filterable listing and a read-status toggle.
 * Both pass their parameters straight to LeavewordService and wrap what it returns in a Result.
 */
package com.talvivo.blog.user.controller;

import com.talvivo.blog.common.page.PageResult;
import com.talvivo.blog.common.result.Result;
import com.talvivo.blog.user.entity.Leaveword;
import com.talvivo.blog.user.service.LeavewordService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/admin/business-messages")
public class LeavewordController {

    /**
     * The service is field-injected and does all querying and updating; this controller keeps no
     * state of its own.
     */
    @Autowired
    LeavewordService leavewordService;

    /**
     * 分页查询留言列表（管理后台）
     * GET /admin/business-messages?pageNum=1&pageSize=10&keyword=xxx&hasRead=0
     */
    @GetMapping
    public Result<PageResult<Leaveword>> getPageList(
            @RequestParam(defaultValue = "1") Integer pageNum,
            @RequestParam(defaultValue = "10") Integer pageSize,
            @RequestParam(required = false) String keyword,
            @RequestParam(required = false) Integer hasRead) {
        // Omitted pageNum and pageSize arrive as 1 and 10; keyword and hasRead stay null when
        // absent, and the service then applies no filter for them.
        return Result.success(leavewordService.getPageList(pageNum, pageSize, keyword, hasRead));
    }

    /**
     * 标记留言已读/未读（管理后台）
     * PATCH /admin/business-messages/{id}/read-status?readStatus=1
     */
    @PatchMapping("/{id}/read-status")
    public Result<Void> updateReadStatus(
            @PathVariable Long id,
            @RequestParam Integer readStatus) {
        // The service throws BizException for an unknown id, so the empty success below is reached
        // only after the row has been updated.
        leavewordService.updateReadStatus(id, readStatus);
        return Result.success();
    }
}
