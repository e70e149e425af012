/*
 * Handles system users: paged and filtered listing, lookup by id or username, creation with
 * defaults and a username uniqueness check, updates, status changes and password changes.
 * Passwords are stored as BCrypt hashes at creation and on each change. The password-change check
 * also accepts a stored value produced by JwtUtils.encryptPassword. Deleting a user only sets its
 * status to 0, so getById and listAll still return that user afterwards.
 */
package com.talvivo.blog.system.service.impl;

import cn.hutool.crypto.digest.BCrypt;

import com.mybatisflex.core.paginate.Page;
import com.mybatisflex.core.query.QueryWrapper;
import com.talvivo.blog.common.entity.BaseEntity;
import com.talvivo.blog.common.exception.BizException;
import com.talvivo.blog.common.page.PageResult;
import com.talvivo.blog.common.util.JwtUtils;
import com.talvivo.blog.system.entity.SysUser;
import com.talvivo.blog.system.mapper.SysUserMapper;
import com.talvivo.blog.system.service.SysUserService;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <p>系统用户服务实现
 */
@Service
public class SysUserServiceImpl implements SysUserService {

    @Autowired
    private SysUserMapper userMapper;

    @Override
    public PageResult<SysUser> getPage(Integer pageNum, Integer pageSize, String keyword,
                                        String role, Integer status, Long deptId) {
        // Missing or non-positive paging values fall back to page 1 and size 10.
        int pn = (pageNum != null && pageNum >= 1) ? pageNum : 1;
        int ps = (pageSize != null && pageSize >= 1) ? pageSize : 10;

        QueryWrapper query = QueryWrapper.create();
        // The realName LIKE condition is added only when the keyword is non-empty; the other
        // filters are each skipped when null (or, for role, empty).
        query.and(qw -> qw.like(SysUser::getRealName, keyword), keyword != null && !keyword.isEmpty());
        if (role != null && !role.isEmpty()) {
            query.eq(SysUser::getRole, role);
        }
        if (status != null) {
            query.eq(SysUser::getStatus, status);
        }
        if (deptId != null) {
            query.eq(SysUser::getDeptId, deptId);
        }
        // Users are listed oldest first; listAll uses the opposite order.
        query.orderBy(BaseEntity::getCreateTime, true);
        Page<SysUser> page = new Page<>(pn, ps);
        Page<SysUser> result = userMapper.paginate(page, query);
        return new PageResult<>(result.getRecords(), (int) result.getTotalRow(), pn, ps);
    }

    @Override
    public SysUser getById(Long id) {
        SysUser user = userMapper.selectOneById(id);
        if (user == null) {
            throw new BizException("用户不存在");
        }
        return user;
    }

    @Override
    public SysUser getByUsername(String username) {
        List<SysUser> users = userMapper.selectListByQuery(QueryWrapper.create()
                .eq(SysUser::getUsername, username));
        // Returns the first match, or null when there is none, so callers such as create can use
        // null to mean "username is free".
        return (users != null && !users.isEmpty()) ? users.get(0) : null;
    }

    @Override
    public SysUser create(SysUser user, Long operatorId) {
        // Fields are checked in order (username, password, real name) before the username lookup,
        // so the first missing field is the one reported.
        if (user.getUsername() == null || user.getUsername().isEmpty()) {
            throw new BizException("用户名不能为空");
        }
        if (user.getPassword() == null || user.getPassword().isEmpty()) {
            throw new BizException("密码不能为空");
        }
        if (user.getRealName() == null || user.getRealName().isEmpty()) {
            throw new BizException("真实姓名不能为空");
        }

        // 检查用户名唯一
        if (getByUsername(user.getUsername()) != null) {
            throw new BizException("用户名已存在");
        }

        // 设置默认值
        if (user.getRole() == null) {
            // Role, data scope and status are filled in only when the caller left them null.
            user.setRole("sales");
        }
        if (user.getDataScope() == null) {
            user.setDataScope("self");
        }
        if (user.getStatus() == null) {
            user.setStatus(1);
        }
        // 使用 BCrypt 存储密码
        user.setPassword(BCrypt.hashpw(user.getPassword()));
        LocalDateTime now = LocalDateTime.now();
        user.setCreateTime(now);
        user.setUpdateTime(now);

        userMapper.insert(user);
        return user;
    }

    @Override
    public void update(SysUser user, Long operatorId) {
        // getById throws when the id is unknown, so update never runs for a missing user.
        getById(user.getId());
        user.setUpdateTime(LocalDateTime.now());
        userMapper.update(user);
    }

    @Override
    public void delete(Long id, Long operatorId) {
        SysUser exist = getById(id);
        // 软删除：状态设为0
        exist.setUpdateTime(LocalDateTime.now());
        // Setting status 0 hides nothing from getById, so the same id can later be reactivated
        // through updateStatus.
        exist.setStatus(0);
        userMapper.update(exist);
    }

    @Override
    public void updateStatus(Long id, Integer status, Long operatorId) {
        SysUser exist = getById(id);
        exist.setStatus(status);
        exist.setUpdateTime(LocalDateTime.now());
        userMapper.update(exist);
    }

    @Override
    public List<SysUser> listAll() {
        return userMapper.selectListByQuery(QueryWrapper.create()
                .orderBy(BaseEntity::getCreateTime, false));
    }

    @Override
    public void changePassword(Long userId, String oldPassword, String newPassword) {
        if (newPassword == null || newPassword.isEmpty()) {
            throw new BizException("新密码不能为空");
        }
        // Length rules are checked before the user is loaded, so an invalid new password fails
        // without a database read.
        if (newPassword.length() < 6 || newPassword.length() > 32) {
            throw new BizException("新密码长度需在6-32位之间");
        }

        SysUser user = getById(userId);

        // 校验原密码：先尝试 BCrypt，再尝试 MD5
        boolean bcryptMatch = BCrypt.checkpw(oldPassword, user.getPassword());
        // The JwtUtils comparison runs only when the BCrypt check does not match; a match on
        // either path is accepted.
        if (!bcryptMatch) {
            // MD5 兼容校验
            String md5Pwd = JwtUtils.encryptPassword(oldPassword);
            if (!md5Pwd.equals(user.getPassword())) {
                throw new BizException("原密码错误");
            }
        }

        // 使用 BCrypt 存储新密码
        user.setPassword(BCrypt.hashpw(newPassword));
        user.setUpdateTime(LocalDateTime.now());
        userMapper.update(user);
    }
}
