/*
 * Servlet whose init registers a throwing-on-empty DateConverter with Commons BeanUtils, so
 * ConvertUtils conversions to java.util.Date use it once init has run.
 */
package com.renletro.framework.servlet;

import com.renletro.framework.util.DateConverter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.commons.beanutils.ConvertUtils;

public class StartUpServlet extends HttpServlet
{

    public void init()
        throws ServletException
    {
        DateConverter d = new DateConverter();
        ConvertUtils.register(d, java.util.Date.class);
    }
}
