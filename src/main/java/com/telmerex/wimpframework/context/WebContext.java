/*
 * Request parameter map that can be filled from JSON objects or arrays, joining the values of a
 * repeated key with commas, and read back as trimmed text or an int.
 */
package com.telmerex.wimpframework.context;

import java.util.HashMap;
import java.util.Iterator;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * WEB请求通用参数类
 */

public final class WebContext extends HashMap<String, String> {
	private static final long serialVersionUID = 8194786337429981558L;

	public void put(JSONObject json) {
		if (json != null)
			for (Iterator<String> it = json.keys(); it.hasNext();) {
				String key = it.next();
				if (containsKey(key)) {
					String obj = getString(key);
					put(key, obj + "," + json.getString(key));
				} else {
					put(key, json.getString(key));
				}
			}
		else {
			// A null object is rejected with an exception, while the array overload silently
			// ignores a null array.
			throw new RuntimeException("json is null");
		}
	}

	public void put(JSONArray jsonArray) {
		if (jsonArray != null)
			for (Object object : jsonArray) {
				if (object instanceof JSONObject) {
					put((JSONObject) object);
				}
			}
	}

	public String getString(String key) {
		// A missing key reads as an empty string here, not as null.
		return StringUtils.trimToEmpty(get(key));
	}

	public int getInt(String key) {
		Object obj = this.get(key);
		if (obj == null) {
			return 0;
		}
		return NumberUtils.toInt(obj.toString());
	}

}
