/*
 * Intercepts request paths that begin with "/!" and serves module resources, letting every other
 * request continue down the chain. Each request is wrapped in a RequestWrapper and kept in a
 * thread-local for the rest of the request, so validateAndSetDefaults and paramParsed can read and
 * change the parameters of the same request. Paths of the form "/!module/ds/name" go through a
 * login check, form defaults and validation, and are then answered by forwarding to a URL, by
 * streaming a file or by writing demo JSON. Other "/!module/..." paths are checked for ".."
 * segments and forwarded into the runtime directory. init has to run first, since it loads the
 * configuration and the module core.
 */
package com.renletro.module;

import com.renletro.foundation.dbutil.log.DBLoger;
import com.renletro.foundation.utils.ParamStringUtil;
import com.renletro.foundation.utils.RequestWrapper;
import com.renletro.foundation.utils.StringHashMap;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.foundation.validation.FormFieldRule;
import com.renletro.foundation.validation.FormRule;
import com.renletro.foundation.validation.FormValidateResult;
import com.renletro.foundation.validation.FormValidator;
import com.renletro.framework.core.ApplicationManager;
import com.renletro.framework.core.Constants;
import com.renletro.framework.core.DataSourceMapping;
import com.renletro.framework.core.ExceptionHandlerHelper;
import com.renletro.framework.core.FrameworkConfig;
import com.renletro.framework.core.LoginUser;
import com.renletro.framework.core.LoginUserSession;
import com.renletro.framework.freemarker.FreeMarkerUtil;
import com.renletro.module.file.ModuleDataSourceMapping;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * As a ParamStringAdapter, the filter receives the name/value pairs parsed from a data source
 * URL's query string through paramParsed.
 */
public class ModuleFilter implements Filter,ParamStringUtil.ParamStringAdapter {

	private Log log = LogFactory.getLog(this.getClass());

	private FrameworkConfig frmConfig = null;

	private String fileEncoding = "UTF-8";

	/**
	 * Static and per-thread: doFilter sets it for each request and removes it in a finally block,
	 * so a pooled thread never carries an earlier request into the next one.
	 */
	private static ThreadLocal<RequestWrapper> local = new ThreadLocal<RequestWrapper>();

	/**
	 * Name of the request parameter that carries a form rule id; init replaces this default with
	 * the configured validate field.
	 */
	private String ruleIdField = "_formId";
	
	//是否开启校验 
	private boolean validate =false;

	//忽略安全校验的DS名称,DS名称大写
	private Set<String> excludeDs = new HashSet<String>();
	
	//权限安全校验
	private boolean securityCheck = true;
	
	//未登录时的登录页面
	private String loginPage="/pages/login.jsp";

	public void init(FilterConfig config) throws ServletException {
		try {

			frmConfig = FrameworkConfig.getInstance();

			// A missing init parameter falls back to UTF-8; this encoding decodes the files served
			// by "file" data sources.
			this.fileEncoding = config.getInitParameter("file-encoding");
			if (StringUtil.isNull(fileEncoding)) {
				this.fileEncoding = "UTF-8";
			}
			
			ruleIdField = frmConfig.getValidateField();

			// Global validation is switched on only when a validate field name is configured.
			validate =  !StringUtil.isNull(ruleIdField);

			String exDs = config.getInitParameter("uncheck-datasource");

			if (!StringUtil.isNull(exDs)) {
				// For example "userList, orders " becomes {"USERLIST","ORDERS"}, which is compared
				// with the trimmed, upper-cased resource name in doFilter.
				String[] allDs = exDs.split(",");
				for (String s : allDs) {
					excludeDs.add(StringUtil.trim(s).toUpperCase());
				}
			}

			String sc = config.getInitParameter("security-check");
			if (StringUtil.isNull(sc)) {
				securityCheck = true;
			} else {
				// An absent parameter keeps the check on; any value other than "true", ignoring
				// case, turns it off.
				securityCheck = "true".equalsIgnoreCase(sc);
			}
			
			loginPage = config.getInitParameter("login-page");
			if(StringUtil.isNull(loginPage)){
				loginPage="/pages/login.jsp";
			}
			
			String moduleConfig = frmConfig.getParam("module_config",
					"extends/module.config.xml");

			String moduleDevDir = frmConfig.getParam("module_dev_dir", "");

			// An empty directory means the web root, a relative one such as "mods" resolves to
			// webroot/mods, and an absolute path is kept as given.
			if (moduleDevDir == null || moduleDevDir.equals("")) {
				moduleDevDir = Constants.getWebRoot();
			} else if (!new File(moduleDevDir).isAbsolute()) {
				moduleDevDir = new File(Constants.getWebRoot(), moduleDevDir).getPath();
			}

			// A module loading failure is only logged, so the filter still starts without modules.
			try {
				ModuleCore.init(moduleDevDir, moduleConfig);
			} catch (Exception ex) {
				log.error("#########模块加载发生错误#########");
				ex.printStackTrace();
			}

		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	public void doFilter(ServletRequest req, ServletResponse res,
			FilterChain filterChain) throws IOException, ServletException {

		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response=(HttpServletResponse)res;

		String basePath  = request.getScheme()+"://"+request.getServerName()+":"+request.getServerPort();
		
		request = new RequestWrapper(request, true);

		local.set((RequestWrapper) request);
		try {

		String contextPath = request.getContextPath();

		// With context "/app" and URI "/app/!crm/ds/users", uri becomes "/!crm/ds/users".
		String uri = request.getRequestURI().substring(contextPath.length());

		int index = uri.indexOf("!");

		// Only a '!' right after the leading slash marks a module request: "/!crm/ds/users" gives
		// module "crm", type "ds" and name "users"; a '!' anywhere else falls through to the
		// chain.
		if (index == 1) {

			String resourcePath = uri.substring(index + 1, uri.length());

			String[] resources = resourcePath.split("/");

			String module = resources[0];

			// A module file at the top of its module ("/!crm/a.jsp") has no third segment.
			String resourceType = resources.length > 1 ? resources[1] : "";

			String resourceName = resources.length > 2 ? resources[2] : "";

			if (resourceType.equalsIgnoreCase("ds")) {

				try {

					// "/!crm/ds" or "/!crm/ds/" has an empty name and ends in a ServletException.
					if (StringUtil.isNull(resourceName)) {
						throw new ServletException("请指定要请求的数据资源");
					}

					log.debug("访问数据资源 [" + resourceName + "]");

					DataSourceMapping dsm = ModuleDataSourceMapping.getDs(
							module, resourceName);
					
					LoginUser user = LoginUserSession.getLoginUserInfo();
					// The user id is attached to database logging for this thread and cleared
					// again in the finally block below.
					DBLoger.setUser( user==null ? null : user.getId() );
					
					// Skipped when security checks are off or the data source is listed in
					// excludeDs; otherwise an anonymous JSON caller (__resultType=json) gets
					// header code -99, and any other caller is forwarded to the login page.
					if(securityCheck && !excludeDs.contains(StringUtil.trim(resourceName).toUpperCase())){
						String resultType  =request.getParameter("__resultType");
						if(user==null){
							if("json".equalsIgnoreCase(resultType)){
								try{
									Writer out = response.getWriter();
									out.write("{\"header\":{\"code\":-99,\"message\":\""+StringUtil.escape("登录已超时，请重新登录")+"\"},\"body\":{}}");
									out.flush();
									return ;
								}catch(Exception ex){
									log.error("",ex);
									return ;
								}
								
							}else{
								log.debug("当前用户未登录，转入到登录页面");
								req.getRequestDispatcher(loginPage).forward(req, res);
								return ;
							}
						}
					}
					

					// A globally configured data source type overrides the mapping's own type.
					String type = frmConfig.getDatasource_type();
					if (StringUtil.isNull(type)) {
						type = dsm.getType();
					}

					// A false result means validation failed and the response has already been
					// written or forwarded.
					if(validateAndSetDefaults(resourceName,response) ){

						if ("url".equalsIgnoreCase(type)) {

							String url = dsm.getSource();

							// An empty source, or a mapping in demo mode, is answered with the
							// mapping's demo data.
							if (StringUtil.isNull(url) || isDemo(dsm)) {
								returnDemoData(dsm, response);
								return;
							}

							// A source such as "/x/list.do?a=1&b=2" adds a=1 and b=2 to the
							// wrapped request through paramParsed and forwards to "/x/list.do".
							int idx = url.indexOf("?");
							if (idx != -1) {
								String paramStr = url
										.substring(idx + 1, url.length());
								ParamStringUtil.parseParamString(paramStr, "&",
										"=", this);
								url = url.substring(0, idx);
							}

							RequestDispatcher dispatcher = request
									.getRequestDispatcher(url);

							((RequestWrapper) request).setRequestUrl(basePath
											+ request.getContextPath() + url);
							((RequestWrapper) request).setRequestUri(request
									.getContextPath() + url);

							dispatcher.forward(request, response);

							return;

						} else if ("file".equalsIgnoreCase(type)) {
							if (StringUtil.isNull(dsm.getFile()) || isDemo(dsm)) {
								returnDemoData(dsm, response);
								return;
							}

							// The file is resolved under the web root plus the configured file
							// location.
							File file = new File(Constants.getWebRoot()
									+ frmConfig.getFile_location(),
									dsm.getFile());

							BufferedReader reader = null;
							InputStreamReader isr = null;

							PrintWriter out = response.getWriter();

							try {

								isr = new InputStreamReader(new FileInputStream(
										file), this.fileEncoding);

								reader = new BufferedReader(isr);

								String tempString = null;

								// readLine drops line terminators; println writes a line separator
								// again after each line.
								while ((tempString = reader.readLine()) != null) {
									out.println(tempString);
								}

							} catch (Exception e) {
								// A read error is written as a stack trace into the response body.
								e.printStackTrace(out);
							} finally {
								if (isr != null)
									isr.close();
								if (reader != null)
									reader.close();
							}

							out.flush();

							return;

						}
					}

					// Reached after failed validation or when the type is neither "url" nor
					// "file"; nothing more is written.
					return;

				} catch (Exception e) {
					// Every exception, including the one for a missing name, is rethrown with its
					// message only, without the original cause.
					throw new ServletException(e.getMessage());
				} finally {
					DBLoger.setUser(null); //请求结束，清除本线程的日志用户
				}

			} else {

				// Non-"ds" paths containing a ".." segment get a 404 instead of a forward.
				if (!isWithinRuntimeDir(resourcePath)) {
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
				}

				String runtimeRootDir = frmConfig.getParam("module_runtime_dir",
						"WEB-INF/runtime");

				// With the default runtime directory, "/!crm/pages/a.jsp" is forwarded to
				// "/WEB-INF/runtime/crm/pages/a.jsp".
				String url = "/" + runtimeRootDir + "/" + resourcePath;

				if (request instanceof RequestWrapper) {
					((RequestWrapper) request).setRequestUri(request
							.getContextPath() + url);
					((RequestWrapper) request)
					.setRequestUrl(basePath
							+ request.getContextPath() + url);
				}

				request.getRequestDispatcher(url).forward(request, res);

				return;
			}

		}

		// Non-module requests go on with the original request and response, not the wrapper.
		filterChain.doFilter(req, res);

		} finally {
			local.remove();
		}
	}
	
	/**
	 * Looks up the form rule by system code and data source code, then falls back to the rule id
	 * in the request; fields with a default and no submitted value get the default split on
	 * commas, so " a,b " becomes ["a","b"]. Returns false once errors have been written.
	 */
	private boolean validateAndSetDefaults(String dataSourceCode,HttpServletResponse response)throws IOException,ServletException{
		
		RequestWrapper request = local.get();
		
		String sysCode = request.getParameter("_sysCode");
		
		if(StringUtil.isNull(sysCode)){
			sysCode = ApplicationManager.getSystemCode();
		}
		
		FormRule formRule = FormValidator.getFormRule(sysCode, dataSourceCode);
		String ruleId = null;
		if (formRule == null) {
			ruleId = request.getParameter(ruleIdField);
			formRule = FormValidator.getFormRule(sysCode, ruleId);
		}
		
		
		if (formRule != null) {

			for (FormFieldRule f : formRule.getFieldRules()) {
				if (!StringUtil.isNull(f.getDefaultValue())&& request.getParameterValues(f.getCode()) == null) {

					String[] dfVals = f.getDefaultValue().trim().split(",");

					if (f.getOccurrence() != null && f.getOccurrence() > 0) {
						request.setParameter(f.getCode(), dfVals);
					} else {
						request.setParameter(f.getCode(), dfVals);
					}
				}
			}
		}
		
		// Validation runs only for a rule marked to validate, when global validation is on or no
		// rule id was read from the request.
		if((validate || ruleId==null) && formRule != null && formRule.isValidate()){

			Map<String, String[]> params = request.getParameterMap();

			FormValidateResult vResult = FormValidator.validateForm(formRule,params);

			List<String> msgList = vResult.getErrorMessage();

			if(msgList!=null && msgList.size()>0){

				// Configured content type and encoding are applied before the error output is
				// written.
				String contentType = this.frmConfig.getParam("content-type", null);

				if (!StringUtil.isNull(contentType)) {
					response.setContentType(contentType);
				}

				String encoding = frmConfig.getParam("encoding", null);

				if (!StringUtil.isNull(encoding)) {
					response.setCharacterEncoding(encoding);
				}

				// With "ftl" the template gets "params" and "messages", and a template failure
				// falls back to printing each message; with "jsp" the request is forwarded; any
				// other type writes nothing but still stops the request.
				if ("ftl".equalsIgnoreCase(frmConfig.getValidateOuttype())) {

					Map<String, Object> root = new StringHashMap<Object>();

					root.put("params", params);
					root.put("messages", msgList);

                    PrintWriter out = response.getWriter();
                    
                    try{
                    	FreeMarkerUtil.processWithFile(frmConfig.getValidateOutput(), root,out);
                    }catch(Exception ex){
                    	log.error("使用FreeMarker输出数据校验结果失败，请确保模板存在并且正确",ex);
                    	for (String msg : msgList) {
                    		out.println(msg);
                    	}
                    }
					
					out.flush();

				} else if ("jsp".equalsIgnoreCase(frmConfig.getValidateOuttype())) {

					request.getRequestDispatcher(frmConfig.getValidateOutput()).forward(request, response);

				}

				return false;
			}
		}
		
		return true;
	}

	
	/**
	 * Applies the configured content type and encoding, then returns whatever the configured error
	 * handler returns.
	 */
	private boolean handleException(Throwable ex,
			HttpServletRequest request, HttpServletResponse response) {

		String handlerType = this.frmConfig.getErrorHandlerType();

		String contentType = this.frmConfig.getParam("content-type", null);

		if (!StringUtil.isNull(contentType)) {
			response.setContentType(contentType);
		}

		String encoding = frmConfig.getParam("encoding", null);

		if (!StringUtil.isNull(encoding)) {
			response.setCharacterEncoding(encoding);
		}

		return ExceptionHandlerHelper.handleException(
				handlerType, ex, request, response,
				this.frmConfig.getParams());

	}
	
	/**
	 * Lower-cases the path, turns "%2f", "%5c" and backslashes into '/', cuts each segment at ';'
	 * and decodes "%2e", so "crm/%2e%2e/a" and "crm/..;x/a" both fail while a segment like "..."
	 * passes.
	 */
	private static boolean isWithinRuntimeDir(String resourcePath) {
		String path = resourcePath.toLowerCase().replace("%2f", "/")
				.replace("%5c", "/").replace('\\', '/');
		for (String segment : path.split("/")) {
			int semi = segment.indexOf(';');
			if (semi != -1) {
				segment = segment.substring(0, semi);
			}
			if ("..".equals(segment.replace("%2e", "."))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True only when the mapping has a system code, the application runs in demo mode and the two
	 * codes match ignoring case.
	 */
	private boolean isDemo(DataSourceMapping ds){
		if(StringUtil.isNull(ds.getSys_code())){
			return false;
		}
		if(ApplicationManager.isDemo()){
			return ds.getSys_code().equalsIgnoreCase(ApplicationManager.getSystemCode());
		}
		return false;
	}

	/**
	 * Writes {"header":{"code":0,...},"body":demo} as text/html; the demo data is inserted as is,
	 * and an empty value becomes "".
	 */
	private void returnDemoData(DataSourceMapping ds,
			HttpServletResponse response) throws Exception {

		response.setCharacterEncoding(frmConfig.getParam("encoding", "UTF-8"));

		response.setContentType("text/html");

		Writer out = response.getWriter();

		out.write("{\"header\":{\"code\":0,\"message\":\""
				+ StringUtil.escape(ds.getName() + "的样例数据") + "\"},\"body\":");

		out.write(StringUtil.isNull(ds.getDemo_data()) ? "\"\"" : ds
				.getDemo_data());

		out.write("}");

		out.flush();
	}

	public void destroy() {
	}

	/**
	 * Adds each parsed pair to the current thread's wrapper, and does nothing when called outside
	 * doFilter.
	 */
	@Override
	public void paramParsed(String name, String value) {

		RequestWrapper request = local.get();

		if (request == null) {
			return;
		}
		request.addParameter(name, value);

	}
	
	/**
	 * Prints the text after the first '#', here "xxx/xxx/xxx.jsp".
	 */
	public static void main(String[] arg){
		String uri = "rdcp#xxx/xxx/xxx.jsp";
		int index = uri.indexOf("#");
		System.out.println(uri.substring(index+1, uri.length()));
	}

}
