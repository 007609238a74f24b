/*
 * Carries one column-mapping row of an import configuration, identified by id and tied to its
 * parent configuration by import_id. It holds the same kind of settings as ColumnMapping, but as
 * flat String and Integer fields with no defaults or checks: every field starts null, and each
 * setter stores its value unchanged.
 */
package com.renletro.service.fileimport.entity;

public class SysCmImportMapping {
	/**
	 * 字段分类：0 正常字段，1 屏蔽字段
	 * 0 正常字段：用于将源数据向目标数据转换用的字段映射信息；
	 * 1 屏蔽字段：导入的目标数据在带到目标表时直接取屏蔽后的数据使用
	 */
	public static final int CATE_NORMAL = 0;
	/**
	 * Same value that ColumnMapping.isMask tests for and that the config parser assigns to
	 * mask-col entries; col_cate itself is never checked against either constant.
	 */
	public static final int CATE_MASK = 1; 
	
	/**
	 * Note the polarity: 0 means valid and 1 invalid, the reverse of a true/false flag, so compare
	 * valid_flag with these constants rather than treating nonzero as true.
	 */
	public static final int VALID_YES = 0;
	public static final int VALID_NO = 1;
	
	/** 主键 */
	private Long id;

	/** 映射配置表的ID */
	private Long import_id;

	/** 源字段名字 */
	private String src_col_name;

	/** 目标数据写入的表名 */
	private String table_name;

	/** 目标数据写入的表名的字段 */
	private String table_col_name;

	/** 目标表字段的数据类型 */
	private String table_col_type;

	/** 临时字段名字：在临时导入表的列名 */
	private String tmp_field_name;

	/** 是否是关键字段:用于生成验证用SQL语句：insert或update */
	private String is_key;

	/** 是否可以为空， N不可以为空：用于字段非空判断 */
	private String null_able;

	/** 序列名字：该字段对应的值是取的哪个序列 */
	private String sequence_name;

	/**
	 * 字段分类：0 正常字段，1 屏蔽字段; 
	 * 0 正常字段：用于将源数据向目标数据转换用的字段映射信息； 1
	 * 屏蔽字段：导入的目标数据在带到目标表时直接取屏蔽后的数据使用
	 */
	private Integer col_cate;
	/** 是否有效	0 有效 1 无效*/
	private Integer valid_flag;
	
	/** 默认值 */
	private String def_value;
	
	/** 默认值的类型	sql 语句，一般数据 */
	private String def_type;
	
	/** 默认值的求值类型	temp模板求值		data数据求值 */
	private String def_eval;

	/** ------------------------ Getter Setters -------------------------------- */
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getImport_id() {
		return import_id;
	}

	public void setImport_id(Long import_id) {
		this.import_id = import_id;
	}

	public String getSrc_col_name() {
		return src_col_name;
	}

	public void setSrc_col_name(String src_col_name) {
		this.src_col_name = src_col_name;
	}

	public String getTable_name() {
		return table_name;
	}

	public void setTable_name(String table_name) {
		this.table_name = table_name;
	}

	public String getTable_col_name() {
		return table_col_name;
	}

	public void setTable_col_name(String table_col_name) {
		this.table_col_name = table_col_name;
	}

	public String getTable_col_type() {
		return table_col_type;
	}

	public void setTable_col_type(String table_col_type) {
		this.table_col_type = table_col_type;
	}

	public String getIs_key() {
		return is_key;
	}

	/**
	 * Stored as a String, not a boolean like ColumnMapping.isKey; the setter accepts any text.
	 */
	public void setIs_key(String is_key) {
		this.is_key = is_key;
	}

	public String getNull_able() {
		return null_able;
	}

	public void setNull_able(String null_able) {
		this.null_able = null_able;
	}

	public String getSequence_name() {
		return sequence_name;
	}

	public void setSequence_name(String sequence_name) {
		this.sequence_name = sequence_name;
	}

	public Integer getCol_cate() {
		return col_cate;
	}

	/**
	 * The Integer may be null, and unboxing it to compare with CATE_NORMAL or CATE_MASK would then
	 * throw NullPointerException.
	 */
	public void setCol_cate(Integer col_cate) {
		this.col_cate = col_cate;
	}
	public Integer getValid_flag() {
		return valid_flag;
	}

	public void setValid_flag(Integer valid_flag) {
		this.valid_flag = valid_flag;
	}

	public String getTmp_field_name() {
		return tmp_field_name;
	}

	public void setTmp_field_name(String tmp_field_name) {
		this.tmp_field_name = tmp_field_name;
	}

	public String getDef_value() {
		return def_value;
	}

	public void setDef_value(String def_value) {
		this.def_value = def_value;
	}

	public String getDef_type() {
		return def_type;
	}

	/**
	 * Unlike ColumnMapping.setDefType, a null value is kept as is rather than replaced by common.
	 */
	public void setDef_type(String def_type) {
		this.def_type = def_type;
	}

	public String getDef_eval() {
		return def_eval;
	}

	/**
	 * No fallback to temp here, unlike ColumnMapping.setDefEval; null stays null.
	 */
	public void setDef_eval(String def_eval) {
		this.def_eval = def_eval;
	}

}
