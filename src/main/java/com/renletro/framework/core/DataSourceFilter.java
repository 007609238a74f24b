/*
 * Serves each request for a named data source. It wraps the request and finds the source's mapping
 * from the ds and _sysCode parameters. It then checks login and function permissions, fills form
 * defaults and runs validation. Finally it forwards to the mapped URL, streams the mapped file, or
 * writes the source's sample JSON. init reads filter parameters and framework settings once.
 * doFilter hands each request to filter and then clears the per-thread wrapper and log user.
 * validateAndSetDefaults and the paramParsed callback read the wrapper from a static ThreadLocal,
 * so they only work while filter is running on the same thread.
 */
package com.renletro.framework.core;

import com.renletro.foundation.dbutil.log.DBLoger;
import com.renletro.foundation.utils.ClassUtils;
import com.renletro.foundation.utils.ParamStringUtil;
import com.renletro.foundation.utils.RequestWrapper;
import com.renletro.foundation.utils.StringHashMap;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.foundation.validation.FormFieldRule;
import com.renletro.foundation.validation.FormRule;
import com.renletro.foundation.validation.FormValidateResult;
import com.renletro.foundation.validation.FormValidator;
import com.renletro.foundation.validation.IFormRuleAdapter;
import com.renletro.framework.freemarker.FreeMarkerUtil;
import com.renletro.service.security.FunctionHelper;
import com.renletro.service.security.entity.SysPFuncDataSource;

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
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 数据资源过滤器
 *
 */
public class DataSourceFilter implements Filter, ParamStringUtil.ParamStringAdapter {
	private FilterConfig config;
	private Log log = LogFactory.getLog(this.getClass());
	
	//HttpServletRequest的包装类，为HttpServletRequest动态添加属性、参数、请求地址
	private static ThreadLocal<RequestWrapper> local = new ThreadLocal<RequestWrapper>();
	
	//框架配置
	private FrameworkConfig frmConfig;
	//文件编码
	private String fileEncoding = "UTF-8";
	
	//数据源访问权限校验接口
	private IDSAccessChecker accessChecker;
	
	//默认页面大小
	private String defaultPageSize = null;
	
	/**
	 * Set in init to true only when a rule-id field name is configured.
	 */
	private boolean validate = false; //是否需要对表单进行验证
	/**
	 * Replaced in init by the framework's validate field, which may be empty.
	 */
	private String ruleIdField = "_formId"; //在请求参数中规则ID字段的名称
	
	//被排除的数据源
	private Set<String> excludeDs = new HashSet<String>();
	
	//是否进行安全性检查
	private boolean securityCheck = true;
	
	/**
	 * init overwrites this with the login-page parameter and falls back to the same path when it
	 * is absent.
	 */
	private String loginPage = "/pages/login.jsp";
	
	public void init(FilterConfig config) throws ServletException {
		log.debug("初始化示例框架过滤器....");

		this.config = config;
		
		// A missing file-encoding parameter falls back to UTF-8, which is the charset used to read
		// file data sources.
		this.fileEncoding = config.getInitParameter("file-encoding");
		
		if(StringUtil.isNull(this.fileEncoding)) {
			this.fileEncoding = "UTF-8";
		}
		
		// The rule directory is always under the web root: a parameter of "rules/x" gives webroot
		// + "/rules/x".
		String rulesDir = config.getInitParameter("validate-rule-dir");
		if(StringUtil.isNull(rulesDir)) {
			rulesDir = Constants.getWebRoot() + "/WEB-INF/rules";
		} else {
			rulesDir = Constants.getWebRoot() + "/" + rulesDir;
		}
		FormValidator.init(rulesDir);
		
		frmConfig = FrameworkConfig.getInstance();
		
		// If instantiating the configured checker class throws, a fallback checker is used
		// instead; it asks FunctionHelper and treats any error as no access.
		try {
			log.debug("初始化数据源权限控制接口");
			accessChecker = ClassUtils.instanceObj(IDSAccessChecker.class, frmConfig.getAccessChecker());
			log.debug("数据源权限控制接口成功初始化");
		} catch (Exception e) {
			accessChecker = new IDSAccessChecker() {
				boolean result;
				{
					result = StringUtil.isNull(frmConfig.getAccessChecker());
				}
				public boolean checkAccess(Long userId, boolean isSuperAdmin, long[] funcIds, boolean all) {
					try {
						return FunctionHelper.checkPermissions(userId, isSuperAdmin, all, funcIds);
					} catch (Exception e) {
						log.error("", e);
					}
					return false;
				}
				
			};
		}
		
		// Both adapters are optional, and a failed registration is only logged, so startup
		// continues without it.
		String adapter_clz = frmConfig.getParam("dsconfig-adapter", "");
		if(!StringUtil.isNull(adapter_clz)) {
			try {
				log.debug("将适配器 [" + adapter_clz + "] 注册到数据源配置");
				DataSourceMappingConfig.registerConfigAdapter(ClassUtils.instanceObj(IDataSourceConfigAdapter.class, adapter_clz));
			} catch (Exception e) {
				log.debug("注册数据源配置适配器失败: " + e.getMessage());
			}
		}
		
		//注册表单规则适配器
		adapter_clz = frmConfig.getParam("formrule-adapter", "");
		if(!StringUtil.isNull(adapter_clz)) {
			try {
				log.debug("将适配器 [" + adapter_clz + "] 注册到表单校验");
				FormValidator.registerRuleAdapter(ClassUtils.instanceObj(IFormRuleAdapter.class, adapter_clz));
			} catch (Exception e) {
				log.debug("注册表单校验规则适配器失败: " + e.getMessage());
			}
		}
		
		// validate depends only on whether a rule-id field name is configured.
		ruleIdField = frmConfig.getValidateField();
		validate = !StringUtil.isNull(ruleIdField);
		
		//默认分页大小
		defaultPageSize = frmConfig.getParam("default-pagesize", "15");
		
		// The list is comma separated, trimmed and upper-cased: " ds_a, Ds_B" gives DS_A and DS_B.
		// filter upper-cases the ds parameter the same way, so exclusion ignores case.
		String exDs = config.getInitParameter("uncheck-datasource");
		if(!StringUtil.isNull(exDs)) {
			String[] allDs = exDs.split(",");
			for(String s : allDs) {
				excludeDs.add(StringUtil.trim(s).toUpperCase());
			}
		}

		// Security checking is on unless the parameter is set to something other than "true",
		// ignoring case; "yes" turns it off.
		String sc = config.getInitParameter("security-check");
		if(StringUtil.isNull(sc)) {
			this.securityCheck = true;
		} else {
			this.securityCheck = "true".equalsIgnoreCase(sc);
		}
		
		loginPage = config.getInitParameter("login-page");
		if(StringUtil.isNull(loginPage)) {
			loginPage = "/pages/login.jsp";
		}
	}

	public void doFilter(ServletRequest req, ServletResponse res,
			FilterChain chain) throws IOException, ServletException {
		// The finally block clears the thread-bound user and wrapper even when filter throws, so
		// the next request served on this thread starts without them.
		try {
			filter(req, res, chain);
		} finally {
			DBLoger.setUser(null); //请求结束，清除本线程的日志用户
			local.remove();
		}
	}

	private void filter(ServletRequest req, ServletResponse res,
			FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest)req;
		HttpServletResponse response = (HttpServletResponse)res;
		
		// Later steps, forwards and the paramParsed callback all work on this wrapper rather than
		// on the original request.
		request = new RequestWrapper(request, true);
		local.set((RequestWrapper)request);
		
		if(StringUtil.isNull(request.getParameter("_pageSize"))) {
			//如果不存在分页参数，将默认分页参数设置进去
			((RequestWrapper)request).setParameter("_pageSize", defaultPageSize);
		}
		
		//如果不存在数据资源代码参数，将会抛出异常，中止后续处理
		String dataSourceCode = request.getParameter("ds");
		// A request without ds is rejected with a ServletException before any lookup.
		if(StringUtil.isNull(dataSourceCode)) {
			throw new ServletException("请指定要请求的数据资源");
		}
		log.debug("访问数据资源 [" + dataSourceCode + "]");
		
		//从系统编码参数中获取当前系统编码
		String sysCode = "";
		// Takes _sysCode from getParameter, or from the first of its values if that is empty. Left
		// empty, the mapping lookup uses the application's system code.
		Object _sysCode = request.getParameter("_sysCode");
		if (_sysCode != null && _sysCode instanceof String
				&& !StringUtil.isNull((String) _sysCode)) {
			sysCode = (String) _sysCode;
		} else {
			String[] _sysCodes = request.getParameterValues("_sysCode");
			if (_sysCodes != null && _sysCodes.length >= 1) {
				sysCode = _sysCodes[0];
			}
		}
		
		//获取数据资源映射配置
		DataSourceMapping dsm = DataSourceMappingConfig.getDSMapping(sysCode, dataSourceCode);
		if(dsm == null) {
			throw new ServletException("数据源 [" + dataSourceCode + "] 不存在");
		}
		// The log user is set before the checks so database logging during this request carries
		// the user id; doFilter resets it.
		LoginUser user = LoginUserSession.getLoginUserInfo();
		DBLoger.setUser(user == null ? null : user.getId());
		
		if(securityCheck && !excludeDs.contains(StringUtil.trim(dataSourceCode).toUpperCase())) {
			String resultType = request.getParameter("__resultType");
			// Without a login, JSON callers get header code -99 and others are forwarded to
			// loginPage; the request stops either way.
			if(user == null) {
				if("json".equalsIgnoreCase(resultType)) {
					try {
						Writer out = response.getWriter();
						out.write("{\"header\":{\"code\":-99,\"message\":\"" + StringUtil.escape("登录已超时，请重新登录") + "\"},\"body\":{}}");
						out.flush();
						
					} catch (Exception e) {
						log.error("", e);
					}
				} else {
					log.debug("当前用户未登录，转入到登录页面");
					
					((HttpServletRequest)req).getRequestDispatcher(loginPage).forward(req, res);
				}
				return;
			}
			
			
			// Builds the function id list from the source's function links. The link with
			// main_flag 1 becomes the current function, and this happens before the permission
			// check.
			long[] funcIds = null;
			List<SysPFuncDataSource> fun = FunctionHelper.getDataSourceFunctions(dsm.getCode());
			if(fun != null) {
				funcIds = new long[fun.size()];
				for(int i=0; i<fun.size(); i++) {
					SysPFuncDataSource fd = fun.get(i);
					if(fd.getMain_flag() == 1) {
						FunctionHelper.setCurrentFunc(FunctionHelper.getFunction(fd.getFunction_id()));
					}
					funcIds[i] = fd.getFunction_id();
				}
			} else {
				funcIds = new long[0];
			}
			
			// Ids set on the mapping take precedence over those from the function links. An empty
			// id array is still passed to the checker.
			if(accessChecker != null && !accessChecker.checkAccess(user == null ? -1L : user.getId(), user.isSuperAdmin(), dsm.getFuncIds() != null ? dsm.getFuncIds() : funcIds, false)) {
				log.warn("当前用户没有访问数据源 [" + dsm.getCode() + "] 的权限");
				// Denied JSON callers get header code -98 and others get HTTP 403.
				if("json".equalsIgnoreCase(resultType)) {
					Writer out = response.getWriter();
					out.write("{\"header\":{\"code\":-98,\"message\":\"" + StringUtil.escape("您没有访问该资源的权限") + "\"},\"body\":{}}");
					out.flush();
				} else {
					response.sendError(HttpServletResponse.SC_FORBIDDEN);
				}
				return;
			}
		}
		
		// A framework-wide data source type, when set, overrides the mapping's own type.
		String type = frmConfig.getDatasource_type();
		
		if(StringUtil.isNull(type)) {
			type = dsm.getType();
		}
		
		//校验失败时已输出校验结果，中止后续处理
		if(!validateAndSetDefaults(dataSourceCode, response))
			return;
		
		// Any Throwable from forwarding or streaming goes to handleException, and only unhandled
		// ones are rethrown wrapped in a ServletException. A type other than url or file writes
		// nothing.
		try {
			//获取不同的类型
			if ("url".equalsIgnoreCase(type)) {//转发到映射的地址
				// A query string in the mapped URL is split on & and =, and each pair is added
				// through paramParsed. For example, "/q.jsp?a=1&b=2" forwards to "/q.jsp" with a=1
				// and b=2 added.
				String url = dsm.getSource();
				if (!StringUtil.isNull(url) && !isDemo(dsm)) {
					//URL不为空
					int idx = url.indexOf("?");
					if (idx != -1) {
						String paramStr = url.substring(idx + 1,
								url.length());
						ParamStringUtil.parseParamString(paramStr, "&",
								"=", this);
						url = url.substring(0, idx);
					}

					((RequestWrapper) request).setServletPath(url);

					RequestDispatcher dispatcher = request
							.getRequestDispatcher(url);
					dispatcher.forward(request, response);
				} else {
					// An empty URL, or demo mode for this source's system, returns the sample
					// data.
					returnDemoData(dsm, response);
				}
			} else if ("file".equalsIgnoreCase(type)) { //发送指定的文件
				// The file is resolved under web root plus the configured file location and read
				// in fileEncoding. Each line is rewritten with println, so line endings become the
				// writer's separator.
				if (!StringUtil.isNull(dsm.getFile())&& !isDemo(dsm)) {

					File file = new File(Constants.getWebRoot()
							+ frmConfig.getFile_location(), dsm
							.getFile());
					BufferedReader reader = null;
					InputStreamReader isr = null;

					PrintWriter out = response.getWriter();
					try {
						isr = new InputStreamReader(
								new FileInputStream(file), fileEncoding);
						reader = new BufferedReader(isr);
						String tempString = null;
						while ((tempString = reader.readLine()) != null) {
							out.println(tempString);
						}
					} catch (Exception e) {
						throw e;
					} finally {
						if (isr != null) {
							isr.close();
						}

						if (reader != null) {
							reader.close();
						}
					}
					out.flush();
				} else {
					returnDemoData(dsm, response);
				}
			}
		} catch (Throwable e) {
			if (!handleException(e, request, response)) {
				throw new ServletException(e);
			}
		}
	}
	
	/**
	 * 校验输入并设置默认值
	 * @param dataSourceCode 数据源代码
	 * @param response Http响应
	 * @return TRUE，校验通过，FALSE，校验失败
	 * @throws IOException
	 * @throws ServletException
	 */
	private boolean validateAndSetDefaults(String dataSourceCode,
			HttpServletResponse response) throws IOException, ServletException {
		// Reads the wrapper that filter stored, so it must only be called from filter.
		RequestWrapper request = local.get();
		// Unlike filter, an empty _sysCode here falls back to the application's system code
		// directly.
		String sysCode = request.getParameter("_sysCode");
		if (StringUtil.isNull(sysCode)) {
			sysCode = ApplicationManager.getSystemCode();
		}
		// The rule is looked up first by data source code, then by the value of the request's
		// rule-id parameter.
		FormRule formRule = FormValidator.getFormRule(sysCode, dataSourceCode);
		String ruleId = null;
		if (formRule == null) {
			ruleId = request.getParameter(ruleIdField);
			formRule = FormValidator.getFormRule(sysCode, ruleId);
		}
		if (formRule != null) {
			for (FormFieldRule f : formRule.getFieldRules()) {
				// Defaults are only added for fields entirely absent from the request. The default
				// is trimmed once and then split on commas, so "a, b" gives "a" and " b".
				if (!StringUtil.isNull(f.getDefaultValue())) {
					if (request.getParameterValues(f.getCode()) == null) {
						String[] dfVals = f.getDefaultValue().trim().split(",");
						if (f.getOccurrence() != null
								&& f.getOccurrence().intValue() > 0) {
							request.setParameter(f.getCode(), dfVals);
						} else {
							request.setParameter(f.getCode(), dfVals);
						}
					}
				}
			}
		}

		// With validation off, a rule found through the request's rule-id parameter is skipped. A
		// rule found by data source code still goes on to be checked.
		if (!validate && ruleId != null) {
			return true;
		}
		if (formRule == null || !formRule.isValidate()) {
			return true;
		}

		Map<String, String[]> params = request.getParameterMap();

		FormValidateResult vResult = FormValidator.validateForm(formRule,
				params);
		List<String> msgList = vResult.getErrorMessage();
		// No error messages means the input passed.
		if (msgList == null || msgList.size() <= 0) {
			return true;
		}

		// Content type and encoding are set before getWriter so they can still take effect.
		String contentType = frmConfig.getParam("content-type", null);
		if (!StringUtil.isNull(contentType)) {
			response.setContentType(contentType);
		}
		String encoding = frmConfig.getParam("encoding", null);
		if (!StringUtil.isNull(encoding)) {
			response.setCharacterEncoding(encoding);
		}

		// Failed input is rendered with the FreeMarker template (given params and messages) or
		// forwarded to a JSP. The method returns false in every case, even when neither output
		// type matches and nothing is written.
		if ("ftl".equalsIgnoreCase(frmConfig.getValidateOuttype())) {
			Map<String, Object> root = new StringHashMap<Object>();
			root.put("params", params);
			root.put("messages", msgList);

			PrintWriter out = response.getWriter();
			try {
				FreeMarkerUtil.processWithFile(
						frmConfig.getValidateOutput(), root, out);
			} catch (Exception e) {
				// A broken template is only logged, and the writer is still flushed.
				log.error("使用FreeMarker输出数据校验结果失败，请确保模板存在并且正确", e);
			}
			out.flush();
		} else if ("jsp".equalsIgnoreCase(frmConfig.getValidateOuttype())) {
			request.getRequestDispatcher(frmConfig.getValidateOutput())
					.forward(request, response);
		}
		return false;
	}
	
	/**
	 * 异常处理
	 * @param t 抛出的异常
	 * @param request 父Request
	 * @param response Http响应
	 * @return TRUE，异常被处理，FALSE，异常未被处理
	 */
	private boolean handleException(Throwable t, HttpServletRequest request, HttpServletResponse response) {
		// Applies the configured content type and encoding, then leaves the decision to
		// ExceptionHandlerHelper for the configured handler type.
		String handlerType = frmConfig.getErrorHandlerType();

		String contentType = frmConfig.getParam("content-type", null);
		if(!StringUtil.isNull(contentType)) {
			response.setContentType(contentType);
		}
		String encoding = frmConfig.getParam("encoding", null);
		if(!StringUtil.isNull(encoding)) {
			response.setCharacterEncoding(encoding);
		}
		
		return ExceptionHandlerHelper.handleException(handlerType, t, request, response, frmConfig.getParams());
	}

	public void destroy() {
		this.config = null;
	}
	
	/**
	 * Callback for ParamStringUtil. It adds the value to the current wrapper and does nothing when
	 * no request is bound to the thread.
	 */
	public void paramParsed(String name, String value) {
		RequestWrapper request = local.get();
		if(request == null) return;
		
		request.addParameter(name, value);
	}
	
	/**
	 * 判断是否需要返回样例数据
	 * @param ds 数据源配置对象
	 * @return TRUE，需要返回样例数据，FALSE，不需要返回样例数据
	 */
	private boolean isDemo(DataSourceMapping ds) {
		// Sample data is returned only in application demo mode, and only for a mapping whose
		// system code matches the application's, ignoring case.
		if(StringUtil.isNull(ds.getSys_code())) {
			return false; //如果没有配置系统编码，将返回真实的数据
		}
		if(ApplicationManager.isDemo()) {
			return ds.getSys_code().equalsIgnoreCase(ApplicationManager.getSystemCode());
		}
		return false;
	}
	
	/**
	 * 返回数据源配置中定义的样例数据
	 * @param ds 数据源配置
	 * @param response Http响应
	 * @throws Exception
	 */
	private void returnDemoData(DataSourceMapping ds, HttpServletResponse response) throws Exception {
		// Writes a header with code 0 and the escaped name, then the body. demo_data is inserted
		// as is, so it must already be a JSON value; an empty value becomes "".
		response.setCharacterEncoding(frmConfig.getParam("encoding", "UTF-8"));
		response.setContentType("text/html");
		Writer out = response.getWriter();
		out.write("{\"header\":{\"code\":0,\"message\":\"" + StringUtil.escape(ds.getName() + "的样例数据") + "\"},\"body\":");
		out.write(StringUtil.isNull(ds.getDemo_data()) ? "\"\"" : ds.getDemo_data());
		out.write("}");
		out.flush();
	}

}
