/*
 * Plain holder for one data source parameter's definition. Its int constants list the codes
 * allowed in the type, repeat, format-check and required fields.
 */
package com.renletro.framework.core;

/**
 * 数据源参数配置
 *
 */
public class DataSourceParameter {
	/**
	 * 参数类型-文本
	 */
	public static final int TYPE_TEXT = 0;
	
	/**
	 * 参数类型-整数
	 */
	public static final int TYPE_INT = 1;
	
	/**
	 * 参数类型-小数
	 */
	public static final int TYPE_FLOAT = 2;
	
	/**
	 * 参数类型-短时间
	 */
	public static final int TYPE_SHORT_DATE = 3;
	
	/**
	 * 参数类型-长时间
	 */
	public static final int TYPE_LONG_DATE = 4;
	
	/**
	 * 重复类型-单一
	 */
	public static final int MULTI_NO = 0;
	
	/**
	 * 重复类型-可重复
	 */
	public static final int MULTI_YES = 1;
	
	/**
	 * 重复类型-必须重复
	 */
	public static final int MULTI_MUST = 2;
	
	/**
	 * 校验类型-不校验
	 */
	public static final int VALID_CHECK_NO = 0;
	
	/**
	 * 校验类型-校验
	 */
	public static final int VALID_CHECK_YES = 1;
	
	/**
	 * 校验类型-非必须 
	 */
	public static final int REQUIRED_NO = 0;
	
	/**
	 * 校验类型-必须
	 */
	public static final int REQUIRED_YES = 1;
	
	private String code; //参数代码
	/**
	 * One of the TYPE_ codes, 0 to 4.
	 */
	private Integer type; //类型
	/**
	 * One of MULTI_NO, MULTI_YES or MULTI_MUST.
	 */
	private Integer multi_flag; //是否可以重复
	private Integer val_length; //总长度
	/**
	 * Number of decimal places, relevant to TYPE_FLOAT values.
	 */
	private Integer val_precesion; //小数位
	/**
	 * VALID_CHECK_NO or VALID_CHECK_YES; with YES, valid_pattern gives the format.
	 */
	private Integer valid_check; //是否进行格式校验
	/**
	 * REQUIRED_NO or REQUIRED_YES.
	 */
	private Integer val_required;
	private String valid_pattern; //验证格式
	private String default_val; //默认值
	
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public Integer getType() {
		return type;
	}
	public void setType(Integer type) {
		this.type = type;
	}
	public Integer getMulti_flag() {
		return multi_flag;
	}
	public void setMulti_flag(Integer multi_flag) {
		this.multi_flag = multi_flag;
	}
	public Integer getVal_length() {
		return val_length;
	}
	public void setVal_length(Integer val_length) {
		this.val_length = val_length;
	}
	public Integer getVal_precesion() {
		return val_precesion;
	}
	public void setVal_precesion(Integer val_precesion) {
		this.val_precesion = val_precesion;
	}
	public Integer getValid_check() {
		return valid_check;
	}
	public void setValid_check(Integer valid_check) {
		this.valid_check = valid_check;
	}
	public Integer getVal_required() {
		return val_required;
	}
	public void setVal_required(Integer val_required) {
		this.val_required = val_required;
	}
	public String getValid_pattern() {
		return valid_pattern;
	}
	public void setValid_pattern(String validPattern) {
		this.valid_pattern = validPattern;
	}
	public String getDefault_val() {
		return default_val;
	}
	public void setDefault_val(String default_val) {
		this.default_val = default_val;
	}
	
	
}
