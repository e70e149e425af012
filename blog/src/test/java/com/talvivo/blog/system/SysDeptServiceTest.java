/*
 * Calls the department service directly. It builds a small tree under a unique root, checks the
 * stored id path and name path, and reads the tree sorted by sort. It then moves and renames nodes
 * to confirm that paths are recomputed for the node and for its descendants. A department with
 * children cannot be deleted, so cleanup removes leaves first. A second test confirms that a
 * department created without a sort value still shows in the tree.
 */
package com.talvivo.blog.system;

import com.talvivo.blog.IntegrationTest;
import com.talvivo.blog.common.exception.BizException;
import com.talvivo.blog.system.entity.SysDept;
import com.talvivo.blog.system.service.SysDeptService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SysDeptServiceTest extends IntegrationTest {

    @Autowired
    private SysDeptService deptService;

    /**
     * Creates the department as operator 1 and returns the stored entity, including its generated
     * id.
     */
    private SysDept dept(Long parentId, String name, int sort) {
        SysDept d = new SysDept();
        d.setParentId(parentId);
        d.setName(name);
        d.setSort(sort);
        return deptService.create(d, 1L);
    }

    @Test
    void departmentsKeepPathsAndTreeAndRefuseDeletingAParent() {
        String n = "d" + System.nanoTime();
        SysDept root = dept(null, n, 1);
        SysDept dev = dept(root.getId(), "研发", 2);
        SysDept ops = dept(root.getId(), "运维", 1);

        SysDept stored = deptService.getById(dev.getId());
        // A null parent is stored as 0, the top-level marker.
        assertEquals(0L, deptService.getById(root.getId()).getParentId());
        // deptPath joins ids from the 0 root down to the node, and deptPathName joins the matching
        // names with 顶级 standing for 0; for example, root 5 and dev 7 give "0,5,7".
        assertEquals("0," + root.getId() + "," + dev.getId(), stored.getDeptPath());
        assertEquals("顶级," + n + ",研发", stored.getDeptPathName());

        SysDept node = deptService.getTree().stream().filter(d -> d.getId().equals(root.getId())).findFirst().orElseThrow();
        // Children are ordered by sort, so ops (sort 1) comes before dev (sort 2) even though it
        // was created later.
        assertEquals(List.of("运维", "研发"), node.getChildren().stream().map(SysDept::getName).toList());
        assertTrue(deptService.listAll().stream().anyMatch(d -> d.getId().equals(ops.getId())));

        // 改名或换上级时重算路径
        SysDept change = new SysDept();
        change.setId(dev.getId());
        // Moving dev under ops and renaming it must produce the path root, ops, dev and the new
        // name.
        change.setParentId(ops.getId());
        change.setName("后端");
        deptService.update(change, 1L);
        stored = deptService.getById(dev.getId());
        assertEquals("0," + root.getId() + "," + ops.getId() + "," + dev.getId(), stored.getDeptPath());
        assertEquals("顶级," + n + ",运维,后端", stored.getDeptPathName());
        // 上级改名或换上级时，下级路径随之更新
        SysDept rename = new SysDept();
        rename.setId(ops.getId());
        rename.setParentId(0L);
        rename.setName("运营");
        // ops moves to the top and is renamed, and dev's stored paths must follow even though dev
        // itself was not updated.
        deptService.update(rename, 1L);
        stored = deptService.getById(dev.getId());
        assertEquals("0," + ops.getId() + "," + dev.getId(), stored.getDeptPath());
        assertEquals("顶级,运营,后端", stored.getDeptPathName());

        // ops still has dev as a child, so deletion is refused; deleting dev first unblocks it.
        assertEquals("该部门下存在子部门，无法删除",
                assertThrows(BizException.class, () -> deptService.delete(ops.getId())).getMessage());
        deptService.delete(dev.getId());
        deptService.delete(ops.getId());
        deptService.delete(root.getId());
        assertEquals("部门不存在", assertThrows(BizException.class, () -> deptService.getById(root.getId())).getMessage());
    }

    @Test
    void departmentCreatedWithoutSortAppearsInTree() {
        SysDept d = new SysDept();
        d.setName("无序" + System.nanoTime());
        // sort is left null here, and the sibling below has sort 1, so the tree must order a null
        // and a non-null sort side by side.
        Long id = deptService.create(d, 1L).getId();
        Long sibling = dept(null, "有序" + System.nanoTime(), 1).getId();
        // The finally block deletes both rows even when the assertion fails.
        try {
            assertTrue(deptService.getTree().stream().anyMatch(t -> t.getId().equals(id)));
        } finally {
            deptService.delete(id);
            deptService.delete(sibling);
        }
    }
}
