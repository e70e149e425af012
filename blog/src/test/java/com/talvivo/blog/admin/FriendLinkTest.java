/*
 * Walks one friend link through its admin API lifecycle: create it with a name made unique by
 * nanoTime, read it, partially update it, disable it and delete it. A new link must default to
 * enabled. The enabled list must include it only while it is enabled, and the full list must still
 * contain it after it is disabled.
 */
package com.talvivo.blog.admin;

import com.jayway.jsonpath.JsonPath;
import com.talvivo.blog.IntegrationTest;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

class FriendLinkTest extends IntegrationTest {

    @Test
    void friendLinkLifecycleAndEnabledList() throws Exception {
        String name = "link" + System.nanoTime();
        String body = mvc.perform(post("/admin/friend-links").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"name\":\"" + name + "\",\"url\":\"https://example.org\"}"))
                .andExpect(jsonPath("$.data.enabled").value(1))
                .andReturn().getResponse().getContentAsString();
        // The id is read as a Number because JsonPath may return an Integer or a Long depending on
        // its size.
        long id = ((Number) JsonPath.read(body, "$.data.id")).longValue();

        mvc.perform(get("/admin/friend-links/enabled")).andExpect(jsonPath("$.data[*].name", hasItem(name)));
        // The PUT body carries only logo; the following GET shows that name is kept, so fields
        // absent from the body stay unchanged.
        mvc.perform(put("/admin/friend-links/{id}", id).contentType(MediaType.APPLICATION_JSON)
                .content("{\"logo\":\"/logo.png\"}"));
        mvc.perform(get("/admin/friend-links/{id}", id))
                .andExpect(jsonPath("$.data.name").value(name))
                .andExpect(jsonPath("$.data.logo").value("/logo.png"));

        mvc.perform(patch("/admin/friend-links/{id}/toggle", id).contentType(MediaType.APPLICATION_JSON)
                .content("{\"enabled\":0}"));
        mvc.perform(get("/admin/friend-links/enabled")).andExpect(jsonPath("$.data[*].name", not(hasItem(name))));
        mvc.perform(get("/admin/friend-links")).andExpect(jsonPath("$.data[*].name", hasItem(name)));

        mvc.perform(delete("/admin/friend-links/{id}", id)).andExpect(jsonPath("$.code").value(200));
        // Once deleted, the link is no longer returned, and the message 链接不存在 comes back instead.
        mvc.perform(get("/admin/friend-links/{id}", id)).andExpect(jsonPath("$.message").value("链接不存在"));
    }
}
