/*
 * Derives table, key and column metadata for annotated entity classes by reflection.
 * afterPropertiesSet scans basePackage once at startup to fill the entity list and a lookup by
 * upper-cased simple name. columns builds each class's column map on first use and caches it, and
 * the field, getter and setter lists are all read from that map, so they share one order. The key
 * field is the first declared field carrying @Id, and create, update and delete flags come from
 * the NotCreate, NotUpdate and NotDelete annotations.
 */
package org.ralberex.dao;

import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

/**
 * 实体与表的映射：扫描basePackage下的@Entity类，字段同时有getter和setter的才是列，列名即字段名
 */
public class GeliOrm implements InitializingBean {

	/**
	 * Root package for the entity scan; it must be set before afterPropertiesSet runs.
	 */
	private String basePackage;

	private final List<Class> entityList = new ArrayList<Class>();

	/**
	 * Upper-cased simple name to class; two entities with the same simple name in different
	 * packages leave only the one scanned last.
	 */
	private final Map<String, Class> entityTypes = new HashMap<String, Class>();

	/**
	 * Per-class column maps built lazily; two threads missing at once both build equal maps and
	 * the later put replaces the earlier.
	 */
	private final Map<Class, Map<String, ValueSetter>> columnMap = new ConcurrentHashMap<Class, Map<String, ValueSetter>>();

	public void setBasePackage(String basePackage) {
		this.basePackage = basePackage;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// false turns off the default component filters, so only classes carrying @Entity are
		// found.
		ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
		scanner.addIncludeFilter(new AnnotationTypeFilter(Entity.class));
		for (BeanDefinition definition : scanner.findCandidateComponents(basePackage)) {
			Class type = ClassUtils.forName(definition.getBeanClassName(), getClass().getClassLoader());
			entityList.add(type);
			entityTypes.put(type.getSimpleName().toUpperCase(), type);
		}
	}

	/**
	 * Returns the internal list itself, not a copy.
	 */
	public List<Class> getEntityList() {
		return entityList;
	}

	/**
	 * @param name 类名的大写
	 */
	public Class getEntityType(String name) {
		// Returns null for an unknown name; a name that is not upper-cased, such as GeliUser
		// instead of GELIUSER, also misses.
		return entityTypes.get(name);
	}

	public String getEntityLabel(Class type) {
		Label label = (Label) type.getAnnotation(Label.class);
		// Falls back to the simple class name when no @Label is present.
		return label == null ? type.getSimpleName() : label.value();
	}

	public String getTableName(Class type) {
		// Uses the gl_ prefix, matching the default described on Entity.
		return getTableName(type, "gl_");
	}

	/**
	 * @return @Entity的tableName，为空时为prefix加类名小写
	 */
	public String getTableName(Class type, String prefix) {
		Entity entity = (Entity) type.getAnnotation(Entity.class);
		// Only a non-empty tableName overrides; otherwise, or without @Entity, the name is
		// derived, e.g. a class Foo with prefix t_ gives t_foo.
		if (entity != null && !"".equals(entity.tableName())) {
			return entity.tableName();
		}
		return prefix + type.getSimpleName().toLowerCase();
	}

	public String getKeyField(Class type) {
		// Only fields declared on the class itself are searched, not inherited ones; the first
		// with @Id wins, and none yields null.
		for (Field field : type.getDeclaredFields()) {
			if (field.isAnnotationPresent(Id.class)) {
				return field.getName();
			}
		}
		return null;
	}

	public Object getObjectId(Object obj) {
		// Reads the key through its getter, so the key field must also be a column with a getter
		// and a setter, or getFieldGetter returns null here.
		return getFieldGetter(obj.getClass(), getKeyField(obj.getClass())).get(obj);
	}

	private Map<String, ValueSetter> columns(Class type) {
		Map<String, ValueSetter> columns = columnMap.get(type);
		if (columns == null) {
			// LinkedHashMap keeps the order in which getDeclaredFields returned the fields, and
			// insert and create table statements follow it.
			columns = new LinkedHashMap<String, ValueSetter>();
			for (Field field : type.getDeclaredFields()) {
				PropertyDescriptor pd = BeanUtils.getPropertyDescriptor(type, field.getName());
				// A field becomes a column only when a bean property of the same name has both a
				// read and a write method; other fields are skipped.
				if (pd != null && pd.getReadMethod() != null && pd.getWriteMethod() != null) {
					// The getter carries the field's @Refer, if any, so reference data travels
					// with the column.
					ValueGetter getter = new ValueGetter(field.getName(), field.getAnnotation(Refer.class), pd.getReadMethod());
					columns.put(field.getName(), new ValueSetter(field.getType(), getter));
				}
			}
			columnMap.put(type, columns);
		}
		return columns;
	}

	public List<String> getFieldList(Class type) {
		// Each call returns a new list, so callers can change it without touching the cached map.
		return new ArrayList<String>(columns(type).keySet());
	}

	public List<ValueGetter> getFieldGetterList(Class type) {
		List<ValueGetter> getters = new ArrayList<ValueGetter>();
		for (ValueSetter setter : columns(type).values()) {
			getters.add(setter.getGetter());
		}
		return getters;
	}

	public List<ValueSetter> getFieldSetterList(Class type) {
		return new ArrayList<ValueSetter>(columns(type).values());
	}

	public ValueGetter getFieldGetter(Class type, String field) {
		ValueSetter setter = getFieldSetter(type, field);
		// Returns null for a name that is not a column.
		return setter == null ? null : setter.getGetter();
	}

	public ValueSetter getFieldSetter(Class type, String field) {
		return columns(type).get(field);
	}

	public String getLabelByField(Class type, String field) {
		// findField also searches superclasses; a missing field or missing @Label falls back to
		// the field name itself.
		Field f = ReflectionUtils.findField(type, field);
		Label label = f == null ? null : f.getAnnotation(Label.class);
		return label == null ? field : label.value();
	}

	/**
	 * 显示值：主键之后的第一个列，没有则为主键
	 */
	public Object getDisplay(Object obj) {
		String keyField = getKeyField(obj.getClass());
		// Returns the first column in order whose name differs from the key, e.g. for GeliUser
		// userId is skipped and name is returned; if the key is the only column, the id is
		// returned.
		for (ValueSetter setter : columns(obj.getClass()).values()) {
			if (!setter.getFieldName().equals(keyField)) {
				return setter.getGetter().get(obj);
			}
		}
		return getObjectId(obj);
	}

	public boolean isTypeNotCreate(Class type) {
		return type.isAnnotationPresent(NotCreate.class);
	}

	public boolean isTypeNotUpdate(Class type) {
		return type.isAnnotationPresent(NotUpdate.class);
	}

	public boolean isTypeNotDelete(Class type) {
		return type.isAnnotationPresent(NotDelete.class);
	}

	public boolean isFieldNotCreate(Class type, String field) {
		return isFieldAnnotated(type, field, NotCreate.class);
	}

	public boolean isFieldNotUpdate(Class type, String field) {
		return isFieldAnnotated(type, field, NotUpdate.class);
	}

	private boolean isFieldAnnotated(Class type, String field, Class<? extends Annotation> annotation) {
		Field f = ReflectionUtils.findField(type, field);
		// Also reaches superclass fields through findField; a missing field counts as not
		// annotated.
		return f != null && f.isAnnotationPresent(annotation);
	}
}
