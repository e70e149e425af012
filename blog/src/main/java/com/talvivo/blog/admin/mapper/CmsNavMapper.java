package com.talvivo.blog.admin.mapper;

import com.mybatisflex.core.BaseMapper;
import com.talvivo.blog.admin.entity.CmsNav;

import org.apache.ibatis.annotations.Mapper;

/**
 * CMS导航 Mapper
 *
 * 基于 Mybatis-Flex 的 BaseMapper，继承通用 CRUD 方法。
 *
 * @see BaseMapper
 * @see com.talvivo.blog.admin.entity.CmsNav
 */
@Mapper
public interface CmsNavMapper extends BaseMapper<CmsNav> {
}
