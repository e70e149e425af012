package com.talvivo.blog.system.service;

import com.talvivo.blog.system.entity.SysDept;

import java.util.List;

/**
 * 部门管理服务接口
 */
public interface SysDeptService {

    /**
     * 获取部门树形结构
     *
     * @return 部门树
     */
    List<SysDept> getTree();

    /**
     * 查询所有部门（扁平列表）
     *
     * @return 部门列表
     */
    List<SysDept> listAll();

    /**
     * 根据ID获取部门
     *
     * @param id 部门ID
     * @return 部门信息
     */
    SysDept getById(Long id);

    /**
     * 创建部门（自动计算deptPath和deptPathName）
     *
     * @param dept   部门信息
     * @param userId 操作人ID
     * @return 创建后的部门信息
     */
    SysDept create(SysDept dept, Long userId);

    /**
     * 更新部门（父部门或名称变化时重新计算deptPath和deptPathName）
     *
     * @param dept   部门信息
     * @param userId 操作人ID
     */
    void update(SysDept dept, Long userId);

    /**
     * 删除部门
     *
     * @param id 部门ID
     */
    void delete(Long id);
}
