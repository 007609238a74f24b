/*
 * Resolves "QUERY" scope variables by running the query of that name from a query file. Its
 * parameters are merged from application, session and request attributes and then request
 * parameters. The file is taken from a request, session or application attribute set through
 * config, or else from framework configuration. Every failure is logged and yields null.
 */
package com.renletro.framework.var;

import com.renletro.foundation.dbutil.ParamHelper;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.CommonQueryHelper;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.QueryConfig;
import com.renletro.framework.core.ApplicationManager;
import com.renletro.framework.core.Constants;
import com.renletro.framework.core.FrameworkConfig;
import com.renletro.framework.core.Log;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class QueryVariableAdapter implements IVariableAdapter{
	/**
	 * Default query file, cached after the first lookup from framework configuration.
	 */
	private  String queryFile=null;
	/**
	 * Built once, on first use, from the web root.
	 */
	private QueryConfig config=null;
	private	String QUERY_FILE_KEY="_com.renletro.var.query_file_key";
	
	public String getScope() {
		return "QUERY";
	}

	public boolean eval() {
		return false;
	}

	@SuppressWarnings("unchecked")
	public Object getVariable(String name) {
		String file;
		try{
			file=getQueryFile();
		}catch(Exception ex){
			Log.error("获取QUERY变量发生错误", ex);
			return null;
		}
		if(StringUtil.isNull(file)){
			Log.warn("未指定查询文件，无法获取指定变量 ["+name+"]  的值");
			return null;
		}
		try{
			// Later puts overwrite earlier ones, so precedence is request parameter over request
			// attribute over session over application; e.g. an "id" in both the session and the
			// query string takes the query string value.
			Map params=new HashMap();
			Enumeration<String> names=ApplicationManager.getSession().getServletContext().getAttributeNames();
			
			while(names.hasMoreElements()){
				String n=names.nextElement();
				params.put(n,ApplicationManager.getSession().getServletContext().getAttribute(n));
			}
			
			names=ApplicationManager.getSession().getAttributeNames();			
			while(names.hasMoreElements()){
				String n=names.nextElement();
				params.put(n,ApplicationManager.getSession().getAttribute(n));
			}
			names=ApplicationManager.getRequest().getAttributeNames();
			while(names.hasMoreElements()){
				String n=names.nextElement();
				params.put(n,ApplicationManager.getRequest().getAttribute(n));
			}
			
			params.putAll(ParamHelper.convert(ApplicationManager.getRequest().getParameterMap()));
			// The variable name is passed as the query name within the file.
			return CommonQueryHelper.executeQuery(file, name, params, QueryContext.create(getQueryConfig()));
			
		}catch(Exception ex){
			Log.error("获取QUERY变量发生错误", ex);
		}
		return null;
	}
	


	/**
	 * Checks the request first, then the session, then the application, then the configured
	 * default.
	 */
	private String getQueryFile(){
		String tmp=(String)ApplicationManager.getRequest().getAttribute(QUERY_FILE_KEY);
		if(StringUtil.isNull(tmp))
			tmp=(String)ApplicationManager.getSession().getAttribute(QUERY_FILE_KEY);
		if(StringUtil.isNull(tmp))
			tmp=(String)ApplicationManager.getSession().getServletContext().getAttribute(QUERY_FILE_KEY);
		if(StringUtil.isNull(tmp))
			tmp=getDefaultQueryFile();
		return tmp;
	}
	private String getDefaultQueryFile(){
		if(StringUtil.isNull(queryFile))
			queryFile=FrameworkConfig.getInstance().getParam("variable_query_file", "WEB-INF/modules/var/querys/Q_QUERY_VAR.xml");
		return queryFile;
	}
	
	private QueryConfig getQueryConfig() throws Exception{
		if(config==null)
			config=QueryConfig.createConfig(Constants.getWebRoot());
			
		return config;
	}
	
	/**
	 * Only "FILE" entries with a value are used; a later FILE entry in the same scope overwrites
	 * an earlier one. If an entry throws, the remaining entries are skipped.
	 */
	public void config(String name, AdapterConfig... configs) {
		try{
			for(AdapterConfig c:configs){
				if(c==null||c.getValue()==null)
					continue;
				if("FILE".equalsIgnoreCase(c.getName())){
					// 2 = request, 1 = session, otherwise application
					if(c.getScope()==2)
						ApplicationManager.getRequest().setAttribute(QUERY_FILE_KEY, StringUtil.valueOf(c.getValue()));						
					else if(c.getScope()==1)
						ApplicationManager.getSession().setAttribute(QUERY_FILE_KEY, StringUtil.valueOf(c.getValue()));
					else
						ApplicationManager.getSession().getServletContext().setAttribute(QUERY_FILE_KEY, StringUtil.valueOf(c.getValue()));
				}
			}
		}catch(Exception ex ){
			Log.error("配置QUERY变量适配器失败，如果不是运行于WEB环境可以忽略该错误",ex);
		}		
	}

}
