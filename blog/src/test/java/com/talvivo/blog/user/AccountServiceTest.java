/*
 * Tests the front-end account service against Redis and the database. It covers login failure
 * counting per account and per IP, account locking, IP auto-ban and disabled accounts. It also
 * covers six-digit email codes kept in Redis for five minutes, registration and password reset
 * that consume those codes, profile and password changes, and page filtering. Names and emails get
 * a nanoTime suffix and each login uses a random IP, so failure counters never carry over between
 * tests. Errors are checked through the BizException message.
 */
package com.talvivo.blog.user;

import com.talvivo.blog.IntegrationTest;
import com.talvivo.blog.admin.service.BannedIpService;
import com.talvivo.blog.common.exception.BizException;
import com.talvivo.blog.common.page.PageResult;
import com.talvivo.blog.user.entity.User;
import com.talvivo.blog.user.service.UserExtendService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AccountServiceTest extends IntegrationTest {

    @Autowired
    private UserExtendService accounts;

    @Autowired
    private BannedIpService bannedIpService;

    private static String unique(String prefix) {
        return prefix + System.nanoTime();
    }

    private static String randomIp() {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        // The third octet ranges over 0 to 255; the last covers 1 to 254, skipping 0 and 255.
        return "198.51." + r.nextInt(256) + "." + r.nextInt(1, 255);
    }

    /**
     * Fails unless call throws BizException, and returns its message.
     */
    private String messageOf(Runnable call) {
        return assertThrows(BizException.class, call::run).getMessage();
    }

    @Test
    void accountIsLockedAfterConfiguredFailures() {
        String name = unique("lock");
        accounts.createUser(name, "secret1", null, null, "user");
        String ip = randomIp();
        // Failures one to four report 4, 3, 2 and 1 remaining; the fifth locks the account for 15
        // minutes.
        for (int i = 4; i >= 1; i--) {
            assertEquals("密码错误，剩余尝试机会 " + i + " 次", messageOf(() -> accounts.login(name, "bad", ip)));
        }
        assertEquals("登录失败次数过多，账号已锁定 15 分钟", messageOf(() -> accounts.login(name, "bad", ip)));
        // Once locked, even the correct password is refused with a lock message.
        assertTrue(messageOf(() -> accounts.login(name, "secret1", ip)).startsWith("该账号登录失败次数过多"));
    }

    @Test
    void ipReachingFailureLimitIsAutoBanned() {
        String ip = randomIp();
        // Every attempt uses a new unknown name from the same IP, so only the IP counter
        // accumulates; eight failures put that IP on the ban list.
        for (int i = 0; i < 8; i++) {
            String name = unique("nobody");
            assertTrue(messageOf(() -> accounts.login(name, "x", ip)).startsWith("用户名或邮箱不存在"));
        }
        assertTrue(bannedIpService.isBanned(ip));
    }

    @Test
    void disabledAccountCannotSignIn() {
        String name = unique("off");
        User user = accounts.createUser(name, "secret1", null, null, "user");
        // For this user type, status 1 means disabled and 0 means active.
        accounts.updateStatus(user.getId(), 1);
        assertEquals("账号已被禁用", messageOf(() -> accounts.login(name, "secret1", randomIp())));
        accounts.updateStatus(user.getId(), 0);
        assertNotNull(accounts.login(name, "secret1", randomIp()).get("token"));
    }

    @Test
    void emailCodeIsKeptFiveMinutesAndNotSentWithoutMailHost() {
        String email = unique("code") + "@example.com";
        Map<String, Object> result = accounts.sendEmailCode(email, "register");
        // With no mail host the code is not sent but is still stored, and the result reports sent
        // as false.
        assertEquals(false, result.get("sent"));
        assertTrue(redis.opsForValue().get("email:code:" + email).matches("\\d{6}"));
        long ttl = redis.getExpire("email:code:" + email);
        // getExpire returns seconds; the window 290 to 300 allows for time passed since the code
        // was written.
        assertTrue(ttl > 290 && ttl <= 300);
        assertEquals("邮箱格式不正确", messageOf(() -> accounts.sendEmailCode("not-an-email", "register")));
    }

    @Test
    void registerWithAndWithoutEmailCode() {
        String plain = unique("reg");
        User user = accounts.register(plain, "secret1", null, null, null);
        assertEquals(plain, user.getNickname());
        assertEquals("用户名已存在", messageOf(() -> accounts.register(plain, "secret1", null, null, null)));

        String email = unique("mail") + "@example.com";
        String name = unique("regmail");
        // Before any code has been sent, registration reports the code as expired.
        assertEquals("验证码已过期，请重新获取", messageOf(() -> accounts.register(name, "secret1", "n", email, "123456")));
        accounts.sendEmailCode(email, "register");
        String code = redis.opsForValue().get("email:code:" + email);
        // Picks a six-digit code that cannot equal the real one.
        assertEquals("验证码错误", messageOf(() -> accounts.register(name, "secret1", "n", email, "000000".equals(code) ? "111111" : "000000")));
        assertEquals(email, accounts.register(name, "secret1", "n", email, code).getEmail());
        // Login accepts the email in place of the username.
        assertNotNull(accounts.login(email, "secret1", randomIp()).get("token"));
    }

    @Test
    void resetPasswordWithEmailCode() {
        String email = unique("reset") + "@example.com";
        String name = unique("reset");
        accounts.createUser(name, "secret1", null, email, "user");
        accounts.sendEmailCode(email, "reset");
        // The code read from Redis is used up by this reset, so the next reset reports expired.
        accounts.resetPassword(email, redis.opsForValue().get("email:code:" + email), "newsecret");
        assertNotNull(accounts.login(name, "newsecret", randomIp()).get("token"));
        assertEquals("验证码已过期，请重新获取", messageOf(() -> accounts.resetPassword(email, "123456", "other1")));

        // 连续输错五次后验证码作废
        accounts.sendEmailCode(email, "reset");
        String code = redis.opsForValue().get("email:code:" + email);
        String wrong = "000000".equals(code) ? "111111" : "000000";
        // Five wrong entries invalidate the code, so afterwards even the correct code reports
        // expired.
        for (int i = 0; i < 5; i++) {
            assertEquals("验证码错误", messageOf(() -> accounts.resetPassword(email, wrong, "other1")));
        }
        assertEquals("验证码已过期，请重新获取", messageOf(() -> accounts.resetPassword(email, code, "other1")));
    }

    @Test
    void profileAndPasswordChanges() {
        String name = unique("prof");
        // Role admin is kept at creation, unlike an unknown role such as root, which
        // createUserRules shows becomes user.
        User user = accounts.createUser(name, "secret1", "Old", null, "admin");
        assertEquals("admin", accounts.getUserInfo(user.getId()).getRole());

        User change = new User();
        change.setNickname("New");
        // Only nickname is set on the change object.
        accounts.updateUserInfo(change, user.getId());
        assertEquals("New", accounts.getUserInfo(user.getId()).getNickname());

        assertEquals("原密码错误", messageOf(() -> accounts.changePassword(user.getId(), "bad", "secret2")));
        accounts.changePassword(user.getId(), "secret1", "secret2");
        assertNotNull(accounts.login(name, "secret2", randomIp()).get("token"));
        assertEquals("用户不存在", messageOf(() -> accounts.getUserInfo(-1L)));
    }

    @Test
    void pageListFiltersByRoleAndKeyword() {
        String name = unique("pagekw");
        accounts.createUser(name, "secret1", null, null, "admin");
        // Filters by role admin and the unique name, so exactly one user matches; the same name
        // under role user matches none.
        PageResult<User> page = accounts.getPageList(1, 10, "admin", name);
        assertEquals(1, page.getTotal());
        assertEquals(name, page.getList().get(0).getUsername());
        assertEquals(0, accounts.getPageList(1, 10, "user", name).getTotal());
        // With no filters, the first page is non-empty.
        assertFalse(accounts.getPageList(1, 10, null, null).getList().isEmpty());
    }

    @Test
    void createUserRules() {
        assertEquals("密码长度须为 6-32 位", messageOf(() -> accounts.createUser(unique("u"), "123", null, null, "user")));
        assertEquals("user", accounts.createUser(unique("u"), "secret1", null, null, "root").getRole());
    }
}
