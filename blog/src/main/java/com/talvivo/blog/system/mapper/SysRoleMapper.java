package com.talvivo.blog.system.mapper;

import com.mybatisflex.core.BaseMapper;
import com.talvivo.blog.system.entity.SysRole;

import org.apache.ibatis.annotations.Mapper;

/**
 * 角色 Mapper 接口
 */
@Mapper
public interface SysRoleMapper extends BaseMapper<SysRole> {
}
