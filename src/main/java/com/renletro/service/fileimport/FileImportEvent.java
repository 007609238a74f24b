/*
 * Carries the state of the row being processed during a file import to listeners: file, batch,
 * user, template mapping, header-to-column mapping, the row's values and row counters. The
 * constructor and every setter are package-private, so only code in this package builds and fills
 * the event, while listeners use the getters.
 */
package com.renletro.service.fileimport;

import com.renletro.service.fileimport.config.ImportMapping;

import java.util.Map;

/**
 * 文件导入事件，用来记录在导入时的数据，监听器可以对此对象进行操作
 */
public class FileImportEvent {
	FileImportEvent() {
	}

	/**
	 * 文件ID
	 */
	private Long fileId;
	
	void setFileId(Long fileId) {
		this.fileId = fileId;
	}

	public Long getFileId() {
		return fileId;
	}

	/**
	 * 文件名称
	 */
	private String fileName;
	
	void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public String getFileName() {
		return fileName;
	}
	/**
	 * 当前的行，这里包括了表头的数据名称和对应的值。<br>
	 * <b>key:</b>表头<br>
	 * <b>value:</b>对应的值
	 */
	private Map<String, Object> rowData;

	/**
	 * Returns the stored map itself, so a listener that changes entries changes the data seen by
	 * any other holder of this map.
	 */
	public Map<String, Object> getRowData() {
		return rowData;
	}

	void setRowData(Map<String, Object> rowData) {
		this.rowData = rowData;
	}

	/**
	 * 导入ID。每导入一批数据都会生成一个唯一的导入ID。
	 */
	private Long importId;

	public Long getImportId() {
		return importId;
	}

	void setImportId(Long importId) {
		this.importId = importId;
	}

	/**
	 * DB表和文件表头的映射关系。<br>
	 * <b>key:</b>文件表头<br>
	 * <b>value:</b>DB表字段
	 */
	private Map<String, String> dbMapping;

	/**
	 * Keys are file headers and values are table columns; this is the same live reference, as with
	 * the row map.
	 */
	public Map<String, String> getDbMapping() {
		return dbMapping;
	}

	void setDbMapping(Map<String, String> dbMapping) {
		this.dbMapping = dbMapping;
	}

	/**
	 * 其他参数
	 */
	private Map<String, Object> params;

	public Map<String, Object> getParams() {
		return params;
	}

	void setParams(Map<String, Object> params) {
		this.params = params;
	}

	/**
	 * 导入对应的模板配置信息
	 */
	private ImportMapping mapping = null;

	public ImportMapping getMapping() {
		return mapping;
	}

	void setMapping(ImportMapping mapping) {
		this.mapping = mapping;
	}

	/**
	 * 导入人
	 */
	private Long importUser;

	void setImportUser(Long importUser) {
		this.importUser = importUser;
	}

	public Long getImportUser() {
		return importUser;
	}

	/**
	 * Starts null and stays null until code in this package sets it, so listeners may see null.
	 */
	private ImportResult result = null;

	void setResult(ImportResult result) {
		this.result = result;
	}

	public ImportResult getResult() {
		return result;
	}

	/**
	 * 当前正在处理的行
	 */
	private int processRow;

	void setProcessRow(int processRow) {
		this.processRow = processRow;
	}

	public int getProcessRow() {
		return processRow;
	}

	private int fileRow;

	void setFileRow(int fileRow) {
		this.fileRow = fileRow;
	}

	public int getFileRow() {
		return fileRow;
	}

}
