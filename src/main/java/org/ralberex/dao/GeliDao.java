/*
 * Reads, inserts and deletes entity rows through JdbcTemplate, building SQL from the table, key
 * and column names that GeliOrm derives from each class. find keeps every row it loads in an
 * in-memory map keyed by class and id, and later finds return that same object without touching
 * the database. delete removes the row, drops the local cache entry and passes the same key to the
 * cache executor factory. jdbcTemplate and geliOrm must be set before any call, and the factory
 * before delete.
 */
package org.ralberex.dao;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.ralberex.dao.cache.AbstractAsynCacheExecutorFactory;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.StringUtils;

/**
 * 实体的数据访问，find读到的实体按类型和主键缓存
 */
public class GeliDao {

	private JdbcTemplate jdbcTemplate;

	private GeliOrm geliOrm;

	private AbstractAsynCacheExecutorFactory cacheExecutorFactory;

	private final Map<String, Object> cache = new ConcurrentHashMap<String, Object>();

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	public void setGeliOrm(GeliOrm geliOrm) {
		this.geliOrm = geliOrm;
	}

	public void setCacheExecutorFactory(AbstractAsynCacheExecutorFactory cacheExecutorFactory) {
		this.cacheExecutorFactory = cacheExecutorFactory;
	}

	/**
	 * The key is the full class name, a hash and the id's string form, e.g.
	 * org.ralberex.auth.entity.GeliUser#1, so ids 1 and 1L give the same key.
	 */
	static String cacheKey(Class type, Object id) {
		return type.getName() + "#" + id;
	}

	/**
	 * @throws org.springframework.dao.EmptyResultDataAccessException 没有该记录
	 */
	public Object find(Class type, Object id) {
		String key = cacheKey(type, id);
		Object entity = cache.get(key);
		// Only a miss queries the database; a hit returns the cached object even if the row has
		// changed since.
		if (entity == null) {
			entity = jdbcTemplate.queryForObject("select * from " + geliOrm.getTableName(type)
					+ " where " + geliOrm.getKeyField(type) + "=?", BeanPropertyRowMapper.newInstance(type), id);
			cache.put(key, entity);
		}
		return entity;
	}

	public void create(Object entity) {
		Class type = entity.getClass();
		List<ValueGetter> getters = geliOrm.getFieldGetterList(type);
		// Values follow the same column order as getFieldList, so each ? lines up with its column
		// name.
		Object[] values = new Object[getters.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = getters.get(i).get(entity);
		}
		jdbcTemplate.update("insert into " + geliOrm.getTableName(type)
				+ " (" + StringUtils.collectionToCommaDelimitedString(geliOrm.getFieldList(type))
				+ ") values (" + StringUtils.collectionToCommaDelimitedString(Collections.nCopies(values.length, "?"))
				+ ")", values);
	}

	public void delete(Object entity, Object id) {
		// The entity supplies only the class; the id argument decides which row and which cache
		// key are removed.
		Class type = entity.getClass();
		jdbcTemplate.update("delete from " + geliOrm.getTableName(type) + " where " + geliOrm.getKeyField(type) + "=?", id);
		String key = cacheKey(type, id);
		// The local entry is removed first, then the same key is handed to the factory.
		deleteCache(key);
		cacheExecutorFactory.send(key);
	}

	public void deleteCache(String key) {
		cache.remove(key);
	}
}
