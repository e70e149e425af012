package com.talvivo.blog.admin.mapper;

import com.mybatisflex.core.BaseMapper;
import com.talvivo.blog.admin.entity.SensitiveWord;

import org.springframework.stereotype.Repository;

/**
 * 敏感词管理 Mapper 接口
 *
 * 继承 Mybatis-Flex 的 {@link BaseMapper}，获得基础 CRUD 操作。
 *
 * @see com.talvivo.blog.admin.entity.SensitiveWord 实体类
 */
@Repository
public interface SensitiveWordMapper extends BaseMapper<SensitiveWord> {
}
