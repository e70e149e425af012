/*
 * Maps each answer kind to its code-generator class; the controller instantiates it reflectively,
 * passing numberLength for MATH and charLength for CHAR.
 */
package com.talvivo.blog.user.enums;

import cn.hutool.captcha.generator.CodeGenerator;
import cn.hutool.captcha.generator.RandomGenerator;

import com.talvivo.blog.captcha.UnsignedMathGenerator;

import lombok.Getter;

/**
 * 验证码类型枚举
 *
 */
@Getter
public enum CaptchaType {
    MATH(UnsignedMathGenerator.class),

    CHAR(RandomGenerator.class);

    /**
     * 验证码生成器类
     */
    private final Class<? extends CodeGenerator> clazz;

    CaptchaType(final Class<? extends CodeGenerator> clazz) {
        this.clazz = clazz;
    }
}
