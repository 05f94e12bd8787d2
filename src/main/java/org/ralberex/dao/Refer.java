/*
 * Runtime field annotation naming the referenced type and a fieldPath; ValueGetter exposes both,
 * or null without it.
 */
package org.ralberex.dao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 字段引用其他实体、Select列表或GeliResource
 * fieldPath: Select列表的key，或查找带回的group.keyField
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Refer {
	Class<?> type();

	String fieldPath();
}
