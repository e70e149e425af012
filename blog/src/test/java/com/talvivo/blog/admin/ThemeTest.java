/*
 * Exercises the theme admin endpoints and the public active-theme view. One test activates a new
 * theme and checks that exactly one row is active and that the active theme cannot be deleted. It
 * also checks that disabling the active theme hands the active role back to the default theme, and
 * that a disabled theme cannot be activated. The other test checks that the default theme cannot
 * be deleted or disabled, and that theme keys are required and unique. Errors are checked through
 * $.message.
 */
package com.talvivo.blog.admin;

import com.jayway.jsonpath.JsonPath;
import com.talvivo.blog.IntegrationTest;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

class ThemeTest extends IntegrationTest {

    /**
     * Creates a theme whose name and key are the same, with the given enabled flag, and asserts
     * that a new theme starts inactive.
     */
    private long create(String key, int enabled) throws Exception {
        String body = mvc.perform(post("/admin/themes").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"name\":\"" + key + "\",\"themeKey\":\"" + key + "\",\"enabled\":" + enabled + "}"))
                .andExpect(jsonPath("$.data.isActive").value(0))
                .andReturn().getResponse().getContentAsString();
        return ((Number) JsonPath.read(body, "$.data.id")).longValue();
    }

    /**
     * Sends the enabled flag through the toggle endpoint and asserts the exact message; success is
     * the text returned for a successful call.
     */
    private void toggle(long id, int enabled, String message) throws Exception {
        mvc.perform(patch("/admin/themes/{id}/toggle", id).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"enabled\":" + enabled + "}"))
                .andExpect(jsonPath("$.message").value(message));
    }

    @Test
    void activatingMovesActiveThemeAndDisablingFallsBackToDefault() throws Exception {
        String key = "theme" + System.nanoTime();
        long id = create(key, 1);
        mvc.perform(patch("/admin/themes/{id}/activate", id)).andExpect(jsonPath("$.code").value(200));
        mvc.perform(get("/theme/active")).andExpect(jsonPath("$.data.themeKey").value(key));
        mvc.perform(get("/admin/themes/active")).andExpect(jsonPath("$.data.id").value(id));
        // Activation clears the flag on the previously active theme, leaving one row with
        // is_active = 1.
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM cms_theme WHERE is_active = 1", Integer.class));
        mvc.perform(delete("/admin/themes/{id}", id))
                .andExpect(jsonPath("$.message").value("当前生效主题不允许删除，请先切换到其他主题"));

        // Disabling the active theme succeeds, and the active view falls back to the theme keyed
        // default.
        toggle(id, 0, "success");
        mvc.perform(get("/theme/active")).andExpect(jsonPath("$.data.themeKey").value("default"));
        // Activating a disabled theme is refused.
        mvc.perform(patch("/admin/themes/{id}/activate", id)).andExpect(jsonPath("$.message").value("主题未开启，请先开启后再启用"));
        mvc.perform(get("/admin/themes/page").param("keyword", key)).andExpect(jsonPath("$.data.total").value(1));
        // Once it is no longer active the theme can be deleted, and the keyword search then finds
        // nothing.
        mvc.perform(delete("/admin/themes/{id}", id)).andExpect(jsonPath("$.code").value(200));
        mvc.perform(get("/admin/themes/page").param("keyword", key)).andExpect(jsonPath("$.data.total").value(0));
    }

    @Test
    void defaultThemeIsProtectedAndKeysAreUnique() throws Exception {
        // The default theme is expected to exist in the seeded data.
        long defaultId = jdbc.queryForObject("SELECT id FROM cms_theme WHERE theme_key = 'default'", Long.class);
        mvc.perform(delete("/admin/themes/{id}", defaultId)).andExpect(jsonPath("$.message").value("默认主题不允许删除"));
        toggle(defaultId, 0, "默认主题不允许禁用");
        // The body omits name, yet the duplicate-key message comes back.
        mvc.perform(post("/admin/themes").contentType(MediaType.APPLICATION_JSON).content("{\"themeKey\":\"default\"}"))
                .andExpect(jsonPath("$.message").value("主题标识已存在"));
        // A missing themeKey is rejected with its own message.
        mvc.perform(post("/admin/themes").contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"x\"}"))
                .andExpect(jsonPath("$.message").value("主题标识不能为空"));
        // The JsonPath filter selects the default theme from the full list, which is still enabled
        // after the refused disable.
        mvc.perform(get("/admin/themes")).andExpect(jsonPath("$.data[?(@.themeKey=='default')].enabled").value(1));
    }
}
