/*
 * Admin navigation endpoints. list loads every entry for a theme, defaulting to the active theme,
 * and cuts out one page in memory; all returns the unpaged list. create, update and delete go
 * straight to CmsNavService, and the aspect logs those three writes.
 */
package com.talvivo.blog.admin.controller;

import com.talvivo.blog.admin.entity.CmsNav;
import com.talvivo.blog.admin.entity.Theme;
import com.talvivo.blog.admin.service.CmsNavService;
import com.talvivo.blog.admin.service.ThemeService;
import com.talvivo.blog.common.page.PageResult;
import com.talvivo.blog.common.result.Result;

import io.micrometer.common.util.StringUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 站点导航 Controller（Admin端）
 */
@RestController
@RequestMapping("/admin/nav")
public class CmsNavController {

    @Autowired
    CmsNavService cmsNavService;
    @Autowired
    ThemeService themeService;

    /**
     * 导航列表（支持分页）
     */
    @GetMapping("/list")
    public Result<PageResult<CmsNav>> list(
            @RequestParam(defaultValue = "1") Integer pageNum,
            @RequestParam(defaultValue = "20") Integer pageSize,
            @RequestParam(required = false) String theme) {
        // 如果未指定主题，使用当前激活主题
        if (StringUtils.isBlank(theme)) {
            // A blank theme is replaced by the active theme's key; if no theme is active it stays
            // blank and is passed on unchanged.
            Theme activeTheme = themeService.getActiveTheme();
            if (activeTheme != null) {
                theme = activeTheme.getThemeKey();
            }
        }
        // 手动分页
        List<CmsNav> all = cmsNavService.listAll(theme);
        int total = all.size();
        // Pages start at 1: pageNum 2 with pageSize 20 over 45 items gives from 20 and to 40.
        int from = (pageNum - 1) * pageSize;
        int to = Math.min(from + pageSize, total);
        // A start at or beyond the end gives an empty page rather than a subList call; for
        // example, pageNum 4 over 45 items starts at 60.
        List<CmsNav> pageList = from < total ? all.subList(from, to) : List.of();
        PageResult<CmsNav> result = new PageResult<>();
        result.setList(pageList);
        result.setTotal(total);
        result.setPageNum(pageNum);
        result.setPageSize(pageSize);
        // Rounds up: (45 + 19) / 20 = 3 pages.
        result.setPages((total + pageSize - 1) / pageSize);
        return Result.success(result);
    }

    /**
     * 导航全部列表（无分页）
     */
    @GetMapping("/all")
    public Result<List<CmsNav>> all() {
        // Passes a null theme, unlike list, which resolves the active theme first.
        return Result.success(cmsNavService.listAll(null));
    }

    /**
     * 新增导航
     */
    @PostMapping("/create")
    public Result<CmsNav> create(@RequestBody CmsNav nav) {
        return Result.success(cmsNavService.create(nav));
    }

    /**
     * 编辑导航
     */
    @PutMapping("/update")
    public Result<CmsNav> update(@RequestBody CmsNav nav) {
        // Here the id comes from the request body, not from the path.
        return Result.success(cmsNavService.update(nav));
    }

    /**
     * 删除导航
     */
    @DeleteMapping("/delete/{id}")
    public Result<Void> delete(@PathVariable Long id) {
        // Logged as delete, with the path id as businessId unless the returned Result declares a
        // numeric id field.
        cmsNavService.delete(id);
        return Result.success();
    }
}
