package com.talvivo.blog.system.mapper;

import com.mybatisflex.core.BaseMapper;
import com.talvivo.blog.system.entity.SysRoleMenu;

import org.apache.ibatis.annotations.Mapper;

/**
 * 角色菜单关联 Mapper 接口
 */
@Mapper
public interface SysRoleMenuMapper extends BaseMapper<SysRoleMenu> {
}
