/*
 * Admin REST endpoints under /admin/themes. Each request maps onto exactly one ThemeService call,
 * and the return value is wrapped in Result. The endpoints cover full and paged listing, detail,
 * create, update, delete, enabling or disabling a theme, and activating one. Update, delete,
 * toggle and activate return an empty success Result, so a client has to re-fetch to see the new
 * state. GET /active returns the full Theme entity, unlike the five-field map from the public
 * theme endpoint.
 */
package com.talvivo.blog.admin.controller;

import com.talvivo.blog.admin.entity.Theme;
import com.talvivo.blog.admin.service.ThemeService;
import com.talvivo.blog.common.page.PageResult;
import com.talvivo.blog.common.result.Result;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 管理后台主题控制器
 */
@RestController
@RequestMapping("/admin/themes")
public class ThemeController {

    private final ThemeService themeService;

    @Autowired
    public ThemeController(ThemeService themeService) {
        this.themeService = themeService;
    }

    /**
     * 查询主题列表（全量）
     * @return 主题列表
     */
    @GetMapping
    public Result<List<Theme>> list() {
        return Result.success(themeService.list());
    }

    /**
     * 分页查询主题列表
     * @param pageNum 页码
     * @param pageSize 每页条数
     * @param keyword 关键字搜索
     * @return 分页结果
     */
    @GetMapping("/page")
    public Result<PageResult<Theme>> pageList(
            @RequestParam(required = false, defaultValue = "1") Integer pageNum,
            @RequestParam(required = false, defaultValue = "12") Integer pageSize,
            @RequestParam(required = false) String keyword) {
        // With no query parameters this asks for page 1 with 12 themes. A missing keyword is
        // passed on as null.
        return Result.success(themeService.getPageList(pageNum, pageSize, keyword));
    }

    /**
     * 获取主题详情
     * @param id 主题ID
     * @return 主题详情
     */
    @GetMapping("/{id}")
    public Result<Theme> getDetail(@PathVariable Long id) {
        // The id is bound as a Long, so a non-numeric path segment fails binding before the
        // service is called.
        return Result.success(themeService.getDetail(id));
    }

    /**
     * 创建主题
     * @param theme 主题数据
     * @return 创建的主题
     */
    @PostMapping
    public Result<Theme> create(@RequestBody Theme theme) {
        return Result.success(themeService.create(theme));
    }

    /**
     * 更新主题
     * @param id 主题ID
     * @param theme 主题数据
     * @return 操作结果
     */
    @PutMapping("/{id}")
    public Result<Void> update(@PathVariable Long id, @RequestBody Theme theme) {
        // The path id overwrites any id in the body. For example, PUT /admin/themes/5 with "id": 7
        // in the JSON updates theme 5.
        theme.setId(id);
        themeService.update(theme);
        return Result.success();
    }

    /**
     * 删除主题
     * @param id 主题ID
     * @return 操作结果
     */
    @DeleteMapping("/{id}")
    public Result<Void> delete(@PathVariable Long id) {
        themeService.delete(id);
        return Result.success();
    }

    /**
     * 切换主题启用状态
     * @param id 主题ID
     * @param params 参数：enabled
     * @return 操作结果
     */
    @PatchMapping("/{id}/toggle")
    public Result<Void> toggleEnabled(@PathVariable Long id, @RequestBody Map<String, Integer> params) {
        // A body without an "enabled" key gives null, which is passed to the service as it is. Any
        // other keys in the map are ignored.
        Integer enabled = params.get("enabled");
        themeService.toggleEnabled(id, enabled);
        return Result.success();
    }

    /**
     * 激活主题
     * @param id 主题ID
     * @return 操作结果
     */
    @PatchMapping("/{id}/activate")
    public Result<Void> activate(@PathVariable Long id) {
        themeService.activate(id);
        return Result.success();
    }

    /**
     * 获取当前激活的主题
     * @return 激活的主题
     */
    @GetMapping("/active")
    public Result<Theme> getActive() {
        // Spring matches the literal /active path ahead of the /{id} pattern, so this request
        // never reaches getDetail.
        return Result.success(themeService.getActiveTheme());
    }
}
