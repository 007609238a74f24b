/*
 * Plain bean for one upload-file record: the DAO reads its getters to bind the CORE_B_UPLOAD_FILE
 * insert, and find returns rows as this type. Field names are paired with table columns through
 * the insert statement.
 */
package com.renletro.service.upload.entity;

public class userfile {
	private long ID;
	private String NAME;
	private String FILE_PATH;
	/**
	 * Kept as text in yyyymmddhh24miss form because the insert converts it to a date in SQL.
	 */
	private String TIME;
	private long USER_ID;
	private long SIZE;
	private String file_type;
	/**
	 * TYPE is written to upload_type, while file_type goes to the separate file_type column.
	 */
	private String TYPE;
	private String NOTE;
	
	/**
	 * Stored in the ref_obj column of the upload-file table.
	 */
	private long rid;
	
	public long getRid() {
		return rid;
	}
	public void setRid(long rid) {
		this.rid = rid;
	}
	public long getID() {
		return ID;
	}
	public void setID(long iD) {
		ID = iD;
	}
	public String getNAME() {
		return NAME;
	}
	public void setNAME(String nAME) {
		NAME = nAME;
	}
	
	public String getFILE_PATH() {
		return FILE_PATH;
	}
	public void setFILE_PATH(String fILE_PATH) {
		FILE_PATH = fILE_PATH;
	}
	public String getTIME() {
		return TIME;
	}
	public void setTIME(String tIME) {
		TIME = tIME;
	}
	public long getUSER_ID() {
		return USER_ID;
	}
	public void setUSER_ID(long uSER_ID) {
		USER_ID = uSER_ID;
	}
	public long getSIZE() {
		return SIZE;
	}
	public void setSIZE(long sIZE) {
		SIZE = sIZE;
	}
	public String getFile_type() {
		return file_type;
	}
	public void setFile_type(String file_type) {
		this.file_type = file_type;
	}
	public String getNOTE() {
		return NOTE;
	}
	public void setNOTE(String nOTE) {
		NOTE = nOTE;
	}
	public String getTYPE() {
		return TYPE;
	}
	public void setTYPE(String tYPE) {
		TYPE = tYPE;
	}
}
