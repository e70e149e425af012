/*
 * Manages friend links through the mapper. The public list keeps only links whose enabled value is
 * 1 and sorts them by sort order in memory. Detail, update, delete and toggle first load the row
 * by id and raise BizException when it is absent, and create and update stamp their timestamps
 * before writing.
 */
package com.talvivo.blog.admin.service;

import com.talvivo.blog.admin.entity.FriendLink;
import com.talvivo.blog.admin.mapper.FriendLinkMapper;
import com.talvivo.blog.common.exception.BizException;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 友情链接管理 Service。
 */
@Service
public class FriendLinkService {

    @Autowired
    private FriendLinkMapper friendLinkMapper;

    /**
     * Returns every link, enabled or not, in the order the mapper gives them.
     */
    public List<FriendLink> list() {
        return friendLinkMapper.selectAll();
    }

    public List<FriendLink> listEnabled() {
        List<FriendLink> list = friendLinkMapper.selectAll();
        if (CollectionUtils.isEmpty(list)) {
            return Collections.emptyList();
        }
        // Links with a null enabled value are dropped, and a null sort order counts as 0. The sort
        // is stable, so ties keep the mapper's order. For sort orders 2, null and 1, the result
        // order is null, 1, 2.
        return list.stream()
                .filter(f -> f.getEnabled() != null && f.getEnabled() == 1)
                .sorted(Comparator.comparingInt(f -> f.getSortOrder() != null ? f.getSortOrder() : 0))
                .toList();
    }

    public FriendLink getDetail(Long id) {
        FriendLink link = friendLinkMapper.selectOneById(id);
        if (link == null) {
            throw new BizException("链接不存在");
        }
        return link;
    }

    public FriendLink create(FriendLink link) {
        if (link.getEnabled() == null) {
            // A link created without an enabled value starts out enabled.
            link.setEnabled(1);
        }
        link.setCreateTime(java.time.LocalDateTime.now());
        link.setUpdateTime(java.time.LocalDateTime.now());
        friendLinkMapper.insert(link);
        return link;
    }

    public void update(FriendLink link) {
        FriendLink exist = friendLinkMapper.selectOneById(link.getId());
        if (exist == null) {
            throw new BizException("链接不存在");
        }
        // Only updateTime is set here; every other field comes from the caller's object.
        link.setUpdateTime(java.time.LocalDateTime.now());
        friendLinkMapper.update(link);
    }

    public void delete(Long id) {
        FriendLink link = friendLinkMapper.selectOneById(id);
        if (link == null) {
            throw new BizException("链接不存在");
        }
        friendLinkMapper.deleteById(id);
    }

    /**
     * The stored row is written back with the given enabled value as passed and a fresh
     * updateTime.
     */
    public void toggleEnabled(Long id, Integer enabled) {
        FriendLink link = friendLinkMapper.selectOneById(id);
        if (link == null) {
            throw new BizException("链接不存在");
        }
        link.setEnabled(enabled);
        link.setUpdateTime(java.time.LocalDateTime.now());
        friendLinkMapper.update(link);
    }
}
