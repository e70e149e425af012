/*
 * Exposes role, user-role, menu and role-menu administration under /admin/rbac as JSON endpoints.
 * Each handler passes its inputs straight to the one injected role service and wraps the return
 * value in a Result. Update handlers first copy the path id into the body object. Role
 * create/update and the user menu tree take the caller's id from a request attribute rather than
 * from client input. The controller itself keeps no state between requests.
 */
package com.talvivo.blog.system.controller;

import com.talvivo.blog.common.page.PageResult;
import com.talvivo.blog.common.result.Result;
import com.talvivo.blog.system.entity.SysMenu;
import com.talvivo.blog.system.entity.SysRole;
import com.talvivo.blog.system.service.impl.SysRoleServiceImpl;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * RBAC 接口控制器
 */
@RestController
@RequestMapping("/admin/rbac")
public class RbacController {

    /**
     * The only collaborator: role, menu and both assignment operations all go through it, so a
     * change to a service method signature touches several handlers here.
     */
    private final SysRoleServiceImpl roleService;

    /**
     * With a single constructor Spring would inject this even without the annotation; the field
     * stays final either way.
     */
    @Autowired
    public RbacController(SysRoleServiceImpl roleService) {
        this.roleService = roleService;
    }

    // ===== 角色管理 =====

    @GetMapping("/roles")
    public Result<PageResult<SysRole>> rolePage(@RequestParam(defaultValue = "1") Integer pageNum,
                                                 @RequestParam(defaultValue = "10") Integer pageSize,
                                                 @RequestParam(required = false) String keyword) {
        // Missing query parameters default to page 1 with 10 rows; keyword may be null, and how it
        // filters is decided by the service.
        return Result.success(roleService.getPage(pageNum, pageSize, keyword));
    }

    /**
     * Spring prefers a literal segment over a path variable, so "/roles/all" reaches this method
     * and never roleDetail with id "all".
     */
    @GetMapping("/roles/all")
    public Result<List<SysRole>> roleAll() {
        return Result.success(roleService.listAll());
    }

    @GetMapping("/roles/{id}")
    public Result<SysRole> roleDetail(@PathVariable Long id) {
        return Result.success(roleService.getDetail(id));
    }

    /**
     * userId is a request attribute, so earlier request processing must set it; if it is absent,
     * Spring fails the binding before this method runs.
     */
    @PostMapping("/roles")
    public Result<SysRole> createRole(@RequestBody SysRole role,
                                      @RequestAttribute("userId") Long userId) {
        return Result.success(roleService.create(role, userId));
    }

    @PutMapping("/roles/{id}")
    public Result<Void> updateRole(@PathVariable Long id,
                                   @RequestBody SysRole role,
                                   @RequestAttribute("userId") Long userId) {
        // The path id overwrites any id in the body, so the URL alone decides which role is
        // updated.
        role.setId(id);
        roleService.update(role, userId);
        return Result.success();
    }

    @DeleteMapping("/roles/{id}")
    public Result<Void> deleteRole(@PathVariable Long id) {
        roleService.delete(id);
        return Result.success();
    }

    @PatchMapping("/roles/{id}/toggle")
    public Result<Void> toggleRole(@PathVariable Long id, @RequestBody java.util.Map<String, Integer> params) {
        // A body of {"enabled": 1} passes 1; if the key is missing, null is passed on to the
        // service.
        roleService.toggleEnabled(id, params.get("enabled"));
        return Result.success();
    }

    // ===== 用户角色 =====

    @GetMapping("/user-roles/{userId}")
    public Result<List<Long>> getUserRoles(@PathVariable Long userId) {
        return Result.success(roleService.getRoleIdsByUserId(userId));
    }

    @PutMapping("/user-roles/{userId}")
    public Result<Void> setUserRoles(@PathVariable Long userId,
                                     @RequestBody java.util.Map<String, List<Long>> body) {
        // A body of {"roleIds": [2, 5]} hands over that list; a missing key passes null, so the
        // service decides what a null list means.
        roleService.saveUserRoles(userId, body.get("roleIds"));
        return Result.success();
    }

    // ===== 菜单管理 =====

    @GetMapping("/menus")
    public Result<List<SysMenu>> menus() {
        // The full tree and the active tree differ only in which service method builds them.
        return Result.success(roleService.getAllTree());
    }

    @GetMapping("/menus/active")
    public Result<List<SysMenu>> activeMenus() {
        return Result.success(roleService.getEnabledTree());
    }

    /**
     * As with roles, the literal "/menus/active" mapping wins over this variable path.
     */
    @GetMapping("/menus/{id}")
    public Result<SysMenu> menuDetail(@PathVariable Long id) {
        return Result.success(roleService.getMenuDetail(id));
    }

    @PostMapping("/menus")
    public Result<SysMenu> createMenu(@RequestBody SysMenu menu) {
        return Result.success(roleService.createMenu(menu));
    }

    @PutMapping("/menus/{id}")
    public Result<Void> updateMenu(@PathVariable Long id, @RequestBody SysMenu menu) {
        // The path id overwrites any id in the body, so the URL decides which menu is updated.
        menu.setId(id);
        roleService.updateMenu(menu);
        return Result.success();
    }

    @DeleteMapping("/menus/{id}")
    public Result<Void> deleteMenu(@PathVariable Long id) {
        roleService.deleteMenu(id);
        return Result.success();
    }

    // ===== 用户菜单树（权限感知）=====

    @GetMapping("/user-menus")
    public Result<List<SysMenu>> getUserMenus(@RequestAttribute("userId") Long userId) {
        // The tree is built for the userId attribute, not for a client-supplied id, so this
        // endpoint cannot return another user's menus.
        return Result.success(roleService.getUserMenuTree(userId));
    }

    // ===== 角色菜单授权 =====

    @GetMapping("/role-menus/{roleId}")
    public Result<List<Long>> getRoleMenus(@PathVariable Long roleId) {
        return Result.success(roleService.getAuthorizedMenuIds(roleId));
    }

    @PutMapping("/role-menus/{roleId}")
    public Result<Void> setRoleMenus(@PathVariable Long roleId,
                                     @RequestBody java.util.Map<String, List<Long>> body) {
        // The body must carry the list under "menuIds"; a missing key passes null to the service.
        roleService.saveRoleMenus(roleId, body.get("menuIds"));
        return Result.success();
    }
}
