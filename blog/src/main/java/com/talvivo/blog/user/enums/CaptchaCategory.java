/*
 * Maps each image style to the captcha class it produces; the controller instantiates LINE, CIRCLE
 * and SHEAR reflectively and constructs PARALLELOGRAM directly with the captcha properties.
 */
package com.talvivo.blog.user.enums;

import cn.hutool.captcha.AbstractCaptcha;
import cn.hutool.captcha.CircleCaptcha;
import cn.hutool.captcha.LineCaptcha;
import cn.hutool.captcha.ShearCaptcha;

import com.talvivo.blog.config.ParallelogramCaptcha;

import lombok.Getter;

// 图形验证码类型枚举
@Getter
public enum CaptchaCategory {
    LINE(LineCaptcha.class),

    CIRCLE(CircleCaptcha.class),

    SHEAR(ShearCaptcha.class),

    PARALLELOGRAM(ParallelogramCaptcha.class);

    /**
     * 验证码类型对应的类
     */
    private final Class<? extends AbstractCaptcha> clazz;

    CaptchaCategory(final Class<? extends AbstractCaptcha> clazz) {
        this.clazz = clazz;
    }

}
