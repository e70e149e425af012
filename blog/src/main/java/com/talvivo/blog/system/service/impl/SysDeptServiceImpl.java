/*
 * Keeps departments and their stored path columns in step, and serves them as a flat list or a
 * nested tree. Each department stores deptPath, a comma list of ancestor ids starting with "0",
 * and deptPathName, a comma list of names starting with "顶级". create and update build these from
 * the parent's stored values, so a parent must already have its paths before children are added
 * under it. getTree loads all rows once and links them in memory through buildTree, while update
 * and delete reuse getById as an existence check that throws BizException.
 */
package com.talvivo.blog.system.service.impl;

import com.mybatisflex.core.query.QueryWrapper;
import com.mybatisflex.spring.service.impl.ServiceImpl;
import com.talvivo.blog.common.exception.BizException;
import com.talvivo.blog.system.entity.SysDept;
import com.talvivo.blog.system.mapper.SysDeptMapper;
import com.talvivo.blog.system.service.SysDeptService;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 部门管理服务实现
 */
@Service
public class SysDeptServiceImpl extends ServiceImpl<SysDeptMapper, SysDept> implements SysDeptService {

    @Override
    public List<SysDept> getTree() {
        // 查询所有部门，按排序号升序
        QueryWrapper query = QueryWrapper.create()
                .orderBy(SysDept::getSort, true);

        List<SysDept> deptList = mapper.selectListByQuery(query);

        // With no rows the caller gets a new empty mutable list.
        if (CollectionUtils.isEmpty(deptList)) {
            return new ArrayList<>();
        }

        // Root departments are those whose parentId is 0, the value create assigns when none is
        // given.
        return buildTree(deptList, 0L);
    }

    @Override
    public List<SysDept> listAll() {
        QueryWrapper query = QueryWrapper.create()
                .orderBy(SysDept::getSort, true);
        return mapper.selectListByQuery(query);
    }

    @Override
    public SysDept getById(Long id) {
        SysDept dept = mapper.selectOneById(id);
        if (dept == null) {
            throw new BizException("部门不存在");
        }
        return dept;
    }

    @Override
    public SysDept create(SysDept dept, Long userId) {
        // 初始化默认值
        if (dept.getParentId() == null) {
            dept.setParentId(0L);
        }
        if (dept.getSort() == null) {
            dept.setSort(0);
        }

        // 计算deptPath和deptPathName，需要先获取父部门
        String parentPath = getDeptPath(dept.getParentId());
        // Both parent paths are read before the insert, because the new row's own id is only known
        // after mapper.insert fills it.
        String parentPathName = getDeptPathName(dept.getParentId());

        // 设置创建时间
        LocalDateTime now = LocalDateTime.now();
        dept.setCreateTime(now);
        dept.setUpdateTime(now);

        // 先插入一次以获取ID
        mapper.insert(dept);

        // 设置deptPath和deptPathName，包含自身ID
        dept.setDeptPath(parentPath + "," + dept.getId());
        // For parent path "0,3" with names "顶级,研发" and a new row that got id 7 named 测试, this
        // yields "0,3,7" and "顶级,研发,测试"; the second write stores them.
        dept.setDeptPathName(parentPathName + "," + dept.getName());

        // 再次更新
        updateById(dept);

        return dept;
    }

    @Override
    public void update(SysDept dept, Long userId) {
        // 检查部门是否存在
        SysDept exist = getById(dept.getId());

        // 如果父部门或名称发生变化，需要重新计算path
        if (!exist.getParentId().equals(dept.getParentId()) || !exist.getName().equals(dept.getName())) {
            String parentPath = getDeptPath(dept.getParentId());
            String parentPathName = getDeptPathName(dept.getParentId());
            dept.setDeptPath(parentPath + "," + dept.getId());
            dept.setDeptPathName(parentPathName + "," + dept.getName());
            // 下级部门的路径以本部门旧路径开头，换成新路径
            QueryWrapper query = QueryWrapper.create().likeLeft(SysDept::getDeptPath, exist.getDeptPath() + ",");
            for (SysDept child : mapper.selectListByQuery(query)) {
                // The old prefix is swapped for the new one: moving department 3 from "0,3" to
                // "0,5,3" turns descendant "0,3,8" into "0,5,3" plus ",8", giving "0,5,3,8"; names
                // are cut by the length of the old name path in the same way.
                child.setDeptPath(dept.getDeptPath() + child.getDeptPath().substring(exist.getDeptPath().length()));
                child.setDeptPathName(dept.getDeptPathName()
                        + child.getDeptPathName().substring(exist.getDeptPathName().length()));
                // Descendants are written before the department itself, and their updateTime is
                // left as loaded.
                mapper.update(child);
            }
        }

        // 设置更新时间
        dept.setUpdateTime(LocalDateTime.now());

        // 更新部门
        mapper.update(dept);
    }

    @Override
    public void delete(Long id) {
        // 检查部门是否存在
        SysDept exist = getById(id);

        // 检查是否有子部门
        List<SysDept> children = findChildren(exist);
        // Only direct children are checked, so a department with none can be deleted.
        if (!children.isEmpty()) {
            throw new BizException("该部门下存在子部门，无法删除");
        }

        // 删除部门
        mapper.deleteById(id);
    }

    /**
     * 获取父部门的deptPath
     *
     * @param parentId 父部门ID
     * @return 父部门的deptPath，无父部门时为 "0"
     */
    private String getDeptPath(Long parentId) {
        // Both null and 0 mean top level; a missing parent, or one with no stored path, also falls
        // back to "0".
        if (parentId == null || parentId == 0L) {
            return "0";
        }

        // 读取父部门的path
        SysDept parent = mapper.selectOneById(parentId);
        if (parent != null && parent.getDeptPath() != null) {
            return parent.getDeptPath();
        }
        return "0";
    }

    /**
     * 获取父部门的deptPathName
     *
     * @param parentId 父部门ID
     * @return 父部门的deptPathName，无父部门时为 "顶级"
     */
    private String getDeptPathName(Long parentId) {
        if (parentId == null || parentId == 0L) {
            return "顶级";
        }

        // 读取父部门的pathName
        SysDept parent = mapper.selectOneById(parentId);
        if (parent != null && parent.getDeptPathName() != null) {
            return parent.getDeptPathName();
        }
        return "顶级";
    }

    /**
     * 构建部门树
     *
     * @param allDeptList 所有部门列表
     * @param parentId    父部门ID
     * @return 树形结构
     */
    private List<SysDept> buildTree(List<SysDept> allDeptList, Long parentId) {
        // Recurses once per matching department, attaching its subtree through peek before
        // ordering each level by ascending sort; sort is unboxed here, so every row needs a
        // non-null sort, which create ensures by defaulting it to 0.
        return allDeptList.stream()
                .filter(d -> parentId.equals(d.getParentId()))
                .peek(d -> d.setChildren(buildTree(allDeptList, d.getId())))
                .sorted(Comparator.comparingInt(SysDept::getSort))
                .collect(Collectors.toList());
    }

    /**
     * 查找直接子部门
     *
     * @param parent 父部门
     * @return 子部门列表
     */
    private List<SysDept> findChildren(SysDept parent) {
        // 按 parentId 查询（getById 不填充 children 字段）
        return mapper.selectListByQuery(QueryWrapper.create().eq(SysDept::getParentId, parent.getId()));
    }
}
