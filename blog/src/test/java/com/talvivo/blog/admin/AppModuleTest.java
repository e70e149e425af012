/*
 * Checks the app module admin API end to end. The five default modules must be listed, the blog
 * module must be enabled on the public list and cannot be switched off, and toggling the shop
 * module must be mirrored into site_config.shop_enabled and the /config/site response. The shop's
 * previous enabled value is read first and restored in a finally block, so the shared test
 * database is left as it was found.
 */
package com.talvivo.blog.admin;

import com.talvivo.blog.IntegrationTest;
import com.talvivo.blog.admin.service.AppModuleService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

import static org.hamcrest.Matchers.hasItems;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

class AppModuleTest extends IntegrationTest {

    @Autowired
    AppModuleService appModuleService;

    /**
     * Sends a PATCH carrying only the enabled flag and asserts the response message, which is
     * "success" when the toggle is accepted.
     */
    private void toggle(long id, int enabled, String message) throws Exception {
        mvc.perform(patch("/admin/app-modules/{id}/toggle", id).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"enabled\":" + enabled + "}"))
                .andExpect(jsonPath("$.message").value(message));
    }

    @Test
    void defaultModulesAreSeededAndShopToggleSyncsSiteConfig() throws Exception {
        mvc.perform(get("/admin/app-modules"))
                .andExpect(jsonPath("$.data[*].moduleKey", hasItems("blog", "shop", "mms", "crm", "forum")));
        mvc.perform(get("/app-modules/list"))
                .andExpect(jsonPath("$.data[?(@.moduleKey=='blog')].enabled", hasItems(1)));
        // Requests the site config once before any toggling; this response is not checked.
        mvc.perform(get("/config/site"));

        long blogId = appModuleService.getByKey("blog").getId();
        long shopId = appModuleService.getByKey("shop").getId();
        int shopBefore = appModuleService.getByKey("shop").getEnabled();
        toggle(blogId, 0, "博客模块不可关闭");
        try {
            toggle(shopId, 0, "success");
            assertEquals(0, jdbc.queryForObject("SELECT shop_enabled FROM site_config WHERE id = 1", Integer.class));
            mvc.perform(get("/config/site")).andExpect(jsonPath("$.data.shopEnabled").value(0));
            toggle(shopId, 1, "success");
            assertEquals(1, appModuleService.getByKey("shop").getEnabled());
            assertEquals(1, jdbc.queryForObject("SELECT shop_enabled FROM site_config WHERE id = 1", Integer.class));
            mvc.perform(get("/config/site")).andExpect(jsonPath("$.data.shopEnabled").value(1));
        } finally {
            toggle(shopId, shopBefore, "success");
        }
        // Long.MAX_VALUE serves as an id that no seeded module has, so the not-found message is
        // returned.
        toggle(Long.MAX_VALUE, 1, "模块不存在");
    }
}
