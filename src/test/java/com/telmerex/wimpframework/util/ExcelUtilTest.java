/*
 * Checks that ExcelUtil turns an answer JSON into a workbook, with a sheet named sheet- plus the
 * key of each array, and that getCellValue reads cells back as text.
 */
package com.telmerex.wimpframework.util;

import static org.junit.Assert.assertEquals;

import net.sf.json.JSONObject;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

public class ExcelUtilTest {

	private static HSSFWorkbook excel(String json) throws Exception {
		return (HSSFWorkbook) new ExcelUtil().getExcelUrlByJson(JSONObject.fromObject(json));
	}

	private static String cell(HSSFSheet sheet, int row, int column) {
		return ExcelUtil.getCellValue(sheet.getRow(row).getCell(column));
	}

	@Test
	public void titleGivesColumnsAndTitleCnLabels() throws Exception {
		// TITLE picks and orders the columns and TITLECN gives the header texts, so AGE is left
		// out and the TEL_NUM that b lacks becomes an empty cell.
		HSSFWorkbook workbook = excel("{\"TITLE\":\"NAME,TEL_NUM\",\"TITLECN\":\"姓名,电话\",\"page\":{\"pages\":1},"
				+ "\"list\":[{\"NAME\":\"a\",\"TEL_NUM\":\"1\",\"AGE\":\"9\"},{\"NAME\":\"b\"}]}");
		// The page object makes no sheet of its own.
		assertEquals(1, workbook.getNumberOfSheets());
		HSSFSheet sheet = workbook.getSheet("sheet-list");
		assertEquals("姓名", cell(sheet, 0, 0));
		assertEquals("电话", cell(sheet, 0, 1));
		assertEquals("1", cell(sheet, 1, 1));
		assertEquals("b", cell(sheet, 2, 0));
		assertEquals("", cell(sheet, 2, 1));
		// Row 0 is the header, so two records end at row 2.
		assertEquals(2, sheet.getLastRowNum());
		// getLastCellNum is one past the last index, so 2 means exactly two columns.
		assertEquals(2, sheet.getRow(1).getLastCellNum());
	}

	@Test
	public void withoutTitleEachSheetTakesItsOwnColumns() throws Exception {
		// Without TITLE, each sheet takes its header names from the keys of its own records.
		HSSFWorkbook workbook = excel("{\"users\":[{\"NAME\":\"a\",\"AGE\":\"1\"}],\"orders\":[{\"ID\":\"7\",\"TOTAL\":\"9\"}]}");
		assertEquals("AGE", cell(workbook.getSheet("sheet-users"), 0, 1));
		HSSFSheet orders = workbook.getSheet("sheet-orders");
		assertEquals("ID", cell(orders, 0, 0));
		assertEquals("9", cell(orders, 1, 1));
	}

	@Test
	public void largeNumberKeepsAllWholeDigits() {
		HSSFCell cell = new HSSFWorkbook().createSheet().createRow(0).createCell(0);
		// 13800138000 has eleven whole digits, and the text must show them all rather than an
		// exponent form.
		cell.setCellValue(13800138000d);
		assertEquals("13800138000", ExcelUtil.getCellValue(cell));
	}

	@Test
	public void cellValueOfStringAndNumber() {
		HSSFRow row = new HSSFWorkbook().createSheet().createRow(0);
		row.createCell(0).setCellValue("text");
		row.createCell(1).setCellValue(12.7);
		assertEquals("text", ExcelUtil.getCellValue(row.getCell(0)));
		// Numbers are cut to their whole part, not rounded: 12.7 reads as 12.
		assertEquals("12", ExcelUtil.getCellValue(row.getCell(1)));
	}
}
