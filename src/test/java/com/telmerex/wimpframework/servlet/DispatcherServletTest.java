package com.telmerex.wimpframework.servlet;

import static org.junit.Assert.assertEquals;

import com.telmerex.wimpframework.bean.ServiceProperties;

import net.sf.json.JSONObject;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class DispatcherServletTest {

	/** 原样返回收到的参数 */
	static class EchoServlet extends DispatcherServlet {
		private static final long serialVersionUID = 1L;

		protected Object execute(ServiceProperties properties) {
			return JSONObject.fromObject(properties);
		}
	}

	static String get(DispatcherServlet servlet, MockHttpServletRequest request, MockHttpServletResponse response) throws Exception {
		servlet.doGet(request, response);
		return new String(response.getContentAsByteArray(), "UTF-8");
	}

	@Test
	public void parametersAndJsonArrayBecomeOneAnswer() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/service");
		request.addParameter("tel_num", "138");
		request.addParameter("json", "[{\"currentPage\":\"2\"},{\"currentPage\":\"3\",\"rows\":\"1\"}]");
		MockHttpServletResponse response = new MockHttpServletResponse();
		JSONObject answer = JSONObject.fromObject(get(new EchoServlet(), request, response));
		assertEquals("138", answer.get("TEL_NUM"));
		assertEquals("2,3", answer.get("currentPage"));
		assertEquals("1", answer.get("rows"));
		assertEquals("no-cache", response.getHeader("Cache-Control"));
		assertEquals("No-cache", response.getHeader("Pragma"));
	}

	@Test
	public void nullResultAndMalformedJson() throws Exception {
		assertEquals("{}", get(new DispatcherServlet(), new MockHttpServletRequest(), new MockHttpServletResponse()));
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addParameter("json", "[{bad");
		assertEquals("{\"error\":\"JSON格式错误\"}", get(new EchoServlet(), request, new MockHttpServletResponse()));
	}
}
