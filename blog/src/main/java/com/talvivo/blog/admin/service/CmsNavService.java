/*
 * Serves navigation entries from the nav mapper. List queries filter by theme only when one is
 * given and sort by sort order ascending. Update and delete first load the stored row and raise
 * BizException when the id is unknown.
 */
package com.talvivo.blog.admin.service;

import com.mybatisflex.core.query.QueryWrapper;
import com.talvivo.blog.admin.entity.CmsNav;
import com.talvivo.blog.admin.mapper.CmsNavMapper;
import com.talvivo.blog.common.exception.BizException;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 导航管理 Service。
 */
@Service
public class CmsNavService {

    @Autowired
    private CmsNavMapper cmsNavMapper;

    /**
     * A null or blank theme drops the theme condition, so every entry is returned.
     */
    public List<CmsNav> listAll(String theme) {
        QueryWrapper wrapper = QueryWrapper.create()
                .eq("theme", theme, StringUtils.isNotBlank(theme))
                .orderBy(CmsNav::getSortOrder, true);
        return cmsNavMapper.selectListByQuery(wrapper);
    }

    /**
     * Only entries with status 1 are returned, further filtered by theme when the theme is not
     * blank.
     */
    public List<CmsNav> listEnabled(String langCode, String theme) {
        QueryWrapper wrapper = QueryWrapper.create()
                .eq(CmsNav::getStatus, 1)
                .eq(CmsNav::getTheme, theme, StringUtils.isNotBlank(theme))
                .orderBy(CmsNav::getSortOrder, true);
        return cmsNavMapper.selectListByQuery(wrapper);
    }

    public List<CmsNav> listEnabled(String langCode) {
        // Passing a null theme removes the theme filter, leaving only the status condition.
        return listEnabled(langCode, null);
    }

    public CmsNav create(CmsNav nav) {
        cmsNavMapper.insert(nav);
        return nav;
    }

    public CmsNav update(CmsNav nav) {
        if (nav.getId() == null) {
            throw new BizException("导航ID不能为空");
        }
        CmsNav exist = cmsNavMapper.selectOneById(nav.getId());
        if (exist == null) {
            throw new BizException("导航不存在");
        }
        // Creation time and creator are copied from the stored row, so any values the caller sent
        // for these two fields are replaced before the write.
        nav.setCreateTime(exist.getCreateTime());
        nav.setCreateBy(exist.getCreateBy());
        cmsNavMapper.update(nav);
        // The row is read again after the write, so the result reflects what was stored rather
        // than the caller's object.
        return cmsNavMapper.selectOneById(nav.getId());
    }

    public void delete(Long id) {
        CmsNav nav = cmsNavMapper.selectOneById(id);
        if (nav == null) {
            throw new BizException("导航不存在");
        }
        cmsNavMapper.deleteById(id);
    }
}
