package com.talvivo.blog.admin.entity;

import com.mybatisflex.annotation.Table;
import com.talvivo.blog.common.entity.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 恶意IP黑名单 Entity
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Table("banned_ip")
public class BannedIp extends BaseEntity {

    /** IP 地址（IPv4 / IPv6） */
    private String ip;
    /** 拉黑原因备注 */
    private String remark;
    /** 来源：manual 手动,auto 自动 */
    private String source;
    /** 状态：1生效,0已解封 */
    private Integer enabled;
}
