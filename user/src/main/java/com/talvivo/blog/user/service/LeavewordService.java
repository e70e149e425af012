/*
 * Contract for business messages used by both message controllers: storing a submission, paged
 * admin listing, and setting the read status.
 */
package com.talvivo.blog.user.service;

import com.talvivo.blog.common.page.PageResult;
import com.talvivo.blog.user.entity.Leaveword;

public interface LeavewordService {
    void submit(Leaveword leaveword);

    /**
     * A null hasRead means no read-status filter, and a blank keyword means no text search.
     */
    PageResult<Leaveword> getPageList(Integer pageNum, Integer pageSize, String keyword, Integer hasRead);

    void updateReadStatus(Long id, Integer readStatus);
}
