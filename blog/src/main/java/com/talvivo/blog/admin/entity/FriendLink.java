package com.talvivo.blog.admin.entity;

import com.mybatisflex.annotation.Table;
import com.talvivo.blog.common.entity.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 友情链接 Entity
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Table("friend_link")
public class FriendLink extends BaseEntity {

    /** 站点名称 */
    private String name;
    /** 链接地址 */
    private String url;
    /** 站点 Logo URL */
    private String logo;
    /** 站点描述 */
    private String description;
    /** 顺序 */
    private Integer sortOrder;
    /** 是否启用：0禁用,1启用 */
    private Integer enabled;
}
