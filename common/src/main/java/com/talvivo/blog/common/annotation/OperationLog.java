package com.talvivo.blog.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 操作日志记录注解
 * 标注在方法上，运行时可读取
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface OperationLog {

    /**
     * 操作描述（如"创建文章"、"删除标签"）
     */
    String action() default "";

    /**
     * 所属模块（如"文章管理"、"标签管理"）
     */
    String module() default "";
}
