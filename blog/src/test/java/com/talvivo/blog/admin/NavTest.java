/*
 * Exercises the admin and public navigation endpoints end to end through the inherited mvc field.
 * The single test reads the active theme key and creates two nav items: one with status 1 under
 * that key and one with status 0 under a freshly named theme. It then checks listing, filtering by
 * theme, the public config view, a partial update and deletion. Names carry System.nanoTime() so
 * that repeated runs against a shared database do not collide.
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
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

class NavTest extends IntegrationTest {

    /**
     * Posts a nav item as hand-built JSON and returns the id read from $.data.id. The url is the
     * name with a leading slash. Name and theme are inserted unescaped, so they must not contain
     * quotes. JsonPath can hand back Integer or Long, which is why the value is cast through
     * Number.
     */
    private long create(String name, String theme, int status) throws Exception {
        String body = mvc.perform(post("/admin/nav/create").contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"" + name + "\",\"url\":\"/" + name + "\",\"theme\":\"" + theme
                        + "\",\"sortOrder\":1,\"status\":" + status + "}")).andReturn().getResponse().getContentAsString();
        return ((Number) JsonPath.read(body, "$.data.id")).longValue();
    }

    @Test
    void navsAreListedByThemeWithActiveThemeFallback() throws Exception {
        // The active theme key is looked up rather than assumed, so the list without a theme
        // parameter can be checked against it.
        String active = JsonPath.read(mvc.perform(get("/theme/active")).andReturn().getResponse().getContentAsString(),
                "$.data.themeKey");
        String other = "other" + System.nanoTime();
        String a = "a" + System.nanoTime(), b = "b" + System.nanoTime();
        long aId = create(a, active, 1);
        long bId = create(b, other, 0);

        // Without a theme parameter the list shows only items of the active theme: a is present,
        // and b, filed under the other theme, is absent. pageSize 1000 keeps a from falling onto a
        // later page.
        mvc.perform(get("/admin/nav/list").param("pageSize", "1000"))
                .andExpect(jsonPath("$.data.list[*].name", hasItem(a)))
                .andExpect(jsonPath("$.data.list[*].name", not(hasItem(b))));
        // The other theme name is unique to this run, so exactly one row matches it.
        mvc.perform(get("/admin/nav/list").param("theme", other))
                .andExpect(jsonPath("$.data.total").value(1))
                .andExpect(jsonPath("$.data.list[0].name").value(b));
        // The all endpoint ignores theme and returns both items.
        mvc.perform(get("/admin/nav/all"))
                .andExpect(jsonPath("$.data[*].name", hasItem(a)))
                .andExpect(jsonPath("$.data[*].name", hasItem(b)));
        mvc.perform(get("/config/nav").param("theme", active).header("Accept-Language", "zh-CN"))
                .andExpect(jsonPath("$.data[*].name", hasItem(a)));
        // The public view leaves b out while its status is 0, giving an empty array.
        mvc.perform(get("/config/nav").param("theme", other)).andExpect(jsonPath("$.data.length()").value(0));

        // The update sends only id and status, yet the response still carries b's name, so absent
        // fields keep their stored values.
        mvc.perform(put("/admin/nav/update").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"id\":" + bId + ",\"status\":1}"))
                .andExpect(jsonPath("$.data.name").value(b))
                .andExpect(jsonPath("$.data.status").value(1));
        mvc.perform(get("/config/nav").param("theme", other)).andExpect(jsonPath("$.data[0].name").value(b));
        // A missing id is reported in the message field of the body, not by HTTP status.
        mvc.perform(put("/admin/nav/update").contentType(MediaType.APPLICATION_JSON).content("{\"status\":1}"))
                .andExpect(jsonPath("$.message").value("导航ID不能为空"));

        mvc.perform(delete("/admin/nav/delete/{id}", aId)).andExpect(jsonPath("$.code").value(200));
        mvc.perform(delete("/admin/nav/delete/{id}", bId)).andExpect(jsonPath("$.code").value(200));
        // Deleting the same id a second time yields the not-found message.
        mvc.perform(delete("/admin/nav/delete/{id}", bId)).andExpect(jsonPath("$.message").value("导航不存在"));
    }
}
