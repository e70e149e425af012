/*
 * Provides create, read, update, delete and an enabled switch for plugin rows, passing each call
 * straight to PluginMapper. Each method that takes an id loads the row first and throws
 * BizException when it is missing, so callers get a business error rather than a silent no-op.
 */
package com.talvivo.blog.admin.service;

import com.talvivo.blog.admin.entity.Plugin;
import com.talvivo.blog.admin.mapper.PluginMapper;
import com.talvivo.blog.common.exception.BizException;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 插件管理 Service
 */
@Service
public class PluginService {

    @Autowired
    PluginMapper pluginMapper;

    public List<Plugin> list() {
        return pluginMapper.selectAll();
    }

    public Plugin getDetail(Long id) {
        Plugin plugin = pluginMapper.selectOneById(id);
        if (plugin == null) {
            throw new BizException("插件不存在");
        }
        return plugin;
    }

    /**
     * Both timestamps are set just before the insert, and the same object is returned so the
     * caller sees whatever the insert filled in on it.
     */
    public Plugin create(Plugin plugin) {
        plugin.setCreateTime(LocalDateTime.now());
        plugin.setUpdateTime(LocalDateTime.now());
        pluginMapper.insert(plugin);
        return plugin;
    }

    public void update(Plugin plugin) {
        Plugin exist = pluginMapper.selectOneById(plugin.getId());
        if (exist == null) {
            throw new BizException("插件不存在");
        }
        plugin.setUpdateTime(LocalDateTime.now());
        pluginMapper.update(plugin);
    }

    public void delete(Long id) {
        Plugin plugin = pluginMapper.selectOneById(id);
        if (plugin == null) {
            throw new BizException("插件不存在");
        }
        pluginMapper.deleteById(id);
    }

    /**
     * The loaded row is written back with only enabled and updateTime changed, so every other
     * column is sent with its currently stored value.
     */
    public void toggleEnabled(Long id, Integer enabled) {
        Plugin plugin = pluginMapper.selectOneById(id);
        if (plugin == null) {
            throw new BizException("插件不存在");
        }
        plugin.setEnabled(enabled);
        plugin.setUpdateTime(LocalDateTime.now());
        pluginMapper.update(plugin);
    }
}
