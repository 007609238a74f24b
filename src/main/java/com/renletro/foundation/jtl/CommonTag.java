package com.renletro.foundation.jtl;

import java.util.Properties;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * 可以带属性子标签的标签基类
 * <p>
 * 标签体中的 PropertyTag 在结束时调用 {@link #setProperty(String, String)}，
 * 子类在 doEndTag 中从 {@link #properties} 取用这些属性。
 * 标签体本身不输出；每次开始标签时清空上一次的属性（标签实例可能被容器复用）。
 */
public class CommonTag extends BodyTagSupport {
	private static final long serialVersionUID = 1L;

	/** 子标签设置的属性 */
	protected Properties properties = new Properties();

	@Override
	public int doStartTag() throws JspException {
		properties.clear();
		return EVAL_BODY_BUFFERED;
	}

	/**
	 * 设置属性，值为 null 时删除该属性
	 * 
	 * @param name 属性名
	 * @param value 属性值
	 */
	public void setProperty(String name, String value) {
		if (name == null)
			return;
		if (value == null)
			properties.remove(name);
		else
			properties.setProperty(name, value);
	}

	@Override
	public void release() {
		super.release();
		properties.clear();
	}
}
