package com.talvivo.blog.admin.mapper;

import com.mybatisflex.core.BaseMapper;
import com.talvivo.blog.admin.entity.Plugin;

import org.apache.ibatis.annotations.Mapper;

/**
 * 插件记录 Mapper（扩展 Mybatis-Flex BaseMapper，提供基本 CRUD）
 *
 * @see com.talvivo.blog.admin.entity.Plugin 实体
 */
@Mapper
public interface PluginMapper extends BaseMapper<Plugin> {}
