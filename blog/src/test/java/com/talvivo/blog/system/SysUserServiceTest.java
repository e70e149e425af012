/*
 * Tests the system user service against the database. Creation stores a BCrypt hash and fills in
 * defaults, and paging filters, partial updates, status changes and soft delete are checked.
 * Validation failures are checked by their BizException messages. The second test covers password
 * change, including a row holding a hash made by JwtUtils.encryptPassword. That old hash must
 * still verify and must be replaced by BCrypt.
 */
package com.talvivo.blog.system;

import cn.hutool.crypto.digest.BCrypt;
import com.talvivo.blog.IntegrationTest;
import com.talvivo.blog.common.exception.BizException;
import com.talvivo.blog.common.util.JwtUtils;
import com.talvivo.blog.system.entity.SysUser;
import com.talvivo.blog.system.service.SysUserService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SysUserServiceTest extends IntegrationTest {

    @Autowired
    private SysUserService userService;

    private SysUser user(String username, String password, String realName) {
        SysUser u = new SysUser();
        u.setUsername(username);
        u.setPassword(password);
        u.setRealName(realName);
        return u;
    }

    /**
     * Fails the test unless call throws BizException, and returns the exception's message for
     * comparison.
     */
    private String message(Runnable call) {
        return assertThrows(BizException.class, call::run).getMessage();
    }

    @Test
    void usersAreCreatedWithBcryptDefaultsAndManaged() throws Exception {
        String name = "u" + System.nanoTime();
        SysUser u = user(name, "secret1", name + "real");
        // A nanoTime dept id is unlikely to be shared, so the dept filter below narrows the page
        // to this user alone.
        u.setDeptId(System.nanoTime());
        userService.create(u, 1L);

        SysUser saved = userService.getByUsername(name);
        assertTrue(BCrypt.checkpw("secret1", saved.getPassword()));
        // The fields left unset get defaults: role sales, dataScope self, status 1.
        assertEquals(List.of("sales", "self", 1), List.of(saved.getRole(), saved.getDataScope(), saved.getStatus()));
        assertEquals(name, userService.getById(saved.getId()).getUsername());
        // The keyword matches part of the real name, and the role, status and dept filters all
        // agree, so exactly this user is returned; asking for role admin finds nobody.
        assertEquals(List.of(saved.getId()), userService.getPage(1, 10, name + "re", "sales", 1, u.getDeptId())
                .getList().stream().map(SysUser::getId).toList());
        assertEquals(0, userService.getPage(1, 10, name, "admin", null, null).getTotal());
        assertTrue(userService.listAll().stream().anyMatch(x -> x.getId().equals(saved.getId())));

        SysUser change = new SysUser();
        change.setId(saved.getId());
        // Only phone is set, and the update must change it without requiring any other field.
        change.setPhone("13800000000");
        userService.update(change, 1L);
        assertEquals("13800000000", userService.getById(saved.getId()).getPhone());
        userService.updateStatus(saved.getId(), 0, 1L);
        assertEquals(0, userService.getById(saved.getId()).getStatus());
        userService.updateStatus(saved.getId(), 1, 1L);
        // Delete keeps the row, so the user can still be read, now with status 0.
        userService.delete(saved.getId(), 1L);
        assertEquals(0, userService.getById(saved.getId()).getStatus());

        // Each create below has exactly one defect, so each message identifies one rule.
        assertEquals("用户名已存在", message(() -> userService.create(user(name, "x", "y"), 1L)));
        assertEquals("用户名不能为空", message(() -> userService.create(user("", "x", "y"), 1L)));
        assertEquals("密码不能为空", message(() -> userService.create(user(name + "b", null, "y"), 1L)));
        assertEquals("真实姓名不能为空", message(() -> userService.create(user(name + "b", "x", ""), 1L)));
        assertEquals("用户不存在", message(() -> userService.getById(-1L)));
        // Unknown usernames give null here, whereas getById throws.
        assertNull(userService.getByUsername(name + "none"));
    }

    @Test
    void changePasswordChecksBcryptOrOldMd5AndStoresBcrypt() {
        String name = "p" + System.nanoTime();
        Long id = userService.create(user(name, "first1", "p"), 1L).getId();

        assertEquals("原密码错误", message(() -> userService.changePassword(id, "wrong1", "second2")));
        // The new password must be 6 to 32 characters; "12345" has 5.
        assertEquals("新密码长度需在6-32位之间", message(() -> userService.changePassword(id, "first1", "12345")));
        assertEquals("新密码不能为空", message(() -> userService.changePassword(id, "first1", "")));
        userService.changePassword(id, "first1", "second2");
        assertTrue(BCrypt.checkpw("second2", userService.getById(id).getPassword()));

        // Writes the older hash format straight into the row, bypassing the service.
        jdbc.update("UPDATE sys_user SET password = ? WHERE id = ?", JwtUtils.encryptPassword("legacy1"), id);
        userService.changePassword(id, "legacy1", "third33");
        assertTrue(BCrypt.checkpw("third33", userService.getById(id).getPassword()));
    }
}
