/*
 * Builds MySQL DDL from the column list GeliOrm derives for an entity class: a full create table
 * statement, or an alter table that adds only the columns a table lacks. Both map each field's
 * Java type to a column type through columnType; the dbType argument is not read.
 */
package org.ralberex.tool;

import java.util.Date;
import java.util.List;

import org.ralberex.dao.GeliOrm;
import org.ralberex.dao.GeliUtils;
import org.ralberex.dao.ValueSetter;
import org.springframework.util.ClassUtils;

/**
 * 由实体类生成建表、补字段的SQL，dbType只支持mysql
 */
public class Class2Table {

	public static String getTableSql(Class type, String prefix, String dbType) {
		// Fetches GeliOrm from the running container, so a Spring context must be set up first.
		GeliOrm geliOrm = GeliUtils.getOrm();
		String tableName = geliOrm.getTableName(type, prefix);
		String keyField = geliOrm.getKeyField(type);
		StringBuilder sql = new StringBuilder("create table ").append(tableName).append(" (\n");
		for (ValueSetter setter : geliOrm.getFieldSetterList(type)) {
			String columnType = columnType(setter.getFieldType());
			sql.append("  ").append(setter.getFieldName()).append(' ').append(columnType);
			if (setter.getFieldName().equals(keyField)) {
				// The key gets auto_increment only when its type maps to a name ending in int,
				// e.g. long userId gives bigint not null auto_increment, while a String key gives
				// varchar(255) not null.
				sql.append(columnType.endsWith("int") ? " not null auto_increment" : " not null");
			}
			sql.append(",\n");
		}
		return sql.append("  primary key (").append(keyField).append(")\n)").toString();
	}

	/**
	 * @return 补上existingColumns中没有的列的alter table语句，不缺列时为null
	 */
	public static String syncTableSql(Class type, String tableName, String dbType, GeliOrm geliOrm, List<String> existingColumns) {
		StringBuilder sql = new StringBuilder();
		for (ValueSetter setter : geliOrm.getFieldSetterList(type)) {
			boolean exists = false;
			for (String column : existingColumns) {
				// Column names compare case-insensitively, so SESSIONID matches sessionId.
				exists |= column.equalsIgnoreCase(setter.getFieldName());
			}
			if (!exists) {
				// The first missing column opens the statement and each later one adds a comma
				// clause, e.g. alter table gl_session add userId bigint, add createAt datetime.
				sql.append(sql.length() == 0 ? "alter table " + tableName + " add " : ", add ");
				sql.append(setter.getFieldName()).append(' ').append(columnType(setter.getFieldType()));
			}
		}
		return sql.length() == 0 ? null : sql.toString();
	}

	private static String columnType(Class type) {
		// Primitives are boxed first so int and Integer map alike; Date and its subclasses become
		// datetime, and any unlisted type falls back to varchar(255).
		type = ClassUtils.resolvePrimitiveIfNecessary(type);
		if (type == Long.class) {
			return "bigint";
		} else if (type == Integer.class || type == Short.class || type == Byte.class) {
			return "int";
		} else if (type == Boolean.class) {
			return "tinyint(1)";
		} else if (type == Double.class || type == Float.class) {
			return "double";
		} else if (Date.class.isAssignableFrom(type)) {
			return "datetime";
		}
		return "varchar(255)";
	}
}
