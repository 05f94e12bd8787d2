/*
 * Fluent wrapper over a fastjson JSONObject; passing true makes it ordered, so output keeps put
 * order.
 */
package org.ralberex.webmvc;

import com.alibaba.fastjson.JSONObject;

/**
 * 按put的顺序生成JSON对象
 */
public class JSONBuilder {

	private final JSONObject json = new JSONObject(true);

	public JSONBuilder put(String key, Object value) {
		json.put(key, value);
		return this;
	}

	@Override
	public String toString() {
		return json.toJSONString();
	}
}
