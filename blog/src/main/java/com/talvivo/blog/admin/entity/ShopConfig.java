package com.talvivo.blog.admin.entity;

import com.mybatisflex.annotation.Table;
import com.talvivo.blog.common.entity.BaseEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 商店基础配置实体
 * 对应数据表：shop_config
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Table("shop_config")
public class ShopConfig extends BaseEntity {

    /**
     * 商店名称
     */
    private String shopName;

    /**
     * 导航名称
     */
    private String navName;

    /**
     * 是否独立商店
     */
    private Integer independent;

    /**
     * 访问路径
     */
    private String accessPath;

    /**
     * 页面标题
     */
    private String pageTitle;

    /**
     * 页面描述
     */
    private String description;

    /**
     * 状态
     */
    private Integer status;

    /**
     * 支付渠道
     */
    private String payChannels;
}
