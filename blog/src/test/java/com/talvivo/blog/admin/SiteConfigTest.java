/*
 * Checks the single site configuration row that is cached in Redis under site:config. Reading with
 * an empty table creates a default row and caches it, and later reads come from the cache. An
 * admin update on an empty table fails, while an update after a read returns row id 1 and makes
 * the new name visible on the public endpoint.
 */
package com.talvivo.blog.admin;

import com.talvivo.blog.IntegrationTest;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

class SiteConfigTest extends IntegrationTest {

    @Test
    void defaultSiteConfigIsCreatedThenReadFromCache() throws Exception {
        // The table and the cache are both emptied, so the read below must take the create-default
        // path.
        jdbc.update("TRUNCATE TABLE site_config");
        redis.delete("site:config");

        mvc.perform(get("/config/site"))
                .andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.data.siteName").value("Qanvor博客"));
        // The first read stored the config in Redis.
        assertNotNull(redis.opsForValue().get("site:config"));

        // 数据库中的改动在缓存过期前不可见：第二次读取来自 Redis
        jdbc.update("UPDATE site_config SET site_name = 'changed in db'");
        mvc.perform(get("/config/site"))
                .andExpect(jsonPath("$.data.siteName").value("Qanvor博客"));
    }

    @Test
    void updateEvictsCacheAndKeepsTheSingleRow() throws Exception {
        jdbc.update("DELETE FROM site_config");
        redis.delete("site:config");
        // With no row present, the update reports the not-found message instead of creating one.
        mvc.perform(put("/admin/site-config").contentType(MediaType.APPLICATION_JSON).content("{\"siteName\":\"x\"}"))
                .andExpect(jsonPath("$.message").value("站点配置不存在"));

        // This admin read recreates the default row.
        mvc.perform(get("/admin/site-config")).andExpect(jsonPath("$.data.siteName").value("Qanvor博客"));
        String name = "site" + System.nanoTime();
        // The body asks for id 7, yet the response has id 1, so the client-supplied id does not
        // choose the row. adminRoute keeps its default.
        mvc.perform(put("/admin/site-config").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"id\":7,\"siteName\":\"" + name + "\"}"))
                .andExpect(jsonPath("$.data.id").value(1))
                .andExpect(jsonPath("$.data.siteName").value(name))
                .andExpect(jsonPath("$.data.adminRoute").value("/sys-manager/admin"));
        // The public read already shows the new name, and the cache key is filled again
        // afterwards.
        mvc.perform(get("/config/site")).andExpect(jsonPath("$.data.siteName").value(name));
        assertNotNull(redis.opsForValue().get("site:config"));
    }
}
