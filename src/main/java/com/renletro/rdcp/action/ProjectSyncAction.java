/*
 * Serves a configured project directory under the web application root as a JSON tree and streams
 * single files from it. defaultAction lists the top-level entries and calls iterationFile on each,
 * which recurses through subdirectories to build nested node arrays. downloadFile resolves a
 * relative filePath against the same directory and writes the file's bytes to the response. Both
 * entry points recompute realPath from the servlet context first, because iterationFile strips
 * that prefix from paths.
 */
package com.renletro.rdcp.action;

import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.core.FrameworkConfig;
import com.renletro.framework.struts2.BaseAction;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;

public class ProjectSyncAction  extends BaseAction {

	//项目文件目录
	private String projectFilePath = FrameworkConfig.getInstance().getParam("project-sync-path", "projectFile");
	private String realPath;
	private String filePath;

	@Override
	protected Object defaultAction() throws Exception {
		realPath = new File(request.getSession().getServletContext().getRealPath("/")).getPath() + File.separator;
		File projectFile = new File(realPath + projectFilePath);
		PrintWriter out = response.getWriter();
		File[] projectFileList = projectFile.listFiles();
		// When the path is not a readable directory or is empty, nothing is written, not even [].
		if(projectFileList != null && projectFileList.length>0){
			out.print("[");
			for(int i = 0;i<projectFileList.length;i++){
				// Commas between top-level entries are written here, so iterationFile is called
				// with isFirst false.
				if(i>0){
					out.print(",");
				}
				out.print(iterationFile(projectFileList[i],false));
			}
			out.print("]");
		}
		out.flush();
		return null;
	}
	
	public String iterationFile(File file,boolean isFirst){
		String path = request.getContextPath();
		String basePath = request.getScheme()+"://"+request.getServerName()+":"+request.getServerPort()+path+"/";
		StringBuffer sb = new StringBuffer();
		// true means a previous sibling exists, so a leading comma separates this object from it.
		if(isFirst){//除第一级节点，其他节点前面必须加逗号
			sb.append(",");
		}
		sb.append("{");
		sb.append("\"fileName\":\"" + StringUtil.escape(file.getName()) + "\",");
		// The path is relative to the project directory and uses forward slashes, e.g.
		// realPath/projectFile/a/b.txt gives a/b.txt; the file-name part is then escaped.
		sb.append("\"path\":\"" + file.getPath().replace(realPath+projectFilePath+File.separator,"").replace(File.separator, "/") .replace(file.getName(),StringUtil.escape(file.getName())) + "\",");
		sb.append("\"lastModified\":\"" + file.lastModified() + "\",");
		sb.append("\"directory\":" + file.isDirectory() + ",");
		if(file.isFile()){
			// Only files get a url: the base URL plus the path relative to the web root, so it
			// ends in projectFile/a/b.txt after the context path.
			sb.append("\"url\":\"" + basePath + file.getPath().replace(realPath,"").replace(File.separator, "/").replace(file.getName(),StringUtil.escape(file.getName())) + "\",");
		}
		sb.append("\"node\":[");
		// listFiles returns null for a plain file, so files end with an empty node array.
		File[] childFiles = file.listFiles();
		if(childFiles != null && childFiles.length>0){
			for(int i = 0;i < childFiles.length;i++){
				boolean flag = false;
				if(i > 0){
					flag = true;
				}
				sb.append(iterationFile(childFiles[i],flag));
			}
		}
		sb.append("]");
		sb.append("}");
		return sb.toString();
	}
	
	public String downloadFile() throws Exception{
		realPath = new File(request.getSession().getServletContext().getRealPath("/")).getPath() + File.separator;
		String path = realPath+projectFilePath+File.separator+getFilePath();
		File file = new File(path);
		//只允许下载项目文件目录下的文件
		String baseDir = new File(realPath+projectFilePath).getCanonicalPath() + File.separator;
		if(!file.getCanonicalPath().startsWith(baseDir)){
			return null;
		}
		// A missing file makes FileInputStream throw FileNotFoundException to the caller.
		FileInputStream fis = new FileInputStream(file);
		try {
			ServletOutputStream os = response.getOutputStream();
	        byte[] b = new byte[1024];
	        int i = 0;    
	       
	        // Copies in 1 KB chunks until read returns -1; the input stream is closed in finally
	        // even if writing fails.
	        while((i = fis.read(b)) != -1){
	            os.write(b, 0, i);
	        }
	        os.flush();
		} finally {
			fis.close();
		}
		return null;
	}
	
	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public static void main(String[] args) throws Exception {
		System.out.print(File.separator);
		
	}

}
