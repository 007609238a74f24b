/*
 * Holds the outcome of one importFile call, filled through package-private setters. The code is
 * set to ERROR when any error was added, while the message keeps the success text.
 */
package com.renletro.service.fileimport;

import com.renletro.service.fileimport.config.ImportMapping;

import java.util.ArrayList;
import java.util.List;

public class ImportResult {
	public static final int ERROR = -1;
	public static final int SUCCESS = 0;
	
	public static final String DOWNLOAD_ERROR_EXCEL = "dounloadErrorExcel";
	public static final String MESSAGE_SUCCESS = "导入成功";
	
	ImportResult() {}
	
	private int code;
	private String message;
	private ImportMapping mapping;
	
	private Long importId;
	
	/**
	 * getErrors returns this list itself, and addError is public, so anyone holding the result can
	 * read or extend the same list.
	 */
	private List<String> errorMessages = new ArrayList<String>();

	public int getCode() {
		return code;
	}

	void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	void setMessage(String message) {
		this.message = message;
	}

	public ImportMapping getMapping() {
		return mapping;
	}

	void setMapping(ImportMapping mapping) {
		this.mapping = mapping;
	}
	
	void setImportId(Long importId) {
		this.importId = importId;
	}
	
	public Long getImportId() {
		return importId;
	}

	public void addError(String err) {
		errorMessages.add(err);
	}

	public List<String> getErrors() {
		return errorMessages;
	}
}
