/*
 * Covers the single shop configuration row and its Redis copy under the key shop:config. With the
 * table and key both cleared, an update fails, while a public read creates a default row and
 * caches it. A later change made directly in the database stays hidden behind the cache until an
 * update through the admin API replaces it.
 */
package com.talvivo.blog.admin;

import com.talvivo.blog.IntegrationTest;
import com.talvivo.blog.admin.service.ShopConfigService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

class ShopConfigTest extends IntegrationTest {

    @Autowired
    ShopConfigService shopConfigService;

    @Test
    void shopConfigIsCreatedCachedAndEvictedOnUpdate() throws Exception {
        // Both the row and the cached value are removed, otherwise the read below could be served
        // from an old cache.
        jdbc.update("DELETE FROM shop_config");
        redis.delete("shop:config");
        mvc.perform(put("/admin/shop-config").contentType(MediaType.APPLICATION_JSON).content("{\"shopName\":\"x\"}"))
                .andExpect(jsonPath("$.message").value("商城配置不存在"));

        // The public read on an empty table creates the defaults, including the shop name checked
        // here, and writes them to Redis.
        mvc.perform(get("/config/shop-config")).andExpect(jsonPath("$.data.shopName").value("Qanvor商城"));
        assertTrue(redis.opsForValue().get("shop:config").contains("Qanvor商城"));
        jdbc.update("UPDATE shop_config SET shop_name = 'changed in db'");
        // The admin read also returns the cached name, not the value just written by SQL.
        mvc.perform(get("/admin/shop-config")).andExpect(jsonPath("$.data.shopName").value("Qanvor商城"));

        String name = "shop" + System.nanoTime();
        // The update changes only shopName, so accessPath keeps its default /shop. The follow-up
        // public read sees the new name, so the cache no longer holds the old one.
        mvc.perform(put("/admin/shop-config").contentType(MediaType.APPLICATION_JSON).content("{\"shopName\":\"" + name + "\"}"))
                .andExpect(jsonPath("$.data.shopName").value(name))
                .andExpect(jsonPath("$.data.accessPath").value("/shop"));
        mvc.perform(get("/config/shop-config")).andExpect(jsonPath("$.data.shopName").value(name));
        // get(0) relies on the table holding only the one row created above.
        assertEquals(name, shopConfigService.listEnabled().get(0).getShopName());
    }
}
