package com.talvivo.blog.admin.mapper;

import com.mybatisflex.core.BaseMapper;
import com.talvivo.blog.admin.entity.Theme;

import org.apache.ibatis.annotations.Mapper;

/**
 * 主题 Mapper
 *
 * 基于 Mybatis-Flex 的 BaseMapper，继承通用 CRUD 方法。
 *
 * @see BaseMapper
 * @see com.talvivo.blog.admin.entity.Theme
 */
@Mapper
public interface ThemeMapper extends BaseMapper<Theme> {
}
