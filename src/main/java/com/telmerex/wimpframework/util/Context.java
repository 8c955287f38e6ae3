/*
 * Paging constants read by JsonUtil.queryForList: parameter names, default page, unlimited row
 * count, and a comma.
 */
package com.telmerex.wimpframework.util;

public final class Context {
	public static final int MAX_ROW = Integer.MAX_VALUE;
	public static final String TOKEN = ",";
	public static final int DEFAULT_CURRENT_PAGE = 1;
	public static final String CURRENT_PAGE_STR = "currentPage";
	public static final String ROWS_STR = "rows";
}
