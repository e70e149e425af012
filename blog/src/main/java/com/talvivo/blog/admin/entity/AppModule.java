package com.talvivo.blog.admin.entity;

import com.mybatisflex.annotation.Table;
import com.talvivo.blog.common.entity.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 应用模块 Entity
 * <p>博客、商城、会员卡、CRM、论坛等功能模块的启用开关</p>
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Table("app_module")
public class AppModule extends BaseEntity {

    /** 模块名称 */
    private String name;
    /** 模块标识（blog/shop/mms/crm/forum） */
    private String moduleKey;
    /** 是否启用：0禁用,1启用 */
    private Integer enabled;
    /** 模块描述 */
    private String description;
    /** 封面图片 URL */
    private String coverImage;
    /** 顺序 */
    private Integer sortOrder;
}
