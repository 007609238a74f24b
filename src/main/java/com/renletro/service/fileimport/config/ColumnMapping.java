package com.renletro.service.fileimport.config;

import com.renletro.foundation.utils.StringUtil;

/**
 * One column rule from a mapping config. The parser builds it from either a col element (colCate
 * 0) or a mask-col element (colCate 1).
 */
public class ColumnMapping {
	public static final String DEF_TYPE_SQL = "sql"; // 默认值为sql语句
	public static final String DEF_TYPE_COMMON = "common"; // 默认值为一般数据
	
	public static final String EVAL_TYPE_TEMP = "temp"; // 默认值求值类型- 在模版中求值
	
	/** 字段名称 */
	private String srcField;
	/** 字段所在的表 */
	private String distTable;
	/** 字段值对应的表的字段 */
	private String distField;
	/** 是否是关键字段 ,默认不是 */
	private boolean isKey = false;
	/** 是否允许为空 ,默认允许 */
	private boolean isNull = true;
	/** 
	 * 是否必须提供！若没提供，抛出异常
	 * 默认不需要
	 */
	private boolean isRequire = false;
	/** 是否有默认值 */
	private boolean isDefault = false;
	/** 关联的序列 */
	private String sequence;
	/** 数据检查器（可以是类名，缩写，bean名） */
	private String checker;
	/** 格式，用于parse字段值 */
	private String fmt;
	/** 默认值的类型：常量，表达式 [常量时，运行时处理] */
	private String defType = DEF_TYPE_COMMON;
	/** 默认值得对应性定义eval表达式 */
	private String defValue;
	/** 默认值的表达式对应模版数据属性 */
	private String defEval;
	
	/** 字段的数据库类型 */
	private String fieldTypeName;
	/** 标志这个字段是否有效 */
	private boolean isValid = true;
	/** 临时字段名称 */
	private String tmpFieldName;
	/**
	 * 字段分类：0 正常字段，1 屏蔽字段，默认为0
	 * 0 正常字段：用于将源数据向目标数据转换用的字段映射信息； 1 屏蔽字段：导入的目标数据在带到目标表时直接取屏蔽后的数据使用
	 */
	private Integer colCate;

	/**
	 * @return Returns the distField.
	 */
	public String getDistField() {
		return distField;
	}
	/**
	 * @param distField The distField to set.
	 */
	public void setDistField(String distField) {
		this.distField = distField;
	}
	/**
	 * @return Returns the distTable.
	 */
	public String getDistTable() {
		return distTable;
	}
	/**
	 * @param distTable The distTable to set.
	 */
	public void setDistTable(String distTable) {
		this.distTable = distTable;
	}
	/**
	 * @return Returns the fieldTypeName.
	 */
	public String getFieldTypeName() {
		return fieldTypeName;
	}
	/**
	 * @param fieldTypeName The fieldTypeName to set.
	 */
	public void setFieldTypeName(String fieldTypeName) {
		this.fieldTypeName = fieldTypeName;
	}
	/**
	 * @return Returns the isKey.
	 */
	public boolean isKey() {
		return isKey;
	}
	/**
	 * @param isKey The isKey to set.
	 */
	public void setKey(boolean isKey) {
		this.isKey = isKey;
	}
	/**
	 * @return Returns the isNull.
	 */
	public boolean isNull() {
		return isNull;
	}
	/**
	 * @param isNull The isNull to set.
	 */
	public void setNull(boolean isNull) {
		this.isNull = isNull;
	}
	/**
	 * @return Returns the isRequire.
	 */
	public boolean isRequire() {
		return isRequire;
	}
	/**
	 * @param isRequire The isRequire to set.
	 */
	public void setRequire(boolean isRequire) {
		this.isRequire = isRequire;
	}
	/**
	 * @return Returns the sequence.
	 */
	public String getSequence() {
		return sequence;
	}
	/**
	 * @param sequence The sequence to set.
	 */
	public void setSequence(String sequence) {
		this.sequence = sequence;
	}
	/**
	 * @return Returns the srcField.
	 */
	public String getSrcField() {
		return srcField;
	}
	/**
	 * @param srcField The srcField to set.
	 */
	public void setSrcField(String srcField) {
		this.srcField = srcField;
	}
	/**
	 * @return Returns the isDefault.
	 */
	public boolean isDefault() {
		return isDefault;
	}
	/**
	 * @param isDefault The isDefault to set.
	 */
	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}
	/**
	 * @return Returns the isValid.
	 */
	public boolean isValid() {
		return isValid;
	}
	/**
	 * @param isValid The isValid to set.
	 */
	public void setValid(boolean isValid) {
		this.isValid = isValid;
	}
	/**
	 * @return Returns the tmpFieldName.
	 */
	public String getTmpFieldName() {
		return tmpFieldName;
	}
	/**
	 * @param tmpFieldName The tmpFieldName to set.
	 */
	public void setTmpFieldName(String tmpFieldName) {
		this.tmpFieldName = tmpFieldName;
	}
	/**
	 * @return Returns the colCate.
	 */
	public Integer getColCate() {
		return colCate;
	}
	/**
	 * @param colCate The colCate to set.
	 */
	public void setColCate(Integer colCate) {
		this.colCate = colCate;
	}
	public String getChecker() {
		return checker;
	}
	public void setChecker(String checker) {
		this.checker = checker;
	}
	public String getFmt() {
		return fmt;
	}
	public void setFmt(String fmt) {
		this.fmt = fmt;
	}
	
	/**
	 * 是否是屏蔽字段
	 */
	public boolean isMask(){
		// colCate must be set before this is called, because unboxing a null Integer throws
		// NullPointerException. The config parser always sets it to 0 or 1.
		if(colCate.intValue()==1)
			return true;
		return false;
	}
	public String getDefType() {
		return defType;
	}
	public void setDefType(String defType) {
		// A value that StringUtil.isNull rejects falls back to DEF_TYPE_COMMON. With the field
		// initialiser, defType is therefore never left null.
		this.defType = StringUtil.isNull(defType) ? DEF_TYPE_COMMON : defType;
	}
	public String getDefValue() {
		return defValue;
	}
	/**
	 * Unlike defType and defEval, this keeps its input as given. The parser passes "" rather than
	 * null when the element has no text.
	 */
	public void setDefValue(String defVal) {
		this.defValue = defVal;
	}
	public String getDefEval() {
		return defEval;
	}
	public void setDefEval(String defEval) {
		// A value that StringUtil.isNull rejects becomes EVAL_TYPE_TEMP. defEval is still null on
		// an instance whose setter was never called.
		this.defEval = StringUtil.isNull(defEval) ? EVAL_TYPE_TEMP : defEval;
	}
}
