/*
 * Manages tags through TagMapper. list builds its query from a wrapper, while paging uses the
 * mapper's own SQL plus a count query. Create and update stamp timestamps before writing, and
 * delete only flags the row.
 */
package com.talvivo.blog.main.tag.service;

import com.mybatisflex.core.query.QueryOrderBy;
import com.talvivo.blog.common.constant.Constants;
import com.talvivo.blog.common.page.PageResult;
import com.talvivo.blog.main.tag.entity.Tag;
import com.talvivo.blog.main.tag.entity.TagQuery;
import com.talvivo.blog.main.tag.mapper.TagMapper;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 标签服务层
 *
 */
@Service
public class TagService {

    @Autowired
    TagMapper tagMapper;

    /**
     * 获取启用的标签列表
     */
    public List<Tag> list() {
        return tagMapper.selectListByQuery(
                TagQuery.query()
                        .where(TagQuery.STATUS.eq(Constants.TAG_STATUS_NORMAL))
                        .and(TagQuery.DELETED.eq(0))
                        .orderBy(new QueryOrderBy[]{TagQuery.ARTICLE_COUNT.desc()})
        );
    }

    /**
     * 分页获取标签
     */
    public PageResult<Tag> getPageList(Integer pageNum, Integer pageSize) {
        // Pages start at 1: pageNum 3 with pageSize 10 gives offset 20, which selects rows 21 to
        // 30. A null argument throws on unboxing.
        int offset = (pageNum - 1) * pageSize;
        List<Tag> list = tagMapper.selectPageList(offset, pageSize);
        // The total counts every active, non-deleted tag, whatever page was asked for.
        int total = (int) tagMapper.countTags();
        return PageResult.of(list, total, pageNum, pageSize);
    }

    /**
     * 创建标签
     */
    public Tag create(Tag tag) {
        tag.setCreateTime(LocalDateTime.now());
        tag.setUpdateTime(LocalDateTime.now());
        tag.setDeleted(0);
        // A status set by the caller is kept, and only a missing one defaults to normal.
        if (tag.getStatus() == null) {
            tag.setStatus(Constants.TAG_STATUS_NORMAL);
        }
        tagMapper.insert(tag);
        return tag;
    }

    /**
     * 更新标签
     */
    public void update(Tag tag) {
        tag.setUpdateTime(LocalDateTime.now());
        tagMapper.update(tag);
    }

    /**
     * 删除标签
     */
    public void delete(Long id) {
        Tag tag = tagMapper.selectOneById(id);
        // An unknown id is silently ignored; a found row is kept and marked deleted.
        if (tag != null) {
            tag.setDeleted(1);
            tag.setUpdateTime(LocalDateTime.now());
            tagMapper.update(tag);
        }
    }
}
