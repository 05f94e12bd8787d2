/*
 * Maps a select key and a value to display text from configured lists.
 */
package org.ralberex.dao;

import java.util.Map;

/**
 * 选择列表，由Spring配置给出：key对应一个有序的值到文字的map；也是@Refer选择列表的类型
 */
public class Select {

	private Map<String, Map<String, String>> selects;

	public void setSelects(Map<String, Map<String, String>> selects) {
		this.selects = selects;
	}

	public Map<String, String> select(String key) {
		return selects.get(key);
	}

	public String map(String key, Object value) {
		// select(key) must exist; the value is matched by its string form, so 1 and "1" find the
		// same entry, and an unknown value gives an empty string.
		String text = select(key).get(String.valueOf(value));
		return text == null ? "" : text;
	}
}
