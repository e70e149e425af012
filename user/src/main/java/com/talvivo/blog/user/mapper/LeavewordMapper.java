/*
 * MyBatis-Flex mapper that gives LeavewordServiceImpl generic CRUD and paging for business
 * messages.
 */
package com.talvivo.blog.user.mapper;

import com.mybatisflex.core.BaseMapper;
import com.talvivo.blog.user.entity.Leaveword;

public interface LeavewordMapper extends BaseMapper<Leaveword> {
}
