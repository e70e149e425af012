/*
 * Integration tests for CMS pages. A helper creates pages through CmsPageService with chosen
 * enabled and in-nav flags. The tests then check the public /pages/{key} endpoint and the
 * service's nav list, paging, lookups and delete against those rows. Keys carry a
 * System.nanoTime() stamp, so the key and keyword filters only match rows made by the current
 * test.
 */
package com.talvivo.blog.main;

import com.talvivo.blog.IntegrationTest;
import com.talvivo.blog.common.entity.BaseEntity;
import com.talvivo.blog.common.page.PageResult;
import com.talvivo.blog.main.page.entity.CmsPage;
import com.talvivo.blog.main.page.service.CmsPageService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

class CmsPageTest extends IntegrationTest {

    @Autowired
    private CmsPageService pages;

    /**
     * Names the page "name-" plus the key and returns the entity create gives back, so callers can
     * read its assigned id. The enabled and inNav flags are passed as 0 or 1.
     */
    private CmsPage page(String key, int enabled, int inNav) {
        CmsPage p = new CmsPage();
        p.setName("name-" + key);
        p.setKey(key);
        p.setEnabled(enabled);
        p.setInNav(inNav);
        return pages.create(p);
    }

    @Test
    void publicPageByKeyAnswersEnabledPagesOnly() throws Exception {
        // The nanoTime suffix keeps the key from colliding with a page made by another test or
        // run.
        String key = "about" + System.nanoTime();
        CmsPage p = page(key, 1, 0);
        mvc.perform(get("/pages/" + key))
                .andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.data.id").value(p.getId()))
                .andExpect(jsonPath("$.data.name").value("name-" + key));

        // Disabling the same page makes the public lookup fail inside the JSON envelope: code 500
        // and a not-found message that ends with the key.
        p.setEnabled(0);
        pages.update(p);
        mvc.perform(get("/pages/" + key))
                .andExpect(jsonPath("$.code").value(500))
                .andExpect(jsonPath("$.message").value("Page not found: " + key));
    }

    @Test
    void serviceFiltersPagesAndHidesDeletedOnes() {
        String stamp = "p" + System.nanoTime();
        CmsPage nav = page(stamp + "-nav", 1, 1);
        CmsPage plain = page(stamp + "-plain", 1, 0);
        CmsPage off = page(stamp + "-off", 0, 1);

        // Only nav has enabled=1 and inNav=1. plain (not in nav) and off (disabled) must both be
        // absent, so listEnabled needs both flags set.
        List<Long> navIds = pages.listEnabled().stream().map(BaseEntity::getId).toList();
        assertTrue(navIds.contains(nav.getId()));
        assertFalse(navIds.contains(plain.getId()) || navIds.contains(off.getId()));

        // A null first argument and a size of 0 still report a page size of 10. The stamp keyword
        // with filter 1 leaves plain and nav, and plain, created later, is expected ahead of nav.
        PageResult<CmsPage> enabled = pages.getPageList(null, 0, stamp, 1);
        assertEquals(2, enabled.getTotal());
        assertEquals(10, enabled.getPageSize());
        assertEquals(List.of(plain.getId(), nav.getId()), enabled.getList().stream().map(BaseEntity::getId).toList());
        // With a null filter all three stamped pages match. Page 2 at size 2 therefore holds just
        // the third one.
        assertEquals(1, pages.getPageList(2, 2, stamp, null).getList().size());
        // getById still returns the page even though it is disabled.
        assertEquals(stamp + "-off", pages.getById(off.getId()).getKey());

        // After deletion the page is hidden from id lookup, key lookup and the paged total, which
        // drops from 2 to 1 for enabled stamped pages.
        pages.deleteById(plain.getId());
        assertNull(pages.getById(plain.getId()));
        assertNull(pages.getByKey(stamp + "-plain"));
        assertEquals(1, pages.getPageList(1, 10, stamp, 1).getTotal());
    }
}
