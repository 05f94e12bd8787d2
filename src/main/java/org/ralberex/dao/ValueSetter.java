/*
 * Pairs a column's declared field type with its ValueGetter; it holds no write method, and name
 * and path come from the getter.
 */
package org.ralberex.dao;

/**
 * 实体字段的赋值器
 */
public class ValueSetter {

	private final Class fieldType;
	private final ValueGetter getter;

	public ValueSetter(Class fieldType, ValueGetter getter) {
		this.fieldType = fieldType;
		this.getter = getter;
	}

	public String getFieldName() {
		return getter.getFieldName();
	}

	public String getFieldPath() {
		return getter.getFieldPath();
	}

	public Class getFieldType() {
		return fieldType;
	}

	public ValueGetter getGetter() {
		return getter;
	}
}
