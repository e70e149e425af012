/*
 * Manages theme rows, where a theme must be enabled before it can be made active. activate and
 * activateByKey clear isActive on every row before setting it on one, so these paths leave exactly
 * one active theme. The theme keyed "default" cannot be deleted or disabled, and it takes over
 * when the active theme is disabled. getActiveTheme returns one row that is both active and
 * enabled, or null.
 */
package com.talvivo.blog.admin.service;

import com.mybatisflex.core.paginate.Page;
import com.mybatisflex.core.query.QueryWrapper;
import com.mybatisflex.core.update.UpdateChain;
import com.talvivo.blog.admin.entity.Theme;
import com.talvivo.blog.admin.mapper.ThemeMapper;
import com.talvivo.blog.common.entity.BaseEntity;
import com.talvivo.blog.common.exception.BizException;
import com.talvivo.blog.common.page.PageResult;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 主题管理 Service
 */
@Service
public class ThemeService {

    public static final String DEFAULT_THEME_KEY = "default";

    @Autowired
    ThemeMapper themeMapper;

    public List<Theme> list() {
        return themeMapper.selectAll();
    }

    public PageResult<Theme> getPageList(Integer pageNum, Integer pageSize, String keyword) {
        // Invalid paging falls back to page 1 and size 10, so (null, 0) gives the first 10 rows.
        // Only rows with deleted = 0 are listed, highest id first, with an optional fuzzy match on
        // name.
        int pn = (pageNum != null && pageNum >= 1) ? pageNum : 1;
        int ps = (pageSize != null && pageSize >= 1) ? pageSize : 10;
        QueryWrapper query = QueryWrapper.create()
                .from(Theme.class)
                .eq(BaseEntity::getDeleted, 0);
        if (keyword != null && !keyword.isBlank()) {
            query.like(Theme::getName, keyword);
        }
        query.orderBy(BaseEntity::getId, false);
        Page<Theme> page = themeMapper.paginate(pn, ps, query);
        return new PageResult<>(page.getRecords(), (int) page.getTotalRow(), pn, ps);
    }

    public Theme getDetail(Long id) {
        Theme theme = themeMapper.selectOneById(id);
        if (theme == null) {
            throw new BizException("主题不存在");
        }
        return theme;
    }

    /**
     * Requires a non-blank, unique themeKey. A new theme always starts inactive, and enabled
     * defaults to 0, so it must be enabled before activate will accept it.
     */
    public Theme create(Theme theme) {
        if (theme.getThemeKey() == null || theme.getThemeKey().isBlank()) {
            throw new BizException("主题标识不能为空");
        }
        Theme exist = getByKey(theme.getThemeKey());
        if (exist != null) {
            throw new BizException("主题标识已存在");
        }
        LocalDateTime now = LocalDateTime.now();
        theme.setCreateTime(now);
        theme.setUpdateTime(now);
        theme.setIsActive(0);
        if (theme.getEnabled() == null) {
            theme.setEnabled(0);
        }
        themeMapper.insert(theme);
        return theme;
    }

    public void update(Theme theme) {
        getDetail(theme.getId());
        // The uniqueness check ignores the row itself, so keeping its own key passes; a blank key
        // skips the check.
        if (theme.getThemeKey() != null && !theme.getThemeKey().isBlank()) {
            Theme same = getByKey(theme.getThemeKey());
            if (same != null && !same.getId().equals(theme.getId())) {
                throw new BizException("主题标识已存在");
            }
        }
        theme.setUpdateTime(LocalDateTime.now());
        themeMapper.update(theme);
    }

    public void delete(Long id) {
        Theme theme = getDetail(id);
        // The default theme and the currently active theme are both refused, so deleting never
        // leaves the site without its fallback or its active theme.
        if (DEFAULT_THEME_KEY.equals(theme.getThemeKey())) {
            throw new BizException("默认主题不允许删除");
        }
        if (isActive(theme)) {
            throw new BizException("当前生效主题不允许删除，请先切换到其他主题");
        }
        themeMapper.deleteById(id);
    }

    @Transactional
    public void toggleEnabled(Long id, Integer enabled) {
        Theme theme = getDetail(id);
        // A null enabled is treated as 0, which means disable.
        int newEnabled = enabled == null ? 0 : enabled;
        if (DEFAULT_THEME_KEY.equals(theme.getThemeKey()) && newEnabled == 0) {
            throw new BizException("默认主题不允许禁用");
        }
        theme.setEnabled(newEnabled);
        theme.setUpdateTime(LocalDateTime.now());
        themeMapper.update(theme);
        // Disabling the active theme hands activation to the default theme inside the same
        // transaction. If no row has the default key, activateByKey returns without changes and
        // this row stays flagged active while disabled, which getActiveTheme then filters out.
        if (newEnabled == 0 && isActive(theme)) {
            activateByKey(DEFAULT_THEME_KEY);
        }
    }

    @Transactional
    public void activate(Long id) {
        Theme theme = getDetail(id);
        // Only enabled == 1 is accepted; null or any other value is rejected.
        if (theme.getEnabled() == null || theme.getEnabled() != 1) {
            throw new BizException("主题未开启，请先开启后再启用");
        }
        // Clearing every row first and then setting this one runs in one transaction, so a failure
        // rolls back both steps.
        deactivateAll();
        theme.setIsActive(1);
        theme.setUpdateTime(LocalDateTime.now());
        themeMapper.update(theme);
    }

    public Theme getActiveTheme() {
        QueryWrapper qw = new QueryWrapper();
        qw.eq(Theme::getIsActive, 1);
        qw.eq(Theme::getEnabled, 1);
        // limit(1) means that if several rows match, only one of them is returned.
        qw.limit(1);
        return themeMapper.selectOneByQuery(qw);
    }

    private Theme getByKey(String key) {
        QueryWrapper qw = new QueryWrapper();
        qw.eq(Theme::getThemeKey, key);
        qw.limit(1);
        return themeMapper.selectOneByQuery(qw);
    }

    private boolean isActive(Theme theme) {
        return theme.getIsActive() != null && theme.getIsActive() == 1;
    }

    private void deactivateAll() {
        // The update chain has no where clause, so it resets isActive on every row in the table.
        UpdateChain.of(Theme.class).set(Theme::getIsActive, 0).update();
    }

    private void activateByKey(String key) {
        Theme theme = getByKey(key);
        // A missing default theme is tolerated silently rather than raising an error.
        if (theme == null) {
            return;
        }
        deactivateAll();
        theme.setIsActive(1);
        theme.setUpdateTime(LocalDateTime.now());
        themeMapper.update(theme);
    }
}
