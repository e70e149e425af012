package com.talvivo.blog.admin.entity;

import com.mybatisflex.annotation.Table;
import com.talvivo.blog.common.entity.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 敏感词 Entity
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Table("sensitive_word")
public class SensitiveWord extends BaseEntity {

    /** 敏感词 */
    private String word;
    /** 分类 */
    private String category;
    /** 是否启用：0禁用,1启用 */
    private Integer enabled;
}
