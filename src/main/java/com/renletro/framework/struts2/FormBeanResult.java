/*
 * Struts result that writes nothing, leaving the response as the action left it.
 */
package com.renletro.framework.struts2;

import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.Result;

/**
 * 空实现的Result,不输出任何内容
 */
public class FormBeanResult implements Result{

	public void execute(ActionInvocation cxt) throws Exception {
	}
}
