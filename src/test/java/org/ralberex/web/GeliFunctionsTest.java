/*
 * Tests the GeliFunctions helpers against a gl_user table holding user 21, whose name contains
 * markup and quotes. display is checked for dates, escaped plain values, references to a user, a
 * select list and resources, and missing references; selectOptions, notOper, the validation
 * message formatter, orderDirection and oid are checked too. notOper reads the entity class and
 * method from attributes on the autowired request.
 */
package org.ralberex.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralberex.auth.entity.GeliResource;
import org.ralberex.auth.entity.GeliSession;
import org.ralberex.auth.entity.GeliUser;
import org.ralberex.dao.GeliDao;
import org.ralberex.dao.NotCreate;
import org.ralberex.dao.NotUpdate;
import org.ralberex.dao.Refer;
import org.ralberex.dao.Select;
import org.ralberex.tool.Class2Table;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;

@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("classpath:applicationContext.xml")
public class GeliFunctionsTest {

	/** 引用其他实体、Select列表和GeliResource的字段 */
	public static class Ticket {
		/**
		 * NotUpdate makes notOper true for this field when the method is update.
		 */
		@NotUpdate
		@Refer(type = GeliUser.class, fieldPath = "user.userId")
		long userId;
		@Refer(type = Select.class, fieldPath = "status")
		int status;
		/**
		 * NotCreate makes notOper true for this field when the method is create.
		 */
		@NotCreate
		@Refer(type = GeliResource.class, fieldPath = "resource.id")
		String resourceId;

		public long getUserId() {
			return userId;
		}

		public void setUserId(long userId) {
			this.userId = userId;
		}

		public int getStatus() {
			return status;
		}

		public void setStatus(int status) {
			this.status = status;
		}

		public String getResourceId() {
			return resourceId;
		}

		public void setResourceId(String resourceId) {
			this.resourceId = resourceId;
		}
	}

	@Autowired
	JdbcTemplate jdbcTemplate;
	@Autowired
	GeliDao geliDao;
	@Autowired
	MockHttpServletRequest request;

	/**
	 * JUnit builds a new test instance per method, so each test gets its own user object.
	 */
	GeliUser user = new GeliUser();

	@Before
	public void createUser() {
		jdbcTemplate.execute(Class2Table.getTableSql(GeliUser.class, "gl_", "mysql"));
		user.setUserId(21);
		// Markup and quotes in the name check that display escapes HTML.
		user.setName("<b>\"赵六\"</b>");
		geliDao.create(user);
	}

	@After
	public void dropTable() {
		jdbcTemplate.execute("drop table gl_user");
	}

	@Test
	public void displayFormatsDatesPlainValuesAndReferences() throws Exception {
		GeliSession session = new GeliSession();
		// An unset date displays as an empty string.
		assertEquals("", GeliFunctions.display(session, "createAt"));
		session.setCreateAt(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-12 08:30:05"));
		assertEquals("2026-12-12 08:30:05", GeliFunctions.display(session, "createAt"));
		String escaped = "&lt;b&gt;&quot;赵六&quot;&lt;/b&gt;";
		assertEquals(escaped, GeliFunctions.display(user, "name"));
		// A field name that is not a column still shows the same escaped name.
		assertEquals(escaped, GeliFunctions.display(user, "_"));
		assertEquals("", GeliFunctions.display(null, "name"));

		Ticket ticket = new Ticket();
		ticket.setUserId(21);
		ticket.setStatus(1);
		ticket.setResourceId("admin");
		// userId 21 resolves to the user row and shows its escaped name; status 1 and admin map
		// through the configured select and resource lists.
		assertEquals(escaped, GeliFunctions.display(ticket, "userId"));
		assertEquals("启用", GeliFunctions.display(ticket, "status"));
		assertEquals("系统管理", GeliFunctions.display(ticket, "resourceId"));
		ticket.setResourceId("root");
		// root must display RootResource's name.
		assertEquals(GeliResource.RootResource.getName(), GeliFunctions.display(ticket, "resourceId"));
	}

	@Test
	public void missingReferencesDisplayEmpty() {
		Ticket ticket = new Ticket();
		// A zero user id and a null resource id display empty, as do a user 99 with no row and an
		// unknown resource id.
		assertEquals("", GeliFunctions.display(ticket, "userId"));
		assertEquals("", GeliFunctions.display(ticket, "resourceId"));
		ticket.setUserId(99);
		ticket.setResourceId("nope");
		assertEquals("", GeliFunctions.display(ticket, "userId"));
		assertEquals("", GeliFunctions.display(ticket, "resourceId"));
	}

	@Test
	public void selectOptionsMarksSelectedValue() {
		// Options follow the select map's order, and only the matching value is marked selected;
		// an unknown key gives an empty string.
		assertEquals("<option value=\"0\">停用</option>\n<option value=\"1\" selected>启用</option>\n",
				GeliFunctions.selectOptions(1, "status"));
		assertEquals("", GeliFunctions.selectOptions(1, "nope"));
	}

	@Test
	public void notOperForNumericKeyAndNotCreateNotUpdateFields() {
		request.setAttribute("domain_clazz", GeliUser.class);
		request.setAttribute("method", "create");
		// On create a numeric key counts as not editable, while the String key sessionId does not.
		assertTrue(GeliFunctions.notOper("userId"));
		assertFalse(GeliFunctions.notOper("name"));
		request.setAttribute("domain_clazz", GeliSession.class);
		assertFalse(GeliFunctions.notOper("sessionId"));

		request.setAttribute("domain_clazz", Ticket.class);
		// Field flags apply per method: NotCreate blocks resourceId on create, NotUpdate blocks
		// userId on update.
		assertTrue(GeliFunctions.notOper("resourceId"));
		assertFalse(GeliFunctions.notOper("userId"));
		request.setAttribute("method", "update");
		assertFalse(GeliFunctions.notOper("resourceId"));
		assertTrue(GeliFunctions.notOper("userId"));
	}

	@Test
	public void messagesOrderDirectionAndOid() {
		// One error gives a count of 1 and a numbered line built from its label and message.
		assertEquals("数据验证错误，共1个字段有错误：<br/>1. 名称不能为空</br>",
				GeliFunctions.fmtValidateErrorMessage("{\"errors\":[{\"label\":\"名称\",\"message\":\"不能为空\"}]}"));
		assertEquals("desc", GeliFunctions.orderDirection("desc"));
		// Anything but a plain direction, such as appended SQL, becomes an empty string.
		assertEquals("", GeliFunctions.orderDirection("desc; drop table gl_user"));
		// oid returns the entity's key value, 21 as a long.
		assertEquals(21L, GeliFunctions.oid(user));
	}
}
