package com.talvivo.blog.plugins.entity;

import com.mybatisflex.annotation.Table;
import com.talvivo.blog.common.entity.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * PayPal 支付配置 Entity
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Table("plugin_paypal_config")
public class PluginPaypalConfig extends BaseEntity {

    /** 配置名称 */
    private String configName;
    /** 模式：sandbox / live */
    private String mode;
    /** PayPal Client ID */
    private String clientId;
    /** PayPal Client Secret */
    private String clientSecret;
    /** 货币代码 */
    private String currency;
    /** 是否启用：0禁用,1启用 */
    private Integer enabled;
    /** 排序（降序） */
    private Integer sortOrder;
}
