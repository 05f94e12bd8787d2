/*
 * Helpers for rendering entity fields in pages. They look up beans from the current Env, read
 * field values through GeliOrm getters, and turn dates, references, select keys and plain values
 * into display text or HTML option lists. format is the core that display relies on, and escapeXml
 * escapes text placed into markup. notOper reads the request attributes domain_clazz and method to
 * decide whether a field may be edited. The remaining helpers turn a validation JSON message into
 * an HTML list and pass through only known sort directions.
 */
package org.ralberex.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Map;

import org.ralberex.auth.GeliResourceProvider;
import org.ralberex.auth.entity.GeliResource;
import org.ralberex.dao.GeliOrm;
import org.ralberex.dao.GeliUtils;
import org.ralberex.dao.Select;
import org.ralberex.dao.ValueGetter;
import org.ralberex.dao.ValueSetter;
import org.springframework.dao.EmptyResultDataAccessException;

public class GeliFunctions {

	public static Object oid(Object o) {
		return GeliUtils.getOrm().getObjectId(o);
	}
	
	public static String display(Object obj, String fieldName) {
		Env env = EnvUtils.getEnv();
		if (obj == null) {
			return "";
		}
		GeliOrm geliOrm = env.getBean(GeliOrm.class);
		// When the class has no getter for the field name, the whole object's display text is
		// shown instead.
		ValueGetter getter = geliOrm.getFieldGetter(obj.getClass(), fieldName);
		if (null != getter) {
			return format(getter, obj).toString();
		} else {
			return escapeXml(geliOrm.getDisplay(obj));
		}
	}
	
	public static String selectOptions(Object fieldValue, String selectKey) {
		Env env = EnvUtils.getEnv();
		Select select = env.getBean(Select.class);
		Map<String, String> selectMap = select.select(selectKey);
		if (selectMap == null || selectMap.isEmpty()) {
			return "";
		}
		StringBuilder buf = new StringBuilder();
		for (Map.Entry<String, String> entry : selectMap.entrySet()) {
			buf.append("<option value=\"").append(entry.getKey()).append('"');
			// Keys are compared as strings, so a fieldValue of 3 selects the option keyed "3", and
			// a null fieldValue matches only a key spelled "null".
			if (entry.getKey().equals(String.valueOf(fieldValue))) {
				buf.append(" selected");
			}
			buf.append('>');
			buf.append(entry.getValue().toString()).append("</option>\n");
		}
		return buf.toString();
	}
	
	
	public static Boolean notOper(String fieldName) {
		Env env = EnvUtils.getEnv();
		Class domain = (Class) env.getRequest().getAttribute("domain_clazz");
		String method = (String) env.getRequest().getAttribute("method");
		GeliOrm geliOrm = env.getBean(GeliOrm.class);
		// A key field whose type is not String always counts as not operable, whatever the method;
		// other fields follow the create or update rules, and any other method gives false.
		if (fieldName.equals(geliOrm.getKeyField(domain))) {
			ValueSetter setter = geliOrm.getFieldSetter(domain, fieldName);
			if (setter.getFieldType() != String.class) {
				return true;
			}
		}
		if ("create".equals(method)) {
			return geliOrm.isFieldNotCreate(domain, fieldName);
		} else if ("update".equals(method)) {
			return geliOrm.isFieldNotUpdate(domain, fieldName);
		}
		return false;
	}
	
	/**
	 * 格式化字段
	 */
	public static Object format(ValueGetter getter, Object entity) {
		if (getter.getMethod().getReturnType() == Date.class) {
			Date v = (Date) getter.get(entity);
			if (v != null) {
				return EnvUtils.getEnv().formatDatetime(v);
			} else {
				return "";
			}
		} else if (getter.getReferType() != null) { //字段引用其他实体，需要查询refered实体使用主键进行显示
			Object id = getter.get(entity);
			if (id == null) {
				return "";
			}
			// A Long id of 0 is treated as no reference and shown as empty.
			if ((id.getClass() == long.class || id.getClass() == Long.class) && (Long)id == 0) {
				return "";
			}
			Class type = getter.getReferType();
			try {
				if (type == GeliResource.class) {
					// The id "root" resolves to the built-in root resource without asking the
					// provider.
					if ("root".equals(id)) {
						return GeliResource.RootResource.getName();
					}
					return escapeXml(EnvUtils.getEnv().getBean(GeliResourceProvider.class).getResource((String) id).getName());
				} else {
					if (type == Select.class) {
						// Select references are mapped through the field path and raw value rather
						// than loaded as entities.
						return EnvUtils.getEnv().getBean(Select.class).map(getter.getFieldPath(), getter.get(entity));
					}
					Object ref = GeliUtils.getDao().find(type, id);
					return escapeXml(EnvUtils.getEnv().getBean(GeliOrm.class).getDisplay(ref));
				}
			} catch (EmptyResultDataAccessException ex) {
				return "";
			}
		} else {
			Object v = getter.get(entity);
			if (getter.getMethod().getReturnType() == boolean.class) {
				return ((Boolean)v).booleanValue() ? "\u951f\u65a4\u62f7" : "\u951f\u65a4\u62f7";
			} else {
				return v == null ? "" : escapeXml(v);
			}
		}
	}
	
	
	/**
	 * 转义字符串中的Xml必须转义的字符，如<, ", >等
	 */
	public static String escapeXml(Object value) {
		if (value == null) {
			return "";
		}
		StringBuilder buf = new StringBuilder();
		// Only values whose class is exactly String are escaped character by character, so a<"b>
		// becomes a&lt;&quot;b&gt;; values of any other type are appended through their toString
		// unchanged.
		if (value.getClass() == String.class) {
			String v = (String) value;
			int c = v.length();
			for (int i = 0; i < c; i++) {
				char ch = v.charAt(i);
				switch (ch) {
				case '<':
					buf.append("&lt;");
					break;
				case '>':
					buf.append("&gt;");
					break;
				case '"':
					buf.append("&quot;");
					break;
				default:
					buf.append(ch);
				}
			}
		} else {
			buf.append(value);
		}
		return buf.toString();
	}
	
	
	public static String fmtValidateErrorMessage(String jsonMsg) {
		StringBuilder buf = new StringBuilder();
		// Expects an object holding an errors array whose items have label and message; two errors
		// give a header line with the count 2, then lines numbered "1. " and "2. ".
		JSONObject json = JSON.parseObject(jsonMsg);
		JSONArray errors = json.getJSONArray("errors");
		buf.append("数据验证错误，共").append(errors.size()).append("个字段有错误：<br/>");
		int c = errors.size();
		for (int i=0; i<c; i++) {
			JSONObject err = errors.getJSONObject(i);
			buf.append(i+1).append(". ").append(err.get("label")).append(err.get("message")).append("</br>");
		}
		return buf.toString();
	}

	public static String orderDirection(String direction) {
		// Only the exact lowercase values asc and desc pass through; anything else, including
		// null, gives an empty string.
		if ("asc".equals(direction) || "desc".equals(direction)) {
			return direction;
		}
		return "";
	}
}
