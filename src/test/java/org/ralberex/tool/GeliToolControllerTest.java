/*
 * Drives the admin tool endpoints through MockMvc built from the test web context and checks the
 * response HTML: the entity list with labels and links, generated code for one entity, and table
 * syncing. gl_session is dropped before and after each test so sync starts with no table. The last
 * test calls Class2Table directly to check DDL text and case-insensitive column matching.
 */
package org.ralberex.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralberex.auth.entity.GeliSession;
import org.ralberex.auth.entity.GeliUser;
import org.ralberex.dao.GeliOrm;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("classpath:applicationContext.xml")
public class GeliToolControllerTest {

	@Autowired
	WebApplicationContext wac;
	@Autowired
	JdbcTemplate jdbcTemplate;
	@Autowired
	GeliOrm geliOrm;

	MockMvc mockMvc;

	@Before
	public void setUp() {
		mockMvc = MockMvcBuilders.webAppContextSetup(wac).build();
		// if exists keeps setup from failing when the table is absent.
		jdbcTemplate.execute("drop table if exists gl_session");
	}

	@After
	public void dropTable() {
		jdbcTemplate.execute("drop table if exists gl_session");
	}

	private String perform(RequestBuilder request) throws Exception {
		// Returns only the response body; the status is not checked.
		return mockMvc.perform(request).andReturn().getResponse().getContentAsString();
	}

	@Test
	public void listShowsEachEntityWithLabelAndCodeLink() throws Exception {
		String html = perform(get("/admin/gelitool/list.do"));
		assertTrue(html, html.contains("<td>org.ralberex.auth.entity.GeliSession</td><td>会话</td>"));
		assertTrue(html, html.contains("<td>org.ralberex.auth.entity.GeliUser</td><td>用户</td>"));
		assertTrue(html, html.contains("/admin/gelitool/code.do?domain=org.ralberex.auth.entity.GeliSession\">"));
	}

	@Test
	public void codeShowsTableSqlControllerAndJsps() throws Exception {
		String html = perform(get("/admin/gelitool/code.do").param("domain", GeliSession.class.getName()));
		// Column order follows GeliSession's field order, and the String key gets not null without
		// auto_increment.
		assertTrue(html, html.contains("create table gl_session (\n  sessionId varchar(255) not null,\n"
				+ "  userId bigint,\n  createAt datetime,\n  primary key (sessionId)\n)</textarea>"));
		assertTrue(html, html.contains("public class GeliSessionController {"));
		assertTrue(html, html.contains("WEB-INF/jsp/admin/gelisession/list.jsp"));
		assertTrue(html, html.contains("WEB-INF/jsp/admin/gelisession/select.jsp"));
		assertTrue(html, html.contains("WEB-INF/jsp/admin/gelisession/detail.jsp"));
		assertTrue(html, html.contains("${geli:display(entity,'createAt')}"));
		assertTrue(html, html.contains("name=\"userId\""));
		// A domain containing markup must come back HTML-escaped in the generated import line.
		html = perform(get("/admin/gelitool/code.do").param("domain", "<b>x</b>.GeliSession"));
		assertTrue(html, html.contains("import &lt;b&gt;x&lt;/b&gt;.GeliSession;"));
	}

	@Test
	public void syncTableCreatesTableThenAddsDroppedColumn() throws Exception {
		RequestBuilder sync = post("/admin/gelitool/synctable.do").param("domain", GeliSession.class.getName());
		// The first sync creates the missing table, the second finds nothing to do, and after
		// createAt is dropped the third adds it back.
		assertTrue(perform(sync).contains("创建表: gl_session"));
		assertTrue(perform(sync).contains("经检查不需要同步。"));
		jdbcTemplate.execute("alter table gl_session drop column createAt");
		assertTrue(perform(sync).contains("增加字段: alter table gl_session add createAt datetime"));
		// The query fails if any of the three columns is missing, confirming the column was added
		// back.
		jdbcTemplate.queryForList("select sessionId, userId, createAt from gl_session");
	}

	@Test
	public void class2TableTypesKeysAndMissingColumns() {
		// GeliUser's @Entity tableName wins over the t_ prefix, and its long key gets
		// auto_increment.
		assertEquals("create table gl_user (\n  userId bigint not null auto_increment,\n  name varchar(255),\n"
				+ "  primary key (userId)\n)", Class2Table.getTableSql(GeliUser.class, "t_", "mysql"));
		// Existing names match regardless of case, so nothing is missing and the result is null.
		assertNull(Class2Table.syncTableSql(GeliSession.class, "gl_session", "mysql", geliOrm,
				Arrays.asList("SESSIONID", "userid", "createAt")));
		// Only sessionId exists, so the other two columns are added in field order.
		assertEquals("alter table gl_session add userId bigint, add createAt datetime",
				Class2Table.syncTableSql(GeliSession.class, "gl_session", "mysql", geliOrm, Arrays.asList("sessionId")));
	}
}
