/*
 * Struts2 action that imports one uploaded file and reports any errors through a separate text
 * file. importData stores the uploads in the "temp" area, then passes the first file and its
 * upload id to FileImportHelper, using the config name plus ".xml". On error it writes the
 * messages to errorExport under the upload directory and returns that file's name; otherwise it
 * confirms the import by id. download later reads the file named by the path parameter from the
 * same folder into inputStream for the "error" result, so both methods must resolve the upload
 * directory the same way.
 */
package com.renletro.service.fileimport.action;

import com.renletro.foundation.dbutil.ParamHelper;
import com.renletro.foundation.utils.RequestWrapper;
import com.renletro.framework.core.FrameworkConfig;
import com.renletro.framework.struts2.BaseAction;
import com.renletro.framework.struts2.Header;
import com.renletro.framework.struts2.JsonObject;
import com.renletro.service.fileimport.FileImportHelper;
import com.renletro.service.fileimport.ImportResult;
import com.renletro.service.fileimport.config.ImportMapping;
import com.renletro.service.fileimport.config.ImportMappingConfig;
import com.renletro.service.upload.uploadHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.struts2.ServletActionContext;

public class FileImportAction extends BaseAction {

	private String mappingId;
	private String mappingFile;
	private String config;
	private String configId;
	/**
	 * Error file name as sent back by the client after importData returned it; download uses only
	 * its last path segment.
	 */
	private String path;
	private InputStream inputStream;
	private File[] file;
	private String[] fileName;
	private String[] note;
	
	@Override
	protected Object defaultAction() throws Exception {
		return null;
	}

	public String getConfig() {
		return config;
	}

	public void setConfig(String config) {
		this.config = config;
	}

	public String getConfigId() {
		return configId;
	}

	public void setConfigId(String configId) {
		this.configId = configId;
	}


	/**
	 * Only element 0 of the uploaded files, names and ids is imported, so at least one upload must
	 * be present or fileId.get(0) fails.
	 */
	public JsonObject importData() throws Exception{
		List<Long> fileId = uploadHelper.uploadFile(getFile(),getFileFileName(), note, "temp", 0L);
		ImportResult result = FileImportHelper.importFile(Long.valueOf(-1L), config+".xml", this.getConfigId(),this.getFileFileName()[0], fileId.get(0),this.getFile()[0], ParamHelper.create(new String[0], new Object[0]));
        // Errors still carry header code 0, so the client tells failure from success by the body:
        // the error file name here, an empty string on success.
        if (result.getCode() == ImportResult.ERROR) {//出现错误
        	return new JsonObject(new Header(0,"success"),errorBatcher(result));
        }
        // Confirmation runs only for a non-error result, so a failed import is never committed.
        importOperation(result);
        return genImportResult(result);
	}

	
	/**
	 * 将错误导出到外部文件，错误信息不直接显示在页面上
	 * @param result
	 * @return 错误文件名
	 */
	private String errorBatcher(ImportResult result) {
		// kk gives hours 1-24, so the name is 14 digits, a random suffix and "error.txt", giving
		// each export its own file.
		SimpleDateFormat s = new SimpleDateFormat("yyyyMMddkkmmss");
		String time = s.format(new Date().getTime()) + UUID.randomUUID().toString().replace("-", "");
		String path = "";
		String errorContent ="";
		time+="error.txt";
		File file;
		FileWriter fw;
		List<String> errors = result.getErrors();
		// Each error becomes one line; an empty error list yields an empty file.
		for(String e:errors){
			errorContent+=e+"\n";
		}
		try{
		FrameworkConfig dsConfig = FrameworkConfig.getInstance();
		String str = dsConfig.getParam("upload-package", "uploadfile");
		// A configured value starting with "/" is taken as relative to the web app and resolved
		// with getRealPath; any other value is used directly as a file-system directory.
		if (str!=null && str.indexOf("/")==0){
			String str2 = "\\" + dsConfig.getParam("upload-package", "uploadfile");
			path = ServletActionContext.getServletContext().getRealPath(str2);
		}else{
			path = str;
		}
		}catch(Exception e){
			// Any failure while reading the config falls back to the web app's uploadFile folder.
			path = ServletActionContext.getServletContext().getRealPath("\\uploadFile");
		}finally{

			  // The finally block runs after either branch, so the upload directory and its
			  // errorExport subfolder exist before the file is created in them.
			  file = new File(path);
			  if(!file.exists()){
			   file.mkdirs();
			  }
			  file = new File(path+"\\errorExport\\");
			  if(!file.exists()){
			   file.mkdirs();
			  }
			  path  += "\\errorExport\\"+time;
			  
			  file = new File(path);
		}
		try {
			 // Opened in append mode, but the time-plus-UUID name makes each call create a new
			 // file.
			 fw = new FileWriter(file, true); // 指定是否允许追加
			   fw.write(errorContent);
			   fw.close();
		} catch (IOException e1) {
			// Wrapping the IOException makes importData fail instead of returning a name for a
			// file that was never written.
			throw new IllegalStateException("Could not write error file " + path, e1);
		}
		// Only the bare file name is returned; download rebuilds the folder itself and expects
		// this name back in path.
		return time;
	}

	/**
	 * 导出txt
	 */
	public String download() throws Exception{
		String Filepath = "";
		try{
		FrameworkConfig dsConfig = FrameworkConfig.getInstance();
		String str = dsConfig.getParam("upload-package", "uploadfile");
		// Same directory resolution as errorBatcher; if the two differ, download looks in a folder
		// the error file was never written to.
		if (str!=null && str.indexOf("/")==0){
			String str2 = "\\" + dsConfig.getParam("upload-package", "uploadfile");
			Filepath = ServletActionContext.getServletContext().getRealPath(str2);
								
		}else{
			Filepath = str;
		}
		}catch(Exception e){
			Filepath = ServletActionContext.getServletContext().getRealPath("\\uploadFile");
		}finally{
			// 只取文件名，防止通过路径访问errorExport目录之外的文件
			String safeName = path == null ? null : new File(path.replace('\\', '/')).getName();
			Filepath +="\\errorExport\\"+safeName;
		}
		
		// The open stream is handed to the "error" result to send; a missing file raises
		// FileNotFoundException here.
		setInputStream(new FileInputStream(Filepath));		
		return "error";
	}
	
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	public void importOperation(ImportResult result)throws Exception{
		// Commits the staged import identified by the id the helper stored in the result.
		FileImportHelper.confirnImport(result.getImportId());
	}
	public JsonObject genImportResult(ImportResult result)throws Exception{
		// The result is not used; success always yields the same header with an empty body.
		return new JsonObject(new Header(0,"sucess"),"");
	}
	
	public String getMappingInfo() {
		return "mappingInfo";
	}

	//获取导入配置信息
	public ImportMapping getImportMapping() throws Exception{
		// Relies on mappingFile and mappingId having been set by their setters first.
		return ImportMappingConfig.getDefault().getImportMapping(mappingFile, mappingId);
	}
	
	public void setMappingId(String mappingId) {
		this.mappingId = mappingId;
	}

	public void setMappingFile(String mappingFile) {
		this.mappingFile = mappingFile;
	}
	
	/**
	 * Struts fills this "<field>FileName" array in the same order as the file array.
	 */
	public String[] getFileFileName() {
		return fileName;
	}

	public void setFileFileName(String[] fileName) {
		this.fileName = fileName;
	}

	public void setFile(File[] file) {
		this.file = file;
	}

	public File[] getFile() {
		RequestWrapper temprequest = request;

		return file;

	}

	public String[] getNote() {
		return note;
	}

	public void setNote(String[] note) {
		this.note = note;
	}
	
}
