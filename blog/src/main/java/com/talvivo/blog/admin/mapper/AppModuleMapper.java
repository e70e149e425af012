package com.talvivo.blog.admin.mapper;

import com.mybatisflex.core.BaseMapper;
import com.talvivo.blog.admin.entity.AppModule;

import org.apache.ibatis.annotations.Mapper;

/**
 * 应用模块 Mapper（扩展 Mybatis-Flex BaseMapper，自动获得 CRUD 方法）
 *
 * @see com.talvivo.blog.admin.entity.AppModule 实体
 * @see com.talvivo.blog.admin.service.AppModuleService 调用方
 */
@Mapper
public interface AppModuleMapper extends BaseMapper<AppModule> {}
