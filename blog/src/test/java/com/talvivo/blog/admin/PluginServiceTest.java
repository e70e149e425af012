/*
 * Drives PluginService directly through one plugin's lifecycle: create with a unique name that is
 * reused as the plugin key, a partial version update, enabling, reading back and deleting. After
 * the delete, getDetail, update, toggleEnabled and delete must each throw BizException with the
 * same not-found message.
 */
package com.talvivo.blog.admin;

import com.talvivo.blog.IntegrationTest;
import com.talvivo.blog.admin.entity.Plugin;
import com.talvivo.blog.admin.service.PluginService;
import com.talvivo.blog.common.exception.BizException;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PluginServiceTest extends IntegrationTest {

    @Autowired
    private PluginService pluginService;

    @Test
    void pluginRecordsAreCreatedUpdatedToggledAndDeleted() {
        Plugin plugin = new Plugin();
        plugin.setName("p" + System.nanoTime());
        plugin.setPluginKey(plugin.getName());
        plugin.setVersion("1.0");
        Long id = pluginService.create(plugin).getId();
        assertTrue(pluginService.list().stream().anyMatch(p -> p.getId().equals(id)));

        // The change carries only id and version. The pluginKey assertion below shows that unset
        // fields are left as stored.
        Plugin change = new Plugin();
        change.setId(id);
        change.setVersion("1.1");
        pluginService.update(change);
        pluginService.toggleEnabled(id, 1);
        Plugin stored = pluginService.getDetail(id);
        assertEquals("1.1", stored.getVersion());
        assertEquals(plugin.getName(), stored.getPluginKey());
        assertEquals(1, stored.getEnabled());

        pluginService.delete(id);
        assertFalse(pluginService.list().stream().anyMatch(p -> p.getId().equals(id)));
        // Each call is wrapped in a Runnable so that one assertion loop covers all four operations
        // on the removed id, including a second delete.
        for (Runnable call : new Runnable[]{() -> pluginService.getDetail(id), () -> pluginService.update(change),
                () -> pluginService.toggleEnabled(id, 0), () -> pluginService.delete(id)}) {
            assertEquals("插件不存在", assertThrows(BizException.class, call::run).getMessage());
        }
    }
}
