/*
 * Serves developer tooling under /admin: a page listing the ORM entities, a code page that
 * renders, for one chosen entity, its table DDL, a Java controller and three JSP views as copyable
 * text, and an action that creates or extends the entity's database table. The list page links to
 * code.do with the entity's full class name as the domain parameter, and the code page links to
 * synctable.do with that same name. All three handlers read entity metadata from the injected
 * geliOrm. They write their HTML or JSON straight to the response and return null. The numPerPages
 * array is read only when the paging selectors of the generated JSPs are built.
 */
package org.ralberex.tool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ralberex.auth.GeliAuthFacade;
import org.ralberex.dao.GeliOrm;
import org.ralberex.dao.Select;
import org.ralberex.dao.ValueGetter;
import org.ralberex.dao.ValueSetter;
import org.ralberex.web.Env;
import org.ralberex.web.EnvUtils;
import org.ralberex.web.GeliFunctions;
import org.ralberex.webmvc.JSONBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * 开发工具
 */

@Controller
@RequestMapping("/admin")
public class GeliToolController {
	
	/**
	 * Source of every piece of entity metadata used below: entity types, labels, table names, key
	 * fields and field getter and setter lists.
	 */
	@Autowired
	GeliOrm geliOrm;
	/**
	 * Used only to supply the application name that goes into the package of the generated
	 * controller.
	 */
	@Autowired
	GeliAuthFacade geliAuthFacade;
	
	/**
	 * Lets geliOrm be set explicitly as well as through field injection.
	 */
	public void setGeliOrm(GeliOrm geliOrm) {
		this.geliOrm = geliOrm;
	}

	/**
	 * 分页的数量封装
	 */
	private int[] numPerPages = {20, 50, 100, 200};
	
	/**
	 * Replaces the page-size choices from a comma-separated list, e.g. "10,30" gives {10, 30}.
	 * Integer.parseInt does not trim, so "10, 30" throws NumberFormatException, and so does an
	 * empty string. The field is assigned its new array before parsing, so a failure part-way
	 * leaves it holding a partly zero-filled array.
	 */
	public void setNumPerPages(String text) {
		String []nums = text.split(",");
		numPerPages = new int[nums.length];
		for (int i=0; i<nums.length; i++) {
			numPerPages[i] = Integer.parseInt(nums[i]);
		}
	}
	
	/**
	 * Renders a table with one row per entity. Each row shows the class name, the entity label and
	 * a link that opens that entity's code page.
	 */
	@RequestMapping(value="/gelitool/list.do", method = RequestMethod.GET)
    public String listDomain(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		// Only the types returned here appear on the page, in the order this list gives.
		List<Class> domainList = geliOrm.getEntityList();
		
		StringBuilder buf = new StringBuilder();
                buf.append("<div class=\"pageContent\">\n");
                buf.append("<div class=\"panelBar\">\n");
                buf.append("<ul class=\"toolBar\">\n");
                buf.append("</ul>\n");
                buf.append("</div>\n");
		buf.append("<table class=\"table\" style=\"width: 100%\" layoutH=\"75\">\n");
		buf.append("<thead><tr>\n");
		buf.append("<th>实体</td>");
		buf.append("<th>标签</td>");
		buf.append("<th>代码模板</td>");
		buf.append("</tr></thead>");
		buf.append("<tbody>");
		// Each row passes the full class name as domain. code.do later strips the package and
		// looks the entity up by its upper-cased simple name.
		for (Class type : domainList) {
		     buf.append("<tr>");
			buf.append("<td>");
			buf.append(type.getName());
			buf.append("</td>");
			buf.append("<td>");
			buf.append(geliOrm.getEntityLabel(type));
			buf.append("</td>");
			buf.append("<td>");
			buf.append("<a class=\"btnInfo\" rel=\"update-domain\" target=\"navTab\" href=\"");
                        // Prefixing the servlet context path keeps the link valid when the
                        // application is not deployed at the root path.
                        buf.append(EnvUtils.getEnv().getServletContext().getContextPath());
                        buf.append("/admin/gelitool/code.do?domain=").append(type.getName()).append("\">");
			buf.append("代码模板</a>");
			buf.append("</td>");
			buf.append("</tr>");
		}
		buf.append("</tbody>");
		buf.append("</table>");
		// The encoding must be set before getWriter is called, or the writer does not encode the
		// Chinese text as UTF-8.
		resp.setCharacterEncoding("UTF-8");
		resp.setHeader("Content-Type", "text/html; charset=UTF-8");
		resp.getWriter().println(buf.toString());
		// The body has already been written, so returning null tells Spring MVC not to resolve a
		// view.
		return null;
    }
	
	/**
	 * Builds one HTML page of panels, each holding a textarea of generated text: the table SQL,
	 * the controller source, list.jsp, select.jsp and detail.jsp. All of it is derived from the
	 * entity named by the domain parameter.
	 */
	@RequestMapping(value="/gelitool/code.do", method = RequestMethod.GET)
    public String code(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		
		Env env = EnvUtils.getEnv();
		// The full class name is XML-escaped because it is echoed into HTML and into the generated
		// import line. The simple name is taken after the last dot, e.g. "a.b.User" gives "User".
		// Without a dot, lastIndexOf returns -1, so the substring starts at 0 and the whole string
		// is kept.
		String fullName = GeliFunctions.escapeXml(env.param("domain"));
		String domain = fullName.substring(fullName.lastIndexOf('.')+1);
		// Entities are looked up by upper-cased simple name, e.g. "USER". The result is used by
		// every panel below, so a name that does not resolve breaks the whole page.
		Class type = geliOrm.getEntityType(domain.toUpperCase());
		
		StringBuilder buf = new StringBuilder();
	        buf.append("<div class=\"pageContent\" layoutH=\"0\">");
		buf.append("<div class=\"panel\">");
	        // This panel's heading holds the link that triggers the table sync for this entity.
	        buf.append("<h1>Table SQL: ").append(domain).append(".sql ");
                buf.append("<a rel=\"sync-table\" style=\"color: blue; padding-left:20px;\" title=\"确定要同步数据库结构吗?\"");
                buf.append(" target=\"ajaxTodo\"");
                buf.append(" href=\"");
                buf.append(EnvUtils.getEnv().getServletContext().getContextPath());
                // The full class name goes back out as domain. syncTable derives the simple name
                // from it the same way this method does.
                buf.append("/admin/gelitool/synctable.do?domain=").append(type.getName()).append("\">");
                buf.append("点击同步数据库结构</a></h1>");
                buf.append("<div class=\"pageFormContent\"><form>");
		buf.append("<textarea name=\"controller\" class=\"textInput\" rows=\"10\" cols=\"150\">");
		// The "gl_" prefix and "mysql" dialect match the ones syncTable passes when it creates a
		// table. That keeps the DDL shown here the same as the DDL the sync link would run.
		buf.append(Class2Table.getTableSql(type, "gl_", "mysql"));
		buf.append("</textarea>\n");
		buf.append("</form></div>\n");
		buf.append("</div>");
		
		buf.append("<div class=\"panel\">");
		// The generated controller's package is a fixed prefix plus the application name. The
		// class is named after the entity's simple name plus "Controller".
		buf.append("<h1>Controller: cn.pconline.").append(geliAuthFacade.getApplication())
		   .append(".web.").append(domain).append("Controller</h1>");
		buf.append("<div class=\"pageFormContent\"><form>");
		buf.append("<textarea name=\"controller\" class=\"textInput\" rows=\"10\" cols=\"150\">");
		buf.append("package cn.pconline.").append(geliAuthFacade.getApplication()).append(".web;\n\n");
		// The generated source imports the entity by its full name, so later parts of the template
		// can refer to it either as domain.class or as fullName.class.
		buf.append("import ").append(fullName).append(";\n");
// Fixed imports needed by the generated handlers: the DAO, ORM, SQL builder, log facade, request
// environment, JSON builder and Spring MVC annotations.
buf.append("import java.util.List;\n" +
"import javax.servlet.http.HttpServletRequest;\n" +
"import javax.servlet.http.HttpServletResponse;\n" +
"import org.ralberex.dao.GeliDao;\n" +
"import org.ralberex.dao.GeliOrm;\n" +
"import org.ralberex.dao.SqlBuilder;\n" +
"import org.ralberex.log.GeliLogFacade;\n" +
"import org.ralberex.web.Env;\n" + 
"import org.ralberex.web.EnvUtils;\n" +
"import org.ralberex.web.GeliFunctions;\n" +
"import org.ralberex.webmvc.JSONBuilder;\n" +
"import org.springframework.beans.factory.annotation.Autowired;\n" +
"import org.springframework.dao.DuplicateKeyException;\n" +
"import org.springframework.stereotype.Controller;\n" +
"import org.springframework.web.bind.annotation.RequestMapping;\n" +
"import org.springframework.web.bind.annotation.RequestMethod;\n\n");
		buf.append("@Controller\n");
		buf.append("@RequestMapping(\"/admin\")\n");
		buf.append("public class ").append(domain).append("Controller {\n\n");
// The generated controller gets geliOrm and geliDao by autowiring. geliDao runs its count, page,
// find, create and update calls.
buf.append("    @Autowired\n" +
"    GeliOrm geliOrm;\n\n" + 
"    @Autowired\n" + 
"    GeliDao geliDao;\n\n");
// Generated list handler. It builds a data query and a count query with the same optional filter.
// _p has the form field:value, and the colon must be at index 2 or later. For example, "status:1"
// gives p=6, field "status" and value "1", while "a:1" gives p=1 and adds no filter. The filter
// value is appended as a bound value, not as SQL text. Only the data query gets the order by
// clause. Paging defaults to page 1 with 20 rows.
buf.append("    @RequestMapping(value=\"/").append(domain.toLowerCase()).append("/list.do\")\n" +
"    public String list(HttpServletRequest req, HttpServletResponse resp) throws Exception {\n" + 
"        Env env = EnvUtils.getEnv();\n" +
 "        Class type= ").append(domain).append(".class;\n" +
 "        String orderField = geliOrm.ensureField(type, env.param(\"orderField\"));\n" +
 "        String orderDirection = GeliFunctions.orderDirection(env.param(\"orderDirection\"));\n" +
 "        String _p = env.param(\"_p\", \"\");\n" +
 "        SqlBuilder sql = new SqlBuilder();\n" +
 "        SqlBuilder sqlCount = new SqlBuilder();\n" +
 "        sql.appendSql(\"select * from \").appendSql(geliOrm.getTableName(type));\n" +
 "        sqlCount.appendSql(\"select count(*) from \").appendSql(geliOrm.getTableName(type));\n" +
 "        if (!\"\".equals(_p)) {\n" +
 "            int p = _p.indexOf(':');\n" +
 "            if (p > 1) {\n" +
 "                String pfield = geliOrm.ensureField(type, _p.substring(0, p));\n" +
 "                if (!\"\".equals(pfield)) {\n" +
 "                    String pcolumn = geliOrm.getColumnByField(type, pfield);\n" +
 "                    sql.appendSql(\" where \").appendSql(pcolumn).appendSql(\"=\");\n" +
 "                    sqlCount.appendSql(\" where \").appendSql(pcolumn).appendSql(\"=\");\n" +
 "                    sql.appendValue(_p.substring(p + 1));\n" +
 "                    sqlCount.appendValue(_p.substring(p + 1));\n" +
 "                }\n" +
 "            }\n" +
 "        }\n" +
 "        if (!\"\".equals(orderField)) {\n" +
 "            sql.appendSql(\" order by \").appendSql(\n" +
 "                    geliOrm.getColumnByField(type, orderField)).appendSql(\" \").appendSql(orderDirection);\n" +
 "        }\n" +
 "        int total;\n" +
 "        if (sqlCount.hasValue()) {\n" +
 "            total = geliDao.count(sqlCount.getSql(), sqlCount.getValues());\n" +
 "        } else {\n" +
 "            total = geliDao.count(sqlCount.getSql());\n" +
 "        }\n" +
 "        int pageNum = env.paramInt(\"pageNum\", 1);\n" +
 "        int numPerPage = env.paramInt(\"numPerPage\", 20);\n" +
 "        List list;\n" +
 "        if (sql.hasValue()) {\n" +
 "            list = geliDao.page(type, sql.getSql(), pageNum, numPerPage, sql.getValues());\n" +
 "        } else {\n" +
 "            list = geliDao.page(type, sql.getSql(), pageNum, numPerPage);\n" +
 "        }\n" +
 "        req.setAttribute(\"_p\", _p);\n" +
 "        req.setAttribute(\"total\", total);\n" +
 "        req.setAttribute(\"pageNum\", pageNum);\n" +
 "        req.setAttribute(\"numPerPage\", numPerPage);\n" +
 "        req.setAttribute(\"orderField\", orderField);\n" +
 "        req.setAttribute(\"orderDirection\", orderDirection);\n" +
 "        req.setAttribute(\"list\", list);\n");
// The view name admin/<lower-case name>/list matches the list.jsp path printed in the third panel.
buf.append("        return \"admin/").append(domain.toLowerCase()).append("/list\";\n");
buf.append("    }\n\n");

// Generated select handler. Its query, filter and paging logic are the same as in list. It differs
// only in rendering the select view that serves as the lookup dialog.
buf.append("    @RequestMapping(value=\"/").append(domain.toLowerCase()).append("/select.do\")\n" +
"    public String select(HttpServletRequest req, HttpServletResponse resp) throws Exception {\n" + 
"        Env env = EnvUtils.getEnv();\n" +
 "        Class type= ").append(domain).append(".class;\n" +
 "        String orderField = geliOrm.ensureField(type, env.param(\"orderField\"));\n" +
 "        String orderDirection = GeliFunctions.orderDirection(env.param(\"orderDirection\"));\n" +
 "        String _p = env.param(\"_p\", \"\");\n" +
 "        SqlBuilder sql = new SqlBuilder();\n" +
 "        SqlBuilder sqlCount = new SqlBuilder();\n" +
 "        sql.appendSql(\"select * from \").appendSql(geliOrm.getTableName(type));\n" +
 "        sqlCount.appendSql(\"select count(*) from \").appendSql(geliOrm.getTableName(type));\n" +
 "        if (!\"\".equals(_p)) {\n" +
 "            int p = _p.indexOf(':');\n" +
 "            if (p > 1) {\n" +
 "                String pfield = geliOrm.ensureField(type, _p.substring(0, p));\n" +
 "                if (!\"\".equals(pfield)) {\n" +
 "                    String pcolumn = geliOrm.getColumnByField(type, pfield);\n" +
 "                    sql.appendSql(\" where \").appendSql(pcolumn).appendSql(\"=\");\n" +
 "                    sqlCount.appendSql(\" where \").appendSql(pcolumn).appendSql(\"=\");\n" +
 "                    sql.appendValue(_p.substring(p + 1));\n" +
 "                    sqlCount.appendValue(_p.substring(p + 1));\n" +
 "                }\n" +
 "            }\n" +
 "        }\n" +
 "        if (!\"\".equals(orderField)) {\n" +
 "            sql.appendSql(\" order by \").appendSql(\n" +
 "                    geliOrm.getColumnByField(type, orderField)).appendSql(\" \").appendSql(orderDirection);\n" +
 "        }\n" +
 "        int total;\n" +
 "        if (sqlCount.hasValue()) {\n" +
 "            total = geliDao.count(sqlCount.getSql(), sqlCount.getValues());\n" +
 "        } else {\n" +
 "            total = geliDao.count(sqlCount.getSql());\n" +
 "        }\n" +
 "        int pageNum = env.paramInt(\"pageNum\", 1);\n" +
 "        int numPerPage = env.paramInt(\"numPerPage\", 20);\n" +
 "        List list;\n" +
 "        if (sql.hasValue()) {\n" +
 "            list = geliDao.page(type, sql.getSql(), pageNum, numPerPage, sql.getValues());\n" +
 "        } else {\n" +
 "            list = geliDao.page(type, sql.getSql(), pageNum, numPerPage);\n" +
 "        }\n" +
 "        req.setAttribute(\"_p\", _p);\n" +
 "        req.setAttribute(\"total\", total);\n" +
 "        req.setAttribute(\"pageNum\", pageNum);\n" +
 "        req.setAttribute(\"numPerPage\", numPerPage);\n" +
 "        req.setAttribute(\"orderField\", orderField);\n" +
 "        req.setAttribute(\"orderDirection\", orderDirection);\n" +
 "        req.setAttribute(\"list\", list);\n");
buf.append("        return \"admin/").append(domain.toLowerCase()).append("/select\";\n");
buf.append("    }\n\n");

buf.append("    @RequestMapping(value=\"/").append(domain.toLowerCase()).append(
    "/create.do\", method = RequestMethod.GET)\n" +
"    public String showCreate(HttpServletRequest req, HttpServletResponse resp) throws Exception {\n" + 
"        Env env = EnvUtils.getEnv();\n" +
"        req.setAttribute(\"method\", \"create\");\n" +
"        req.setAttribute(\"domain_clazz\",").append(domain).append(".class);\n");
buf.append("        return \"admin/").append(domain.toLowerCase()).append("/detail\";\n");
buf.append("    }\n\n");

// Generated GET update handler. It reads the id from the request parameter named after the key
// field, loads the entity and shares detail.jsp with create, with method set to "update".
buf.append("    @RequestMapping(value=\"/").append(domain.toLowerCase()).append(
    "/update.do\", method = RequestMethod.GET)\n" +
"    public String showUpdate(HttpServletRequest req, HttpServletResponse resp) throws Exception {\n");
buf.append("        Env env = EnvUtils.getEnv();\n" +
"        Class type = ").append(fullName).append(".class;\n" +
"        String keyField = geliOrm.getKeyField(type);\n" +
"        Object id = geliOrm.parseObjectId(type, env.param(keyField));\n" + 
"        Object obj = geliDao.find(type, id);\n" + 
"        req.setAttribute(\"method\", \"update\");\n");
buf.append("        req.setAttribute(\"domain_clazz\",").append(domain).append(".class);\n");
buf.append("        req.setAttribute(\"entity\", obj);\n");
buf.append("        return \"admin/").append(domain.toLowerCase()).append("/detail\";\n");
buf.append("    }\n\n");

// Generated POST create handler. It binds a new entity from the request and validates it, then
// logs and inserts it. Both a validation error and a DuplicateKeyException answer with statusCode
// 300. Success answers 200 with navTabId "list-" plus the lower-cased simple name, e.g.
// "list-user".
buf.append("    @RequestMapping(value=\"/").append(domain.toLowerCase()).append("/create.do\", method = RequestMethod.POST)\n");
buf.append("    public String create(HttpServletRequest req, HttpServletResponse resp) throws Exception {\n" +
"\n" +
"        Env env = EnvUtils.getEnv();\n" +
"        \n" +
"        Class type = ").append(fullName).append(".class;\n" +
"        Object entity = env.bind(type);\n" +
"        String error = env.validateAll(entity);\n" +
"        if (error != null) {\n" +
"            resp.setCharacterEncoding(\"UTF-8\");\n" +
"            resp.getWriter().println(\n" +
"                new JSONBuilder()\n" +
"                .put(\"statusCode\", 300)\n" +
"                .put(\"message\", GeliFunctions.fmtValidateErrorMessage(error))\n" +
"                .toString()\n" +
"                );\n" +
"            return null;\n" +
"        }\n" +
"        try {\n" +
"            GeliLogFacade.log();\n" +
"            geliDao.create(entity);\n" +
"        } catch (DuplicateKeyException ex) {\n" +
"            resp.setCharacterEncoding(\"UTF-8\");\n" +
"            resp.getWriter().println(\n" +
"                new JSONBuilder()\n" +
"                .put(\"statusCode\", 300)\n" +
"                .put(\"message\", \"记录重复!\")\n" +
"                .toString()\n" +
"                );\n" +
"            return null;\n" +
"        }\n" +
"        \n" +
"        resp.setCharacterEncoding(\"UTF-8\");\n" +
"        resp.getWriter().println(new JSONBuilder()\n" +
"                .put(\"statusCode\", 200)\n" +
"                .put(\"message\", \"操作成功\")\n" +
"                .put(\"navTabId\", \"list-\" + type.getSimpleName().toLowerCase())\n" +
"                .toString());\n" +
"        return null;\n" +
"    }\n\n");
// Generated POST update handler. It loads the entity with findDb using the key parameter and binds
// the request onto that loaded object rather than a new one. Then it validates, logs and updates
// it. Success also returns callbackType closeCurrent.
buf.append("    @RequestMapping(value=\"/").append(domain.toLowerCase()).append("/update.do\", method = RequestMethod.POST)\n");
buf.append("    public String update(HttpServletRequest req, HttpServletResponse resp) throws Exception {\n" +
"        Env env = EnvUtils.getEnv();\n" +
"        Class type = ").append(fullName).append(".class;\n" +
"        Object id = geliOrm.parseObjectId(type, \n" +
"                env.param(geliOrm.getKeyField(type)));\n\n"
+"        Object entity = geliDao.findDb(type, id);\n\n"
+"        env.bind(type, entity);\n"
+"        String error = env.validateAll(entity);\n"
+"        if (error != null) {\n"
+"            resp.setCharacterEncoding(\"UTF-8\");\n"
+"            resp.getWriter().println(\n"
+"                new JSONBuilder()\n"
+"                .put(\"statusCode\", 300)\n"
+"                .put(\"message\", GeliFunctions.fmtValidateErrorMessage(error))\n"
+"                .toString()\n"
+"                );\n"
+"            return null;\n\n"
+"        }\n"
+"        GeliLogFacade.log();\n"
+"        geliDao.update(entity);\n"
+"        \n"
+"        resp.setCharacterEncoding(\"UTF-8\");\n"
+"        resp.getWriter().println(\n"
+"                new JSONBuilder()\n"
+"                .put(\"statusCode\", 200)\n"
+"                .put(\"message\", \"操作成功\")\n"
+"                .put(\"navTabId\", \"list-\" + type.getSimpleName().toLowerCase())\n"
+"                .put(\"callbackType\", \"closeCurrent\")\n"
+"                .toString()\n"
+"                );\n\n"
+"        return null;\n"
+"    }\n");
		// Closes the generated class body, then the controller panel's textarea, form and panel.
		buf.append("}\n\n");
		buf.append("</textarea>\n");
		buf.append("</form></div>\n");
		buf.append("</div>");
		
		buf.append("<div class=\"panel\">\n");
		// The list.jsp template starts here. Its EL names must match the request attributes set by
		// the generated list handler.
		buf.append("<h1>JSP: WEB-INF/jsp/admin/").append(domain.toLowerCase()).append("/list.jsp</h1>\n");
		buf.append("<div class=\"pageFormContent\"><form>");
		buf.append("<textarea name=\"controller\" class=\"textInput\" rows=\"10\" cols=\"150\">");
// The hidden pagerForm fields repeat the handler's attribute names _p, pageNum, numPerPage,
// orderField and orderDirection. Paging and sorting requests therefore resend the current filter
// and sort.
buf.append("<%@page contentType=\"text/html; charset=UTF-8\" session=\"false\" \n" +
"%><%@include  file=\"/WEB-INF/jspf/import.jspf\"\n" +
"%>").append(
"<form id=\"pagerForm\" method=\"get\">\n" +
"<input type=\"hidden\" name=\"_p\" value=\"${_p}\" />\n" +
"<input type=\"hidden\" name=\"pageNum\" value=\"${pageNum}\" />\n" +
"<input type=\"hidden\" name=\"numPerPage\" value=\"${numPerPage}\" />\n" +
"<input type=\"hidden\" name=\"orderField\" value=\"${orderField}\" />\n" +
"<input type=\"hidden\" name=\"orderDirection\" value=\"${orderDirection}\" />\n" +
"</form>\n" +
"<div class=\"pageContent\">\n" +
"<div class=\"panelBar\">\n" +
"<ul class=\"toolBar\">\n"
);
		// The key field name is used in the toolbar URLs and as each row's target attribute. The
		// {key} placeholder in a URL names the same attribute.
		String keyId = geliOrm.getKeyField(type);
		// Each toolbar button is emitted only when the ORM does not mark the entity as barred from
		// that operation (create, delete or update).
		if (!geliOrm.isTypeNotCreate(type)) {
			buf.append("<li><a class=\"add\" href=\"${ctx}/admin/");
			buf.append(domain.toLowerCase());
			buf.append("/create.do\" target=\"navTab\" title=\"添加");
			buf.append(geliOrm.getEntityLabel(type));
			buf.append("\"><span>添加</span></a></li>\n");
		}
		if (!geliOrm.isTypeNotDelete(type)) {
			buf.append("<li><a class=\"delete\" href=\"${ctx}/admin/");
			buf.append(domain.toLowerCase());
			// Produces e.g. delete.do?userId={userId} for key field "userId". The braces are
			// literal output, and the name inside them matches the row target attribute written
			// further down.
			buf.append("/delete.do?").append(keyId).append("={").append(keyId);
			buf.append("}\" target=\"ajaxTodo\" title=\"确定要删除吗?\"><span>删除</span></a></li>\n");
		}
		if (!geliOrm.isTypeNotUpdate(type)) {
			buf.append("<li><a class=\"edit\" href=\"${ctx}/admin/");
			buf.append(domain.toLowerCase());
			buf.append("/update.do?").append(keyId).append("={").append(keyId);
			buf.append("}\" target=\"navTab\" title=\"修改");
			buf.append(geliOrm.getEntityLabel(type));
			buf.append("\"><span>修改</span></a></li><li class=\"line\">line</li>");
		}
		buf.append("</ul>\n");
		buf.append("</div>\n");
buf.append("<table class=\"table\" style=\"width: 100%\" layoutH=\"75\">\n");
	buf.append("<thead>\n<tr>\n");
	// One sortable header per field. The EL class expression adds the current orderDirection only
	// on the header whose field equals orderField.
	List<String> fieldList = geliOrm.getFieldList(type);
	for (String field : fieldList) {
		String label = geliOrm.getLabelByField(type, field);
		buf.append("<th ").append("orderField=\"").append(field).append("\"");
                buf.append(" class=\"${orderField=='").append(field);
		buf.append("\' ? orderDirection : ''}\"");
		buf.append(">").append(label).append("</th>\n");
	}
	buf.append("</tr>\n</thead>\n");
buf.append("<tbody>\n");
                
// The loop variable is named entity because the cell EL below reads entity.
buf.append("<c:forEach var=\"entity\" items=\"${list}\">\n");
	// Each row carries its object id in rel, under the key field name given in target.
	buf.append("<tr target=\"").append(keyId).append("\" rel=\"${geli:oid(entity)}\">\n");
	// One cell per field getter, each shown through geli:display. The cells follow the getter list
	// order, while the headers follow getFieldList.
	List<ValueGetter> fieldGetterList = geliOrm.getFieldGetterList(type);
	for (ValueGetter getter : fieldGetterList) {
		buf.append("<td>");
		buf.append("${geli:display(entity,'").append(getter.getFieldName()).append("')}");
		buf.append("</td>\n");
	}
	buf.append("</tr>\n");
buf.append("</c:forEach>\n");

buf.append("</tbody>\n</table>\n</div>\n");
                buf.append("<div class=\"panelBar\">\n");
                buf.append("<div class=\"pages\">\n");
                buf.append("<select class=\"combox\" name=\"numPerPage\" onchange=\"navTabPageBreak({numPerPage:this.value})\">");
                // One option per configured page size. With the defaults this gives 20, 50, 100
                // and 200, and the EL marks the option equal to the current numPerPage as
                // selected. The generated handler's default of 20 matches the first default
                // option.
                for (int i: numPerPages) {
                    buf.append("<option ${numPerPage == ").append(i).append(" ? \"selected \" : \"\"}").append("value=\"").append(i).append("\">").append(i).append("</option>");
                }
                buf.append("</select>");
                buf.append("<span>共 ${total} 条</span>\n");
                buf.append("</div>\n");
                buf.append("<div class=\"pagination\" targetType=\"navTab\" totalCount=\"${total}\" numPerPage=\"${numPerPage}\" pageNumShown=\"10\" currentPage=\"${pageNum}\"></div>\n");
                buf.append("</div>\n");
              buf.append("</textarea>");
              buf.append("</div>");
	      buf.append("</div>");
        buf.append("<div class=\"panel\">\n");
	// The select.jsp template has the same structure as list.jsp but is set up for a dialog. The
	// pagerForm names select.do explicitly as its action.
	buf.append("<h1>JSP: WEB-INF/jsp/admin/").append(domain.toLowerCase()).append("/select.jsp</h1>\n");
	buf.append("<div class=\"pageFormContent\"><form>");
	buf.append("<textarea name=\"controller\" class=\"textInput\" rows=\"10\" cols=\"150\">");
buf.append("<%@page contentType=\"text/html; charset=UTF-8\" session=\"false\" \n" +
"%><%@include  file=\"/WEB-INF/jspf/import.jspf\"\n" +
"%>").append(
"<form id=\"pagerForm\" action=\"${ctx}/admin/")
.append(domain.toLowerCase())
.append("/select.do\" method=\"get\">\n" +
"<input type=\"hidden\" name=\"_p\" value=\"${_p}\" />\n" +
"<input type=\"hidden\" name=\"pageNum\" value=\"${pageNum}\" />\n" +
"<input type=\"hidden\" name=\"numPerPage\" value=\"${numPerPage}\" />\n" +
"<input type=\"hidden\" name=\"orderField\" value=\"${orderField}\" />\n" +
"<input type=\"hidden\" name=\"orderDirection\" value=\"${orderDirection}\" />\n" +
"</form>\n" +
"<div class=\"pageContent\">\n" +
"<div class=\"panelBar\">\n" +
"<ul class=\"toolBar\">\n"
);
		// The clear button returns an empty key and an empty display value to the lookup that
		// opened the dialog.
		buf.append("<li><a class=\"delete\" href=\"javascript:$.bringBack({");
		buf.append(keyId).append(":'',display:''});\"><span>清空</span></a></li>");
		buf.append("</ul>\n");
		buf.append("</div>\n");
// The table is marked targetType dialog, whereas the list table has no such attribute.
buf.append("<table class=\"table\"  targetType=\"dialog\" style=\"width: 100%\" layoutH=\"75\">\n");
	buf.append("<thead><tr>\n");
	fieldList = geliOrm.getFieldList(type);
	for (String field : fieldList) {
		String label = geliOrm.getLabelByField(type, field);
		buf.append("<th ").append("orderField=\"").append(field).append("\"");
                buf.append(" class=\"${orderField=='").append(field);
		buf.append("\' ? orderDirection : ''}\"");
		buf.append(">").append(label).append("</th>\n");
	}
	// An extra last column holds the per-row pick link.
	buf.append("<th>查找带回</th>\n");
	buf.append("</tr>\n</thead>\n");
buf.append("<tbody>\n");
buf.append("<c:forEach var=\"entity\" items=\"${list}\">\n");
	buf.append("<tr target=\"").append(keyId).append("\" rel=\"${geli:oid(entity)}\">\n");
	fieldGetterList = geliOrm.getFieldGetterList(type);
	for (ValueGetter getter : fieldGetterList) {
		buf.append("<td>");
		buf.append("${geli:display(entity,'").append(getter.getFieldName()).append("')}");
		buf.append("</td>\n");
	}
	
	// The pick link returns the row's key value under the key field name, together with
	// geli:display(entity, '_') as the display value. These two values pair with the key and
	// display inputs generated in detail.jsp.
	buf.append("<td><a class=\"btnSelect\" href=\"javascript:$.bringBack({");
	buf.append(keyId);
	buf.append(":\'${entity.").append(keyId).append("}\',");
	buf.append("display:\'${geli:display(entity, '_')}\'");
	buf.append("})\" title=\"查找带回\">选择</a></td>\n");
	buf.append("</tr>\n");
buf.append("</c:forEach>\n");
buf.append("</tbody>\n</table>\n</div>\n");
                buf.append("<div class=\"panelBar\">\n");
                buf.append("<div class=\"pages\">\n");
                // Uses dialogPageBreak instead of navTabPageBreak because this page is shown in a
                // dialog.
                buf.append("<select class=\"combox\" name=\"numPerPage\" onchange=\"dialogPageBreak({numPerPage:this.value})\">");
                for (int i: numPerPages) {
                    buf.append("<option ${numPerPage == ").append(i).append(" ? \"selected \" : \"\"}").append("value=\"").append(i).append("\">").append(i).append("</option>");
                }
                buf.append("</select>");
                buf.append("<span>共 ${total} 条</span>\n");
                buf.append("</div>\n");
                
                buf.append("<div class=\"pagination\" targetType=\"dialog\" totalCount=\"${total}\" numPerPage=\"${numPerPage}\" pageNumShown=\"10\" currentPage=\"${pageNum}\"></div>\n");
                buf.append("</div>\n");
              buf.append("</textarea>");
              buf.append("</div>");
	      buf.append("</div>");
		
		buf.append("<div class=\"panel\">");
		// The detail.jsp template, a single form shared by create and update.
		buf.append("<h1>JSP: WEB-INF/jsp/admin/").append(domain.toLowerCase()).append("/detail.jsp</h1>");
		buf.append("<div class=\"pageFormContent\"><form>");
		buf.append("<textarea name=\"controller\" class=\"textInput\" rows=\"10\" cols=\"150\">");
// The action is ${method}.do. Only when method is "update" does it append the key from the current
// request, e.g. update.do?id=${param.id} for key field "id". That is how the POST update handler
// gets the id.
buf.append("<%@page contentType=\"text/html; charset=UTF-8\" session=\"false\" \n" +
"%><%@include  file=\"/WEB-INF/jspf/import.jspf\"\n" +
"%>").append(
"<div class=\"pageContent\">\n" +
"<form method=\"post\" action=\"${ctx}/admin/").append(domain.toLowerCase())
.append("/${method}.do<c:if test=\"${method=='update'}\">").append('?')
.append(keyId).append("=${param.").append(keyId).append('}').append("</c:if>\" ");

		buf.append("class=\"pageForm required-validate\" onsubmit=\"return validateCallback(this, navTabAjaxDone);\">\n" +
"<div class=\"pageFormContent\" layoutH=\"56\">\n");
		// Emits one labelled input per field setter. "<input " is appended up front, and each
		// branch below either completes it or removes it.
		List<ValueSetter> fieldSetterList = geliOrm.getFieldSetterList(type);
		for (ValueSetter setter : fieldSetterList) {			
			String field = setter.getFieldName();
			String label = geliOrm.getLabelByField(type, field);
			buf.append("<p>\n");
			buf.append("<label>");
			buf.append(label).append(": ");
			buf.append("</label>");
			buf.append("<input ");
			// A non-null field path marks a field that refers to another object. A Select
			// reference becomes a drop-down, and any other reference becomes a lookup.
			if (setter.getFieldPath() != null) {
				if (setter.getGetter().getReferType() == Select.class) {
					int len = buf.length();
					// Removes exactly the 7 characters "<input " appended just above. The buffer
					// must end with that string here, so changing that earlier line means changing
					// this count.
					buf.delete(len-7, len); //"<input ".length()
					// Editable fields get a combox filled by geli:select_options. Fields where
					// geli:not_oper is true get only a read-only input.
					buf.append("<c:if test=\"${! geli:not_oper('").append(field).append("')}\">");
					buf.append("<select class=\"combox\" name=\"");
					buf.append(field).append("\">\n");
					buf.append("${geli:select_options(entity.").append(setter.getFieldName()).append(", '") 
					   .append(setter.getFieldPath()).append("')}");
					buf.append("</select>");
					buf.append("</c:if>");
					buf.append("<c:if test=\"${geli:not_oper('").append(field).append("')}\">");
					buf.append("<input readonly='readonly' value=\"${entity.").append(field).append("}\">");
					buf.append("</c:if>");
				} else {
					// The field path must contain a dot. For "user.id", g is "user", the lookup
					// group name. With no dot, indexOf returns -1 and substring throws
					// StringIndexOutOfBoundsException.
					String fp = setter.getFieldPath();
					int p = fp.indexOf('.');
					String g = fp.substring(0, p);
					// A hidden input submits the key under the full field path, and a read-only
					// g.display input shows the text. The button opens the referenced entity's
					// generated select.do in the same lookup group.
					buf.append("type=\"hidden\" ");
					buf.append("value=\"${entity.").append(field).append("}\"");
					buf.append("name=\"").append(setter.getFieldPath()).append("\" />\n");
					buf.append("<input class=\"textInput\" readonly='readonly' name=\"").append(g);
					buf.append(".display\" lookupGroup=\"").append(g).append("\" value=\"${geli:display(entity, '");
					buf.append(field).append("')}\" />\n");
						buf.append("<c:if test=\"${!geli:not_oper('").append(field).append("')}\">");
					buf.append("<a class=\"btnLook\" href=\"${ctx}/admin/");
					buf.append(setter.getGetter().getReferType().getSimpleName().toLowerCase());
					buf.append("/select.do\" lookupGroup=\"").append(g).append("\">选择");
					buf.append(label).append("</a>\n");
						buf.append("</c:if>");
				}
			} else if (setter.getFieldType() == Date.class) {
				buf.append("class=\"");
				buf.append("${geli:not_oper('").append(field).append("') ? '' : 'date'} ");
				buf.append("textInput\" ");
				buf.append("${geli:not_oper('").append(field).append("') ? 'readonly=\"readonly\"' : ''} ");
				buf.append("dateFmt=\"yyyy-MM-dd HH:mm:ss\" ");
				buf.append("value=\"<fmt:formatDate value='${entity.").append(field)
				   .append("}' pattern='yyyy-MM-dd HH:mm:ss'/>\" ");
				buf.append("name=\"").append(field).append("\" />\n");
				buf.append("<c:if test=\"${!geli:not_oper('").append(field).append("')}\">");
				buf.append("<a class=\"inputDateButton\" href=\"javascript:;\">select</a>\n");
				buf.append("</c:if>");
			} else if (setter.getFieldType() == boolean.class) {
				buf.append("type=\"hidden\" ");
				buf.append("value=\"${entity.").append(field).append("}\" ");
				buf.append("name=\"").append(field).append("\" ");
				buf.append("id=\"").append(field).append("\" />");
				
				buf.append("<input type=\"checkbox\" ");
				buf.append("${geli:not_oper('").append(field).append("') ? 'readonly=\"readonly\"' : ''} ");
				buf.append("${entity.").append(field).append(" ? 'checked=\"true\"' : ''} ");
				buf.append("<c:if test=\"${!geli:not_oper('").append(field).append("')}\">");
				buf.append("onclick=\"document.getElementById('").append(field).append("').value=this.checked;\" ");
				buf.append("</c:if>");
				buf.append("/>");
			} else {
				buf.append("class=\"textInput\" ");
				buf.append("${geli:not_oper('").append(field).append("') ? 'readonly=\"readonly\"' : ''} ");
				buf.append("value=\"${geli:display(entity, '").append(field).append("')}\" ");
				buf.append("name=\"").append(field).append("\" />\n");
			}
			buf.append("</p>\n");
		}
// Save submits the form through validateCallback; cancel uses the close class.
buf.append("</div>\n" +
"<div class=\"formBar\">\n" +
"<ul>\n" +
"<li>\n" +
"<div class=\"buttonActive\">\n" +
"<div class=\"buttonContent\"><button type=\"submit\">保存</button></div>\n" +
"</div>\n" +
"</li>\n" +
"<li>\n" +
"<div class=\"button\">\n" +
"<div class=\"buttonContent\"><button type=\"button\" class=\"close\">取消</button></div>\n" +
"</div>\n" +
"</li>\n" +
"</ul>\n" +
"</div>\n");
		buf.append("</form>\n");
		buf.append("</div>\n");
		buf.append("</textarea>");
		buf.append("</div>");
		buf.append("</div>");
                
		// Closes the outer pageContent div opened at the top of this method.
		buf.append("</div>");
		
		// As in listDomain, the encoding must be set before getWriter is called, and null means
		// the response has already been written.
		resp.setCharacterEncoding("UTF-8");
		resp.setHeader("Content-Type", "text/html; charset=UTF-8");
		resp.getWriter().println(buf.toString());
		return null;
    }
	
	/**
	 * Creates the entity's table when it cannot be queried, or else adds whatever columns the
	 * table lacks, then reports the result as JSON.
	 */
	@RequestMapping(value="/gelitool/synctable.do", method = RequestMethod.POST)
	public String syncTable(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		Env env = EnvUtils.getEnv();
		// The simple name is derived from the full class name the same way as in code.do, e.g.
		// "a.b.User" gives "User", which is looked up as "USER".
		String fullName = env.param("domain");
		String domain = fullName.substring(fullName.lastIndexOf('.')+1);
		Class type = geliOrm.getEntityType(domain.toUpperCase());
		String tableName = geliOrm.getTableName(type);
		JdbcTemplate jdbcTemplate = EnvUtils.getEnv().getJdbcTemplate();
		// -1 means the table does not exist yet
		int c = -1;
		// Any DataAccessException, whatever its cause, leaves c at -1 and leads to the create
		// branch. A table that exists gives a count of 0 or more.
		try {
			c = jdbcTemplate.queryForInt("select count(*) from " + tableName);
		} catch (DataAccessException e) {
		}
		// This message is sent when the table exists and syncTableSql returns null.
		String action = "经检查不需要同步。";
		if (c == -1) {
			// Creates the table with the same "gl_" prefix and "mysql" dialect that code.do uses
			// to display the DDL.
			String sql = Class2Table.getTableSql(type, "gl_", "mysql");
			jdbcTemplate.execute(sql);
			action = "操作成功。<br/>创建表: " + tableName;
		} else {
			// A raw connection is used only to read the column names. The false condition 1 > 2
			// returns no rows but still yields the result set metadata.
			Connection con = EnvUtils.getEnv().getJdbcTemplate().getDataSource().getConnection();
			Statement stmt = con.createStatement();
			ResultSet rs = stmt.executeQuery("select * from " + tableName + " where 1 > 2");
			ResultSetMetaData rsmd = rs.getMetaData();
			List<String> fieldList = new ArrayList<String>();
			// JDBC column indexes start at 1, so the loop runs from 1 up to getColumnCount
			// inclusive.
			for (int i=1; i<= rsmd.getColumnCount(); i++) {
				String fieldName = rsmd.getColumnName(i);
				fieldList.add(fieldName);
			}
			// Closed in reverse order of opening: result set, statement, connection. These closes
			// are reached only when the steps before them do not throw.
			rs.close();
			stmt.close();
			con.close();
			// Compares the entity against the existing column names and returns the SQL for what
			// needs adding, or null when nothing is missing. The SQL that runs is also echoed in
			// the message.
			String sql = Class2Table.syncTableSql(type, tableName, "mysql", geliOrm, fieldList);
			if (sql != null) {
				jdbcTemplate.execute(sql);
				action = "操作成功。<br/>增加字段: " + sql;
			}
		}
		resp.setCharacterEncoding("UTF-8");
		// Every path that reaches this line answers statusCode 200. Exceptions from execute or
		// from the metadata query propagate instead of being reported here.
		resp.getWriter().println(new JSONBuilder().put("statusCode", 200).put("message", action).toString());
		return null;
	}
    
}
