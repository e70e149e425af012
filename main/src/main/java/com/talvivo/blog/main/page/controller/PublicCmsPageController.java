/*
 * Public read endpoint that serves one CMS page by its key, returning an error result instead of a
 * page when the service finds none.
 */
package com.talvivo.blog.main.page.controller;

import com.talvivo.blog.common.result.Result;
import com.talvivo.blog.main.page.entity.CmsPage;
import com.talvivo.blog.main.page.service.CmsPageService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/pages")
public class PublicCmsPageController {

    private final CmsPageService cmsPageService;

    @Autowired
    public PublicCmsPageController(CmsPageService cmsPageService) {
        this.cmsPageService = cmsPageService;
    }

    /**
     * 根据唯一key获取CMS页面
     */
    @GetMapping("/{key}")
    public Result<CmsPage> getByKey(@PathVariable String key) {
        CmsPage page = cmsPageService.getByKey(key);
        // The service only matches enabled pages, so a disabled page with this key is also
        // reported as not found.
        if (page == null) {
            return Result.error("Page not found: " + key);
        }
        return Result.success(page);
    }
}
