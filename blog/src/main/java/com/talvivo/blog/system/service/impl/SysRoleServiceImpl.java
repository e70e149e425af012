/*
 * Manages roles, the menu tree, user-to-role links and role-to-menu grants through four mappers,
 * filtering out rows whose deleted flag is 1 when reading. Menu rows are loaded flat, sorted by
 * sortOrder, and turned into a parent/child tree by buildTree. getUserMenuTree ties the parts
 * together: user → role IDs → enabled roles → granted menu IDs → enabled menu tree → a pruned tree
 * of only granted entries. Write methods run in Spring transactions, so a multi-step save such as
 * replacing a user's roles commits or rolls back as a whole.
 */
package com.talvivo.blog.system.service.impl;

import com.mybatisflex.core.paginate.Page;
import com.mybatisflex.core.query.QueryWrapper;
import com.talvivo.blog.common.entity.BaseEntity;
import com.talvivo.blog.common.exception.BizException;
import com.talvivo.blog.common.page.PageResult;
import com.talvivo.blog.system.entity.SysMenu;
import com.talvivo.blog.system.entity.SysRole;
import com.talvivo.blog.system.entity.SysRoleMenu;
import com.talvivo.blog.system.entity.SysUserRole;
import com.talvivo.blog.system.mapper.SysMenuMapper;
import com.talvivo.blog.system.mapper.SysRoleMapper;
import com.talvivo.blog.system.mapper.SysRoleMenuMapper;
import com.talvivo.blog.system.mapper.SysUserRoleMapper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * 角色 & 菜单服务实现
 */
@Service
public class SysRoleServiceImpl {

    @Autowired
    private SysRoleMapper roleMapper;

    @Autowired
    private SysMenuMapper menuMapper;

    @Autowired
    private SysUserRoleMapper userRoleMapper;

    @Autowired
    private SysRoleMenuMapper roleMenuMapper;

    // ──────────────── 角色 ────────────────

    public PageResult<SysRole> getPage(Integer pageNum, Integer pageSize, String keyword) {
        // Missing or non-positive paging values fall back to defaults, e.g. pageNum=-3,
        // pageSize=null gives page 1 of size 10.
        int pn = pageNum != null && pageNum >= 1 ? pageNum : 1;
        int ps = pageSize != null && pageSize >= 1 ? pageSize : 10;
        QueryWrapper qw = QueryWrapper.create()
                .select()
                .from(SysRole.class)
                .eq(BaseEntity::getDeleted, 0);
        if (keyword != null && !keyword.isBlank()) {
            qw.like(SysRole::getRoleName, keyword);
        }
        // Roles are listed by sortOrder descending, with ties broken by id ascending so that page
        // contents stay stable.
        qw.orderBy(SysRole::getSortOrder, false);
        qw.orderBy(BaseEntity::getId, true);
        Page<SysRole> page = roleMapper.paginate(pn, ps, qw);
        // The total row count is narrowed to int for PageResult.
        return new PageResult<>(page.getRecords(), (int) page.getTotalRow(), pn, ps);
    }

    public List<SysRole> listAll() {
        QueryWrapper qw = QueryWrapper.create()
                .select()
                .from(SysRole.class)
                .eq(BaseEntity::getDeleted, 0)
                .orderBy(SysRole::getSortOrder, false);
        // Unlike the paged query, no keyword filter applies here, but the same descending
        // sortOrder order is used.
        return roleMapper.selectListByQuery(qw);
    }

    public SysRole getDetail(Long id) {
        SysRole role = roleMapper.selectOneById(id);
        // A row that still exists but is flagged deleted=1 is reported the same way as a missing
        // one.
        if (role == null || role.getDeleted() == 1) {
            throw new BizException("角色不存在");
        }
        return role;
    }

    @Transactional
    public SysRole create(SysRole role, Long userId) {
        validateRole(role);
        // Every new role starts enabled, whatever the caller sent, and the caller's userId is
        // recorded as both creator and last updater.
        role.setEnabled(1);
        role.setCreateTime(LocalDateTime.now());
        role.setUpdateTime(LocalDateTime.now());
        role.setCreateBy(userId);
        role.setUpdateBy(userId);
        roleMapper.insert(role);
        return role;
    }

    @Transactional
    public void update(SysRole role, Long userId) {
        // The existence check comes before validation, so an unknown id fails with "not found"
        // rather than with a field error.
        SysRole exist = roleMapper.selectOneById(role.getId());
        if (exist == null || exist.getDeleted() == 1) {
            throw new BizException("角色不存在");
        }
        validateRole(role);
        role.setUpdateTime(LocalDateTime.now());
        role.setUpdateBy(userId);
        roleMapper.update(role);
    }

    @Transactional
    public void delete(Long id) {
        SysRole exist = roleMapper.selectOneById(id);
        if (exist == null || exist.getDeleted() == 1) {
            throw new BizException("角色不存在");
        }
        // 超级管理员不可删除
        if ("super_admin".equalsIgnoreCase(exist.getRoleCode()) || 1L == id) {
            throw new BizException("超级管理员不可删除");
        }
        roleMapper.deleteById(id);
    }

    @Transactional
    public void toggleEnabled(Long id, Integer enabled) {
        SysRole role = roleMapper.selectOneById(id);
        if (role == null || role.getDeleted() == 1) {
            throw new BizException("角色不存在");
        }
        // The same two-way super-admin test as in delete keeps that role from being disabled.
        if ("super_admin".equalsIgnoreCase(role.getRoleCode()) || 1L == id) {
            throw new BizException("超级管理员不可停用");
        }
        // The enabled value is stored exactly as passed in, and getUserMenuTree only honours roles
        // whose value is exactly 1.
        role.setEnabled(enabled);
        role.setUpdateTime(LocalDateTime.now());
        roleMapper.update(role);
    }

    // ──────────────── 菜单 ────────────────

    /** 获取完整菜单树（按排序） */
    public List<SysMenu> getAllTree() {
        // The full tree includes disabled menus and only excludes deleted ones.
        QueryWrapper qw = QueryWrapper.create()
                .select()
                .from(SysMenu.class)
                .eq(BaseEntity::getDeleted, 0)
                .orderBy(SysMenu::getSortOrder, true);
        List<SysMenu> all = menuMapper.selectListByQuery(qw);
        if (CollectionUtils.isEmpty(all)) return new ArrayList<>();
        // Ascending sortOrder from the query is kept inside each children list, because children
        // are appended in the order of this list.
        return buildTree(all);
    }

    /** 获取 enabled=1 的菜单树 */
    public List<SysMenu> getEnabledTree() {
        // A menu whose parent is disabled is left out of the result, since buildTree can neither
        // attach it nor treat it as a root.
        QueryWrapper qw = QueryWrapper.create()
                .select()
                .from(SysMenu.class)
                .eq(BaseEntity::getDeleted, 0)
                .eq(SysMenu::getEnabled, 1)
                .orderBy(SysMenu::getSortOrder, true);
        List<SysMenu> all = menuMapper.selectListByQuery(qw);
        if (CollectionUtils.isEmpty(all)) return new ArrayList<>();
        return buildTree(all);
    }

    /** 将平铺列表构建为树形结构 */
    private List<SysMenu> buildTree(List<SysMenu> all) {
        // Roots are menus with parentId null or 0. Each other menu is attached to the first list
        // entry with a matching id; if no such entry exists, the menu is silently dropped. Parents
        // are found with a linear scan, so the work grows with the square of the list size.
        List<SysMenu> result = new ArrayList<>();
        // 找出所有根节点
        all.forEach(m -> {
            if (m.getParentId() == null || m.getParentId() == 0) {
                result.add(m);
            }
        });
        // 挂载子节点
        for (SysMenu menu : all) {
            // Roots are skipped here, so they are never attached as children of another node.
            if (menu.getParentId() == null || menu.getParentId() == 0) continue;
            all.stream()
                    .filter(p -> p.getId().equals(menu.getParentId()))
                    .findFirst()
                    .ifPresent(parent -> {
                        if (parent.getChildren() == null) {
                            // Children lists are created lazily, so a leaf keeps a null children
                            // value rather than an empty list.
                            parent.setChildren(new ArrayList<>());
                        }
                        parent.getChildren().add(menu);
                    });
        }
        // 按 sortOrder 排序
        result.sort((a, b) -> {
            // A null sortOrder counts as 0 when roots are re-sorted, so such roots sort before any
            // with a positive value.
            int sa = a.getSortOrder() != null ? a.getSortOrder() : 0;
            int sb = b.getSortOrder() != null ? b.getSortOrder() : 0;
            return Integer.compare(sa, sb);
        });
        return result;
    }

    public SysMenu getMenuDetail(Long id) {
        SysMenu menu = menuMapper.selectOneById(id);
        if (menu == null || menu.getDeleted() == 1) {
            throw new BizException("菜单不存在");
        }
        return menu;
    }

    @Transactional
    public SysMenu createMenu(SysMenu menu) {
        if (menu.getParentId() == null) {
            // A null parent is stored as 0 so that buildTree treats the new menu as a root.
            menu.setParentId(0L);
        }
        menu.setCreateTime(LocalDateTime.now());
        menu.setUpdateTime(LocalDateTime.now());
        menuMapper.insert(menu);
        return menu;
    }

    @Transactional
    public void updateMenu(SysMenu menu) {
        SysMenu exist = menuMapper.selectOneById(menu.getId());
        if (exist == null || exist.getDeleted() == 1) {
            throw new BizException("菜单不存在");
        }
        // Only the update time is set here; parentId is not normalised as it is in createMenu.
        menu.setUpdateTime(LocalDateTime.now());
        menuMapper.update(menu);
    }

    @Transactional
    public void deleteMenu(Long id) {
        SysMenu exist = menuMapper.selectOneById(id);
        if (exist == null || exist.getDeleted() == 1) {
            throw new BizException("菜单不存在");
        }
        // 递归收集所有后代ID
        List<Long> descendantIds = collectDescendantIds(id);
        // The menu and all of its descendants are deleted one id at a time, inside the same
        // transaction.
        descendantIds.forEach(menuMapper::deleteById);
    }

    private List<Long> collectDescendantIds(Long parentId) {
        // The result is in pre-order, starting with the given id. For example, menu 5 with
        // children 7 and 8, where 7 has child 9, gives [5, 7, 9, 8]. One query is issued per
        // visited node.
        List<Long> ids = new ArrayList<>();
        ids.add(parentId);
        QueryWrapper qw = QueryWrapper.create()
                .select(BaseEntity::getId)
                .from(SysMenu.class)
                .eq(SysMenu::getParentId, parentId)
                .eq(BaseEntity::getDeleted, 0);
        List<SysMenu> children = menuMapper.selectListByQuery(qw);
        if (!CollectionUtils.isEmpty(children)) {
            for (SysMenu child : children) {
                // Only the id column is selected, which is enough for the recursion.
                ids.addAll(collectDescendantIds(child.getId()));
            }
        }
        return ids;
    }

    // ──────────────── 用户角色 ────────────────

    public List<Long> getRoleIdsByUserId(Long userId) {
        // Only the roleId column is fetched; the rows are then mapped to a plain list of ids.
        QueryWrapper qw = QueryWrapper.create()
                .select(SysUserRole::getRoleId)
                .from(SysUserRole.class)
                .eq(SysUserRole::getUserId, userId)
                .eq(BaseEntity::getDeleted, 0);
        return userRoleMapper.selectListByQuery(qw)
                .stream().map(SysUserRole::getRoleId).collect(Collectors.toList());
    }

    @Transactional
    public void saveUserRoles(Long userId, List<Long> roleIds) {
        // A null list is treated like an empty one, which removes every role from the user.
        if (roleIds == null) roleIds = new ArrayList<>();
        // 去重
        roleIds = new ArrayList<>(new LinkedHashSet<>(roleIds));

        // 删除旧的
        QueryWrapper qw = QueryWrapper.create()
                .from(SysUserRole.class)
                .eq(SysUserRole::getUserId, userId)
                .eq(BaseEntity::getDeleted, 0);
        // The user's current links are removed first and the new ones inserted afterwards. The
        // transaction keeps the user from ending up with no roles if an insert fails.
        userRoleMapper.deleteByQuery(qw);

        // 插入新的
        LocalDateTime now = LocalDateTime.now();
        // The LinkedHashSet above keeps the first-seen order, e.g. [3, 1, 3] is inserted as 3 then
        // 1, and each link is stamped with the same timestamp.
        for (Long roleId : roleIds) {
            SysUserRole ur = new SysUserRole();
            ur.setUserId(userId);
            ur.setRoleId(roleId);
            ur.setCreateTime(now);
            ur.setUpdateTime(now);
            userRoleMapper.insert(ur);
        }
    }

    // ──────────────── 角色授权菜单 ────────────────

    public List<Long> getAuthorizedMenuIds(Long roleId) {
        QueryWrapper qw = QueryWrapper.create()
                .select(SysRoleMenu::getMenuId)
                .from(SysRoleMenu.class)
                .eq(SysRoleMenu::getRoleId, roleId)
                .eq(BaseEntity::getDeleted, 0);
        // If the mapper returns null, requireNonNull throws immediately instead of failing later
        // in the stream.
        return Objects.requireNonNull(roleMenuMapper.selectListByQuery(qw))
                .stream().map(SysRoleMenu::getMenuId).collect(Collectors.toList());
    }

    @Transactional
    public void saveRoleMenus(Long roleId, List<Long> menuIds) {
        if (menuIds == null) menuIds = new ArrayList<>();
        // 去重
        menuIds = new ArrayList<>(new LinkedHashSet<>(menuIds));

        // 对比现有授权
        List<Long> existingIds = getAuthorizedMenuIds(roleId);
        // Unchanged grants are left untouched. For example, existing [1, 2, 3] and target [2, 4]
        // insert 4 and delete 1 and 3, while 2 keeps its original row.
        Set<Long> existingSet = new HashSet<>(existingIds);
        // Sets are used for membership tests, while the lists keep order for the inserts and
        // deletes.
        Set<Long> targetSet = new HashSet<>(menuIds);

        // 需要新增的
        List<Long> toAdd = menuIds.stream()
                .filter(id -> !existingSet.contains(id))
                .toList();

        // 需要撤销的
        List<Long> toRemove = existingIds.stream()
                .filter(id -> !targetSet.contains(id))
                .collect(Collectors.toList());

        // All rows inserted in one save share a single timestamp.
        LocalDateTime now = LocalDateTime.now();
        for (Long menuId : toAdd) {
            SysRoleMenu rm = new SysRoleMenu();
            rm.setRoleId(roleId);
            rm.setMenuId(menuId);
            rm.setCreateTime(now);
            rm.setUpdateTime(now);
            roleMenuMapper.insert(rm);
        }

        // An empty IN list is never built: the delete runs only when something needs revoking.
        if (!toRemove.isEmpty()) {
            QueryWrapper qw = QueryWrapper.create()
                    .from(SysRoleMenu.class)
                    .eq(SysRoleMenu::getRoleId, roleId)
                    .in(SysRoleMenu::getMenuId, toRemove);
            roleMenuMapper.deleteByQuery(qw);
        }
    }

    // ──────────────── 用户菜单树 ────────────────

    /**
     * 根据用户 ID 查询已授权菜单树（过滤无授权子级的目录）
     */
    public List<SysMenu> getUserMenuTree(Long userId) {
        // A user with no role links gets an empty tree without loading any menus.
        List<Long> roleIds = getRoleIdsByUserId(userId);
        if (roleIds.isEmpty()) return new ArrayList<>();

        // 收集所有授权菜单ID（去重），跳过已停用或已删除的角色
        Set<Long> authorizedMenuIds = new HashSet<>();
        for (Long roleId : roleIds) {
            SysRole role = roleMapper.selectOneById(roleId);
            // The role is fetched again here because the link table does not record whether the
            // role is deleted or disabled.
            if (role == null || role.getDeleted() == 1 || !Objects.equals(role.getEnabled(), 1)) continue;
            authorizedMenuIds.addAll(getAuthorizedMenuIds(roleId));
        }
        // If every role is disabled or grants nothing, the result is empty.
        if (authorizedMenuIds.isEmpty()) return new ArrayList<>();

        // 加载完整菜单树（所有 enabled=1）
        QueryWrapper qw = QueryWrapper.create()
                .select()
                .from(SysMenu.class)
                .eq(BaseEntity::getDeleted, 0)
                .eq(SysMenu::getEnabled, 1)
                .orderBy(SysMenu::getSortOrder, true);
        List<SysMenu> allEnabledMenus = menuMapper.selectListByQuery(qw);
        // The tree is built from enabled menus only, so a granted menu whose parent is disabled
        // does not appear.
        List<SysMenu> fullTree = buildTree(allEnabledMenus);

        // 过滤：目录「无授权子级时不显示」
        return filterAuthorizedTree(fullTree, authorizedMenuIds);
    }

    /**
     * 递归过滤树：
     * - 非目录节点：必须在 authorizedIds 中才保留
     * - 目录节点：若过滤后无子级则移除
     */
    private List<SysMenu> filterAuthorizedTree(List<SysMenu> nodes, Set<Long> authorizedIds) {
        // Nodes are changed in place: their children lists are replaced with the filtered ones.
        List<SysMenu> result = new ArrayList<>();
        for (SysMenu node : nodes) {
            // A directory is kept only if at least one descendant survives, even when its own id
            // was never granted. For example, dir A with granted menu B and ungranted menu C
            // becomes A with [B], and a dir with no surviving descendants disappears.
            if ("dir".equals(node.getMenuType())) {
                if (!CollectionUtils.isEmpty(node.getChildren())) {
                    List<SysMenu> filteredChildren = filterAuthorizedTree(node.getChildren(), authorizedIds);
                    if (!filteredChildren.isEmpty()) {
                        node.setChildren(filteredChildren);
                        result.add(node);
                    }
                }
            } else {
                // 非目录节点：必须在授权列表中
                if (authorizedIds.contains(node.getId())) {
                    // A granted non-directory node is returned without children, so entries below
                    // it are never sent, even if they were granted.
                    node.setChildren(null);
                    result.add(node);
                }
            }
        }
        return result;
    }

    // ──────────────── 校验 ────────────────

    private void validateRole(SysRole role) {
        // isBlank rejects null, empty and whitespace-only names and codes.
        if (StringUtils.isBlank(role.getRoleName())) {
            throw new BizException("角色名称不能为空");
        }
        if (StringUtils.isBlank(role.getRoleCode())) {
            throw new BizException("角色编码不能为空");
        }
    }
}
