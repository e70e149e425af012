/*
 * Serves GET /tag/options, which returns the tag list wrapped in the shared Result envelope. All
 * filtering and ordering comes from TagService.
 */
package com.talvivo.blog.main.tag.controller;

import com.talvivo.blog.common.result.Result;
import com.talvivo.blog.main.tag.entity.Tag;
import com.talvivo.blog.main.tag.service.TagService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 标签表现层
 *
 */
@RestController
@RequestMapping("/tag")
public class TagController {

    @Autowired
    TagService tagService;

    /**
     * 获取标签选项 (用于下拉选择)
     */
    @GetMapping("/options")
    public Result<List<Tag>> options() {
        // Returns the service's whole list in one response, with no paging.
        return Result.success(
                tagService.list()
        );
    }
}
