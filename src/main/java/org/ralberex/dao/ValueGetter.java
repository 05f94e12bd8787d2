/*
 * Reads one column's value from an entity by invoking its read method, and carries the field's
 * name and optional @Refer data.
 */
package org.ralberex.dao;

import java.lang.reflect.Method;

import org.springframework.util.ReflectionUtils;

/**
 * 实体字段的取值器
 */
public class ValueGetter {

	private final String fieldName;
	private final Refer refer;
	private final Method method;

	public ValueGetter(String fieldName, Refer refer, Method method) {
		this.fieldName = fieldName;
		this.refer = refer;
		this.method = method;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getFieldPath() {
		return refer == null ? null : refer.fieldPath();
	}

	public Class getReferType() {
		return refer == null ? null : refer.type();
	}

	public Method getMethod() {
		return method;
	}

	public Object get(Object entity) {
		// ReflectionUtils rethrows any checked exception from the getter as an unchecked one.
		return ReflectionUtils.invokeMethod(method, entity);
	}
}
