package com.talvivo.blog.admin.mapper;

import com.mybatisflex.core.BaseMapper;
import com.talvivo.blog.admin.entity.ShopConfig;

import org.apache.ibatis.annotations.Mapper;

/**
 * 商城配置 Mapper
 *
 * 基于 Mybatis-Flex 的 BaseMapper，继承通用 CRUD 方法。
 *
 * @see BaseMapper
 * @see com.talvivo.blog.admin.entity.ShopConfig
 */
@Mapper
public interface ShopConfigMapper extends BaseMapper<ShopConfig> {
}
