/*
 * Runtime-retained type annotation that marks a class as an entity; the default empty tableName
 * makes the name derived.
 */
package org.ralberex.dao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 实体，tableName为空时表名为gl_加类名小写
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Entity {
	String tableName() default "";
}
