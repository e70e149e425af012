package com.talvivo.blog.system.mapper;

import com.mybatisflex.core.BaseMapper;
import com.talvivo.blog.system.entity.SysUser;

import org.springframework.stereotype.Repository;

/**
 * 用户 Mapper
 */
@Repository
public interface SysUserMapper extends BaseMapper<SysUser> {
}
