/*
 * Queries users over UserMapper. The three single-user lookups pass straight through to its
 * hand-written SQL via the mapper field inherited from ServiceImpl. The admin listing builds a
 * MyBatis-Flex query with optional role and keyword filters, pages it newest first, and copies the
 * page metadata into a PageResult.
 */
package com.talvivo.blog.user.service.impl;

import com.mybatisflex.core.paginate.Page;
import com.mybatisflex.core.query.QueryWrapper;
import java.util.function.Consumer;
import com.mybatisflex.spring.service.impl.ServiceImpl;
import com.talvivo.blog.common.entity.BaseEntity;
import com.talvivo.blog.common.page.PageResult;
import com.talvivo.blog.user.entity.User;
import com.talvivo.blog.user.mapper.UserMapper;
import com.talvivo.blog.user.service.UserService;

import io.micrometer.common.util.StringUtils;

import org.springframework.stereotype.Service;

@Service
public class UserServiceImpl extends ServiceImpl<UserMapper, User> implements UserService {

    @Override
    public User selectByUsername(String username) {
        // Returns null when no undeleted user has that username.
        return mapper.selectByUsername(username);
    }

    @Override
    public User selectByEmail(String email) {
        return mapper.selectByEmail(email);
    }

    @Override
    public User selectByAccount(String account) {
        // One value is matched against both username and email in a single query.
        return mapper.selectByAccount(account);
    }

    @Override
    public PageResult<User> getPageList(Integer pageNum, Integer pageSize, String role, String keyword) {
        if (pageNum == null) {
            pageNum = 1;
        }
        if (pageSize == null) {
            pageSize = 10;
        }
        // The defaults above mirror the controllers: page 1, size 10.
        Page<User> page = new Page<>(pageNum, pageSize);
        QueryWrapper query = QueryWrapper.create()
                .select()
                .from(User.class);

        // 角色过滤
        query.eq(User::getRole, role, StringUtils::isNotBlank);

        // 关键词模糊搜索（昵称、邮箱、用户名）
        query.and((Consumer<QueryWrapper>) qw -> qw
                .like(User::getNickname, keyword)
                .or((Consumer<QueryWrapper>) queryWrapper -> queryWrapper.like(User::getEmail, keyword))
                .or((Consumer<QueryWrapper>) queryWrapper -> queryWrapper.like(User::getUsername, keyword)), StringUtils.isNotBlank(keyword));

        // Referencing the getter on BaseEntity orders by the create-time column that User
        // inherits.
        query.orderBy(BaseEntity::getCreateTime, false);  // 按创建时间降序

        // The role filter applies the StringUtils::isNotBlank predicate to the role value, so a
        // null or whitespace role adds no condition. A keyword such as "li" matches any nickname,
        // email or username containing it, and a blank keyword lists all users.
        Page<User> pageList = page(page, query);
        PageResult<User> pageResult = new PageResult<>();
        // Counts are narrowed to int, so totals are assumed to stay within int range.
        pageResult.setTotal((int) pageList.getTotalRow());
        pageResult.setList(pageList.getRecords());
        pageResult.setPageNum(pageNum);
        pageResult.setPageSize(pageSize);
        pageResult.setPages((int) pageList.getTotalPage());
        return pageResult;
    }
}
