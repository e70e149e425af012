/*
 * Gives FriendLink entities the inherited Mybatis-Flex BaseMapper CRUD methods, with no custom
 * queries.
 */
package com.talvivo.blog.admin.mapper;

import com.mybatisflex.core.BaseMapper;
import com.talvivo.blog.admin.entity.FriendLink;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface FriendLinkMapper extends BaseMapper<FriendLink> {
}
