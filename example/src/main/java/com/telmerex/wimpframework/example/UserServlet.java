/*
 * Serves user records over HTTP. execute hands the method request parameter, this object and the
 * merged properties to dispatch. add and update build a User through toUser, while delete and get
 * use the ID property. list pages through listUsersCount and listUsers by way of
 * JsonUtil.queryForList, and export reuses the JSON from list to write an Excel file. init fetches
 * the DAO from the Spring web context, so init must run before any request.
 */
package com.telmerex.wimpframework.example;

import com.telmerex.wimpframework.bean.ServiceProperties;
import com.telmerex.wimpframework.dao.BaseBeanSupportDao;
import com.telmerex.wimpframework.servlet.DispatcherServlet;
import com.telmerex.wimpframework.util.ExcelUtil;
import com.telmerex.wimpframework.util.JsonUtil;

import java.util.Date;
import java.util.List;

import net.sf.json.JSONObject;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * 用户服务: 参数method指定要执行的方法,例如/user?method=list
 */
public class UserServlet extends DispatcherServlet {
	private static final long serialVersionUID = 1L;

	private BaseBeanSupportDao dao;

	public void init() {
		dao = WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext()).getBean(BaseBeanSupportDao.class);
	}

	protected Object execute(ServiceProperties properties) {
		return dispatch(getRequest().getParameter(PARAMETER_METHOD), this, properties);
	}

	/**
	 * 请求参数转成User,创建时间为当前时间
	 */
	private User toUser(ServiceProperties properties) {
		User user = new User();
		JsonUtil.setObjectFromServiceProperties(properties, user);
		// Set after the properties are copied, so a CREATE_TIME sent by the client is replaced.
		user.setCreateTime(new Date());
		return user;
	}

	private JSONObject success() {
		return JSONObject.fromObject("{\"success\":true}");
	}

	public JSONObject add(ServiceProperties properties) {
		dao.add(toUser(properties));
		return success();
	}

	public JSONObject update(ServiceProperties properties) {
		dao.update(toUser(properties));
		return success();
	}

	public JSONObject delete(ServiceProperties properties) {
		// getInt gives 0 when ID is missing, as the properties test shows.
		dao.delete(properties.getInt("ID"), "user");
		return success();
	}

	public JSONObject get(ServiceProperties properties) {
		return JSONObject.fromObject(dao.queryForMap("getUser", properties.getInt("ID")));
	}

	public JSONObject list(ServiceProperties properties) {
		// queryForList finds listUsersCount and listUsers on this object by the name given, so
		// renaming either method breaks paging.
		return JsonUtil.queryForList(properties, this, "listUsers", new User());
	}

	public Integer listUsersCount(User user) {
		return dao.queryForObject("countUsers", user, Integer.class);
	}

	public List<User> listUsers(User user, int startRow, int rows) {
		return dao.queryForList("listUsers", user, startRow, rows);
	}

	/**
	 * 把list的结果导出为excel,直接写到response
	 */
	public HSSFWorkbook export(ServiceProperties properties) throws Exception {
		// Only what list answers for these properties goes into the sheet, so the page and rows
		// properties also limit the export.
		HSSFWorkbook workbook = (HSSFWorkbook) new ExcelUtil().getExcelUrlByJson(list(properties));
		// The content type has to be set before the output stream is written.
		getResponse().setContentType("application/vnd.ms-excel");
		workbook.write(getResponse().getOutputStream());
		return workbook;
	}
}
