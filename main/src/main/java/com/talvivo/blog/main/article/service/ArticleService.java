/*
 * Serves article reads and writes by combining ArticleMapper queries with category and tag
 * lookups. List and search methods load matching rows, fill category and tag names from the full
 * category and tag tables in fillArticleDetails, then filter and page the results in memory. Write
 * methods first load the row by id, throw BizException for a missing article, stamp the update
 * time and write the entity back. Deletion is logical: it sets the deleted flag that each custom
 * ArticleMapper query excludes with deleted = 0.
 */
package com.talvivo.blog.main.article.service;

import com.talvivo.blog.common.constant.Constants;
import com.talvivo.blog.common.entity.BaseEntity;
import com.talvivo.blog.common.exception.BizException;
import com.talvivo.blog.common.page.PageResult;
import com.talvivo.blog.main.article.entity.Article;
import com.talvivo.blog.main.article.mapper.ArticleMapper;
import com.talvivo.blog.main.category.entity.Category;
import com.talvivo.blog.main.category.mapper.CategoryMapper;
import com.talvivo.blog.main.tag.entity.Tag;
import com.talvivo.blog.main.tag.mapper.TagMapper;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 文章Service
 */
@Service
public class ArticleService {

    @Autowired
    private ArticleMapper articleMapper;

    @Autowired
    private CategoryMapper categoryMapper;

    @Autowired
    private TagMapper tagMapper;

    /**
     * 分页查询文章列表
     */
    public PageResult<Article> getPageList(Integer pageNum, Integer pageSize, Integer categoryId, Integer status) {
        // 管理端查询所有文章
        List<Article> list = articleMapper.selectPageListForAdmin(0, 1000);
        fillArticleDetails(list);
        
        // 内存过滤
        if (categoryId != null) {
            // The filter compares decimal strings, so an Integer filter value matches the
            // article's category id whatever its numeric type; an article with a null category
            // becomes "null" and never matches.
            String catIdStr = String.valueOf(categoryId);
            list = list.stream()
                    .filter(a -> catIdStr.equals(String.valueOf(a.getCategoryId())))
                    .toList();
        }
        // Integer.equals needs the same boxed type and value, and an article with a null status
        // never matches.
        if (status != null) {
            list = list.stream()
                    .filter(a -> status.equals(a.getStatus()))
                    .toList();
        }
        
        // 内存分页
        int total = list.size();
        // Pages start at 1: pageNum 2 and pageSize 10 over 15 rows give fromIndex 10 and toIndex
        // 15, which is five items. pageNum 3 gives fromIndex 20, past the end, so an empty page is
        // returned and subList is never called. A pageNum below 1 on a non-empty list gives a
        // negative fromIndex, and subList would throw.
        int fromIndex = (pageNum - 1) * pageSize;
        int toIndex = Math.min(fromIndex + pageSize, total);
        List<Article> pageList = fromIndex < total ? list.subList(fromIndex, toIndex) : List.of();
        
        // The total is the count after in-memory filtering, not the raw row count.
        return PageResult.of(pageList, total, pageNum, pageSize);
    }

    /**
     * 查询文章详情
     */
    public Article getDetail(Long id) {
        // The article is loaded before the view increment, so the returned object holds the view
        // count from before this visit.
        Article article = articleMapper.selectOneById(id);
        if (article == null) {
            throw new BizException("文章不存在");
        }
        if (article.getStatus() == 2) {
        }
        // 增加浏览量
        articleMapper.incrementViewCount(id);
        
        // 填充分类和标签名称
        fillArticleDetails(List.of(article));
        
        return article;
    }

    /**
     * 创建文章
     */
    public Article create(Article article, Long userId) {
        // Counters, draft status and timestamps overwrite whatever the caller sent, so a new
        // article starts unpublished with zero counts; publishing goes through updateStatus.
        article.setAuthorId(userId);
        article.setViewCount(0);
        article.setLikeCount(0);
        article.setCollectCount(0);
        article.setCommentCount(0);
        article.setStatus(Constants.ARTICLE_STATUS_DRAFT);  // 默认为草稿
        article.setCreateTime(LocalDateTime.now());
        article.setUpdateTime(LocalDateTime.now());
        article.setCreateBy(userId);
        articleMapper.insert(article);
        return article;
    }

    /**
     * 更新文章
     */
    public void update(Article article, Long userId) {
        // Only existence is checked, and the incoming article, not the loaded one, is what gets
        // written.
        Article exist = articleMapper.selectOneById(article.getId());
        if (exist == null) {
            throw new BizException("文章不存在");
        }
        article.setUpdateTime(LocalDateTime.now());
        article.setUpdateBy(userId);
        articleMapper.update(article);
    }

    /**
     * 删除文章
     */
    public void delete(Long id) {
        // A missing id throws here, whereas batchDelete skips missing ids without error.
        Article article = articleMapper.selectOneById(id);
        if (article == null) {
            throw new BizException("文章不存在");
        }
        // 逻辑删除
        article.setDeleted(1);
        article.setUpdateTime(LocalDateTime.now());
        articleMapper.update(article);
    }

    /**
     * 批量删除
     */
    public void batchDelete(List<Long> ids) {
        // 批量逻辑删除
        LocalDateTime now = LocalDateTime.now();
        // Each id is loaded and updated one at a time, and all share one timestamp; unknown ids
        // are skipped, and an empty list does nothing.
        ids.forEach(id -> {
            Article article = articleMapper.selectOneById(id);
            if (article != null) {
                article.setDeleted(1);
                article.setUpdateTime(now);
                articleMapper.update(article);
            }
        });
    }

    /**
     * 更新状态（发布/草稿）
     * @param id 文章ID
     * @param status 状态：0-草稿, 1-已发布, 2-已下架
     * @param userId 操作用户ID
     */
    public void updateStatus(Long id, Integer status, Long userId) {
        // 1. 校验文章是否存在
        Article article = articleMapper.selectOneById(id);
        if (article == null) {
            throw new BizException("文章不存在");
        }
        
        // 2. 设置新状态
        article.setStatus(status);
        // The status is stored as given, with no check against the 0, 1 and 2 values listed above.
        article.setUpdateTime(LocalDateTime.now());
        article.setUpdateBy(userId);
        
        // 3. 更新数据库
        articleMapper.update(article);
    }

    /**
     * 点赞文章
     * @param id 文章ID
     * @return 包含最新点赞数的Map
     */
    public Map<String, Object> like(Long id) {
        // Like and collect share one path and differ only in which counter goes up.
        return increaseCount(id, true);
    }

    /**
     * 收藏文章
     * @param id 文章ID
     * @return 包含最新收藏数的Map
     */
    public Map<String, Object> collect(Long id) {
        return increaseCount(id, false);
    }

    /**
     * 统一处理计数逻辑
     * @param id 文章ID
     * @param isLike true-点赞, false-收藏
     * @return 包含点赞数和收藏数的Map
     */
    private Map<String, Object> increaseCount(Long id, boolean isLike) {
        // 1. 校验文章是否存在
        Article article = articleMapper.selectOneById(id);
        if (article == null) {
            throw new BizException("文章不存在");
        }
        
        // 2. 增加计数（注意：这里简单实现，暂未处理防刷逻辑）
        if (isLike) {
            // A null counter counts as zero, so an article whose likeCount is null ends at 1 after
            // one like.
            int count = article.getLikeCount() == null ? 0 : article.getLikeCount();
            article.setLikeCount(count + 1);
        } else {
            int count = article.getCollectCount() == null ? 0 : article.getCollectCount();
            article.setCollectCount(count + 1);
        }
        
        // 3. 更新数据库
        article.setUpdateTime(LocalDateTime.now());
        // The whole loaded entity is written back, so the stored value is the count read at load
        // time plus one.
        articleMapper.update(article);
        
        // 4. 返回最新数据
        Map<String, Object> result = new HashMap<>();
        // Both counters are returned whichever one changed: after a like on an article with 4
        // likes and 2 collects, the map holds likeCount 5 and collectCount 2.
        result.put("articleId", id);
        result.put("likeCount", article.getLikeCount());
        result.put("collectCount", article.getCollectCount());
        return result;
    }

    /**
     * 搜索文章
     */
    public PageResult<Article> search(String keyword, Integer pageNum, Integer pageSize) {
        // 管理端搜索所有文章
        List<Article> list = articleMapper.searchArticlesForAdmin(keyword, 0, 1000);
        fillArticleDetails(list);
        
        int total = list.size();
        // This uses the same 1-based in-memory paging as getPageList, with total being the number
        // of keyword matches.
        int fromIndex = (pageNum - 1) * pageSize;
        int toIndex = Math.min(fromIndex + pageSize, total);
        List<Article> pageList = fromIndex < total ? list.subList(fromIndex, toIndex) : List.of();
        
        return PageResult.of(pageList, total, pageNum, pageSize);
    }

    /**
     * 按年月统计文章归档
     * @return 按年月统计的文章数量列表
     */
    public List<Map<String, Object>> getArticleArchives() {
        // Each map has a date key as a yyyy-MM string and a count key, newest month first,
        // counting only published, non-deleted articles.
        return articleMapper.selectArchives();
    }

    /**
     * 按年查询文章列表
     * @param year 年份
     * @return 文章列表
     */
    public List<Article> getArticlesByYear(int year) {
        // Only published, non-deleted articles from that calendar year are returned, newest first;
        // countArticlesByYear counts the same rows.
        List<Article> list = articleMapper.selectByYear(year);
        fillArticleDetails(list);
        return list;
    }

    /**
     * 统计指定年份的文章数量
     * @param year 年份
     * @return 文章数量
     */
    public long countArticlesByYear(int year) {
        return articleMapper.countByYear(year);
    }

    /**
     * 填充文章详情（分类名称、标签名称）
     */
    private void fillArticleDetails(List<Article> articles) {
        // Null or empty input returns early, so the category and tag tables are not read when
        // there is nothing to fill.
        if (articles == null || articles.isEmpty()) {
            return;
        }
        
        // 获取所有分类和标签
        List<Category> categories = categoryMapper.selectAll();
        // On duplicate ids the merge function keeps the first name seen, so toMap does not throw.
        Map<Long, String> categoryMap = categories.stream()
                .collect(Collectors.toMap(
                    BaseEntity::getId,
                    Category::getName,
                    (a, b) -> a
                ));
        
        List<Tag> tags = tagMapper.selectAll();
        Map<Long, String> tagMap = tags.stream()
                .collect(Collectors.toMap(
                    BaseEntity::getId,
                    Tag::getName,
                    (a, b) -> a
                ));
        
        articles.forEach(article -> {
            // 填充分类名称
            if (article.getCategoryId() != null) {
                // A category id missing from the map becomes an empty name; a null category id
                // leaves categoryName as it was.
                article.setCategoryName(categoryMap.getOrDefault(article.getCategoryId(), ""));
            }
            // 填充标签名称
            if (article.getTagIds() != null && !article.getTagIds().isEmpty()) {
                // tagIds is a comma-separated id list. With tags 1 and 2 named Java and Spring and
                // no tag 9, "1, 2,abc,9" becomes "Java,Spring": spaces are trimmed, non-numeric
                // parts are skipped and unknown ids are dropped.
                String[] tagIdArray = article.getTagIds().split(",");
                List<String> tagNames = List.of();
                for (String tagIdStr : tagIdArray) {
                    try {
                        Long tagId = Long.parseLong(tagIdStr.trim());
                        String tagName = tagMap.get(tagId);
                        if (tagName != null) {
                            tagNames = Stream.concat(
                                tagNames.stream(),
                                Stream.of(tagName)
                            ).collect(Collectors.toList());
                        }
                    } catch (NumberFormatException e) {
                        // 忽略非法ID
                    }
                }
                // When no id resolves to a tag, this gives an empty string; null or empty tagIds
                // leave tagNames untouched.
                article.setTagNames(String.join(",", tagNames));
            }
        });
    }
}
