/*
 * Runs GeliSession against a database from the test context: each test gets fresh gl_user and
 * gl_session tables plus user 11, and both are dropped afterwards. One test saves a session, reads
 * it back through the cookie, resolves the current user and clears it; the other recognizes by
 * request parameter, then checks an unknown session id and a request with no session at all.
 */
package org.ralberex.auth.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Date;

import javax.servlet.http.Cookie;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralberex.dao.GeliDao;
import org.ralberex.tool.Class2Table;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;

@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("classpath:applicationContext.xml")
public class GeliSessionTest {

	@Autowired
	JdbcTemplate jdbcTemplate;
	@Autowired
	GeliDao geliDao;
	@Autowired
	MockHttpServletRequest request;
	@Autowired
	MockHttpServletResponse response;

	@Before
	public void createTables() {
		jdbcTemplate.execute(Class2Table.getTableSql(GeliUser.class, "gl_", "mysql"));
		jdbcTemplate.execute(Class2Table.getTableSql(GeliSession.class, "gl_", "mysql"));
		GeliUser user = new GeliUser();
		user.setUserId(11);
		user.setName("王五");
		// Seeds user 11 so getCurrentUser has a row to load.
		geliDao.create(user);
	}

	@After
	public void dropTables() {
		jdbcTemplate.execute("drop table gl_user");
		jdbcTemplate.execute("drop table gl_session");
	}

	private void save(String sessionId) {
		GeliSession session = new GeliSession();
		session.setSessionId(sessionId);
		session.setUserId(11);
		session.setCreateAt(new Date());
		// Saving writes the session cookie onto the shared response.
		GeliSession.saveSession(session, response);
	}

	private static void assertExpiredCookie(MockHttpServletResponse response) {
		Cookie[] cookies = response.getCookies();
		// The last cookie is checked, since the response may already carry earlier cookies, such
		// as the one added by save.
		Cookie cookie = cookies[cookies.length - 1];
		assertEquals(GeliSession.GELI_SESSION_COOKIE, cookie.getName());
		assertEquals("", cookie.getValue());
		assertEquals(0, cookie.getMaxAge());
	}

	@Test
	public void saveRecognizeFromCookieCurrentUserAndClear() {
		save("s1");
		Cookie cookie = response.getCookie(GeliSession.GELI_SESSION_COOKIE);
		assertEquals("s1", cookie.getValue());
		assertEquals("/", cookie.getPath());
		request.setCookies(cookie);

		GeliSession session = GeliSession.recognize(request, response);
		assertEquals(11, session.getUserId());
		// recognize also stores the session on the request under GELI_SESSION.
		assertSame(session, request.getAttribute(GeliSession.GELI_SESSION));
		assertEquals("王五", GeliSession.getCurrentUser().getName());

		GeliSession.clearSession(request, response);
		// Clearing must remove the row from gl_session as well as expire the cookie.
		assertEquals(0, jdbcTemplate.queryForObject("select count(*) from gl_session", Integer.class).intValue());
		assertExpiredCookie(response);
	}

	@Test
	public void recognizeFromParameterAndUnknownSession() {
		save("s2");
		MockHttpServletRequest byParam = new MockHttpServletRequest();
		byParam.setParameter(GeliSession.GELI_SESSION_COOKIE, "s2");
		assertEquals("s2", GeliSession.recognize(byParam, new MockHttpServletResponse()).getSessionId());
		// Deletes the s2 row through GeliDao using the session object that recognize stored on the
		// request.
		geliDao.delete(byParam.getAttribute(GeliSession.GELI_SESSION), "s2");

		MockHttpServletRequest unknown = new MockHttpServletRequest();
		unknown.setCookies(new Cookie(GeliSession.GELI_SESSION_COOKIE, "nope"));
		MockHttpServletResponse unknownResponse = new MockHttpServletResponse();
		// An unknown id yields null and an expiring cookie on that response.
		assertNull(GeliSession.recognize(unknown, unknownResponse));
		assertExpiredCookie(unknownResponse);
		// With neither cookie nor parameter, recognize also returns null.
		assertNull(GeliSession.recognize(new MockHttpServletRequest(), unknownResponse));
	}
}
