/*
 * Exercises GeliDao and its cache against a fresh gl_user table per test: a cached find ignores
 * later SQL updates, delete clears both row and cache, a key sent to the cache executor factory
 * eventually evicts the entry, and destroying a MemoryAsynCacheExecutorFactory stops the threads
 * it starts.
 */
package org.ralberex.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralberex.auth.entity.GeliUser;
import org.ralberex.dao.cache.AbstractAsynCacheExecutorFactory;
import org.ralberex.dao.cache.MemoryAsynCacheExecutorFactory;
import org.ralberex.tool.Class2Table;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;

@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("classpath:applicationContext.xml")
public class GeliDaoTest {

	@Autowired
	GeliDao geliDao;
	@Autowired
	JdbcTemplate jdbcTemplate;
	@Autowired
	AbstractAsynCacheExecutorFactory cacheExecutorFactory;

	@Before
	public void createTable() {
		jdbcTemplate.execute(Class2Table.getTableSql(GeliUser.class, "gl_", "mysql"));
	}

	@After
	public void dropTable() {
		jdbcTemplate.execute("drop table gl_user");
	}

	private GeliUser createUser(long userId, String name) {
		GeliUser user = new GeliUser();
		user.setUserId(userId);
		user.setName(name);
		geliDao.create(user);
		return user;
	}

	@Test
	public void createFindFromCacheAndDelete() {
		createUser(1, "张三");
		GeliUser found = (GeliUser) geliDao.find(GeliUser.class, 1L);
		assertEquals("张三", found.getName());
		// The row is changed outside the DAO; the second find must still return the same cached
		// object.
		jdbcTemplate.update("update gl_user set name=? where userId=?", "李四", 1);
		assertSame(found, geliDao.find(GeliUser.class, 1L));

		geliDao.delete(found, 1L);
		assertEquals(0, jdbcTemplate.queryForObject("select count(*) from gl_user", Integer.class).intValue());
		// After delete the cache entry is gone, so find queries again and the missing row raises
		// EmptyResultDataAccessException.
		try {
			geliDao.find(GeliUser.class, 1L);
			fail("deleted row found");
		} catch (EmptyResultDataAccessException expected) {
		}
	}

	@Test
	public void keySentToFactoryLeavesCacheAfterFlush() throws InterruptedException {
		createUser(2, "张三");
		geliDao.find(GeliUser.class, 2L);
		jdbcTemplate.update("update gl_user set name=? where userId=?", "李四", 2);
		// Many filler keys are queued first, and the real key sent last must still evict the
		// entry.
		for (int i = 0; i < 2100; i++) {
			cacheExecutorFactory.send("full" + i);
		}
		cacheExecutorFactory.send(GeliDao.cacheKey(GeliUser.class, 2L));
		String name = "张三";
		// Polls up to 100 times, 100 ms apart, about 10 seconds in all, until find reloads the
		// updated name.
		for (int i = 0; i < 100 && name.equals("张三"); i++) {
			Thread.sleep(100);
			name = ((GeliUser) geliDao.find(GeliUser.class, 2L)).getName();
		}
		assertEquals("李四", name);
		// Deletes the row so its cache entry is removed before the table is dropped.
		geliDao.delete(geliDao.find(GeliUser.class, 2L), 2L);
	}

	@Test
	public void destroyEndsFlushThread() throws InterruptedException {
		// Snapshots live threads before and after construction; the difference is the threads the
		// factory started.
		Set<Thread> threads = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		MemoryAsynCacheExecutorFactory factory = new MemoryAsynCacheExecutorFactory();
		Set<Thread> started = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		started.removeAll(threads);
		assertFalse(started.isEmpty());
		factory.destroy();
		for (Thread thread : started) {
			// Each started thread must end within 5 seconds after destroy.
			thread.join(5000);
			assertFalse(thread.getName(), thread.isAlive());
		}
	}
}
