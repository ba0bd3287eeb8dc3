package com.lantavan.common.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Description
 * <p>
 * 表中外键字段
 * </p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Foreign {
    /**
     * 数据库内栏位名称
     */
    String column() default "";

    /**
     * 外键参照的表与字段
     */
    String foreign();

}
