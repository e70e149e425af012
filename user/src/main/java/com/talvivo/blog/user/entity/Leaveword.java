package com.talvivo.blog.user.entity;

import com.mybatisflex.annotation.Table;
import com.talvivo.blog.common.entity.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 业务留言 Entity
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Table("leaveword")
public class Leaveword extends BaseEntity {

    /** 姓名 */
    private String name;
    /** 手机号 */
    private String phone;
    /** 邮箱 */
    private String email;
    /** 所属行业 */
    private String industry;
    /** 留言内容 */
    private String message;
    /** 阅读状态：0未读,1已读 */
    private Integer readStatus;
}
