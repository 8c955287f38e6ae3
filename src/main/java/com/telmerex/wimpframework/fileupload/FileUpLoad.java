/*
 * Handles one multipart servlet request. The constructor sets UTF-8 on the request and response,
 * and init() parses the parts, stores form fields in properties and writes each named file part
 * under /tmp/yyyyMMdd/. upLoad() can then move such a file into the configured path after size and
 * suffix checks. Status and errorMessage are shared across these steps, and writeToClient reports
 * both to the page's parent frame. Call setMaxSize before init, and setPath and setFilterSuffix
 * before upLoad.
 */
package com.telmerex.wimpframework.fileupload;

import com.telmerex.wimpframework.bean.ServiceProperties;
import com.telmerex.wimpframework.util.DateUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.FileUploadBase.FileSizeLimitExceededException;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 本类用来将 MultipartHttpServletRequest 根据不同的类型,进行不同的存储方式
 */
public class FileUpLoad {
	private static final Log logger = LogFactory.getLog(FileUpLoad.class);
	
	/**
	 * 10 * 1024 * 1024 = 10485760 bytes, i.e. 10 MB.
	 */
	private static final long DEFAULT_MAX_SIZE = 10 * 1024 * 1024L;	//默认最大文件尺寸
	
	private static final String FILE_KEY = "FILES";
	
	private final HttpServletRequest request;
	private final HttpServletResponse response;
	private ServiceProperties properties;							//参数集合
	private String path;											//要存放到的目录
	private long maxSize = DEFAULT_MAX_SIZE;						//要上传的文件最大大小(字节)
	
	private String errorMessage;									//错误消息
	
	private Collection<String> filterSuffix;					//过滤的内容后缀
	
	/**
	 * Starts as 1 (normal); any failing upload step sets it to 0, and none of those steps sets it
	 * back.
	 */
	private long status = UPLOAD_STATUS_NORMAL;						//文件上传状态:1文件上传正常,0文件上传不正常
	
	private List<File> files = new ArrayList<File>();
	
	public static final int UPLOAD_STATUS_NORMAL=1;
	public static final int UPLOAD_STATUS_ERROR=0;
	
	public FileUpLoad(HttpServletRequest request,HttpServletResponse response) {
		this.request = request;
		this.response = response;
		
		try {
			this.request.setCharacterEncoding("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		this.response.setCharacterEncoding("UTF-8");
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void init() {
		
		// Create a factory for disk-based file items
		FileItemFactory factory = new DiskFileItemFactory();

		// Create a new file upload handler
		ServletFileUpload upload = new ServletFileUpload(factory);
		
		// A maximum of 0 falls back to the 10 MB default; the limit applies to each file part, not
		// to the whole request.
		if(maxSize == 0) {
			maxSize = DEFAULT_MAX_SIZE;
		}
		upload.setFileSizeMax(maxSize);

		//接收上传的内容
		properties = new ServiceProperties();
		try {
			List<DiskFileItem> items = upload.parseRequest(request);
			
			// 处理上传的文件
			Iterator<DiskFileItem> iter = items.iterator();
			while (iter.hasNext()) {
				DiskFileItem fileItem = iter.next();
				
				if (fileItem.isFormField()) {
					String formFieldName = fileItem.getFieldName();
					try {
						properties.addProperty(formFieldName, fileItem.getString("UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else {
					//如果文件名不为空
					if (StringUtils.isNotBlank(fileItem.getName())) {
						// 字段名来自客户端,只取其文件名部分,防止写到目录之外;加UUID,同名的上传不互相覆盖
						File file = saveFile(fileItem,"/tmp/"+DateUtil.getDateFormatString(new Date(), "yyyyMMdd")+"/",FilenameUtils.getName(fileItem.getFieldName())+"_"+UUID.randomUUID()+"."+FilenameUtils.getExtension(fileItem.getName()));
						
						// addProperty overwrites, so with several files FILE_KEY holds only the
						// last path; the full list is kept in files.
						properties.addProperty(FILE_KEY,file.getPath());
						properties.addProperty(fileItem.getFieldName(),file.getPath());
						files.add(file);
					}
				}
			}
		} catch (FileUploadException e) {
			logger.error(e);
			// The size message shows maxSize in whole megabytes by integer division, so the
			// default 10485760 bytes shows as 10.
			errorMessage = e instanceof FileSizeLimitExceededException ? "文件太于"+(maxSize/1024/1024)+"M" : "上传文件失败";
			status = UPLOAD_STATUS_ERROR;
		}
	}
	
	/**
	 * 上传文件
	 * @param file 上传的文件
	 * @param newFileName 将要保存的文件名称(不含后缀)
	*/
	public void upLoad(File file, String newFileName) {
		// The checks run in this order: size, missing extension, then suffix filter; the first
		// failure sets errorMessage and status and returns without copying.
		if(file.length()>maxSize){
			errorMessage = "文件太于"+(maxSize/1024/1024)+"M";
			logger.error(errorMessage);
			status = UPLOAD_STATUS_ERROR;
			return;
		}
		String fileSuffix = FilenameUtils.getExtension(file.getName());
		if(StringUtils.isBlank(fileSuffix)) {
			errorMessage = "文件没有后缀，上传失败";
			status = UPLOAD_STATUS_ERROR;
			return ;
		}
		if(filterSuffix!=null){
			logger.debug("suffix="+filterSuffix);
			logger.debug("fileSuffix="+fileSuffix);
			// The extension is compared without the dot and case-sensitively, so a filter holding
			// "jpg" rejects "photo.JPG".
			if(filterSuffix.contains(fileSuffix)) {
				// For newFileName "avatar" and a .png file, the target is path plus "avatar.png".
				saveFile(file,path, newFileName+"."+fileSuffix);
			} else {
				errorMessage = "后缀名不匹配，无法上传";
				status = UPLOAD_STATUS_ERROR;
				logger.debug(errorMessage);
				return;
			}
		}else{
			saveFile(file,path, newFileName+"."+fileSuffix);
		}
	}
	
	/**
	 * 保存文件(以相对路径的方式)
	 */
	private  synchronized File saveFile(DiskFileItem item,String path,String fileName) {
		// 构造一个带指定父抽象路径和子路径名称的新File实例。: 父抽象路径
		new File(path).mkdirs();
		
		// The parent directories were created above; the File is returned whether or not its
		// content was written, so init records the path even after a failure.
		File uploadFile = new File(path, fileName);
		try {
			logger.debug("上传文件"+uploadFile.getName());
			// Content is written only while status is still normal, so one failed part stops later
			// parts from being saved.
			if(status==UPLOAD_STATUS_NORMAL){
				// Only parts declared as text/html are re-encoded; all other content types are
				// written byte for byte by item.write.
				if("text/html".equals(item.getContentType())) {
					//GBK转UTF-8
					InputStream in  = null;
					FileOutputStream out = null;
					try{
						in  = item.getInputStream();
						out = new FileOutputStream(uploadFile);
						IOUtils.copy(new InputStreamReader(in, "GBK"), out, "UTF-8");
					} finally {
						// Both streams are closed in finally, so a failed copy still releases them
						// before the outer catch records the error.
						if(in != null) {
							in.close();
						}
						if(out != null) {
							out.close();
						}
					}
				} else {
					item.write(uploadFile);
				}
			}
		} catch (Exception e) {
			logger.error(e);
			errorMessage = "上传文件失败";
			status = UPLOAD_STATUS_ERROR;
		}
		return uploadFile;
	}
	/**
	 * 复制文件到目标路径后删除原文件
	 */
	private synchronized void saveFile(File file,String path,String fileName) {
		// The path is joined to the name without a separator, so the configured path must end with
		// one, e.g. "/data/img/".
		File newFile = new File(path+fileName);
		try {
			FileUtils.copyFile(file, newFile);
			// The source is deleted only after a successful copy; a failed copy keeps it and marks
			// the error.
			file.delete();
		} catch (IOException e) {
			logger.error(e);
			status = UPLOAD_STATUS_ERROR;
			errorMessage = "上传文件失败";
		}
	}
	
	/**
	 * 删除硬盘上文件
	 */
	public static void deleteFile(String filePath){
		File deleteFile = new File(filePath);
		deleteFile.delete();
	}
	
	/**
	 * 向客户端写上传结果(有JS提示)
	 * 
	 */
	public void writeToClient(){
		logger.info(errorMessage);
		response.setContentType("text/html; charset=UTF-8"); 
		PrintWriter out = null;
		try {
			out = response.getWriter();
			// Calls fnsetuppicid on the parent window with errorMessage and status, e.g.
			// ('null','1') after a clean upload, because errorMessage stays null.
			String script  = "<SCRIPT language = JavaScript type=text/javascript >window.parent.fnsetuppicid('"+errorMessage+"','"+status+ "');</SCRIPT >";  
			out.print(script);   
			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(out != null) {
				out.flush();
				// Closing the response writer ends the response, so call this once, after all
				// upload steps.
				out.close();
			}
		}
	}
	
	public ServiceProperties getProperties() {
		return properties;
	}

	public void setProperties(ServiceProperties properties) {
		this.properties = properties;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Collection<String> getFilterSuffix() {
		return filterSuffix;
	}

	public void setFilterSuffix(Collection<String> filterSuffix) {
		this.filterSuffix = filterSuffix;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public long getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(long maxSize) {
		this.maxSize = maxSize;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	public long getStatus() {
		return status;
	}

	public void setStatus(long status) {
		this.status = status;
	}

	public List<File> getFiles() {
		return files;
	}

	public void setFiles(List<File> files) {
		this.files = files;
	}
}
