/*
 * Struts2 action whose request parameters reach its fields through the setters, and whose public
 * methods either return a JsonObject or write a download straight to the response and return null.
 * The sync methods turn "table id" strings into per-table ID lists, pass them to one
 * SyncTableHelper and return its trace. packageApp builds the zip through AppHelper from chosen
 * handlers, or runs two external export commands from a FreeMarker template and streams the dump
 * files plus rendered deleteTable.sql and setup.bat into one PackageContext. installList uploads a
 * package and reports its handlers and fileId, which installApp later resolves to a path.
 */
package com.renletro.rdcp.install.action;

import com.renletro.foundation.dbutil.ParamHelper;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.core.Constants;
import com.renletro.framework.core.FrameworkConfig;
import com.renletro.framework.freemarker.FreeMarkerUtil;
import com.renletro.framework.struts2.BaseAction;
import com.renletro.framework.struts2.Header;
import com.renletro.framework.struts2.JsonObject;
import com.renletro.rdcp.entity.DBConfig;
import com.renletro.rdcp.install.AppHelper;
import com.renletro.rdcp.install.PackageContext;
import com.renletro.rdcp.install.SyncTableHelper;
import com.renletro.rdcp.install.SynchonizedTableParser;
import com.renletro.rdcp.install.entry.DetailList;
import com.renletro.rdcp.install.entry.DetailListItem;
import com.renletro.rdcp.system.DBconfigLoader;
import com.renletro.service.upload.uploadHelper;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 应用系统管理
 */
public class AppManagerAction extends BaseAction {
	/**
	 * Business system code; in the export branch it becomes part of file names and command
	 * arguments, so packageApp checks it with isCommandToken first.
	 */
	private String syscode;
	/**
	 * file, fileName and note are parallel arrays handed together to uploadHelper.uploadFile;
	 * fileName is bound through setFileFileName, following the Struts2 upload naming rule.
	 */
	private File[] file;
	private String[] fileName;
	private String[] note;
	private String[] handlers;

	// 0: 按安装处理类打包,其他: 导出数据库文件打包
	private int filetype=1;
	private int packageType;

	// 上传文件ID
	private long fileId;
	/**
	 * Sent as the "version" parameter when packaging by handlers.
	 */
	private long version_no;
	
	// 需同步的表(id)
	private String[] tablenames;
	// 单条同步数据ID
	private Long objId;
	// 同步数据集
	private String[] objIds;
	// 同步过程当前信息
	private int currunt = 1;
	
	@Override
	protected Object defaultAction() throws Exception {
		return null;
	}
	/**
	 * 获取需要同步表列表
	 */
	public JsonObject synchronizeTableList() throws Exception {
		SyncTableHelper sync = new SyncTableHelper();
		return new JsonObject(new Header(0, "success"), sync.getSynchronizeTableList());
	}
	/**
	 * 同步表数据,每项格式为"表名 数据ID"
	 */
	public JsonObject synchronizeTableData() throws Exception {
		// Groups entries by table, e.g. ["T_A 5","T_A 7","T_B 3"] gives {T_A:[5,7], T_B:[3]}; an
		// entry without a space throws ArrayIndexOutOfBoundsException and a non-numeric ID throws
		// NumberFormatException.
		Map<String, List<Long>> tableObject = new HashMap<String, List<Long>>();
		if (objIds != null && objIds.length != 0) {
			for (String objId : objIds) {
				String[] source = objId.split(" ");
				List<Long> objs = tableObject.get(source[0]);
				if (objs == null) {
					objs = new ArrayList<Long>();
				}
				objs.add(Long.parseLong(source[1]));
				// Needed for a newly created list; putting back an existing list changes nothing.
				tableObject.put(source[0], objs);
			}
		}
		SyncTableHelper sync = new SyncTableHelper();
		// With no explicit tables, each grouped table is synced on its own, all through the same
		// helper whose trace is read once after the loop.
		if (tablenames == null || tablenames.length == 0) {
			for (Map.Entry<String, List<Long>> tableEntry : tableObject.entrySet()) {
				String tablename = tableEntry.getKey();
				List<Long> objs = tableEntry.getValue();
				sync.syncTable(syscode, tablename, objs, currunt, ParamHelper.create(new String[]{""}, new Object[0]));
			}
			return new JsonObject(new Header(0, "success"), sync.trace());
		}
		// Builds the union: requested tables first, then any table only named in objIds, e.g.
		// tablenames [T_A] and keys {T_A,T_B} give [T_A,T_B]; duplicates inside tablenames itself
		// are kept.
		List<String> syncTableNames = new ArrayList<String>();
		for (String t : tablenames) {
			syncTableNames.add(t);
		}
		for (Map.Entry<String, List<Long>> tableRef : tableObject.entrySet()) {
			String tablename = tableRef.getKey();
			boolean isSame = false;
			for (String t : syncTableNames) {
				if (t.equals(tablename)) {
					isSame = true;
					break;
				}
			}
			if (!isSame) {
				syncTableNames.add(tablename);
			}
		}
		sync.syncTables(syscode, syncTableNames, tableObject, currunt, ParamHelper.create(new String[]{""}, new Object[0]));
		return new JsonObject(new Header(0, "success"), sync.trace());
	}

	/**
	 * 单构件手动同步数据
	 */
	public JsonObject syncTableData() throws Exception {
		SyncTableHelper sync = new SyncTableHelper();
		// Only the first table name is used; tablenames must hold at least one entry or the array
		// access throws.
		sync.syncTable(syscode, tablenames[0], objId, currunt, ParamHelper.create(new String[]{""}, new Object[0]));
		return new JsonObject(new Header(0, "success"), sync.trace());
	}

	public String[] getTablenames() {
		return tablenames;
	}

	public void setTablenames(String[] tablenames) {
		this.tablenames = tablenames;
	}

	/**
	 * 获取安装处理类列表
	 */
	public JsonObject packageHandlerList() throws Exception {
		return new JsonObject(new Header(0, "success"), AppHelper.getPackageNames());
	}

	/**
	 * 打包应用系统
	 */
	public String packageApp() throws Exception {
		// filetype defaults to 1, so the export branch runs unless the request sends 0.
		if(filetype==0){
			// getBytes uses the platform charset and the bytes are re-read as ISO8859-1, so the
			// header carries those raw bytes of the Chinese name.
			String fileName = new String((syscode + "业务系统安装包.zip").getBytes(), "ISO8859-1");
			response.reset();
			response.setCharacterEncoding(Constants.getEncoding());
			response.setContentType("application/x");
			response.setHeader("Content-disposition", "attachment; filename=" + fileName);
			OutputStream out = response.getOutputStream();
			List<String> handlerParam = new ArrayList<String>();
			// handlers must be set for this branch; a null array throws here.
			for (String handlerName : handlers) {
				handlerParam.add(handlerName);
			}
			AppHelper.packageApp(handlerParam, out, ParamHelper.create(new String[]{"syscode", "version"}, new Object[] { syscode, version_no }));
	}else{
		// The code rejects empty values and any whitespace, ';', '"', '/' or '\\', so syscode
		// stays one command argument, cannot split the ';'-separated commands and cannot leave
		// filepath.
		if (!isCommandToken(syscode)) {
			throw new IllegalArgumentException("syscode");
		}
		// The GUID keeps concurrent exports apart; the code then expects the export commands to
		// have written both f1name and the COMMON_-prefixed f2name inside filepath.
		String f1name = syscode + "_" + StringUtil.generateGUID() + ".dmp";
		String f2name= "COMMON_"+f1name;
		// Backslashes become forward slashes; the dump directory comes from rdcp-dmp-location,
		// defaulting to page_cache, under the web root.
		String filepath = Constants.getWebRoot().replaceAll("\\\\", "/")+ "/" + FrameworkConfig.getInstance().getParam("rdcp-dmp-location", "page_cache");	
		Map<String, Object> rootMap = new HashMap<String, Object>();
		rootMap.put("sysCode", syscode);
		rootMap.put("filename", f1name);	
		rootMap.put("filepath",filepath);
		BufferedReader bufRead = new BufferedReader(new InputStreamReader(SynchonizedTableParser.class.getResourceAsStream("/com/renletro/rdcp/install/OracleExp.ftl")));
		String buffStr;
		String template="";
		while (!StringUtil.isNull(buffStr =bufRead.readLine()))template=template+buffStr;
		bufRead.close();
		// 模板生成两条导出命令,以分号分隔
		String[] cmds=FreeMarkerUtil.process(template, rootMap).split(";");

		Process proc;
			System.out.println(cmds[0]);
			// The command is split on whitespace and run without a shell, so quotes or shell
			// syntax in the template are passed literally as arguments.
			proc = new ProcessBuilder(cmds[0].trim().split("\\s+")).redirectErrorStream(true).start();
			// Reading the output (stderr joined to stdout) until end of stream makes this thread wait
			// for the export to close it, so the dump is written before it is read back and the
			// second export does not start early. Draining also keeps the process from stalling on a
			// full pipe.
			try { 
		        DataInputStream datain = new DataInputStream(proc.getInputStream()); 
				byte[] buff = new byte[256];
				// read returns -1 at end of stream, which ends the loop.
				int length=datain.read(buff);
		        String msg;
		        while(length>0) { 
		            msg = new String(buff,0,length); 
		            length=datain.read(buff);
		            System.out.println(msg); 
		        } 

		    }catch(Exception e) { 
		        e.printStackTrace(); 
		    } 
			// Waiting after draining makes sure the first export has exited before the second
			// starts.
			proc.waitFor();
			proc.destroy();
			System.out.println(cmds[1]);
			proc = new ProcessBuilder(cmds[1].trim().split("\\s+")).redirectErrorStream(true).start();
			try { 
		        DataInputStream datain = new DataInputStream(proc.getInputStream()); 
				byte[] buff = new byte[256];
				int length=datain.read(buff);
		        String msg;
		        while(length>0) { 
		            msg = new String(buff,0,length); 
		            length=datain.read(buff);
		            System.out.println(msg); 
		        } 

		    }catch(Exception e) { 
		        e.printStackTrace(); 
		    } 

		
		proc.waitFor();
		proc.destroy();
		// Headers are set only after both exports finish; reset discards anything already buffered
		// in the response.
		String fileName = new String((syscode + "业务系统安装包.zip").getBytes(), "ISO8859-1");
		response.reset();
		response.setCharacterEncoding(Constants.getEncoding());
		response.setContentType("application/x");
		response.setHeader("Content-disposition", "attachment; filename=" + fileName);
		// Each archive entry follows the same order: setToPackage names it, write adds bytes,
		// flush completes it.
		PackageContext cxt = new PackageContext();
		cxt.setOut(response.getOutputStream(), null);
		cxt.setToPackage(f1name);
		FileInputStream f1in = new FileInputStream(filepath+"/"+f1name);
		try {
		byte[] buf1=new byte[256];
		int l1=f1in.read(buf1);
		while(l1>0){
			// Only the bytes actually read are copied, so a short last chunk carries no stale
			// data; a 600-byte dump is written as 256, 256 and 88 bytes.
			byte[] temp=new byte[l1];
			System.arraycopy(buf1, 0,temp, 0, l1);
			cxt.write(temp);
			l1=f1in.read(buf1);
		}
		} finally {
			f1in.close();
			// Deleting in finally removes the dump even when copying fails.
			new File(filepath+"/"+f1name).delete();
		}
		cxt.flush();
		cxt.setToPackage(f2name);
		FileInputStream f2in = new FileInputStream(filepath+"/"+f2name);
		try {
		byte[] buf2=new byte[256];
		int l2=f2in.read(buf2);
		while(l2>0){
			byte[] temp=new byte[l2];
			System.arraycopy(buf2, 0,temp, 0, l2);
			cxt.write(temp);
			l2=f2in.read(buf2);
		}
		} finally {
			f2in.close();
			new File(filepath+"/"+f2name).delete();
		}
		cxt.flush();
		// The same rootMap gains the database user, password and name for syscode before rendering
		// the SQL and batch templates.
		DBConfig config=DBconfigLoader.getDBConfig(syscode);
		rootMap.put("bssname", config.getDb_user());
		rootMap.put("bsspsd", config.getDb_password());
		rootMap.put("dbname", config.getName());
		bufRead = new BufferedReader(new InputStreamReader(SynchonizedTableParser.class.getResourceAsStream("/com/renletro/rdcp/install/deleteTable.sql")));
		template="";
		while (!StringUtil.isNull(buffStr =bufRead.readLine()))template=template+buffStr+"\r\n";
		bufRead.close();
		String deleteTable= FreeMarkerUtil.process(template, rootMap);
		cxt.setToPackage("deleteTable.sql");	
		cxt.write(deleteTable.getBytes());
		cxt.flush();
		bufRead = new BufferedReader(new InputStreamReader(SynchonizedTableParser.class.getResourceAsStream("/com/renletro/rdcp/install/cmd.bat")));
		template="";
		while (!StringUtil.isNull(buffStr =bufRead.readLine()))template=template+buffStr+"\r\n";
		bufRead.close();
		String cmdBatContent= FreeMarkerUtil.process(template, rootMap);
		cxt.setToPackage("setup.bat");	
		cxt.write(cmdBatContent.getBytes());
		cxt.flush();
		// Closing finishes the archive; null is returned because the response body has already
		// been written.
		cxt.close();
	}
		 
		return null;
	}

	/**
	 * Accepts a value like "SYS01" but rejects "a b", "x;y" or "../x".
	 */
	private static boolean isCommandToken(String value) {
		if (value == null || value.length() == 0) {
			return false;
		}
		for (char c : value.toCharArray()) {
			if (Character.isWhitespace(c) || c == ';' || c == '"' || c == '/' || c == '\\') {
				return false;
			}
		}
		return true;
	}

	/**
	 * 安装
	 */
	public String installApp() throws Exception {
		// fileId is the value returned earlier by installList.
		String filepath = uploadHelper.getFilePath(fileId);
		AppHelper.installApp(null, null, filepath, ParamHelper.create(new String[0], new Object[0]));
		return null;
	}

	/**
	 * 安装内容检测
	 */
	public JsonObject installList() throws Exception {
		// Only the first uploaded file is inspected and reported, even when several are sent.
		List<Long> fileId = uploadHelper.uploadFile(file, fileName, note, "InstallPackage", 998L);
		String filepath = uploadHelper.getFilePath(fileId.get(0));
		DetailList list = AppHelper.getInstallDetailList(filepath, ParamHelper.create(new String[0], new Object[0]));
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("fileId", fileId.get(0));
		List<String> items = new ArrayList<String>();
		// The reply lists each install handler name found in the package, alongside the fileId
		// needed later by installApp.
		for (DetailListItem item : list.getItem()) {
			items.add(item.getContent().getInstallHandlerName());
		}
		body.put("item", items);
		return new JsonObject(new Header(0, "success"), body);
	}
	
	/**
	 * 安装设置处理器
	 */
	public String appSetting() throws Exception{
		return null;
	}
	public String getSyscode() {
		return syscode;
	}

	public void setSyscode(String syscode) {
		this.syscode = syscode;
	}

	public File[] getFile() {
		return file;
	}

	public void setFile(File[] file) {
		this.file = file;
	}

	public String[] getNote() {
		return note;
	}

	public void setNote(String[] note) {
		this.note = note;
	}

	public String[] getFileFileName() {
		return fileName;
	}

	public void setFileFileName(String[] fileName) {
		this.fileName = fileName;
	}

	public String[] getHandlers() {
		return handlers;
	}

	public void setHandlers(String[] handlers) {
		this.handlers = handlers;
	}

	public int getPackageType() {
		return packageType;
	}

	public void setPackageType(int packageType) {
		this.packageType = packageType;
	}

	public long getFileId() {
		return fileId;
	}

	public void setFileId(long fileId) {
		this.fileId = fileId;
	}

	public long getVersion_no() {
		return version_no;
	}

	public void setVersion_no(long version_no) {
		this.version_no = version_no;
	}

	public int getCurrunt() {
		return currunt;
	}

	public void setCurrunt(int currunt) {
		this.currunt = currunt;
	}

	public String[] getObjIds() {
		return objIds;
	}

	public void setObjIds(String[] objIds) {
		this.objIds = objIds;
	}

	public Long getObjId() {
		return objId;
	}

	public void setObjId(Long objId) {
		this.objId = objId;
	}

	public int getFiletype() {
		return filetype;
	}

	public void setFiletype(int filetype) {
		this.filetype = filetype;
	}

}
