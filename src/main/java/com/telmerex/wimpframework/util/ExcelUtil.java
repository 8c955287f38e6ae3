/*
 * Builds an HSSF (.xls) workbook from a JSON object in which each key holding an array of records
 * becomes one sheet. It also converts single cells back to strings. getExcelUrlByJson picks the
 * sheet names and column headers from optional sheetNames, TITLE and TITLECN entries. createSheet
 * then writes one header row and one row per record. getCellValue and removeNumberPoint are static
 * helpers for reading cells.
 */
package com.telmerex.wimpframework.util;

import java.math.BigDecimal;
import java.util.Iterator;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public final class ExcelUtil {
	
	/**
	 * Sheet names are the comma-separated sheetNames value when present, otherwise every key of
	 * the object, which may include TITLE, TITLECN and page; createSheet skips those. An argument
	 * that is not a JSONObject returns an empty workbook.
	 */
	@SuppressWarnings("deprecation")
	public Object getExcelUrlByJson(Object obj) throws Exception{
		HSSFWorkbook workbook = new HSSFWorkbook();
		String[] sheetNames = null;
		if(obj instanceof JSONObject){
			JSONObject jsonObj = (JSONObject) obj;
			//创建excel中的sheet
			if(!jsonObj.containsKey("sheetNames")){
				if(sheetNames == null){
					StringBuffer sb = new StringBuffer();
					Iterator<String> it = jsonObj.keys();
					while (it.hasNext()) {
						sb.append(it.next());
						sb.append(",");
					}
					sheetNames = sb.toString().split(",");
				}
			}else{
				sheetNames = jsonObj.get("sheetNames").toString().split(",");
			}
			// With no TITLE, the columns come from each sheet's first record. With TITLE alone,
			// the keys double as header text. With both, TITLE gives the keys and TITLECN the
			// displayed headers, matched by position.
			if(!jsonObj.containsKey("TITLE")){	//json数据中如果没有title
				this.createSheet(workbook, jsonObj, null, null, sheetNames);
			}else if(jsonObj.containsKey("TITLE") && !jsonObj.containsKey("TITLECN")){	//如果没有titleCN 即表字段
				String[] titles = jsonObj.get("TITLE").toString().split(",");
				this.createSheet(workbook, jsonObj, titles, null, sheetNames);
			}else if(jsonObj.containsKey("TITLECN")){	//最理想的情况，且都不为空的情况
				String[] titles = jsonObj.get("TITLE").toString().split(",");
				String[] titlesCn = jsonObj.get("TITLECN").toString().split(",");
				this.createSheet(workbook, jsonObj, titles, titlesCn, sheetNames);
			}
		}
		return workbook;
	}
	
	/**
	 * 创建excel中的sheet
	 * @param workbook
	 * @param jsonObj
	 * @param titles
	 * @param titlesCn
	 * @param sheetNames
	 * @throws Exception
	 */
	private void createSheet(HSSFWorkbook workbook,JSONObject jsonObj,String[] fixedTitles,String[] titlesCn,String[] sheetNames) throws Exception{
		// A name is skipped when it is page, TITLE or TITLECN, or not a key of the object. Each
		// kept value must be a JSONArray of JSONObjects, and its sheet is named sheet- plus the
		// key.
		for(int x = 0;x <sheetNames.length;x++){
			// Reset per sheet so that columns taken from one sheet's first record don't carry over
			// to the next sheet.
			String[] titles = fixedTitles;
			if(!"page".equals(sheetNames[x]) && !"TITLECN".equals(sheetNames[x]) 
					&& !"TITLE".equals(sheetNames[x]) && jsonObj.containsKey(sheetNames[x])){
				HSSFSheet sheet = workbook.createSheet("sheet-"+sheetNames[x]); //创建sheet
				JSONArray array = (JSONArray) jsonObj.get(sheetNames[x]);
				for( int i = 0 ; i < array.size() ; i++) {
					JSONObject json = array.getJSONObject(i);
					if(i == 0){
						String title = null ;
						String titleCn = null ;
						// Without TITLE, each sheet's columns come from its own first record's keys.
						if(titles == null){
							StringBuffer sb = new StringBuffer();
							Iterator<String> keysIt = json.keys();
							while (keysIt.hasNext()) {
								sb.append(keysIt.next());
								sb.append(",");
							}
							titles = sb.toString().split(",");
						}
						HSSFRow row = sheet.createRow(i);
						for( int j = 0 ; j < titles.length ; j ++){
							title = titles[j];
							if(titlesCn != null){
								titleCn = titlesCn[j];
							}
							// Width uses the key's length even when a TITLECN header is shown, in
							// units of 1/256 of a character. For MAKE_ORDER, 10 × 350 = 3500,
							// about 13.7 characters wide.
							int length = title.length();
							sheet.setColumnWidth(j, length*350);
							HSSFCell cell = row.createCell(j);
							cell.setCellValue(new HSSFRichTextString(titleCn==null?title:titleCn));
						}
					}
					// Row 0 holds the headers, so record i lands in row i+1: the first record goes
					// in row 1.
					HSSFRow row = sheet.createRow(i+1);
					for(int j = 0 ;j<titles.length;j++){
						String key = titles[j];
						HSSFCell cell = row.createCell(j);
						// A key missing from the record gives an empty cell instead of failing.
						String value = json.get(key)==null?"":json.get(key).toString();
						cell.setCellValue(new HSSFRichTextString(value));
					}
				}
			}
		}
	}
	
	
	/**
	 * 函数功能说明 根据Cell类型设置数据
	 * 
	 * @param cell
	 * @return String
	 */
	public static String getCellValue(HSSFCell cell) {
		// Only string, numeric and boolean cells give text. Formula, error, blank and unknown cell
		// types, and a null cell, all give an empty string. Numbers lose their fraction through
		// removeNumberPoint.
		if (cell != null) {
			if (HSSFCell.CELL_TYPE_STRING == cell.getCellType()) {
				return cell.getRichStringCellValue().getString();
			} else if (cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC) {
				return removeNumberPoint(cell.getNumericCellValue());
			} else if (HSSFCell.CELL_TYPE_FORMULA == cell.getCellType()) {
				return "";
			} else if (HSSFCell.CELL_TYPE_ERROR == cell.getCellType()) {
				return "";
			} else if (HSSFCell.CELL_TYPE_BOOLEAN == cell.getCellType()) {
				return cell.getBooleanCellValue() + "";
			} else if (HSSFCell.CELL_TYPE_BLANK == cell.getCellType()) {
				return "";
			} else {
				return "";
			}
		} else {
			return "";
		}
	}
	
	/**
	 * 函数功能说明 去除小数点后数字
	 * 
	 * @param value
	 * @return String
	 */
	public static String removeNumberPoint(double value) {
		// toPlainString avoids scientific notation, then everything from the point on is dropped,
		// truncating toward zero. So 12.0 gives 12, 3.99 gives 3, -2.5 gives -2, and 1.0E10 gives
		// 10000000000.
		String str = BigDecimal.valueOf(value).toPlainString();
		int pos = str.indexOf(".");
		if (pos != -1) {
			str = str.substring(0, pos);
		}
		return str;
	}
	
	
}
