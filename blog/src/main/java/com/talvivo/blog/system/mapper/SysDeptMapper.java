package com.talvivo.blog.system.mapper;

import com.mybatisflex.core.BaseMapper;
import com.talvivo.blog.system.entity.SysDept;

import org.springframework.stereotype.Repository;

/**
 * 部门 Mapper
 */
@Repository
public interface SysDeptMapper extends BaseMapper<SysDept> {
}
