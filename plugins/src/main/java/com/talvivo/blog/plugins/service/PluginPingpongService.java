/*
 * Defines the operations behind the PingPong admin controller: paged and full listing,
 * single-record create, read, update and delete, enable toggling, lookup of the active
 * configuration, and a credentials check returning whether a connection succeeded.
 */
package com.talvivo.blog.plugins.service;

import com.talvivo.blog.common.page.PageResult;
import com.talvivo.blog.plugins.entity.PluginPingpongConfig;

import java.util.List;

public interface PluginPingpongService {

    List<PluginPingpongConfig> listAll();

    PageResult<PluginPingpongConfig> getPage(Integer pageNum, Integer pageSize, String keyword);

    PluginPingpongConfig getDetail(Long id);

    PluginPingpongConfig create(PluginPingpongConfig config, Long userId);

    void update(PluginPingpongConfig config, Long userId);

    void delete(Long id);

    void toggleEnabled(Long id, Integer enabled);

    PluginPingpongConfig getActiveConfig();

    boolean testConnection(String apiLoginName, String privateKey, String partnerId, boolean sandbox);
}
