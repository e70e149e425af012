package com.talvivo.blog.admin.entity;

import com.mybatisflex.annotation.Table;
import com.talvivo.blog.common.entity.BaseEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 站点设置 Entity
 * <p>存储站点全局命名、介绍、Logo 等配置</p>
 */
@Table(value = "site_config")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString
public class SiteConfig extends BaseEntity {

    /** 站点名称 */
    private String siteName;
    /** 浏览器标签标题 */
    private String siteTitle;
    /** 当前部署域名 */
    private String domain;
    /** 联系电话 */
    private String contactPhone;
    /** 微信号 */
    private String wechat;
    /** 联系邮箱 */
    private String email;
    /** QQ 号 */
    private String qq;
    /** 站点 Logo URL */
    private String logo;
    /** 站点图标 URL（favicon） */
    private String icon;
    /** 注册开关 */
    private Integer registrationEnabled;
    /** 后台路由路径 */
    private String adminRoute;
    /** ICP 备案号 */
    private String beianNo;
    /** 公安备案号 */
    private String gonganBeianNo;
    /** 简介描述 */
    private String description;
    /** 管理员显示名称 */
    private String adminName;
    /** 商店功能开关 */
    private Integer shopEnabled;
    /** 自媒体-微信公众号二维码图片 URL */
    private String mediaWechat;
    /** 自媒体-抖音二维码图片 URL */
    private String mediaDouyin;
    /** 自媒体-小红书二维码图片 URL */
    private String mediaXiaohongshu;
    /** 默认语言 */
    private String lang;
}
