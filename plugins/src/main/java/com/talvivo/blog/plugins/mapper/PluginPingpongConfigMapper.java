/*
 * Mapper for PingPong configuration rows; besides the inherited base operations it returns
 * enabled, non-deleted rows ordered by sort_order descending, then id ascending.
 */
package com.talvivo.blog.plugins.mapper;

import com.mybatisflex.core.BaseMapper;
import com.talvivo.blog.plugins.entity.PluginPingpongConfig;

import java.util.List;

import org.apache.ibatis.annotations.Select;

public interface PluginPingpongConfigMapper extends BaseMapper<PluginPingpongConfig> {

    /**
     * 仅查询启用的配置
     */
    @Select("SELECT * FROM plugin_pay_pingpong WHERE deleted = 0 AND enabled = 1 ORDER BY sort_order DESC, id ASC")
    List<PluginPingpongConfig> selectEnabled();
}
