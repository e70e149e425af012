/*
 * Integration tests for the site-article endpoints, run through the inherited MockMvc `mvc` and
 * checked against the database through the inherited `jdbc`. Each test adds System.nanoTime to its
 * article key, so rows left by earlier runs cannot change the keyword totals it asserts. Both
 * tests tie the admin save, list and delete paths to the public path /site-articles/{key}: what
 * one path changes must show up in the others.
 */
package com.talvivo.blog.user;

import com.jayway.jsonpath.JsonPath;
import com.talvivo.blog.IntegrationTest;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class SiteArticleTest extends IntegrationTest {

    /**
     * Posts JSON to the admin save path and returns the raw body without checking the status, so
     * callers read $.data.id themselves. The same path creates when no id is sent and updates when
     * one is, as the second call in the first test shows.
     */
    private String save(String json) throws Exception {
        return mvc.perform(post("/admin/site-articles").contentType(MediaType.APPLICATION_JSON).content(json))
                .andReturn().getResponse().getContentAsString();
    }

    @Test
    void savedArticleIsServedByKeyWhileEnabled() throws Exception {
        String key = "terms" + System.nanoTime();
        Number id = JsonPath.read(save("{\"articleKey\":\"" + key + "\",\"title\":\"Terms\",\"content\":\"<p>t</p>\",\"enabled\":1}"),
                "$.data.id");
        mvc.perform(get("/site-articles/" + key))
                .andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.data.title").value("Terms"))
                .andExpect(jsonPath("$.data.content").value("<p>t</p>"));
        mvc.perform(get("/admin/site-articles").param("keyword", key))
                .andExpect(jsonPath("$.data.total").value(1))
                .andExpect(jsonPath("$.data.list[0].id").value(id));

        // This update sends enabled 0 and no content. The public lookup must then answer code 404
        // with its message, while the row still holds the new title, so disabling hides the
        // article without losing the update.
        save("{\"id\":" + id + ",\"articleKey\":\"" + key + "\",\"title\":\"Terms 2\",\"enabled\":0}");
        mvc.perform(get("/site-articles/" + key))
                .andExpect(jsonPath("$.code").value(404)).andExpect(jsonPath("$.message").value("文章不存在或未启用"));
        assertEquals("Terms 2", jdbc.queryForObject("SELECT title FROM site_article WHERE id = ?", String.class, id));
    }

    @Test
    void blankTitleIsRefusedAndDeletedArticleIsGone() throws Exception {
        String key = "gone" + System.nanoTime();
        // A title of a single space counts as blank, so this save must be refused with HTTP 400.
        // The valid article with the same key is saved only afterwards.
        mvc.perform(post("/admin/site-articles").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"articleKey\":\"" + key + "\",\"title\":\" \"}"))
                .andExpect(status().isBadRequest());
        Number id = JsonPath.read(save("{\"articleKey\":\"" + key + "\",\"title\":\"Gone\",\"enabled\":1}"), "$.data.id");

        // After the delete, neither the public lookup nor the admin keyword search may find the
        // article.
        mvc.perform(delete("/admin/site-articles/" + id)).andExpect(jsonPath("$.code").value(200));
        mvc.perform(get("/site-articles/" + key)).andExpect(jsonPath("$.code").value(404));
        mvc.perform(get("/admin/site-articles").param("keyword", key)).andExpect(jsonPath("$.data.total").value(0));
    }
}
