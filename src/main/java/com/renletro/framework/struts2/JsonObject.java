/*
 * Pairs a Header with an arbitrary body object as one response value. Both parts can be given to
 * the constructor or set afterwards; the no-argument constructor leaves both null until the
 * setters run.
 */
package com.renletro.framework.struts2;

import java.io.Serializable;

/**
 * 异步请求统一的返回对象,由头信息(header)和数据(body)组成<br>
 * BaseAction将其放入request属性"_json"并转向结果"_jsonResult"输出<br>
 * 输出格式: {"header":{"code":0,"message":"success","isAlert":false},"body":...}
 *
 */
public class JsonObject implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 头信息 */
	private Header header;

	/** 返回的数据 */
	private Object body;

	public JsonObject() {
	}

	public JsonObject(Header header, Object body) {
		this.header = header;
		this.body = body;
	}

	public Header getHeader() {
		return header;
	}

	public void setHeader(Header header) {
		this.header = header;
	}

	public Object getBody() {
		return body;
	}

	public void setBody(Object body) {
		this.body = body;
	}
}
