package com.talvivo.blog.admin.mapper;

import com.mybatisflex.core.BaseMapper;
import com.talvivo.blog.admin.entity.SiteConfig;

import org.apache.ibatis.annotations.Mapper;

/**
 * 站点配置 Mapper
 *
 * 基于 Mybatis-Flex 的 BaseMapper，继承通用 CRUD 方法。
 *
 * @see BaseMapper
 * @see com.talvivo.blog.admin.entity.SiteConfig
 */
@Mapper
public interface SiteConfigMapper extends BaseMapper<SiteConfig> {
}
