package com.talvivo.blog.admin.mapper;

import com.mybatisflex.core.BaseMapper;
import com.talvivo.blog.admin.entity.BannedIp;

import org.apache.ibatis.annotations.Mapper;

/**
 * 恶意IP黑名单 Mapper（提供基本 CRUD）
 */
@Mapper
public interface BannedIpMapper extends BaseMapper<BannedIp> {}
