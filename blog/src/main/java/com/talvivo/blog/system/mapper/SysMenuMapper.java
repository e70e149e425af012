package com.talvivo.blog.system.mapper;

import com.mybatisflex.core.BaseMapper;
import com.talvivo.blog.system.entity.SysMenu;

import org.apache.ibatis.annotations.Mapper;

/**
 * 菜单 Mapper 接口
 */
@Mapper
public interface SysMenuMapper extends BaseMapper<SysMenu> {
}
