/*
 * Integration tests for comments posted through /comments/create and moderated through
 * CommentService. A new comment is stored pending and not listed publicly until approved. Replies
 * keep their parent id. Refused input writes no row, and deletion removes a comment from listings
 * and counts. Checks combine HTTP responses, service calls and direct SQL on blog_comment and
 * blog_article through the inherited jdbc.
 */
package com.talvivo.blog.main;

import com.jayway.jsonpath.JsonPath;
import com.talvivo.blog.IntegrationTest;
import com.talvivo.blog.common.entity.BaseEntity;
import com.talvivo.blog.common.exception.BizException;
import com.talvivo.blog.main.article.entity.Article;
import com.talvivo.blog.main.article.service.ArticleService;
import com.talvivo.blog.main.comment.service.CommentService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

class CommentTest extends IntegrationTest {

    @Autowired
    private CommentService comments;

    @Autowired
    private ArticleService articles;

    /**
     * Creates a fresh article as author 1 with a unique title and returns its id, so each test
     * lists the comments of its own article only.
     */
    private Long article() {
        Article a = new Article();
        a.setTitle("commented " + System.nanoTime());
        return articles.create(a, 1L).getId();
    }

    /**
     * Returns the raw response body without asserting anything, so callers can read either the
     * success data or the error code and message.
     */
    private String create(String json) throws Exception {
        return mvc.perform(post("/comments/create").contentType(MediaType.APPLICATION_JSON).content(json))
                .andReturn().getResponse().getContentAsString();
    }

    /**
     * Ids of the comments at the top level of the public list for the article. JsonPath yields
     * them as Integers, which is why expectations cast ids to int.
     */
    private List<Integer> listed(Long articleId) throws Exception {
        return JsonPath.read(mvc.perform(get("/comments/article/" + articleId))
                .andReturn().getResponse().getContentAsString(), "$.data[*].id");
    }

    @Test
    void postedCommentIsPendingUntilApprovedThenListed() throws Exception {
        Long articleId = article();
        // Mixes non-ASCII text, tag-like markup, an ampersand and a percent sign, and is sent with
        // two spaces on each side. The stored column must equal it exactly: surrounding spaces are
        // trimmed, but nothing is escaped.
        String content = "好文章, it's <b>nice</b> & 100% true " + System.nanoTime();
        String body = create("{\"articleId\":" + articleId + ",\"content\":\"  " + content + "  \"}");
        assertEquals(200, (int) JsonPath.read(body, "$.code"));
        long id = ((Number) JsonPath.read(body, "$.data.id")).longValue();
        assertEquals(content, jdbc.queryForObject("SELECT content FROM blog_comment WHERE id = ?", String.class, id));
        // No parentId was sent, and parent_id is stored as 0.
        assertEquals(0L, jdbc.queryForObject("SELECT parent_id FROM blog_comment WHERE id = ?", Long.class, id));
        // The response echoes the article's title exactly as stored in blog_article.
        assertEquals(JsonPath.read(body, "$.data.articleTitle"),
                jdbc.queryForObject("SELECT title FROM blog_article WHERE id = ?", String.class, articleId));

        // The comment is still pending, so the public list is empty.
        assertEquals(List.of(), listed(articleId));
        assertTrue(comments.getPendingComments().stream().anyMatch(c -> c.getId() == id));
        long approved = comments.countApprovedComments();
        // Status 1 approves it. Afterwards it is listed, the approved count rises by exactly one,
        // and it leaves the pending list.
        comments.approveComment(id, 1);
        assertEquals(List.of((int) id), listed(articleId));
        assertEquals(approved + 1, comments.countApprovedComments());
        assertFalse(comments.getPendingComments().stream().anyMatch(c -> c.getId() == id));
        // A third argument of 0 totals the same as the pending list. Even a 1000-row page of that
        // set no longer contains the approved comment.
        assertEquals((long) comments.getPendingComments().size(), comments.getPageList(1, 1, 0).getTotal());
        assertFalse(comments.getPageList(1, 1000, 0).getList().stream().anyMatch(c -> c.getId() == id));
    }

    @Test
    void repliesRefusalsAndDeletes() throws Exception {
        Long articleId = article();
        // An empty-string parentId is accepted for a top-level comment.
        long parent = ((Number) JsonPath.read(create("{\"articleId\":" + articleId + ",\"content\":\"top\",\"parentId\":\"\"}"),
                "$.data.id")).longValue();
        // Reads data.parentId rather than id from the reply's response, to check that it echoes
        // the parent.
        long reply = ((Number) JsonPath.read(create("{\"articleId\":" + articleId + ",\"content\":\"re\",\"parentId\":" + parent + "}"),
                "$.data.parentId")).longValue();
        assertEquals(parent, reply);
        // Approves both comments directly in SQL. Only the parent appears at the top level of the
        // public list.
        jdbc.update("UPDATE blog_comment SET status = 1 WHERE article_id = ?", articleId);
        assertEquals(List.of((int) parent), listed(articleId));

        // Two refused posts follow: article id -1 and content of only spaces. Each returns an
        // error message, and the total count must stay unchanged.
        long before = comments.countComments();
        mvc.perform(post("/comments/create").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"articleId\":-1,\"content\":\"lost\"}"))
                .andExpect(jsonPath("$.code").value(500)).andExpect(jsonPath("$.message").value("文章不存在"));
        mvc.perform(post("/comments/create").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"articleId\":" + articleId + ",\"content\":\"   \"}"))
                .andExpect(jsonPath("$.message").value("评论内容不能为空"));
        assertEquals(before, comments.countComments());
        // A null third argument counts every comment, matching countComments.
        assertEquals(before, comments.getPageList(1, 1, null).getTotal());

        // Deleting the parent empties the public list. The count drops by exactly one, so the
        // reply is not removed with it.
        comments.deleteComment(parent);
        assertEquals(List.of(), listed(articleId));
        assertEquals(before - 1, comments.countComments());
        assertFalse(comments.getPageList(1, 1000, null).getList().stream().map(BaseEntity::getId).toList().contains(parent));
        // A repeated delete, and approval of id -1, both throw BizException with the same
        // not-found message.
        assertEquals("评论不存在", assertThrows(BizException.class, () -> comments.deleteComment(parent)).getMessage());
        assertEquals("评论不存在", assertThrows(BizException.class, () -> comments.approveComment(-1L, 1)).getMessage());
    }
}
