/*
 * Drives the role and menu management endpoints end to end through MockMvc, reading each body as a
 * string and extracting fields with JsonPath. One test takes a role through create, read, search,
 * update, toggle and delete, and checks that role 1 refuses deletion and disabling. The other
 * builds a small menu tree and grants menus to a new role. It then assigns that role to user 1 to
 * inspect the per-user menu tree, and restores the user's earlier roles in a finally block. Names
 * carry a nanoTime suffix so repeated runs never collide.
 */
package com.talvivo.blog.system;

import com.jayway.jsonpath.JsonPath;
import com.talvivo.blog.IntegrationTest;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

class RbacTest extends IntegrationTest {

    /**
     * Returns the raw body whatever the HTTP status, so error messages can be read from it; a JSON
     * body and content type are attached only when json is non-null, which is why GET and DELETE
     * calls pass null.
     */
    private String call(MockHttpServletRequestBuilder request, String json) throws Exception {
        if (json != null) {
            request.contentType(MediaType.APPLICATION_JSON).content(json);
        }
        return mvc.perform(request).andReturn().getResponse().getContentAsString();
    }

    /**
     * Pre-incremented by menu(), so menus created in one test get sortOrder 1, 2, 3 and so on in
     * creation order; the child-order assertions below depend on this.
     */
    private int sort;

    /**
     * Creates a menu and returns its id; parentId 0 puts it at the top level, and enabled is sent
     * as 1 or 0.
     */
    private long menu(String name, String type, long parentId, int enabled) throws Exception {
        String json = "{\"menuName\":\"" + name + "\",\"menuType\":\"" + type + "\",\"parentId\":" + parentId
                + ",\"sortOrder\":" + (++sort) + ",\"enabled\":" + enabled + "}";
        // The id is read as Number because JsonPath may return Integer or Long depending on size.
        return ((Number) JsonPath.read(call(post("/admin/rbac/menus"), json), "$.data.id")).longValue();
    }

    @Test
    void rolesAreManagedAndSuperAdminIsProtected() throws Exception {
        String token = token();
        String code = "r" + System.nanoTime();
        long id = ((Number) JsonPath.read(call(post("/admin/rbac/roles").header("Authorization", token),
                "{\"roleName\":\"" + code + "\",\"roleCode\":\"" + code + "\"}"), "$.data.id")).longValue();
        // The create body omits enabled, yet the new role must read back as enabled.
        assertEquals(1, (int) JsonPath.read(call(get("/admin/rbac/roles/" + id), null), "$.data.enabled"));
        // The unique code makes the keyword search return exactly one role.
        assertEquals(List.of(code), JsonPath.read(call(get("/admin/rbac/roles?keyword=" + code), null), "$.data.list[*].roleCode"));

        call(put("/admin/rbac/roles/" + id).header("Authorization", token),
                "{\"roleName\":\"" + code + "x\",\"roleCode\":\"" + code + "\"}");
        // Toggle sets the state given in the body rather than flipping it; 0 disables.
        call(patch("/admin/rbac/roles/" + id + "/toggle"), "{\"enabled\":0}");
        String detail = call(get("/admin/rbac/roles/" + id), null);
        assertEquals(code + "x", JsonPath.read(detail, "$.data.roleName"));
        assertEquals(0, (int) JsonPath.read(detail, "$.data.enabled"));
        // An update that omits roleCode is rejected with a validation message instead of keeping
        // the stored code.
        assertEquals("角色编码不能为空", JsonPath.read(call(put("/admin/rbac/roles/" + id).header("Authorization", token),
                "{\"roleName\":\"n\"}"), "$.message"));

        // Role 1 is protected from both delete and disable, and the read that follows proves the
        // refused toggle left it enabled.
        assertEquals("超级管理员不可删除", JsonPath.read(call(delete("/admin/rbac/roles/1"), null), "$.message"));
        assertEquals("超级管理员不可停用", JsonPath.read(call(patch("/admin/rbac/roles/1/toggle"), "{\"enabled\":0}"), "$.message"));
        assertEquals(1, (int) JsonPath.read(call(get("/admin/rbac/roles/1"), null), "$.data.enabled"));

        call(delete("/admin/rbac/roles/" + id), null);
        assertEquals("角色不存在", JsonPath.read(call(get("/admin/rbac/roles/" + id), null), "$.message"));
        // After deletion, the all-roles list must still hold super_admin but no longer the deleted
        // code.
        List<String> all = JsonPath.read(call(get("/admin/rbac/roles/all"), null), "$.data[*].roleCode");
        assertTrue(all.contains("super_admin") && !all.contains(code));
    }

    @Test
    void menuTreesGrantsAndUserMenus() throws Exception {
        String n = "m" + System.nanoTime();
        // Resulting tree: dir holds page (enabled, sort 2) and off (disabled, sort 3), and
        // emptyDir holds other; all five sort values follow creation order 1 to 5.
        long dir = menu(n + "dir", "dir", 0, 1);
        long page = menu(n + "page", "menu", dir, 1);
        long off = menu(n + "off", "menu", dir, 0);
        long emptyDir = menu(n + "empty", "dir", 0, 1);
        long other = menu(n + "other", "menu", emptyDir, 1);

        String tree = call(get("/admin/rbac/menus"), null);
        // The full tree keeps the disabled child and lists children by sortOrder, while the active
        // tree checked next drops off.
        assertEquals(List.of(n + "page", n + "off"),
                JsonPath.read(tree, "$.data[?(@.id == " + dir + ")].children[*].menuName"));
        assertEquals(List.of(n + "page"),
                JsonPath.read(call(get("/admin/rbac/menus/active"), null), "$.data[?(@.id == " + dir + ")].children[*].menuName"));
        // A PUT carrying only menuName is enough to rename the menu.
        call(put("/admin/rbac/menus/" + off), "{\"menuName\":\"" + n + "renamed\"}");
        assertEquals(n + "renamed", JsonPath.read(call(get("/admin/rbac/menus/" + off), null), "$.data.menuName"));

        // 角色授权：新增、撤销、去重
        String token = token();
        String code = "g" + System.nanoTime();
        long role = ((Number) JsonPath.read(call(post("/admin/rbac/roles").header("Authorization", token),
                "{\"roleName\":\"g\",\"roleCode\":\"" + code + "\"}"), "$.data.id")).longValue();
        // The first grant lists page twice; the second grant replaces the whole set, so off is
        // revoked and only page and emptyDir remain, each once.
        call(put("/admin/rbac/role-menus/" + role), "{\"menuIds\":[" + page + "," + off + "," + page + "]}");
        call(put("/admin/rbac/role-menus/" + role), "{\"menuIds\":[" + page + "," + emptyDir + "]}");
        List<Number> granted = JsonPath.read(call(get("/admin/rbac/role-menus/" + role), null), "$.data");
        // Ids are sorted before comparison so the order returned by the endpoint does not matter.
        assertEquals(List.of(page, emptyDir), granted.stream().map(Number::longValue).sorted().toList());

        // 用户菜单：只含已授权菜单，无授权子级的目录不显示
        List<Number> before = JsonPath.read(call(get("/admin/rbac/user-roles/1"), null), "$.data");
        try {
            // The role is sent twice but stored once; the user-menus checks that follow only hold
            // if the token belongs to user 1.
            call(put("/admin/rbac/user-roles/1"), "{\"roleIds\":[" + role + "," + role + "]}");
            assertEquals(List.of(role), JsonPath.<List<Number>>read(call(get("/admin/rbac/user-roles/1"), null), "$.data")
                    .stream().map(Number::longValue).toList());
            String mine = call(get("/admin/rbac/user-menus").header("Authorization", token), null);
            // Only dir shows at the top level: emptyDir is granted but its only child, other, is
            // not, so it is hidden; dir itself is not granted but appears because its child page
            // is.
            assertEquals(List.of(dir), JsonPath.<List<Number>>read(mine, "$.data[*].id").stream().map(Number::longValue).toList());
            assertEquals(List.of(n + "page"), JsonPath.read(mine, "$.data[0].children[*].menuName"));
            // Disabling the only assigned role leaves the user with an empty menu list.
            call(patch("/admin/rbac/roles/" + role + "/toggle"), "{\"enabled\":0}");
            assertEquals(List.of(), JsonPath.read(call(get("/admin/rbac/user-menus").header("Authorization", token), null), "$.data"));
        } finally {
            // before is a List whose toString prints as a JSON array such as [1], so it can be
            // placed straight into the body.
            call(put("/admin/rbac/user-roles/1"), "{\"roleIds\":" + before + "}");
        }

        // 删除目录连同后代
        call(delete("/admin/rbac/menus/" + dir), null);
        call(delete("/admin/rbac/menus/" + emptyDir), null);
        for (long id : new long[]{dir, page, off, emptyDir, other}) {
            assertEquals("菜单不存在", JsonPath.read(call(get("/admin/rbac/menus/" + id), null), "$.message"));
        }
        call(delete("/admin/rbac/roles/" + role), null);
    }
}
