package com.lantavan.common.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Description
 * <p>
 * 用于取得属性
 * </p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Finder {

    /**
     * 目标列
     */
    String targetColumn();

    /**
     * 扫描列
     */
    String valueColumn();
}
