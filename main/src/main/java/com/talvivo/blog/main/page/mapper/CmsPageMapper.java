package com.talvivo.blog.main.page.mapper;

import com.mybatisflex.core.BaseMapper;
import com.talvivo.blog.main.page.entity.CmsPage;

import org.springframework.stereotype.Repository;

/** 单页 Mapper 接口 */
@Repository
public interface CmsPageMapper extends BaseMapper<CmsPage> {
    // 基础 CRUD 由 BaseMapper 提供
}
