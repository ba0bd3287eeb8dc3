package com.lantavan.common.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Description
 * <p>
 * 表
 * </p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Table {

    /**
     * 表中名称
     */
    String name() default "";

    /**
     * which sql should execute after table created
     */
    String execAfterTableCreated() default "";
}
