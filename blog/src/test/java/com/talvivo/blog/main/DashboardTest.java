/*
 * Checks that each /admin/dashboard counter moves by exactly what the test inserts into blog_user,
 * blog_article and blog_comment. Comparing before and after values keeps the assertions
 * independent of rows other tests leave behind.
 */
package com.talvivo.blog.main;

import com.jayway.jsonpath.JsonPath;
import com.talvivo.blog.IntegrationTest;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

class DashboardTest extends IntegrationTest {

    private Map<String, Object> dashboard() throws Exception {
        return JsonPath.read(mvc.perform(get("/admin/dashboard")).andReturn().getResponse().getContentAsString(), "$.data");
    }

    /**
     * Counters can arrive as Integer or Long from JsonPath, so both are read through Number.
     */
    private long delta(Map<String, Object> before, Map<String, Object> after, String key) {
        return ((Number) after.get(key)).longValue() - ((Number) before.get(key)).longValue();
    }

    @Test
    void countsFollowStoredUsersArticlesViewsAndComments() throws Exception {
        Map<String, Object> before = dashboard();
        String u = "dash" + System.nanoTime();
        // Expected deltas: totalUsers grows by 2 because the deleted user is skipped. activeUsers
        // grows by 1, counting the status-1 user but not the status-0 one.
        jdbc.update("INSERT INTO blog_user (username, status) VALUES (?, 0)", u + "a");
        jdbc.update("INSERT INTO blog_user (username, status) VALUES (?, 1)", u + "b");
        jdbc.update("INSERT INTO blog_user (username, status, deleted) VALUES (?, 0, 1)", u + "c");
        // totalViews sums non-deleted articles only. The deleted article's 100 views are excluded,
        // giving +7.
        jdbc.update("INSERT INTO blog_article (title, view_count) VALUES (?, 7)", u);
        jdbc.update("INSERT INTO blog_article (title, view_count, deleted) VALUES (?, 100, 1)", u);
        // A status-1 comment counts toward both comment totals, even with article_id -1, which
        // matches no article.
        jdbc.update("INSERT INTO blog_comment (article_id, content, status) VALUES (-1, ?, 1)", u);

        Map<String, Object> after = dashboard();
        assertEquals(2, delta(before, after, "totalUsers"));
        assertEquals(1, delta(before, after, "activeUsers"));
        assertEquals(7, delta(before, after, "totalViews"));
        assertEquals(1, delta(before, after, "totalArticles"));
        assertEquals(1, delta(before, after, "totalComments"));
        assertEquals(1, delta(before, after, "approvedComments"));
    }
}
