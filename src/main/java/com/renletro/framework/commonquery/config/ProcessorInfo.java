/*
 * A bean for one processor entry. seq, trans and breakOnError are kept as raw strings, so any
 * parsing or comparison of them is left to the callers. Each instance owns its own parameter map,
 * which is filled through addParam.
 */
package com.renletro.framework.commonquery.config;

import com.renletro.foundation.utils.StringHashMap;

import java.util.Map;
import java.util.Set;

/**
 * 查询配置中的预/后处理器（&lt;processor name="" class="" type="before|after" seq="" break="" trans=""&gt;）
 */
public class ProcessorInfo {
	/**
	 * Has no default and stays null until setId is called.
	 */
	private Long id;
	/**
	 * 注册的处理器名称
	 */
	private String name;
	/**
	 * 处理器类名，未指定名称时使用
	 */
	private String className;
	/**
	 * before：前置处理器，after：后置处理器
	 */
	private String type;
	/**
	 * 执行顺序
	 */
	private String seq;
	private String trans;
	/**
	 * 为"true"时处理器出错即停止查询
	 */
	private String breakOnError;
	/**
	 * 处理器参数，名称不区分大小写
	 */
	private Map<String, String> params = new StringHashMap<String>(true);

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSeq() {
		return seq;
	}

	public void setSeq(String seq) {
		this.seq = seq;
	}

	public String getTrans() {
		return trans;
	}

	public void setTrans(String trans) {
		this.trans = trans;
	}

	public String getBreakOnError() {
		return breakOnError;
	}

	public void setBreakOnError(String breakOnError) {
		this.breakOnError = breakOnError;
	}

	/**
	 * 添加参数，同名的参数被替换
	 * 
	 * @param name
	 * @param value
	 */
	public void addParam(String name, String value) {
		// An existing entry with the same name is overwritten.
		params.put(name, value);
	}

	public String getParam(String name) {
		return params.get(name);
	}

	/**
	 * 取参数，参数不存在（或值为null）时返回默认值
	 * 
	 * @param name
	 * @param defValue
	 * @return
	 */
	public String getParam(String name, String defValue) {
		// A key stored with a null value is treated like a missing key. For example,
		// getParam("size", "10") returns "10" in either case.
		String v = params.get(name);
		return v == null ? defValue : v;
	}

	public Set<Map.Entry<String, String>> getParamSet() {
		return params.entrySet();
	}
}
