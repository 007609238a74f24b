package com.renletro.service.fileimport.entity;

/**
 * 文件导入记录，对应表 SYS_CM_IMPORT_RECORD 的一行。
 * 导入时以 Q_FILE_IMPORT_RECORD_ADD 写入（参数名 record），确认导入时以
 * Q_FILE_IMPORT_RECORD_INFO 按 id 查出；type 为 "insert" 时执行 Q_FILE_IMPORT_CONFIRM_INSERT。
 */
public class SysCmImportRecord {
	/** 主键，取自序列 SYS_CM_IMPORT_RECORD_SEQ */
	private Long id;

	/** 导入文件的ID */
	private Long file_id;

	/** 导入说明：映射配置的名称 */
	private String implication;

	/** 导入类型：映射配置的类型，如 insert */
	private String type;

	/** 状态，导入到临时表时为 -1 */
	private Integer status;

	/** 导入用户ID */
	private Long import_user;

	/** ------------------------ Getter Setters -------------------------------- */
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getFile_id() {
		return file_id;
	}

	public void setFile_id(Long file_id) {
		this.file_id = file_id;
	}

	public String getImplication() {
		return implication;
	}

	public void setImplication(String implication) {
		this.implication = implication;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Long getImport_user() {
		return import_user;
	}

	public void setImport_user(Long import_user) {
		this.import_user = import_user;
	}
}
