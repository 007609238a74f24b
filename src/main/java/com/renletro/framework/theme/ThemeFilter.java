/*
 * Servlet filter that forwards requests to theme-specific copies of pages, scripts and theme
 * resources, under the theme root for the session's current theme. init reads the root path, the
 * default theme, the page and script lists, and the first welcome file. doFilter builds a
 * candidate path and forwards only when that file exists inside the theme directory; otherwise the
 * chain continues unchanged. The static root path and default theme set by init are read through
 * static helpers used elsewhere.
 */
package com.renletro.framework.theme;

import com.renletro.foundation.utils.ResourceConfig;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.core.ApplicationManager;
import com.renletro.framework.core.FrameworkConfig;
import com.renletro.framework.webinfo.WebInfo;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 主题过滤器
 */
public class ThemeFilter implements Filter{

	private final static String THEME_KEY="_sr_frame_theme_";
	
	private static String defaultTheme;//默认主题
	
	private static String themeRootPath;
	
	private Log log=LogFactory.getLog(this.getClass());
	
	//页面
	private Set<String> pages=new HashSet<String>();
	//脚本
	private Set<String> scripts=new HashSet<String>();
	
	
	private String welcomeFile;
	
	
	private String themeRootDir;
	
	
	public void init(FilterConfig cfg) throws ServletException {
		FrameworkConfig config=FrameworkConfig.getInstance();
		// Normalised to start and end with a slash, so "themes" becomes "/themes/"; the later
		// concatenations rely on both slashes.
		themeRootPath=config.getParam("theme-root-dir", "/themes/");
		if(!themeRootPath.startsWith("/"))
			themeRootPath="/"+themeRootPath;
		if(!themeRootPath.endsWith("/"))
			themeRootPath+="/";
		defaultTheme=config.getParam("default-theme", "default");
		ResourceConfig resCfg=ResourceConfig.getConfig(new File(cfg.getServletContext().getRealPath(themeRootPath+"themes.properties")));
		pages.addAll(Arrays.asList(resCfg.getStringGroupConfig("page")));
		scripts.addAll(Arrays.asList(resCfg.getStringGroupConfig("script")));
		themeRootDir=cfg.getServletContext().getRealPath(themeRootPath);
		List<String> wfl=WebInfo.get().getWelcomeFileList();
		if(wfl!=null&&wfl.size()>0){
			welcomeFile=wfl.get(0);
		}else{
			welcomeFile="";
		}
	}

	public void doFilter(ServletRequest req, ServletResponse resp,
			FilterChain chain) throws IOException, ServletException {
		long startTime=System.currentTimeMillis();
		HttpServletRequest request=(HttpServletRequest)req;
		String uri=request.getRequestURI();
		String contextPath=request.getContextPath();
		// Strips the context path, so with context /app the URI /app/themes/blue/a.css becomes
		// /themes/blue/a.css. An empty context path matches at 0 and leaves the URI unchanged.
		int idx=uri.indexOf(contextPath);
		if(idx!=-1)
			uri=uri.substring(idx+contextPath.length(), uri.length());
		String newUrl=null;
		
		idx=uri.indexOf(themeRootPath);
		// For /themes/blue/a.css the segment after the root is skipped and res is /a.css. The
		// request is then served from the session theme, for example /themes/default/a.css,
		// whatever theme the URL named.
		if(idx==0){
			//是主题文件
			int resIdx=uri.indexOf("/",themeRootPath.length());
			if(resIdx!=-1){
				String res=uri.substring(resIdx, uri.length());
				if(isThemeResource(getThemne()+res))
					newUrl=uri.substring(0,themeRootPath.length())+getThemne()+res;
			}
		}else if((uri.length()==0||"/".equals(uri))&&pages.contains(welcomeFile)){
			if(isThemeResource(getThemne()+welcomeFile))
				newUrl=themeRootPath+getThemne()+welcomeFile;
		}else if(pages.contains(uri)){
			//页面
			if(isThemeResource(getThemne()+uri))
				newUrl=themeRootPath+getThemne()+uri;
		}else{
			//其他资源
			if(scripts.contains(uri)){
				if(isThemeResource(getThemne()+uri))
					newUrl=themeRootPath+getThemne()+uri;
			}
		}
		if(!StringUtil.isNull(newUrl)){
			req.getRequestDispatcher(newUrl).forward(req, resp);
		}else{
			chain.doFilter(req, resp);
		}
	}
	
	/**
	 * The file must exist, and its canonical path must start with the canonical root plus a
	 * separator. A path that resolves outside the root through .. segments is therefore not
	 * treated as a theme resource.
	 */
	private boolean isThemeResource(String path){
		File f=new File(themeRootDir,path);
		if(!f.exists())
			return false;
		try{
			String base=new File(themeRootDir==null?"":themeRootDir).getCanonicalPath();
			if(!base.endsWith(File.separator))
				base+=File.separator;
			return f.getCanonicalPath().startsWith(base);
		}catch(IOException ex){
			return false;
		}
	}
	
	public static void setTheme(String theme){
		ApplicationManager.getSession().setAttribute(THEME_KEY, theme);
	}
	
	public static String getThemeRootPath(){
		return themeRootPath;
	}
	
	/**
	 * Uses the session theme when set, otherwise the default from init; ApplicationManager must
	 * have a current session.
	 */
	public static String getThemne(){
		String t=(String)ApplicationManager.getSession().getAttribute(THEME_KEY);
		if(StringUtil.isNull(t))
			return defaultTheme;
		return t;
	}

	public void destroy() {
		
	}
	
	public static void main(String[] args) throws Exception{
		String uri="/frame";
		String contextPath="/frame";
		int idx=uri.indexOf(contextPath);
		if(idx!=-1)
			uri=uri.substring(idx, uri.length());
		System.out.println(uri);
	}

}
