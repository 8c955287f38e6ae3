/*
 * Base HTTP servlet that turns each request into a ServiceProperties bag, passes it to an
 * overridable execute hook and writes the result back as JSON. GET is routed to POST. doPost
 * stores the request and response in a per-thread map, then branches on the content type. Plain
 * requests pass through validate, beginExecute, execute and endExecute. Multipart requests are
 * parsed by FileUpLoad, flagged with isMultipart and answered by the upload object. Subclasses
 * override execute and validate, may call a named service method through dispatch, and reach the
 * current request through getRequest and getResponse.
 */
package com.telmerex.wimpframework.servlet;

import com.telmerex.wimpframework.bean.ServiceProperties;
import com.telmerex.wimpframework.fileupload.FileUpLoad;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DispatcherServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	/**
	 * Name of the one request parameter whose value is parsed as a JSON array instead of being
	 * copied as a string.
	 */
	protected final String PARAMETER_JSON = "json";
	protected final String PARAMETER_METHOD = "method";
	private static final Log logger = LogFactory.getLog(DispatcherServlet.class);
	/**
	 * One map per thread, so getRequest and getResponse return the current request's objects.
	 */
	private final ThreadLocal<Map<String, Object>> context = new ThreadLocal<Map<String, Object>>() {
		protected Map<String, Object> initialValue() {
			return new HashMap<String, Object>();
		}
	};
	private static final String REQUEST = "request";
	private static final String RESPONSE = "response";
	
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	/**
	 * Puts the server name under serverName and parses the json parameter as a JSONArray added
	 * whole. Every other parameter goes in under its upper-cased name, so tel_num arrives as
	 * TEL_NUM. A malformed json value is rethrown as a new JSONException, which doNotMultipart
	 * turns into an error reply.
	 */
	protected ServiceProperties beginExecute(HttpServletRequest request) throws JSONException{
		//将请求参数序列化成对象
		ServiceProperties properties = new ServiceProperties();
		try {
			logger.debug(new StringBuilder("request parameter [ ").append(request.getQueryString()).append(" ]").toString());
			
			//得到请求的来源服务器 , 或者说服务接口
			final String serverName = request.getServerName();
			properties.addProperty("serverName", serverName);
			
			final Enumeration<String> en = request.getParameterNames();
			while (en.hasMoreElements()) {
				final String parameterName = en.nextElement();
				//如果是JSON格式字符串,则把这段字符串转换成json对象
				if (PARAMETER_JSON.equals(parameterName)) {
					final String json = request.getParameter(PARAMETER_JSON);
					JSONArray jsonArray = JSONArray.fromObject(json);
					properties.addProperty(jsonArray);
				} else {
					//除JSON字符串类型的请求以外的请求参数都转换为String 类型
					//这里需要注意请求参数的命名 ， 最好是以_来命名(like:tel_num),这样能和JsonUtil转换起来方便
					properties.addProperty(parameterName.toUpperCase(), request.getParameter(parameterName));
				}
			}
		}catch (JSONException e) {
			throw new JSONException();
		}
		return properties;
	}
	
	/**
	 * Subclass hook. The default returns null, which doNotMultipart replaces with an empty JSON
	 * object.
	 */
	protected Object execute(ServiceProperties properties){
		return null;
	}
	
	/**
	 * Only JSONObject or JSONArray results are written, as UTF-8 text. Any other type, or null,
	 * leaves the response body empty. A result whose text contains "error" anywhere, in a key or a
	 * value, is logged at error level instead of debug.
	 */
	protected void endExecute(HttpServletResponse response , Object result){
		if (result != null) {
			ServletOutputStream out = null;
			if (result instanceof JSONObject || result instanceof JSONArray) {
			    if (result.toString().indexOf("error")!=-1) {
					logger.error(result.toString());
					
				} else {
					logger.debug(result.toString());
				}
			    
				response.setContentType("text/html; charset=UTF-8");
				response.setHeader("Pragma", "No-cache");
				response.setHeader("Cache-Control", "no-cache");
				response.setDateHeader("Expires", 0);
				try {
					out = response.getOutputStream();
					out.write(result.toString().getBytes("UTF-8"));
				} catch (UnsupportedEncodingException e) {
					logger.error(e);
				} catch (IOException e) {
					logger.error(e);
				} finally{
					try {
						out.close();
					}catch (IOException e) {
						logger.error(e);
					}
				}
			}
		}
	}
	
	/**
	 * When false, doNotMultipart runs neither beginExecute nor execute and the client gets {}.
	 */
	protected boolean validate(){
		return true;
	}
	
	/**
	 * The request and response are stored before branching, so subclass hooks called from either
	 * path can read them back. Each call on a thread overwrites that thread's previous entries.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ServiceProperties properties = null;
		context.get().put(REQUEST, request);
		context.get().put(RESPONSE, response);
		// True only for POST requests whose content type starts with multipart/.
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		if (isMultipart) {
			doMultipart(request, response);
		}else {
			doNotMultipart(request, response, properties);
		}
	}
	
	/**
	 * 不是上传文件时执行
	 * @param request
	 * @param response
	 * @param properties
	 */
	private void doNotMultipart(HttpServletRequest request,
			HttpServletResponse response, ServiceProperties properties) {
		Object result = null;
		try {
			if (this.validate()) {
				properties = this.beginExecute(request);
				result = this.execute(properties);
			}
			// A null from execute, or a skipped execute after validate returned false, still
			// produces a reply: {} is written.
			if(result == null) result = new JSONObject();
		} catch (JSONException je) {
			// This catch covers JSONExceptions thrown by execute as well as by beginExecute.
			// Either way the client receives {"error":...}.
			result = new JSONObject();
			((JSONObject)result).put("error","JSON格式错误");
		}
		this.endExecute(response, result);
	}

	/**
	 * 是上传文件时执行
	 * @param request
	 * @param response
	 */
	private void doMultipart(HttpServletRequest request,
			HttpServletResponse response) {
		// init runs before getProperties. The properties come from the upload object, not from
		// beginExecute, so the serverName entry and json parsing done there are not applied here.
		FileUpLoad upload = new FileUpLoad(request,response);
		upload.init();
		ServiceProperties properties = upload.getProperties();
		//上传文件的处理跟普通的post不一样，所以加1个标识
		properties.put("isMultipart","true");
		try {
			// The return value of execute is not used on this path. The reply comes entirely from
			// the upload object's state.
			this.execute(properties);
		} catch (JSONException je) {
			// The upload's script is the only answer, so the error goes there with status 0.
			upload.setErrorMessage("JSON格式错误");
			upload.setStatus(FileUpLoad.UPLOAD_STATUS_ERROR);
		}

		// Only an upload still in normal status gets the success message. An error status keeps
		// the message already set.
		if(upload.getStatus() == FileUpLoad.UPLOAD_STATUS_NORMAL){
			upload.setErrorMessage("上传成功");
		}

		upload.writeToClient();
	}
	
	/**
	 * 通过Reflect来调用Service的某个方法来执行具体的业务逻辑
	 * 
	 * @return		方法的返回值,出错时为null
	 */
	protected Object dispatch(String methodName, Object serviceObj, ServiceProperties properties){
		Object result = null;
		try {
			Method method = serviceObj.getClass().getMethod(methodName, properties.getClass());
			result = method.invoke(serviceObj, properties);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Throws when the calling thread has never passed through doPost, for example code running on
	 * a separate worker thread.
	 */
	protected HttpServletRequest getRequest(){
		if (context.get().containsKey(REQUEST)) {
			return (HttpServletRequest) context.get().get(REQUEST);
		} else {
			throw new UnsupportedOperationException("没有request对象");
		}
	}
	
	protected HttpServletResponse getResponse(){
		if (context.get().containsKey(RESPONSE)) {
			return (HttpServletResponse) context.get().get(RESPONSE);
		} else {
			throw new UnsupportedOperationException("没有response对象");
		}
	}
}
