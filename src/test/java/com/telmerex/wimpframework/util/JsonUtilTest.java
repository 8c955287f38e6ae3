/*
 * Exercises the conversions JsonUtil makes between beans, ServiceProperties and JSON, its page
 * arithmetic and its paging call found by name, plus DateUtil round trips. Item supplies fields of
 * several types whose camel-case names map to upper-case underscore keys. ItemQuery offers a count
 * method and a list method over three fixed items for queryForList to find by name.
 */
package com.telmerex.wimpframework.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.telmerex.wimpframework.bean.BaseBean;
import com.telmerex.wimpframework.bean.ServiceProperties;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

public class JsonUtilTest {

	public static class Item extends BaseBean {
		private int age;
		private String makeOrder;
		private Integer count;
		private Date createTime;
		private String orderField;
		private boolean active;

		public int getAge() { return age; }
		public String getMakeOrder() { return makeOrder; }
		public Integer getCount() { return count; }
		public Date getCreateTime() { return createTime; }
		public String getOrderField() { return orderField; }
		public boolean isActive() { return active; }
	}

	/** 提供分页查询的对象: 共三条记录 */
	public static class ItemQuery {
		/**
		 * Three items with 2 rows per page give two pages.
		 */
		private final List<Item> items = Arrays.asList(new Item(), new Item(), new Item());

		public Integer itemsCount(Item filter) {
			return items.size();
		}

		public List<Item> items(Item filter, int startRow, int rows) {
			// The end index is clamped to the list size, so a last page may be short.
			return items.subList(startRow, Math.min(startRow + rows, items.size()));
		}
	}

	@Test
	public void beanToJson() {
		Item item = new Item();
		// The spaces are trimmed in the JSON.
		item.makeOrder = " m ";
		item.createTime = DateUtil.parseDate("2024-01-02 03:04");
		item.setSerializableId(5);
		JSONObject json = JsonUtil.getJSONObjectFromBean(item);
		assertEquals("m", json.get("MAKE_ORDER"));
		// A null Integer becomes an empty string, and a false boolean becomes the text false.
		assertEquals("", json.get("COUNT"));
		// Dates are written as yyyy-MM-dd HH:mm.
		assertEquals("2024-01-02 03:04", json.get("CREATE_TIME"));
		assertEquals("false", json.get("ACTIVE"));
		// The serializable id set through BaseBean is left out of the JSON.
		assertFalse(json.containsKey("SERIALIZABLE_ID"));
		// A key list limits the output to those keys only.
		assertEquals(Collections.singleton("MAKE_ORDER"), JsonUtil.getJSONObjectFromBean(item, Arrays.asList("MAKE_ORDER")).keySet());
	}

	@Test
	public void servicePropertiesToBean() {
		ServiceProperties properties = new ServiceProperties();
		properties.addProperty("AGE", "30");
		properties.addProperty("MAKE_ORDER", "m");
		properties.addProperty("COUNT", "12");
		properties.addProperty("CREATE_TIME", "2024-01-02 03:04");
		properties.addProperty("ORDER_FIELD", "name desc");
		Item item = new Item();
		JsonUtil.setObjectFromServiceProperties(properties, item);
		assertEquals(30, item.age);
		assertEquals("m", item.makeOrder);
		assertEquals(Integer.valueOf(12), item.count);
		assertEquals("2024-01-02 03:04", DateUtil.getDateFormatString(item.createTime, "yyyy-MM-dd HH:mm"));
		// ORDER_FIELD gets an order by prefix when it is copied.
		assertEquals("order by name desc", item.orderField);

		properties.addProperty("ORDER_FIELD", "1;drop");
		item = new Item();
		JsonUtil.setObjectFromServiceProperties(properties, item);
		// A value with a semicolon is not copied, and the field stays null.
		assertNull(item.orderField);
	}

	@Test
	public void missingKeyLeavesPrimitiveFieldAndFillsLaterFields() {
		ServiceProperties properties = new ServiceProperties();
		properties.addProperty("MAKE_ORDER", "Bob");
		Item item = new Item();
		item.age = 3;
		JsonUtil.setObjectFromServiceProperties(properties, item);
		// The missing AGE key leaves the preset 3 in place, and copying carries on to later fields
		// such as makeOrder.
		assertEquals(3, item.age);
		assertEquals("Bob", item.makeOrder);
	}

	@Test
	public void namesAndErrors() {
		// Underscore words become camel case; a single word is just lower-cased.
		assertEquals("makeOrder", JsonUtil.convertDbString2JavaString("MAKE_ORDER"));
		assertEquals("name", JsonUtil.convertDbString2JavaString("NAME"));
		JSONObject json = JsonUtil.getJsonError("first");
		JsonUtil.getJsonError("second", json);
		// Passing an existing object replaces its error entry instead of adding a second one.
		assertEquals("{\"error\":\"second\"}", json.toString());
	}

	@Test
	public void pagesRoundUpAndClampToLastPage() {
		JSONObject json = new JSONObject();
		// Page 2 with 10 rows starts at row (2-1)*10 = 10, and 25 rows need ceil(25/10) = 3 pages.
		assertEquals(10, JsonUtil.getJsonByPages(2, 10, 25, json));
		assertEquals(3, json.getJSONObject("page").getInt("pages"));
		// rows in the page object holds the total record count, 25, not the page size.
		assertEquals(25, json.getJSONObject("page").getInt("rows"));
		// Page 5 is past the last page, 3, so it is clamped and the start row is (3-1)*10 = 20.
		assertEquals(20, JsonUtil.getJsonByPages(5, 10, 25, new JSONObject()));
	}

	@Test
	public void queryForListCallsCountAndListMethods() {
		ServiceProperties properties = new ServiceProperties();
		properties.addProperty(Context.ROWS_STR, "2");
		// queryForList calls itemsCount and items on the query object; 3 items at 2 per page make
		// 2 pages, and the first page holds 2 items.
		JSONObject json = JsonUtil.queryForList(properties, new ItemQuery(), "items", new Item());
		assertEquals(2, json.getJSONObject("page").getInt("pages"));
		assertEquals(2, json.getJSONArray("list").size());
	}

	@Test
	public void listIsAlwaysAnArray() {
		ServiceProperties properties = new ServiceProperties();
		properties.addProperty(Context.ROWS_STR, "2");
		properties.addProperty(Context.CURRENT_PAGE_STR, "2");
		// Page 2 starts at row 2, leaving one item.
		assertEquals(1, JsonUtil.queryForList(properties, new ItemQuery(), "items", new Item()).getJSONArray("list").size());
		properties.addProperty(Context.ROWS_STR, "0");
		// With rows 0 the list key still holds an empty array rather than being missing or null.
		assertEquals(new JSONArray(), JsonUtil.queryForList(properties, new ItemQuery(), "items", new Item()).get("list"));
	}

	@Test
	public void jsonObjectOrArrayToMap() {
		JSONObject json = JSONObject.fromObject("{\"o\":{\"A\":\" 1 \"},\"a\":[{\"A\":\"1\"},{\"A\":\"2\",\"B\":\"3\"}]}");
		// The values of an object are trimmed.
		assertEquals("1", JsonUtil.jsonObjectConvertToMap(json, "o").get("A"));
		Map<String, String> merged = JsonUtil.jsonObjectConvertToMap(json, "a");
		// For an array, later elements override earlier ones key by key, so A ends as 2 and B
		// comes from the second element.
		assertEquals("2", merged.get("A"));
		assertEquals("3", merged.get("B"));
		// A key not in the JSON gives null.
		assertNull(JsonUtil.jsonObjectConvertToMap(json, "missing"));
	}

	@Test
	public void dateReadsBackWhatItWrites() {
		Date date = DateUtil.parseDate("2024-01-02 03:04:05");
		assertEquals("2024-01-02 03:04:05", DateUtil.getDateFormatString(date, "yyyy-MM-dd HH:mm:ss"));
		// A date-only text parses to midnight.
		assertEquals("2024-01-02 00:00", DateUtil.getDateFormatString(DateUtil.parseDate("2024-01-02"), "yyyy-MM-dd HH:mm"));
		// Text that fits no pattern gives null.
		assertNull(DateUtil.parseDate("soon"));
	}
}
