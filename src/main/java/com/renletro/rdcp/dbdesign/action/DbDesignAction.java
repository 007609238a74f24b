/*
 * Imports an uploaded PDM file into the design tables. importPDM stores the upload, parses the
 * stored file with PdmParser, and writes one rdc_des_table row per parsed table, each followed by
 * one rdc_des_table_column row per column, all between one beginTransaction and commitTransaction.
 * The file, name and note arrays are bound through the setters before importPDM runs, and syscode
 * falls back to the model's code when it is left empty.
 */
package com.renletro.rdcp.dbdesign.action;

import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.core.LoginUserSession;
import com.renletro.framework.struts2.BaseAction;
import com.renletro.framework.struts2.Header;
import com.renletro.framework.struts2.JsonObject;
import com.renletro.rdcp.dbdesign.PdmParser;
import com.renletro.rdcp.dbdesign.entity.PDM;
import com.renletro.rdcp.dbdesign.entity.PDMColumn;
import com.renletro.rdcp.dbdesign.entity.PDMTable;
import com.renletro.service.upload.uploadHelper;

import java.io.File;
import java.util.List;

public class DbDesignAction extends BaseAction{
	private String syscode;
	private File[] file;//上传文件
	private String[] fileName;//上传文件名
	private String[] note;
	
	public String getSyscode() {
		return syscode;
	}

	public JsonObject importPDM() throws Exception{
		// Only the first returned id is parsed, so when several files are uploaded the others are
		// stored but not imported.
		List<Long> fileIds=uploadHelper.uploadFile(file, fileName, note, "pdm", 999L);
		File pdmfile = new File(uploadHelper.getFilePath(fileIds.get(0)));
		PDM pdm=PdmParser.parse(pdmfile);
		if(StringUtil.isNull(syscode)) syscode=pdm.getCode();
		long userId=LoginUserSession.getLoginUserInfo().getId();

		DBManager.beginTransaction();
		for(PDMTable table:pdm.getTables()){
			QueryRunner.update("insert into rdc_des_table (id,sys_code,code,name,create_user) values (rdc_des_table_seq.nextval,?,?,?,?)",syscode,table.getCode(),table.getName(),userId);
			
			// Column order restarts at 0 for each table and follows the order in which the columns
			// appeared in the file.
			int order_num=0;
			for(PDMColumn column:table.getColumns()){
				// Columns link to their table through rdc_des_table_seq.currval, which holds the
				// id generated by the table insert just above, so each table insert must run
				// before its own columns.
				QueryRunner.update("insert into rdc_des_table_column (id,table_id,code,name,type,length,precision,key_flag,null_flag,default_value,order_num,note,create_user) "
						+ "values (rdc_des_table_column_seq.nextval,rdc_des_table_seq.currval,?,?,?,?,?,?,?,?,?,?,?)"
						,column.getCode(),column.getName(),column.getDataType()
						,column.getLength(),column.getPrecision(),column.getKey_flag()
						,column.getNull_flag(),column.getDefaultValue(),order_num
						,column.getComment(),userId);
				order_num ++;
			}
		}
		DBManager.commitTransaction();
		
		
		return new JsonObject(new Header(0,"success"),"导入PDM完成");
	}

	public File[] getFile() {
		return file;
	}

	public void setFile(File[] file) {
		this.file = file;
	}

	/**
	 * The Struts2 upload convention binds the names of the "file" field through the fileFileName
	 * accessors.
	 */
	public String[] getFileFileName() {
		return fileName;
	}

	public void setFileFileName(String[] fileName) {
		this.fileName = fileName;
	}

	public String[] getNote() {
		return note;
	}

	public void setNote(String[] note) {
		this.note = note;
	}

	public void setSyscode(String syscode) {
		this.syscode = syscode;
	}

	@Override
	protected Object defaultAction() throws Exception {
		return null;
	}

}
