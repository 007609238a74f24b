/*
 * An ICoreInit whose init ignores the filter configuration and does nothing.
 */
package com.renletro.framework.core;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

public class DefaultInit implements ICoreInit {

	public void init(FilterConfig config) throws ServletException {
	}

}
