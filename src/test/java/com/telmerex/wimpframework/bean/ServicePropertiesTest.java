/*
 * Checks how ServiceProperties and WebContext merge JSON input and read typed values from it.
 */
package com.telmerex.wimpframework.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telmerex.wimpframework.context.WebContext;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

public class ServicePropertiesTest {

	@Test
	public void mergesJsonAndReadsTypedValues() {
		ServiceProperties properties = new ServiceProperties();
		properties.addProperty(JSONObject.fromObject("{\"A\":\" 1 \",\"N\":\"42\"}"));
		properties.addProperty(JSONArray.fromObject("[{\"A\":\"2\"},{\"L\":\"9000000000\"}]"));
		// Values for the same key from several sources are joined with a comma in the order added,
		// and the spaces around 1 are trimmed.
		assertEquals("1,2", properties.getString("A"));
		assertNull(properties.getString("MISSING"));
		assertEquals(42, properties.getInt("N"));
		// For a missing key, numbers give 0 or the given default, but getString gives null.
		assertEquals(0, properties.getInt("MISSING"));
		assertEquals(7, properties.getInt("MISSING", 7));
		// 9000000000 exceeds the int range, so it needs getLong.
		assertEquals(9000000000L, properties.getLong("L"));
		assertEquals(5L, properties.getLong("MISSING", 5L));
	}

	@Test
	public void webContextMergesJsonArray() {
		WebContext context = new WebContext();
		context.put(JSONArray.fromObject("[{\"A\":\"1\"},{\"A\":\"2\",\"N\":\"3\"}]"));
		assertEquals("1,2", context.getString("A"));
		assertEquals(3, context.getInt("N"));
		// Unlike ServiceProperties, WebContext answers an empty string for a missing key.
		assertEquals("", context.getString("MISSING"));
	}
}
