/*
 * Implements account operations on top of UserService, with Redis holding short-lived security
 * state. Login is guarded by two failure counters, one per account string and one per IP, whose
 * TTL doubles as the lock period. Six-digit email codes are stored per address for five minutes
 * and must be produced by sendEmailCode before resetPassword or register with an email can
 * succeed; both consume the code on a match. Wrong codes feed a separate counter that voids the
 * code after five misses. Mail goes through an optional JavaMailSender, and when none is usable
 * the code is still stored and the caller sees sent=false.
 */
package com.talvivo.blog.user.service.impl;

import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;

import com.talvivo.blog.admin.entity.SiteConfig;
import com.talvivo.blog.admin.service.BannedIpService;
import com.talvivo.blog.admin.service.SiteConfigService;
import com.talvivo.blog.common.constant.Constants;
import com.talvivo.blog.common.exception.BizException;
import com.talvivo.blog.common.page.PageResult;
import com.talvivo.blog.common.util.JwtUtils;
import com.talvivo.blog.user.entity.User;
import com.talvivo.blog.user.service.UserExtendService;
import com.talvivo.blog.user.service.UserService;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.stereotype.Service;

/**
 * 用户扩展服务实现
 *
 */
@Service
public class UserExtendServiceImpl implements UserExtendService {

    private static final Logger log = LoggerFactory.getLogger(UserExtendServiceImpl.class);
    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    @Autowired
    SiteConfigService siteConfigService;

    @Autowired
    BannedIpService bannedIpService;

    @Autowired
    UserService userService;

    private static final String EMAIL_CODE_KEY = "email:code:";
    private static final Duration EMAIL_CODE_TTL = Duration.ofMinutes(5);
    private static final String EMAIL_CODE_FAIL_KEY = "email:code:fail:";
    /**
     * Checked with >=, so the fifth wrong entry within the window is the one that deletes the
     * code.
     */
    private static final int EMAIL_CODE_MAX_FAILURES = 5;
    private static final String ACCOUNT_FAIL_KEY = "login:fail:account:";
    private static final String IP_FAIL_KEY = "login:fail:ip:";

    /**
     * Locks an account once its counter reaches this value; with the default 5, the fifth failure
     * already reports the lock.
     */
    @Value("${blog.security.login.max-account-failures:5}")
    private int maxAccountFailures;

    /**
     * Used both as the TTL of the account counter and in the lock message, so the lock lifts
     * exactly when the Redis key expires.
     */
    @Value("${blog.security.login.account-lock-minutes:15}")
    private int accountLockMinutes;

    /**
     * Besides the IP lock, reaching this count triggers the automatic ban when autoBan is on.
     */
    @Value("${blog.security.login.max-ip-failures:20}")
    private int maxIpFailures;

    @Value("${blog.security.login.ip-lock-minutes:30}")
    private int ipLockMinutes;

    @Value("${blog.security.login.auto-ban:true}")
    private boolean autoBan;

    @Autowired
    JwtUtils jwtUtils;

    @Autowired
    StringRedisTemplate stringRedisTemplate;

    /**
     * Looked up lazily so the service can start without any mail sender bean; sendMail then
     * reports the mail as not sent.
     */
    @Autowired
    private ObjectProvider<JavaMailSender> mailSenderProvider;

    /**
     * Defaults to empty, and a blank host makes sendMail skip sending even when a sender bean
     * exists.
     */
    @Value("${spring.mail.host:}")
    private String mailHost;

    /**
     * Has no default, so the placeholder must resolve or Spring cannot create this bean.
     */
    @Value("${spring.mail.properties.from}")
    private String mailFrom;

    @Override
    public Map<String, Object> login(String account, String password, String ip) {
        // Runs before any database lookup, so a locked account or IP is refused even when the
        // password would be right.
        checkLoginAllowed(account, ip);

        User user = userService.selectByAccount(account);
        if (user == null) {
            // Unknown accounts still increment both counters, so the lock works the same whether
            // or not the name exists.
            throw loginFailure(account, ip, "用户名或邮箱不存在");
        }

        // Hashing the input and comparing strings only works because every write path in this
        // class stores JwtUtils.encryptPassword output.
        String encryptedPwd = JwtUtils.encryptPassword(password);
        if (!encryptedPwd.equals(user.getPassword())) {
            throw loginFailure(account, ip, "密码错误");
        }

        // Checked after the password and outside loginFailure, so a disabled account does not add
        // to the counters and its status is only revealed after a correct password.
        if (user.getStatus() == Constants.USER_STATUS_DISABLED) {
            throw new BizException("账号已被禁用");
        }

        // A success wipes the account counter and, when an IP is known, the IP counter, so earlier
        // misses stop counting.
        clearLoginFailure(account, ip);

        user.setLastLoginTime(LocalDateTime.now());
        user.setUpdateTime(LocalDateTime.now());
        userService.updateById(user);

        String token = jwtUtils.generateToken(user.getId(), user.getUsername());

        Map<String, Object> result = new HashMap<>();
        result.put("token", token);
        result.put("userId", user.getId());
        result.put("username", user.getUsername());
        result.put("nickname", user.getNickname());
        result.put("avatar", user.getAvatar());
        result.put("role", user.getRole());
        return result;
    }

    @Override
    public Map<String, Object> sendEmailCode(String email, String type) {
        if (StrUtil.isBlank(email) || !EMAIL_PATTERN.matcher(email).matches()) {
            throw new BizException("邮箱格式不正确");
        }

        // Only "register" and "reset" trigger the existence checks; any other type, null included,
        // skips them and gets the registration wording below.
        if ("register".equals(type)) {
            User exist = userService.selectByEmail(email);
            if (exist != null) {
                throw new BizException("该邮箱已被注册");
            }
        } else if ("reset".equals(type)) {
            User exist = userService.selectByEmail(email);
            if (exist == null) {
                throw new BizException("该邮箱未注册，无法找回密码");
            }
        }

        // 6 位验证码，使用安全随机数生成
        String code = String.valueOf(100000 + RandomUtil.getSecureRandom().nextInt(900000));
        // The code lies in 100000–999999 because nextInt(900000) yields 0–899999. A new request
        // overwrites the previous code and restarts its five minutes, and the failure counter is
        // cleared so the new code gets all five tries.
        stringRedisTemplate.opsForValue().set(EMAIL_CODE_KEY + email, code, EMAIL_CODE_TTL);
        stringRedisTemplate.delete(EMAIL_CODE_FAIL_KEY + email);

        SiteConfig siteConfig = siteConfigService.getSiteConfig();
        // Falls back to a fixed name when no site configuration exists.
        String appName = siteConfig == null ? "Talvivo Blog" : siteConfig.getSiteName();
        String subject = "reset".equals(type)
                ? "【" + appName + "】密码找回验证码"
                : "【" + appName + "】邮箱验证码";
        String content = "reset".equals(type)
                ? "您的密码找回验证码为：" + code + "，5分钟内有效。如非本人操作，请忽略本邮件。"
                : "您的注册验证码为：" + code + "，5分钟内有效。如非本人操作，请忽略本邮件。";
        // sendMail never throws, so a mail failure still returns normally with sent=false and the
        // code stays usable from Redis.
        boolean sent = sendMail(email, subject, content);

        Map<String, Object> result = new HashMap<>();
        result.put("sent", sent);
        if (!sent) {
            log.warn("验证码邮件未送达，邮箱：{}，验证码：{}", email, code);
        }
        return result;
    }

    @Override
    public void resetPassword(String email, String emailCode, String newPassword) {
        if (StrUtil.isBlank(email) || !EMAIL_PATTERN.matcher(email).matches()) {
            throw new BizException("邮箱格式不正确");
        }
        if (StrUtil.isBlank(emailCode)) {
            throw new BizException("请输入邮箱验证码");
        }
        // Length is counted in Java chars, so "abc123" (6) is the shortest accepted password.
        if (StrUtil.isBlank(newPassword) || newPassword.length() < 6 || newPassword.length() > 32) {
            throw new BizException("新密码长度须为 6-32 位");
        }

        // A missing key covers three cases: the code expired, was never requested, or was voided
        // after five wrong entries.
        String redisCode = stringRedisTemplate.opsForValue().get(EMAIL_CODE_KEY + email);
        if (redisCode == null) {
            throw new BizException("验证码已过期，请重新获取");
        }
        if (!redisCode.equals(emailCode)) {
            emailCodeFailure(email);
            throw new BizException("验证码错误");
        }
        // The code is consumed before the user lookup, so a missing or disabled account afterwards
        // still requires a fresh code.
        stringRedisTemplate.delete(EMAIL_CODE_KEY + email);

        User user = userService.selectByEmail(email);
        if (user == null) {
            throw new BizException("该邮箱未注册");
        }
        if (user.getStatus() == Constants.USER_STATUS_DISABLED) {
            throw new BizException("账号已被禁用，无法重置密码");
        }

        user.setPassword(JwtUtils.encryptPassword(newPassword));
        user.setUpdateTime(LocalDateTime.now());
        userService.updateById(user);
    }

    @Override
    public User register(String username, String password, String nickname, String email, String emailCode) {
        if (StrUtil.isBlank(username)) {
            throw new BizException("用户名不能为空");
        }
        if (StrUtil.isBlank(password)) {
            throw new BizException("密码不能为空");
        }

        // Email is optional; when blank, no code is needed and the blank value is stored as the
        // user's email.
        if (StrUtil.isNotBlank(email)) {
            if (!EMAIL_PATTERN.matcher(email).matches()) {
                throw new BizException("邮箱格式不正确");
            }
            if (StrUtil.isBlank(emailCode)) {
                throw new BizException("请输入邮箱验证码");
            }
            String redisCode = stringRedisTemplate.opsForValue().get(EMAIL_CODE_KEY + email);
            if (redisCode == null) {
                throw new BizException("验证码已过期，请重新获取");
            }
            if (!redisCode.equals(emailCode)) {
                emailCodeFailure(email);
                throw new BizException("验证码错误");
            }
            // Deleted before the email and username uniqueness checks, so a clash reported below
            // still costs the user this code.
            stringRedisTemplate.delete(EMAIL_CODE_KEY + email);

            User emailExist = userService.selectByEmail(email);
            if (emailExist != null) {
                throw new BizException("该邮箱已被注册");
            }
        }

        User exist = userService.selectByUsername(username);
        if (exist != null) {
            throw new BizException("用户名已存在");
        }

        User user = new User();
        user.setUsername(username);
        user.setPassword(JwtUtils.encryptPassword(password));
        // A null or blank nickname falls back to the username.
        user.setNickname(nickname != null && !nickname.isBlank() ? nickname : username);
        user.setEmail(email);
        user.setRole(Constants.USER_ROLE_USER);
        user.setStatus(Constants.USER_STATUS_NORMAL);
        user.setCreateTime(LocalDateTime.now());
        user.setUpdateTime(LocalDateTime.now());
        user.setArticleCount(0);
        user.setCommentCount(0);
        userService.save(user);
        return user;
    }

    @Override
    public User getUserInfo(Long userId) {
        User user = userService.getById(userId);
        if (user == null) {
            throw new BizException("用户不存在");
        }
        return user;
    }

    @Override
    public void updateUserInfo(User user, Long userId) {
        User exist = userService.getById(userId);
        if (exist == null) {
            throw new BizException("用户不存在");
        }
        // Forcing the id to userId means the row updated is always the one just checked to exist,
        // whatever id the incoming object carried.
        user.setId(userId);
        user.setUpdateTime(LocalDateTime.now());
        user.setUpdateBy(userId);
        userService.updateById(user);
    }

    @Override
    public void changePassword(Long userId, String oldPassword, String newPassword) {
        User user = userService.getById(userId);
        if (user == null) {
            throw new BizException("用户不存在");
        }
        // Unlike login, the old password is checked through verifyPassword against the stored
        // hash; the new one is stored via encryptPassword like every other write here.
        if (!JwtUtils.verifyPassword(oldPassword, user.getPassword())) {
            throw new BizException("原密码错误");
        }
        user.setPassword(JwtUtils.encryptPassword(newPassword));
        user.setUpdateTime(LocalDateTime.now());
        userService.updateById(user);
    }

    @Override
    public PageResult<User> getPageList(Integer pageNum, Integer pageSize, String role, String keyword) {
        return userService.getPageList(pageNum, pageSize, role, keyword);
    }

    @Override
    public User createUser(String username, String password, String nickname, String email, String role) {
        if (StrUtil.isBlank(username)) {
            throw new BizException("用户名不能为空");
        }
        if (StrUtil.isBlank(password) || password.length() < 6 || password.length() > 32) {
            throw new BizException("密码长度须为 6-32 位");
        }
        if (StrUtil.isNotBlank(email) && !EMAIL_PATTERN.matcher(email).matches()) {
            throw new BizException("邮箱格式不正确");
        }
        // Only an exact match of the admin constant yields an admin; null or any other value
        // becomes a plain user.
        String targetRole = Constants.USER_ROLE_ADMIN.equals(role) ? Constants.USER_ROLE_ADMIN : Constants.USER_ROLE_USER;

        User exist = userService.selectByUsername(username);
        if (exist != null) {
            throw new BizException("用户名已存在");
        }
        if (StrUtil.isNotBlank(email)) {
            User emailExist = userService.selectByEmail(email);
            if (emailExist != null) {
                throw new BizException("该邮箱已被使用");
            }
        }

        User user = new User();
        user.setUsername(username);
        user.setPassword(JwtUtils.encryptPassword(password));
        user.setNickname(StrUtil.isNotBlank(nickname) ? nickname : username);
        user.setEmail(email);
        user.setRole(targetRole);
        user.setStatus(Constants.USER_STATUS_NORMAL);
        user.setCreateTime(LocalDateTime.now());
        user.setUpdateTime(LocalDateTime.now());
        user.setArticleCount(0);
        user.setCommentCount(0);
        userService.save(user);
        return user;
    }

    @Override
    public void updateStatus(Long id, Integer status) {
        User user = userService.getById(id);
        if (user == null) {
            throw new BizException("用户不存在");
        }
        // The status is stored as given; it is compared with USER_STATUS_DISABLED at login and
        // reset.
        user.setStatus(status);
        user.setUpdateTime(LocalDateTime.now());
        userService.updateById(user);
    }

    /**
     * A missing or non-numeric counter counts as no failures. With the default limit of 5, a count
     * of 5 blocks login until the key expires accountLockMinutes after the latest failure.
     */
    private void checkLoginAllowed(String account, String ip) {
        Long accountFails = getFailCount(ACCOUNT_FAIL_KEY + account);
        if (accountFails != null && accountFails >= maxAccountFailures) {
            throw new BizException("该账号登录失败次数过多，已被锁定，请 " + accountLockMinutes + " 分钟后再试");
        }
        Long ipFails = getFailCount(IP_FAIL_KEY + ip);
        if (ipFails != null && ipFails >= maxIpFailures) {
            throw new BizException("当前IP登录失败次数过多，已被锁定，请 " + ipLockMinutes + " 分钟后再试");
        }
    }

    /**
     * Returns rather than throws so callers can write "throw loginFailure(...)". With a limit of
     * 5, the third failure gives remaining 2, and the fifth gives remaining 0, which produces the
     * lock message instead of the given reason.
     */
    private BizException loginFailure(String account, String ip, String message) {
        long accountFails = incrementFailCount(ACCOUNT_FAIL_KEY + account, Duration.ofMinutes(accountLockMinutes));
        long ipFails = incrementFailCount(IP_FAIL_KEY + ip, Duration.ofMinutes(ipLockMinutes));
        // Once the IP count reaches the limit with auto-ban on, the IP is handed to
        // BannedIpService and its counter deleted, so counting for that IP restarts at zero.
        if (autoBan && ipFails >= maxIpFailures) {
            bannedIpService.autoBan(ip, "登录失败次数过多（" + ipFails + "次），系统自动拉黑");
            stringRedisTemplate.delete(IP_FAIL_KEY + ip);
        }

        long remaining = maxAccountFailures - accountFails;
        if (remaining <= 0) {
            return new BizException("登录失败次数过多，账号已锁定 " + accountLockMinutes + " 分钟");
        }
        return new BizException(message + "，剩余尝试机会 " + remaining + " 次");
    }

    /**
     * The IP key is skipped for a null or blank IP; the account key is always deleted.
     */
    private void clearLoginFailure(String account, String ip) {
        stringRedisTemplate.delete(ACCOUNT_FAIL_KEY + account);
        if (ip != null && !ip.isBlank()) {
            stringRedisTemplate.delete(IP_FAIL_KEY + ip);
        }
    }

    /**
     * 验证码输错计数，达到上限即作废验证码，须重新获取
     */
    private void emailCodeFailure(String email) {
        // The failure counter shares the code's five-minute TTL, refreshed on each miss. The fifth
        // miss returns 5 and deletes the code, so the next attempt gets the "expired" message.
        if (incrementFailCount(EMAIL_CODE_FAIL_KEY + email, EMAIL_CODE_TTL) >= EMAIL_CODE_MAX_FAILURES) {
            stringRedisTemplate.delete(EMAIL_CODE_KEY + email);
        }
    }

    /**
     * INCR creates an absent key at 1, and expire is reapplied on every call, so the window always
     * runs from the latest failure. A null reply from Redis is treated as 0.
     */
    private long incrementFailCount(String key, Duration ttl) {
        Long count = stringRedisTemplate.opsForValue().increment(key);
        if (count != null) {
            stringRedisTemplate.expire(key, ttl);
            return count;
        }
        return 0;
    }

    /**
     * Returns null both for an absent key and for a value that does not parse as a long; callers
     * treat either as no failures.
     */
    private Long getFailCount(String key) {
        String value = stringRedisTemplate.opsForValue().get(key);
        if (value == null) {
            return null;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Reports false instead of throwing in every failure case: no sender bean, blank host, or any
     * exception raised while sending.
     */
    private boolean sendMail(String to, String subject, String content) {
        JavaMailSender mailSender = mailSenderProvider.getIfAvailable();
        if (mailSender == null || StrUtil.isBlank(mailHost)) {
            log.warn("邮件服务未配置（spring.mail.host 为空），验证码未真实发送：{}", to);
            return false;
        }
        try {
            SimpleMailMessage message = new SimpleMailMessage();
            // The sender address comes from spring.mail.properties.from and is the same for every
            // message.
            message.setFrom(mailFrom);
            message.setTo(to);
            message.setSubject(subject);
            message.setText(content);
            mailSender.send(message);
            return true;
        } catch (Exception e) {
            log.error("邮件发送失败: {}", e.getMessage(), e);
            return false;
        }
    }
}
