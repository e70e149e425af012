/*
 * Tests ArticleService together with CategoryService and TagService without going through HTTP.
 * Each test builds a fresh category with a nanoTime name, so its articles can be isolated by
 * category id. The tests cover create, update with tag ids, detail with category and tag names,
 * single and batch delete, filtering and paging, title search, the view, like and collect
 * counters, and yearly and monthly archives of published articles.
 */
package com.talvivo.blog.main;

import com.talvivo.blog.IntegrationTest;
import com.talvivo.blog.common.exception.BizException;
import com.talvivo.blog.common.page.PageResult;
import com.talvivo.blog.main.article.entity.Article;
import com.talvivo.blog.main.article.service.ArticleService;
import com.talvivo.blog.main.category.entity.Category;
import com.talvivo.blog.main.category.service.CategoryService;
import com.talvivo.blog.main.tag.entity.Tag;
import com.talvivo.blog.main.tag.service.TagService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ArticleTest extends IntegrationTest {

    @Autowired
    private ArticleService articles;

    @Autowired
    private CategoryService categories;

    @Autowired
    private TagService tags;

    /**
     * Creates and returns a category with a unique name. The returned id serves as the filter for
     * the article lists.
     */
    private Category category() {
        Category c = new Category();
        c.setName("cat" + System.nanoTime());
        return categories.create(c);
    }

    /**
     * New articles start at status 0, as the first test asserts, and count as drafts until
     * updateStatus sets 1.
     */
    private Article article(Long categoryId, String title) {
        Article a = new Article();
        a.setTitle(title);
        a.setSummary("summary of " + title);
        a.setCategoryId(categoryId);
        return articles.create(a, 1L);
    }

    /**
     * Lists up to 100 articles of one category, optionally limited to one status; null status
     * applies no status filter. The category id is passed on as an int.
     */
    private List<Article> listOf(Long categoryId, Integer status) {
        return articles.getPageList(1, 100, categoryId.intValue(), status).getList();
    }

    @Test
    void createReadUpdateDeleteWithCategoryAndTagNames() {
        Category c = category();
        Long cat = c.getId();
        Tag t1 = new Tag();
        t1.setName("t1-" + System.nanoTime());
        Tag t2 = new Tag();
        t2.setName("t2-" + System.nanoTime());
        tags.create(t1);
        tags.create(t2);

        Article a = article(cat, "title" + System.nanoTime());
        // The trailing x is not a valid id. The tag names read back show it is dropped, while the
        // two real ids keep their order.
        a.setTagIds(t1.getId() + "," + t2.getId() + ",x");
        a.setContent("body");
        articles.update(a, 2L);

        Article read = articles.getDetail(a.getId());
        assertEquals("body", read.getContent());
        // Updating did not publish the article, so its status stays 0.
        assertEquals(0, read.getStatus());
        assertEquals(c.getName(), read.getCategoryName());
        assertEquals(t1.getName() + "," + t2.getName(), read.getTagNames());

        // A second article in the same category lets batch delete be checked.
        Article other = article(cat, "other");
        articles.delete(a.getId());
        // The batch includes -1, an id with no row, and still removes the other article without
        // throwing.
        articles.batchDelete(List.of(other.getId(), -1L));
        assertEquals("文章不存在", assertThrows(BizException.class, () -> articles.getDetail(a.getId())).getMessage());
        // With both articles gone, the category lists as empty.
        assertEquals(List.of(), listOf(cat, null));
        // like on a deleted article throws the same not-found message as getDetail.
        assertEquals("文章不存在", assertThrows(BizException.class, () -> articles.like(a.getId())).getMessage());
    }

    @Test
    void pageListFiltersByCategoryAndStatusThenPagesInMemory() {
        Long cat = category().getId();
        String word = "kw" + System.nanoTime();
        Article a1 = article(cat, word + " one");
        Article a2 = article(cat, word + " two");
        Article a3 = article(cat, "three");
        article(category().getId(), word + " elsewhere");
        // Publishes a1 and a3 and leaves a2 at status 0.
        articles.updateStatus(a1.getId(), 1, 1L);
        articles.updateStatus(a3.getId(), 1, 1L);

        // The fourth article lives in another category, so only three are listed.
        assertEquals(3, listOf(cat, null).size());
        assertEquals(List.of(a2.getId()), listOf(cat, 0).stream().map(Article::getId).toList());

        // With page size 2, a total of 3 gives pages = ceil(3/2) = 2, and page 2 holds 1 item.
        // Page 3 comes back empty rather than failing.
        PageResult<Article> page2 = articles.getPageList(2, 2, cat.intValue(), null);
        assertEquals(3, page2.getTotal());
        assertEquals(2, page2.getPages());
        assertEquals(1, page2.getList().size());
        assertEquals(0, articles.getPageList(3, 2, cat.intValue(), null).getList().size());

        // The word search finds a1, a2 and the article in the other category. The total of 3
        // includes unpublished ones, and a3, titled three, is left out.
        PageResult<Article> found = articles.search(word, 1, 10);
        assertEquals(3, found.getTotal());
        assertTrue(found.getList().stream().allMatch(x -> x.getTitle().startsWith(word)));
    }

    @Test
    void detailCountsViewsAndLikeCollectCount() {
        Article a = article(category().getId(), "counts");
        // After two calls the third getDetail returns 2, so the returned view count is read before
        // that call's own increment.
        articles.getDetail(a.getId());
        articles.getDetail(a.getId());
        assertEquals(2, articles.getDetail(a.getId()).getViewCount());

        // like returns both counters. After two likes and no collect they are 2 and 0; collect
        // then raises collectCount to 1 and leaves likeCount at 2.
        articles.like(a.getId());
        Map<String, Object> liked = articles.like(a.getId());
        Map<String, Object> collected = articles.collect(a.getId());
        assertEquals(2, liked.get("likeCount"));
        assertEquals(0, liked.get("collectCount"));
        assertEquals(1, collected.get("collectCount"));
        assertEquals(2, collected.get("likeCount"));
        // The column holds 3 because each of the three getDetail calls added one.
        assertEquals(3, jdbc.queryForObject("SELECT view_count FROM blog_article WHERE id = ?", Integer.class, a.getId()));
    }

    @Test
    void archivesByMonthAndYearCountPublishedArticlesOnly() {
        // Derives an unusual year from nanoTime. All checks compare before and after values, so
        // rows already in that year do not matter.
        int year = 1000 + (int) (System.nanoTime() % 900);
        String month = year + "-03";
        long before = articles.countArticlesByYear(year);
        long monthBefore = monthCount(month);

        Long cat = category().getId();
        Article published = article(cat, "archived");
        Article draft = article(cat, "draft");
        articles.updateStatus(published.getId(), 1, 1L);
        // Both articles are moved to 15 March of that year by SQL; only the published one should
        // be counted.
        jdbc.update("UPDATE blog_article SET create_time = ? WHERE id IN (?, ?)",
                year + "-03-15 10:00:00", published.getId(), draft.getId());

        assertEquals(before + 1, articles.countArticlesByYear(year));
        assertEquals(monthBefore + 1, monthCount(month));
        List<Article> ofYear = articles.getArticlesByYear(year);
        // Year entries carry a non-empty category name, and the draft is absent.
        assertTrue(ofYear.stream().anyMatch(x -> x.getId().equals(published.getId()) && !x.getCategoryName().isEmpty()));
        assertTrue(ofYear.stream().noneMatch(x -> x.getId().equals(draft.getId())));

        // Deleting the published article takes both counts back to their starting values.
        articles.delete(published.getId());
        assertEquals(before, articles.countArticlesByYear(year));
        assertEquals(monthBefore, monthCount(month));
    }

    /**
     * Sums the counts of archive entries whose date equals the given year-month key, giving 0 when
     * none match.
     */
    private long monthCount(String month) {
        return articles.getArticleArchives().stream().filter(m -> month.equals(m.get("date")))
                .mapToLong(m -> ((Number) m.get("count")).longValue()).sum();
    }
}
