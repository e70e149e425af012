package com.talvivo.blog.plugins.mapper;

import com.mybatisflex.core.BaseMapper;
import com.talvivo.blog.plugins.entity.PluginPaypalConfig;

import java.util.List;

import org.apache.ibatis.annotations.Select;

/**
 * PayPal支付配置 Mapper
 */
public interface PluginPaypalConfigMapper extends BaseMapper<PluginPaypalConfig> {

    /**
     * 查询启用的PayPal配置
     *
     * @return PayPal配置列表
     */
    @Select("SELECT * FROM plugin_paypal_config WHERE deleted = 0 AND enabled = 1 ORDER BY sort_order DESC, id ASC")
    List<PluginPaypalConfig> selectEnabled();
}
