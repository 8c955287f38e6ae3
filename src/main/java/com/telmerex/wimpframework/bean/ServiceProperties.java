/*
 * Holds string key/value parameters in a Hashtable and adds typed, forgiving readers on top of it.
 * Entries arrive either by copying another table or by walking JSON objects; when a JSON key is
 * already present, its value is joined onto the existing one with a comma. The readers return
 * null, 0 or a caller default for a missing key, and 0 for a value that does not parse as a
 * number.
 */
package com.telmerex.wimpframework.bean;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * 服务属性类，基于Hashtable
 */
public class ServiceProperties extends Hashtable<String, String> implements Serializable {
	private static final long serialVersionUID = 1L;

	public ServiceProperties() {
		// Starts with room for ten entries; the table grows as needed.
		super(10);
	}

	/**
	 * @param container
	 *            构造时，从一个属性类添加属性
	 */
	public ServiceProperties(ServiceProperties container) {
		super(10);
		this.addProperty(container);
	}

	/**
	 * @param container
	 *            构造时，从一个Hashtable中构造
	 */
	public ServiceProperties(Hashtable<String, String> container) {
		super(10);
		this.addProperty(container);
	}

	/**
	 * 利用JSONObject添加属性,如果有重复数据,在原有字符串中加入","分隔
	 * 
	 * @param json
	 */
	public void addProperty(JSONObject json) {
		if(json != null) {
			@SuppressWarnings("unchecked")
			Iterator<String> it = json.keys();
			while(it.hasNext()) {
				String key = it.next();
				// A repeated key keeps both values, so an existing "a" plus a JSON value "b"
				// becomes "a,b"; the existing value passes through getString first, so it is
				// trimmed.
				if(containsKey(key)) {
					String obj = getString(key);
					addProperty(key, obj + "," + json.getString(key));
				} else {
					addProperty(key, json.getString(key));
				}
			}
		}
	}

	/**
	 * @param key
	 *            属性名称
	 * @param value
	 *            设定属性值
	 */
	public void addProperty(String key, String value) {
		// Hashtable.put throws NullPointerException for a null key or value, so callers must pass
		// both.
		this.put(key, value);
	}

	/**
	 * 利用JSONArray添加属性
	 * 
	 * @param jsonArray
	 */
	public void addProperty(JSONArray jsonArray) {
		if(jsonArray != null) {
			// Elements that are not JSON objects are skipped; each JSON object merges through the
			// comma-joining overload.
			for (Object object : jsonArray) {
				if(object instanceof JSONObject) {
					addProperty((JSONObject) object);
				}
			}
		}
	}

	/**
	 * 利用Hashtable添加属性
	 * 
	 * @param importProp
	 */
	public void addProperty(Hashtable<String, String> importProp) {
		if(importProp != null) {
			// Unlike the JSON overloads, putAll overwrites the value of a key already present
			// instead of joining it.
			putAll(importProp);
		}
	}

	/**
	 * 利用ServiceProperties添加属性
	 * 
	 * @param importProp
	 */
	public void addProperty(ServiceProperties importProp) {
		if(importProp != null) {
			putAll(importProp);
		}
	}

	/**
	 * 清除所有属性对象
	 */
	public void clear() {
		super.clear();
	}

	/**
	 * 返回所有属性名称数组
	 * 
	 * @return 属性名称数组,没有属性时为null
	 */
	public String[] getKeys() {
		// Returns null, not an empty array, when there are no entries; the key order follows the
		// table's enumeration and is not sorted.
		String[] names = null;
		if(getSize() > 0) {
			int i = 0;
			names = new String[getSize()];
			for (Enumeration<String> enumeration = keys(); enumeration.hasMoreElements(); i++) {
				names[i] = enumeration.nextElement();
			}

			return names;
		} else {
			return names;
		}
	}

	/**
	 * @param name
	 *            属性名称
	 * @return 获得属性值
	 */
	public Object getProperty(String name) {
		return get(name);
	}

	/**
	 * @return 返回属性集的大小
	 */
	public int getSize() {
		return size();
	}

	/**
	 * 删除属性集
	 */
	public void removeProperties() {
		if(getSize() > 0) {
			for (Enumeration<String> enumeration = keys(); enumeration.hasMoreElements(); removeProperty(enumeration.nextElement()));
		}
	}

	/**
	 * 删除指定的属性对象
	 * 
	 * @param key
	 */
	public void removeProperty(Object key) {
		remove(key);
	}

	/**
	 * @return 以 String 返回属性对象,默认会加以trim
	 */
	public String getString(String key) {
		Object obj = this.get(key);
		if(obj == null) {
			return null;
		}
		// A missing key gives null and a present one is trimmed, so " 5 " reads as "5" and an
		// all-space value reads as an empty string.
		return StringUtils.trimToEmpty(obj.toString());
	}

	/**
	 * @return 以 int 返回属性对象
	 */
	public int getInt(String key) {
		Object obj = this.get(key);
		if(obj == null) {
			return 0;
		}
		// NumberUtils.toInt yields 0 for text that is not an integer, so "12a" reads as 0.
		return NumberUtils.toInt(obj.toString());
	}

	/**
	 * @return 以 int 返回属性对象，有默认值
	 */
	public int getInt(String key, int defaultValue) {
		Object obj = this.get(key);
		if(obj == null) {
			return defaultValue;
		}
		// The default applies only when the key is absent; a present value that fails to parse
		// still gives 0, so "abc" with default 7 returns 0.
		return NumberUtils.toInt(obj.toString());
	}

	/**
	 * @return 以 long 返回属性对象
	 */
	public long getLong(String key) {
		Object obj = this.get(key);
		if(obj == null) {
			return 0L;
		}
		return NumberUtils.toLong(obj.toString());
	}

	/**
	 * @return 以 long 返回属性对象，有默认值
	 */
	public long getLong(String key, long defaultValue) {
		Object obj = this.get(key);
		if(obj == null) {
			return defaultValue;
		}
		return NumberUtils.toLong(obj.toString());
	}
}
