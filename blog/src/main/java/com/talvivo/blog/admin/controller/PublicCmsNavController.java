/*
 * Serves the public GET /config/nav endpoint. It resolves one language code from the
 * Accept-Language header or the lang query parameter, then returns the enabled navigation entries
 * that CmsNavService gives for that language and theme, wrapped in a success Result.
 */
package com.talvivo.blog.admin.controller;

import com.talvivo.blog.admin.entity.CmsNav;
import com.talvivo.blog.admin.service.CmsNavService;
import com.talvivo.blog.common.result.Result;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 公共CMS导航栏配置控制器
 */
@RestController
@RequestMapping("/config")
public class PublicCmsNavController {

    private final CmsNavService cmsNavService;

    @Autowired
    public PublicCmsNavController(CmsNavService cmsNavService) {
        this.cmsNavService = cmsNavService;
    }

    /**
     * 获取导航列表
     *
     * 根据语言和主题获取导航列表
     * 语言优先级：请求头 Accept-Language > 参数 lang > null
     *
     * @param lang 请求头 Accept-Language（自动获取）
     * @param langParam URL 参数 lang（可选）
     * @param theme 主题标识
     * @return 导航列表
     */
    @GetMapping("/nav")
    public Result<List<CmsNav>> getNavList(
            @RequestHeader(value = "Accept-Language", defaultValue = "") String lang,
            @RequestParam(value = "lang", required = false) String langParam,
            @RequestParam(value = "theme", required = false) String theme) {
        // A missing header is bound as the empty string through defaultValue, so langParam is used
        // only in that case. For example, no header with ?lang=en gives "en", while a header of
        // "zh-CN,zh;q=0.9" is passed on whole, quality values included.
        String langCode = (lang != null && !lang.isEmpty()) ? lang : langParam;
        return Result.success(cmsNavService.listEnabled(langCode, theme));
    }
}
