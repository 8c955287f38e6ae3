/*
 * Drives DispatcherServlet directly with Spring mock requests and reads the JSON written to the
 * mock response. EchoServlet returns the merged properties, so the tests can see how plain
 * parameters and the json parameter are combined. Anonymous subclasses capture the properties,
 * throw, or block inside execute to test upload errors, error answers and state per request. The
 * concurrency test runs two requests on one servlet at once and checks that getRequest inside
 * execute still sees the request of its own thread.
 */
package com.telmerex.wimpframework.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telmerex.wimpframework.bean.ServiceProperties;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class DispatcherServletTest {

	/** 原样返回收到的参数 */
	static class EchoServlet extends DispatcherServlet {
		private static final long serialVersionUID = 1L;

		protected Object execute(ServiceProperties properties) {
			// Turning the properties into a JSONObject shows exactly what execute received.
			return JSONObject.fromObject(properties);
		}
	}

	static String get(DispatcherServlet servlet, MockHttpServletRequest request, MockHttpServletResponse response) throws Exception {
		servlet.doGet(request, response);
		// doGet writes the answer into the response body, read back here as UTF-8.
		return new String(response.getContentAsByteArray(), "UTF-8");
	}

	@Test
	public void parametersAndJsonArrayBecomeOneAnswer() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/service");
		request.addParameter("tel_num", "138");
		request.addParameter("json", "[{\"currentPage\":\"2\"},{\"currentPage\":\"3\",\"rows\":\"1\"}]");
		MockHttpServletResponse response = new MockHttpServletResponse();
		JSONObject answer = JSONObject.fromObject(get(new EchoServlet(), request, response));
		// The parameter tel_num comes back as TEL_NUM, so plain parameter names are upper-cased,
		// while keys inside json keep their case.
		assertEquals("138", answer.get("TEL_NUM"));
		// The currentPage values from both array elements are joined as 2,3.
		assertEquals("2,3", answer.get("currentPage"));
		assertEquals("1", answer.get("rows"));
		// Both no-cache headers are expected on this answer.
		assertEquals("no-cache", response.getHeader("Cache-Control"));
		assertEquals("No-cache", response.getHeader("Pragma"));
	}

	@Test
	public void nullResultAndMalformedJson() throws Exception {
		// When execute gives no result, the base class answers with an empty object.
		assertEquals("{}", get(new DispatcherServlet(), new MockHttpServletRequest(), new MockHttpServletResponse()));
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addParameter("json", "[{bad");
		// Unparseable json yields an error object in the body instead of an exception.
		assertEquals("{\"error\":\"JSON格式错误\"}", get(new EchoServlet(), request, new MockHttpServletResponse()));
	}

	@Test
	public void uploadOverSizeLimitAnswersWithStatusZero() throws Exception {
		// A one-element array lets the anonymous class hand back the properties it received.
		final ServiceProperties[] received = new ServiceProperties[1];
		DispatcherServlet servlet = new DispatcherServlet() {
			private static final long serialVersionUID = 1L;

			protected Object execute(ServiceProperties properties) {
				received[0] = properties;
				return null;
			}
		};
		byte[] head = "--b\r\nContent-Disposition: form-data; name=\"f\"; filename=\"big.txt\"\r\n\r\n".getBytes("UTF-8");
		// The file part carries 11 * 1024 * 1024 = 11534336 zero bytes between its header and the
		// closing bytes, more than the 10M the expected message names.
		byte[] body = new byte[head.length + 11 * 1024 * 1024 + 8];
		System.arraycopy(head, 0, body, 0, head.length);
		System.arraycopy("\r\n--b--\r\n".getBytes("UTF-8"), 0, body, body.length - 8, 8);
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/service");
		request.setContentType("multipart/form-data; boundary=b");
		request.setContent(body);
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.doPost(request, response);
		// An oversized upload is answered with a message and status 0 in the upload answer form.
		assertTrue(new String(response.getContentAsByteArray(), "UTF-8").contains("('文件太于10M','0')"));
		// execute still runs despite the size error, and it sees isMultipart set to true.
		assertEquals("true", received[0].get("isMultipart"));
	}

	@Test
	public void jsonErrorDuringUploadAnswersWithStatusZero() throws Exception {
		DispatcherServlet servlet = new DispatcherServlet() {
			private static final long serialVersionUID = 1L;

			protected Object execute(ServiceProperties properties) {
				// A JSONException thrown during a multipart request is answered in the same upload
				// form with status 0.
				throw new JSONException("bad");
			}
		};
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/service");
		request.setContentType("multipart/form-data; boundary=b");
		request.setContent("--b\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n1\r\n--b--\r\n".getBytes("UTF-8"));
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.doPost(request, response);
		assertTrue(new String(response.getContentAsByteArray(), "UTF-8").contains("('JSON格式错误','0')"));
	}

	@Test
	public void eachRequestSeesItsOwnRequest() throws Exception {
		// firstInside makes sure the first request is inside execute before the second starts, and
		// secondEntered holds the first there until the second has passed through.
		final CountDownLatch firstInside = new CountDownLatch(1);
		final CountDownLatch secondEntered = new CountDownLatch(1);
		final DispatcherServlet servlet = new DispatcherServlet() {
			private static final long serialVersionUID = 1L;

			protected Object execute(ServiceProperties properties) {
				if ("1".equals(properties.get("ID"))) {
					firstInside.countDown();
					try {
						// The timeout keeps the test from hanging if the second request never
						// arrives.
						secondEntered.await(10, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						throw new IllegalStateException(e);
					}
					// The raw request is read only after the second request has run, so a request
					// held in one shared field would give 2 here.
					return JSONObject.fromObject("{\"ID\":\"" + getRequest().getParameter("id") + "\"}");
				}
				secondEntered.countDown();
				return null;
			}
		};
		final MockHttpServletRequest first = new MockHttpServletRequest();
		first.addParameter("id", "1");
		final MockHttpServletResponse firstResponse = new MockHttpServletResponse();
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<String> answer = executor.submit(new Callable<String>() {
			public String call() throws Exception {
				return get(servlet, first, firstResponse);
			}
		});
		firstInside.await(10, TimeUnit.SECONDS);
		MockHttpServletRequest second = new MockHttpServletRequest();
		second.addParameter("id", "2");
		get(servlet, second, new MockHttpServletResponse());
		// The first answer must still carry id 1.
		assertEquals("{\"ID\":\"1\"}", answer.get(10, TimeUnit.SECONDS));
		executor.shutdown();
	}

	@Test
	public void falseValidateRunsNoExecute() throws Exception {
		DispatcherServlet servlet = new EchoServlet() {
			private static final long serialVersionUID = 1L;

			// With validate false, execute is skipped and the answer is an empty object.
			protected boolean validate() {
				return false;
			}
		};
		assertEquals("{}", get(servlet, new MockHttpServletRequest(), new MockHttpServletResponse()));
	}
}
