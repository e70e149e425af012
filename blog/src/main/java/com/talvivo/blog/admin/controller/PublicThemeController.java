/*
 * Serves GET /theme/active for front-end pages. It asks ThemeService for the active theme and
 * copies five of its fields into a map, so only themeKey, name, description, version and config
 * reach the client, not the whole Theme entity.
 */
package com.talvivo.blog.admin.controller;

import com.talvivo.blog.admin.entity.Theme;
import com.talvivo.blog.admin.service.ThemeService;
import com.talvivo.blog.common.result.Result;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 公共主题控制器
 * 供前台页面获取当前激活主题
 */
@RestController
@RequestMapping("/theme")
public class PublicThemeController {

    private final ThemeService themeService;

    @Autowired
    public PublicThemeController(ThemeService themeService) {
        this.themeService = themeService;
    }

    /**
     * 获取当前激活的主题信息（公开接口）
     * @return 当前激活主题的核心信息（themeKey, name, description, version, config）
     */
    @GetMapping("/active")
    public Result<Map<String, Object>> getActiveTheme() {
        Theme theme = themeService.getActiveTheme();
        // When no theme is active, the response is a success Result with null data, not an error.
        if (theme == null) {
            return Result.success(null);
        }
        // A capacity of 8 holds the five entries without a resize, because the default 0.75 load
        // factor gives a threshold of 6.
        Map<String, Object> data = new HashMap<>(8);
        data.put("themeKey", theme.getThemeKey());
        data.put("name", theme.getName());
        data.put("description", theme.getDescription());
        data.put("version", theme.getVersion());
        data.put("config", theme.getConfig());
        return Result.success(data);
    }
}
