package org.ralberex.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralberex.auth.entity.GeliSession;
import org.ralberex.auth.entity.GeliUser;
import org.ralberex.dao.cache.AbstractAsynCacheExecutorFactory;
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
	GeliOrm geliOrm;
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
		jdbcTemplate.update("update gl_user set name=? where userId=?", "李四", 1);
		assertSame(found, geliDao.find(GeliUser.class, 1L));

		geliDao.delete(found, 1L);
		assertEquals(0, jdbcTemplate.queryForObject("select count(*) from gl_user", Integer.class).intValue());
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
		cacheExecutorFactory.send(GeliDao.cacheKey(GeliUser.class, 2L));
		String name = "张三";
		for (int i = 0; i < 100 && name.equals("张三"); i++) {
			Thread.sleep(100);
			name = ((GeliUser) geliDao.find(GeliUser.class, 2L)).getName();
		}
		assertEquals("李四", name);
		geliDao.delete(geliDao.find(GeliUser.class, 2L), 2L);
	}

	@Test
	public void ormColumnsAreFieldsWithGetterAndSetter() {
		assertEquals(Arrays.asList("sessionId", "userId", "createAt"), geliOrm.getFieldList(GeliSession.class));
		assertNull(geliOrm.getFieldGetter(GeliSession.class, "user"));
		assertEquals("sessionId", geliOrm.getKeyField(GeliSession.class));
		assertSame(GeliSession.class, geliOrm.getEntityType("GELISESSION"));
		assertEquals("gl_session", geliOrm.getTableName(GeliSession.class));
		assertEquals("会话", geliOrm.getEntityLabel(GeliSession.class));
		assertEquals("userId", geliOrm.getLabelByField(GeliSession.class, "userId"));

		GeliUser user = new GeliUser();
		user.setUserId(3);
		user.setName("张三");
		assertEquals("张三", geliOrm.getDispay(user));
		assertEquals(3L, geliOrm.getObjectId(user));
	}
}
