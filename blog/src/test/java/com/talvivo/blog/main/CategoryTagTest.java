/*
 * Tests the category and tag services plus the public tag options endpoint. Each test creates one
 * item with default status and one with status 1, then checks several rules: status 1 items are
 * left out of enabled lists and options, updates are read back, and paging places the created item
 * first or at a computed position. Delete removes an item from lists; for categories it only sets
 * the deleted flag.
 */
package com.talvivo.blog.main;

import com.jayway.jsonpath.JsonPath;
import com.talvivo.blog.IntegrationTest;
import com.talvivo.blog.common.entity.BaseEntity;
import com.talvivo.blog.common.page.PageResult;
import com.talvivo.blog.main.category.entity.Category;
import com.talvivo.blog.main.category.service.CategoryService;
import com.talvivo.blog.main.tag.entity.Tag;
import com.talvivo.blog.main.tag.service.TagService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

class CategoryTagTest extends IntegrationTest {

    @Autowired
    private CategoryService categories;

    @Autowired
    private TagService tags;

    /**
     * Maps entities to their ids so lists can be compared by id.
     */
    private static List<Long> ids(List<? extends BaseEntity> rows) {
        return rows.stream().map(BaseEntity::getId).toList();
    }

    @Test
    void categoriesListOnlyEnabledAndNotDeleted() {
        Category on = new Category();
        on.setName("on" + System.nanoTime());
        // Sets a large negative sort order taken from the current epoch seconds. The test still
        // finds the category's actual position further down.
        on.setSortOrder(-(int) (System.currentTimeMillis() / 1000));
        Category off = new Category();
        off.setName("off" + System.nanoTime());
        // Status 1 is what keeps off out of the enabled list.
        off.setStatus(1);
        categories.create(on);
        categories.create(off);
        on.setDescription("described");
        categories.update(on);

        // list() includes on, while listEnabled() excludes off.
        assertTrue(ids(categories.list()).contains(on.getId()));
        assertFalse(ids(categories.listEnabled()).contains(off.getId()));
        Category read = categories.listEnabled().stream().filter(c -> c.getId().equals(on.getId())).findFirst().get();
        assertEquals("described", read.getDescription());
        // deleted reads 0 before the soft delete.
        assertEquals(0, read.getDeleted());

        // Finds the category's index in a page of 1000, then asks for page index+1 of size 1,
        // which must hold just that category; index 4, for example, gives page 5. The paged total
        // equals the enabled list size, so paging counts enabled rows only.
        int at = ids(categories.getPageList(1, 1000).getList()).indexOf(on.getId());
        PageResult<Category> one = categories.getPageList(at + 1, 1);
        assertEquals(List.of(on.getId()), ids(one.getList()));
        assertEquals(categories.listEnabled().size(), one.getTotal());

        categories.delete(on.getId());
        // Deleting id -1, which has no row, does not throw.
        categories.delete(-1L);
        assertFalse(ids(categories.list()).contains(on.getId()));
        assertFalse(ids(categories.getPageList(1, 1000).getList()).contains(on.getId()));
        // The row remains with deleted = 1, so the delete is soft.
        assertEquals(1, jdbc.queryForObject("SELECT deleted FROM blog_category WHERE id = ?", Integer.class, on.getId()));
    }

    @Test
    void tagOptionsListEnabledTagsAndServicePagesThem() throws Exception {
        Tag on = new Tag();
        on.setName("on" + System.nanoTime());
        // Sets a very large article count; the first-page check below depends on it to put this
        // tag first.
        on.setArticleCount((int) (System.currentTimeMillis() / 1000));
        Tag off = new Tag();
        off.setName("off" + System.nanoTime());
        off.setStatus(1);
        tags.create(on);
        tags.create(off);
        on.setColor("#123456");
        tags.update(on);

        String body = mvc.perform(get("/tag/options")).andReturn().getResponse().getContentAsString();
        List<Object> optionIds = JsonPath.read(body, "$.data[*].id");
        // JsonPath returns small ids as Integer, so the Long id is narrowed before contains.
        assertTrue(optionIds.contains(on.getId().intValue()));
        assertFalse(optionIds.contains(off.getId().intValue()));
        // The filter returns a list even for one match; here it holds exactly the updated color.
        List<String> colors = JsonPath.read(body, "$.data[?(@.id == " + on.getId() + ")].color");
        assertEquals(List.of("#123456"), colors);

        PageResult<Tag> first = tags.getPageList(1, 1);
        assertEquals(on.getId(), first.getList().get(0).getId());
        // The page total matches the options count, so both count only enabled tags.
        assertEquals(optionIds.size(), first.getTotal());

        // After the delete, the tag is gone from both the list and the paging results.
        tags.delete(on.getId());
        assertFalse(ids(tags.list()).contains(on.getId()));
        assertFalse(ids(tags.getPageList(1, 1000).getList()).contains(on.getId()));
    }
}
