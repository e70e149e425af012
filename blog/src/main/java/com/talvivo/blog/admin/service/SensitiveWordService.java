/*
 * Keeps an in-memory set of enabled sensitive words next to admin create, read, update and delete
 * operations over the same table. init loads the set at startup, and create, update, delete and
 * toggleEnabled rebuild it after their write succeeds, so containsSensitive and countEnabled read
 * only the set and never query the table. The field is volatile and is always replaced with a
 * whole new unmodifiable set, so readers never see a half-built one. refreshCache is synchronized,
 * so two rebuilds cannot interleave.
 */
package com.talvivo.blog.admin.service;

import com.mybatisflex.core.paginate.Page;
import com.mybatisflex.core.query.QueryWrapper;
import java.util.function.Consumer;
import com.talvivo.blog.admin.entity.SensitiveWord;
import com.talvivo.blog.admin.mapper.SensitiveWordMapper;
import com.talvivo.blog.common.exception.BizException;
import com.talvivo.blog.common.page.PageResult;

import jakarta.annotation.PostConstruct;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 敏感词 Service
 */
@Service
public class SensitiveWordService {

    private static final Logger log = LoggerFactory.getLogger(SensitiveWordService.class);

    @Autowired
    private SensitiveWordMapper sensitiveWordMapper;

    /**
     * Starts empty, so containsSensitive returns null for all content until the first refresh
     * succeeds.
     */
    private volatile Set<String> sensitiveWords = Collections.emptySet();

    @PostConstruct
    public void init() {
        refreshCache();
    }

    /**
     * Selects only the word column of rows with enabled = 1. Any exception is logged and
     * swallowed, which leaves the previous set in place and means the write methods never fail
     * because of a refresh.
     */
    public synchronized void refreshCache() {
        try {
            QueryWrapper query = QueryWrapper.create()
                    .select(SensitiveWord::getWord)
                    .from(SensitiveWord.class)
                    .eq(SensitiveWord::getEnabled, 1);
            List<SensitiveWord> list = sensitiveWordMapper.selectListByQuery(query);
            if (list == null || list.isEmpty()) {
                this.sensitiveWords = Collections.emptySet();
            } else {
                // Collectors.toUnmodifiableSet throws NullPointerException on a null word, and
                // that lands in the catch below, so one null word keeps the old set.
                this.sensitiveWords = list.stream()
                        .map(SensitiveWord::getWord)
                        .collect(Collectors.toUnmodifiableSet());
            }
            log.debug("敏感词缓存已刷新，当前共 {} 条", this.sensitiveWords.size());
        } catch (Exception e) {
            log.error("刷新敏感词缓存失败: {}", e.getMessage(), e);
        }
    }

    /**
     * Returns the first cached word found as a case-sensitive substring of content, or null for
     * null, blank or clean content. For example, with the set {"ab", "cd"} the content "xxcdyy"
     * returns "cd". Set iteration order is unspecified, so when several words match, which one
     * comes back is not fixed.
     */
    public String containsSensitive(String content) {
        if (content == null || content.isBlank()) {
            return null;
        }
        for (String word : this.sensitiveWords) {
            if (content.contains(word)) {
                return word;
            }
        }
        return null;
    }

    /**
     * Counts the cached distinct words, so it stays at the old figure if the last refresh failed.
     */
    public long countEnabled() {
        return sensitiveWords.size();
    }

    public PageResult<SensitiveWord> getPage(Integer pageNum, Integer pageSize, String keyword, String category) {
        // Invalid paging falls back to defaults: pageNum null or below 1 becomes 1, and pageSize
        // null or below 1 becomes 10, so (0, null) gives the first page of 10.
        int pn = (pageNum != null && pageNum >= 1) ? pageNum : 1;
        int ps = (pageSize != null && pageSize >= 1) ? pageSize : 10;
        QueryWrapper query = QueryWrapper.create().select().from(SensitiveWord.class);
        if (keyword != null && !keyword.isBlank()) {
            // The keyword becomes a fuzzy match on word, inside its own nested condition group,
            // while category is matched exactly; results are ordered newest createTime first.
            query.and((Consumer<QueryWrapper>) qw -> qw.like(SensitiveWord::getWord, keyword));
        }
        if (category != null && !category.isBlank()) {
            query.eq(SensitiveWord::getCategory, category);
        }
        query.orderBy(SensitiveWord::getCreateTime, false);
        Page<SensitiveWord> page = sensitiveWordMapper.paginate(pn, ps, query);
        // The total row count is narrowed to int for PageResult.
        return new PageResult<>(page.getRecords(), (int) page.getTotalRow(), pn, ps);
    }

    public SensitiveWord getDetail(Long id) {
        SensitiveWord word = sensitiveWordMapper.selectOneById(id);
        if (word == null) {
            throw new BizException("记录不存在");
        }
        return word;
    }

    /**
     * Rejects a blank word and any exact duplicate of an existing word, and defaults enabled to 1
     * so a new word takes effect as soon as the cache refreshes.
     */
    public SensitiveWord create(SensitiveWord entity) {
        if (entity.getWord() == null || entity.getWord().isBlank()) {
            throw new BizException("敏感词不能为空");
        }
        QueryWrapper query = QueryWrapper.create().select().from(SensitiveWord.class)
                .eq(SensitiveWord::getWord, entity.getWord());
        if (sensitiveWordMapper.selectOneByQuery(query) != null) {
            throw new BizException("该敏感词已存在");
        }
        if (entity.getEnabled() == null) {
            entity.setEnabled(1);
        }
        entity.setCreateTime(LocalDateTime.now());
        entity.setUpdateTime(LocalDateTime.now());
        sensitiveWordMapper.insert(entity);
        refreshCache();
        return entity;
    }

    public void update(SensitiveWord entity) {
        SensitiveWord exist = sensitiveWordMapper.selectOneById(entity.getId());
        if (exist == null) {
            throw new BizException("记录不存在");
        }
        // The duplicate check runs only when a non-blank word differs from the stored one, so
        // resubmitting a record with its own word, or with no word, passes.
        if (entity.getWord() != null && !entity.getWord().isBlank() && !entity.getWord().equals(exist.getWord())) {
            QueryWrapper query = QueryWrapper.create().select().from(SensitiveWord.class)
                    .eq(SensitiveWord::getWord, entity.getWord());
            if (sensitiveWordMapper.selectOneByQuery(query) != null) {
                throw new BizException("该敏感词已存在");
            }
        }
        entity.setUpdateTime(LocalDateTime.now());
        sensitiveWordMapper.update(entity);
        refreshCache();
    }

    public void delete(Long id) {
        SensitiveWord exist = sensitiveWordMapper.selectOneById(id);
        if (exist == null) {
            throw new BizException("记录不存在");
        }
        sensitiveWordMapper.deleteById(id);
        refreshCache();
    }

    public void toggleEnabled(Long id, Integer enabled) {
        SensitiveWord exist = sensitiveWordMapper.selectOneById(id);
        if (exist == null) {
            throw new BizException("记录不存在");
        }
        // The loaded entity is changed and written back, rather than a partial object.
        exist.setEnabled(enabled);
        exist.setUpdateTime(LocalDateTime.now());
        sensitiveWordMapper.update(exist);
        refreshCache();
    }
}
