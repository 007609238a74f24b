/*
 * Serves named data sources over HTTP. Each request is wrapped in a mutable RequestWrapper, kept
 * in a thread-local, and its mapping is looked up from the ds and _sysCode parameters. Unless
 * security checking is off or the source is excluded, the filter then requires a logged-in user
 * with the mapped permissions. Next it applies form-rule defaults and validation, then either
 * forwards to the mapping's URL, merging that URL's query parameters into the request through
 * paramParsed, or streams the mapping's file, with demo JSON as a fallback. init must run before
 * doFilter, since it sets the checker, page size, exclusions and login page.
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
 * Implementing ParamStringAdapter lets ParamStringUtil.parseParamString call paramParsed back for
 * each pair parsed from a data source URL.
 */
public class DataSourceFilter implements Filter, ParamStringUtil.ParamStringAdapter {

	// 日志
	private Log log = LogFactory.getLog(getClass());

	/**
	 * Carries the current request's wrapper through one doFilter call, so validateAndSetDefaults
	 * and the paramParsed callback can reach it without a parameter; doFilter removes it in
	 * finally so a pooled thread does not keep it for the next request.
	 */
	private static ThreadLocal<RequestWrapper> local = new ThreadLocal<RequestWrapper>();

	private FilterConfig config;

	private FrameworkConfig frmConfig;

	/**
	 * Charset used to decode file-type data sources; init replaces it with the file-encoding init
	 * parameter, or UTF-8 when that is empty.
	 */
	private String fileEncoding = "UTF-8";

	private IDSAccessChecker accessChecker;

	/**
	 * Kept as a string because it is put back unchanged as the _pageSize request parameter.
	 */
	private String defaultPageSize = null;

	/**
	 * True exactly when a validate field name is configured; together with ruleId it decides
	 * whether validation runs in validateAndSetDefaults.
	 */
	private boolean validate = false;

	/**
	 * Name of the request parameter that names a fallback form rule when none is registered under
	 * the data source code; init overwrites it from framework config.
	 */
	private String ruleIdField = "_formId";
	
	// 无需鉴权的数据源
	private Set<String> excludeDs = new HashSet<String>();
	
	/**
	 * When false, login and permission checks are skipped for every data source.
	 */
	private boolean securityCheck = true;
	
	private String loginPage = "/pages/login.jsp";

	@Override
	public void init(FilterConfig config) throws ServletException {
		log.debug("初始化Acme框架过滤器....");
		this.config = config;
		this.fileEncoding = config.getInitParameter("file-encoding");
		if (StringUtil.isNull(this.fileEncoding)) {
			this.fileEncoding = "UTF-8";
		}
		// 初始化表单校验
		String rulesDir = config.getInitParameter("validate-rule-dir");
		if (StringUtil.isNull(rulesDir)) {
			// A configured directory is resolved against the web root, so "conf/rules" becomes the
			// web root followed by /conf/rules.
			rulesDir = Constants.getWebRoot() + "/WEB-INF/rules";
		} else {
			rulesDir = Constants.getWebRoot() + "/" + rulesDir;
		}
		FormValidator.init(rulesDir);
		frmConfig = FrameworkConfig.getInstance();
		// 实例化权限检查器
		try {
			log.debug("初始化数据源权限控制接口");
			// Any exception while creating the configured checker class falls through to the
			// anonymous checker below, which delegates to FunctionHelper.
			this.accessChecker = ClassUtils.instanceObj(IDSAccessChecker.class, frmConfig.getAccessChecker());
			log.debug("数据源权限控制接口成功初始化");
		} catch (Exception e) {
			this.accessChecker = new IDSAccessChecker() {
				@Override
				public boolean checkAccess(Long userId, boolean isSuperAdmin, String[] funcIds, boolean all) {
					// 如果用权限管理框架逻辑判断
					try {
						return FunctionHelper.checkPermissions(userId, isSuperAdmin, all, funcIds);
					} catch (Exception ex) {
						log.error("数据源权限判断失败", ex);
						// A failed permission lookup denies access instead of propagating.
						return false;// 判断失败时拒绝访问
					}
				}
			};
		}
		// 注册数据源配置适配器
		String adapter_clz = frmConfig.getParam("dsconfig-adapter", "");
		if (!StringUtil.isNull(adapter_clz)) {// 注册适配器
			try {
				log.debug("将适配器 [" + adapter_clz + "] 注册到数据源配置");
				DataSourceMappingConfig.registerConfigAdapter(ClassUtils.instanceObj(IDataSourceConfigAdapter.class,
						adapter_clz));
			} catch (Exception e) {
				// Registration failures are only logged at debug level; initialization continues
				// without the adapter.
				log.debug("注册数据源配置适配器失败: " + e.getMessage());
			}
		}
		// 注册数据校验规则配置适配器
		adapter_clz = frmConfig.getParam("formrule-adapter", "");
		if (!StringUtil.isNull(adapter_clz)) {// 注册适配器
			try {
				log.debug("将适配器 [" + adapter_clz + "] 注册到表单校验");
				FormValidator.registerRuleAdapter(ClassUtils.instanceObj(IFormRuleAdapter.class,
						adapter_clz));
			} catch (Exception e) {
				log.debug("注册表单校验规则适配器失败: " + e.getMessage());
			}
		}
		this.ruleIdField = frmConfig.getValidateField();
		this.validate = !StringUtil.isNull(this.ruleIdField);
		this.defaultPageSize = frmConfig.getParam("default-pagesize", "15");
		String exDs = config.getInitParameter("uncheck-datasource");
		if (!StringUtil.isNull(exDs)) {
			String[] allDs = exDs.split(",");
			for(String s:allDs) {
				// Entries are trimmed and upper-cased so the match in doFilter ignores case and
				// spacing, e.g. " menuDs ,Users" yields MENUDS and USERS.
				excludeDs.add(StringUtil.trim(s).toUpperCase());
			}
		}
		String sc = config.getInitParameter("security-check");
		if(StringUtil.isNull(sc)) {
			securityCheck = true;
		} else {
			// Any value other than "true", in any case, turns checks off; "yes", for example,
			// disables them.
			securityCheck = "true".equalsIgnoreCase(sc);
		}
		loginPage = config.getInitParameter("login-page");
		if(StringUtil.isNull(loginPage)) {
			loginPage = "/pages/login.jsp";
		}
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException,
			ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		// 重新封装request
		request = new RequestWrapper(request, true);
		local.set((RequestWrapper) request);
		// This outer try ensures the thread-local is cleared on every exit, including the early
		// returns for 404, login, 403 and failed validation.
		try {

		// When the client sends no _pageSize, the configured default (15 if unset) is put into
		// _pageSize.
		if (StringUtil.isNull(request.getParameter("_pageSize"))) {
			// 设置默认的分页大小
			((RequestWrapper) request).setParameter("_pageSize", this.defaultPageSize);
		}
		// 首先判断数据源是否正常
		String dataSourceCode = request.getParameter("ds");
		if (StringUtil.isNull(dataSourceCode)) {
			throw new ServletException("请指定要请求的数据资源");
		}
		log.debug("访问数据资源 [" + dataSourceCode + "]");
		String sysCode = "";
		Object _sysCode = request.getParameter("_sysCode");// 应用
		// When _sysCode is absent or empty, the first entry of getParameterValues is tried;
		// sysCode stays "" if that gives nothing.
		if (_sysCode == null || !(_sysCode instanceof String) || StringUtil.isNull((String) _sysCode)) {
			String[] _sysCodes = request.getParameterValues("_sysCode");
			if (_sysCodes != null && _sysCodes.length >= 1) {
				sysCode = _sysCodes[0];
			}
		} else {
			sysCode = (String) _sysCode;
		}
		// 根据数据源配置获取到访问该数据源所需要的权限
		DataSourceMapping dsm = DataSourceMappingConfig.getDSMapping(sysCode, dataSourceCode);
		if (dsm == null) {
			// 输出404错误
			response.sendError(404);
			return;
		}
		// 如果当前用户没有权限访问该数据资源，自动转入到无权限的错误提示页面
		LoginUser user = LoginUserSession.getLoginUserInfo();
		// The user id, or null, is recorded for database logging before any check, so it is also
		// set for excluded sources.
		DBLoger.setUser(user==null?null:user.getId());
		// The empty branch lets excluded sources, or every source when checks are off, go straight
		// on to processing.
		if(!this.securityCheck || excludeDs.contains(StringUtil.trim(dataSourceCode).toUpperCase())) {
			// 不需进行权限检测
		}else {
			String resultType = request.getParameter("__resultType");
			if (user == null) {
				// JSON clients get an envelope with code -99 instead of a forward; errors while
				// writing it are logged and swallowed.
				if ("json".equalsIgnoreCase(resultType)) {
					try {				
						Writer out = response.getWriter();
						out.write("{\"header\":{\"code\":-99,\"message\":\"" + StringUtil.escape("登录已超时，请重新登录") + "\"},\"body\":{}}");
						out.flush();
					}catch(Exception ex) {
						log.error("",ex);
					}
				}else {
					log.debug("当前用户未登录，转入到登录页面");
					req.getRequestDispatcher(loginPage).forward(req, res);
				}
				return;				
			}
			
			String[] funcIds = null;
			// setCurrentFunc is called for every linked function whose main_flag is 1, in list
			// order; a null list leaves funcIds empty.
			List<SysPFuncDataSource> fun = FunctionHelper.getDataSourceFunctions(dsm.getCode());
			if(fun != null) {
				funcIds = new String[fun.size()];
				for(int i=0; i<fun.size(); i++) {
					SysPFuncDataSource fd = fun.get(i);
					//设置主功能，供前台判定
					if(fd.getMain_flag().intValue() == 1)
						FunctionHelper.setCurrentFunc(FunctionHelper.getFunction(fd.getFunction_id()));
					funcIds[i] = fd.getFunction_id();
				}
			}else {
				funcIds = new String[0];
			}
			// The checker receives the mapping's own function ids and false as its last argument.
			if (this.accessChecker != null
					&& 
					!this.accessChecker.checkAccess(user == null ? -1 : user.getId(), user.isSuperAdmin(),
							dsm.getFuncIds(), false)) {
				log.warn("当前用户没有访问数据源 [" + dsm.getCode() + "] 的权限");
				// JSON clients get code -98 in an envelope; others get a plain 403.
				if ("json".equalsIgnoreCase(resultType)) {
					Writer out = response.getWriter();
					out.write("{\"header\":{\"code\":-98,\"message\":\"" + StringUtil.escape("您没有访问该资源的权限") + "\"},\"body\":{}}");
					out.flush();
				}else {
					response.sendError(403);
				}				
				return;
			}
		}

		// 找到数据源，开始处理
		String type = frmConfig.getDatasource_type();
		if(StringUtil.isNull(type)) {
			type = dsm.getType();
		}
		// On a validation failure the response has already been written or forwarded, so
		// processing simply stops.
		if (!validateAndSetDefaults(dataSourceCode, response)) {
			return;
		}
		try {
			if ("url".equalsIgnoreCase(type)) {
				String url = dsm.getSource();
				if (StringUtil.isNull(url) || isDemo(dsm)) {
					// 直接输出样例内容
					returnDemoData(dsm, response);
					return;
				}
				// For "/app/menu.jsp?vars=a,b,c", paramParsed receives vars = "a,b,c", which is
				// added to the wrapper, and the forward goes to "/app/menu.jsp".
				int idx = url.indexOf("?");
				if (idx != -1) {
					// 取出参数
					String paramStr = url.substring(idx + 1, url.length());
					ParamStringUtil.parseParamString(paramStr, "&", "=", this);
					url = url.substring(0, idx);
				}
				RequestDispatcher dispatcher = request.getRequestDispatcher(url);
				dispatcher.forward(request, response);
			} else if ("file".equalsIgnoreCase(type)) {
				if (StringUtil.isNull(dsm.getFile()) || isDemo(dsm)) {
					returnDemoData(dsm, response);
					return;
				}
				// The file is resolved under the web root plus the configured file location, with
				// the mapping's file as the child path.
				File file = new File(Constants.getWebRoot() + frmConfig.getFile_location(), dsm.getFile());
				BufferedReader reader = null;
				InputStreamReader isr = null;
				PrintWriter out = response.getWriter();
				String tempString = null;
				try {

					isr = new InputStreamReader(new FileInputStream(file), this.fileEncoding);
					reader = new BufferedReader(isr);
					// readLine drops each line terminator and println writes the writer's own
					// separator, so output line endings can differ from the file's.
					while ((tempString = reader.readLine()) != null) {
						out.println(tempString);
					}
				} catch (Exception e) {
					// A read failure is rethrown so the configured error handler receives it.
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
			}
		} catch (Throwable ex) {
			if (!handleException(ex, request, response)) {
				throw new ServletException(ex);
			}
		}
		} finally {
			local.remove();
		}
	}

	/**
	 * 校验请求参数和设置默认值
	 */
	private boolean validateAndSetDefaults(String dataSourceCode, HttpServletResponse response) throws IOException,
			ServletException {
		// Depends on doFilter having stored the wrapper in the thread-local first.
		RequestWrapper request = local.get();
		// Unlike doFilter, an empty _sysCode falls back to the application's system code.
		String sysCode = request.getParameter("_sysCode");
		if (StringUtil.isNull(sysCode)) {
			// 获取系统默认的应用编码
			sysCode = ApplicationManager.getSystemCode();
		}
		// The rule is looked up by data source code first, then by the id in the ruleIdField
		// parameter; ruleId stays null when the first lookup succeeds.
		FormRule formRule = FormValidator.getFormRule(sysCode, dataSourceCode);
		String ruleId = null;
		if (formRule == null) {// 没有找到规则，判断是否指定了规则id
			ruleId = request.getParameter(this.ruleIdField);
			formRule = FormValidator.getFormRule(sysCode, ruleId);
		}
		if (formRule != null) {// 找到了校验规则，判断有没有设置默认值
			for (FormFieldRule f : formRule.getFieldRules()) {
				if (!StringUtil.isNull(f.getDefaultValue())) {
					// 如果此时请求中不存在这个属性，则为其设置默认值
					if (request.getParameterValues(f.getCode()) == null) {
						String[] dfVals = f.getDefaultValue().trim().split(",");
						if (f.getOccurrence() == null || f.getOccurrence() <= 0) {// 只能出现一次
							request.setParameter(f.getCode(), dfVals);
						} else {// 可有多个值
							request.setParameter(f.getCode(), dfVals);
						}
					}
				}
			}
		}
		// A rule found by data source code leaves ruleId null, so it is validated even when
		// validate is false.
		if (this.validate || ruleId == null) {// 允许数据校验或未指定校验规则id时，才进行数据校验
			if (formRule != null
					&& // 有校验规则
					formRule.isValidate()) {
				Map<String, String[]> params = request.getParameterMap();
				FormValidateResult vResult = FormValidator.validateForm(formRule, params);
				List<String> msgList = vResult.getErrorMessage();
				// 有错误时按配置的输出方式输出校验结果
				if (msgList != null && msgList.size() > 0) {
					String contentType = frmConfig.getParam("content-type", null);
					if (!StringUtil.isNull(contentType)) {
						response.setContentType(contentType);
					}
					String encoding = frmConfig.getParam("encoding", null);
					if (!StringUtil.isNull(encoding)) {
						response.setCharacterEncoding(encoding);
					}
					// "ftl" renders the configured template with params and messages, and "jsp"
					// forwards to the configured page; any other output type writes nothing but
					// still stops the request.
					if ("ftl".equalsIgnoreCase(this.frmConfig.getValidateOuttype())) {
						// 用freemarker输出
						Map<String, Object> root = new StringHashMap();
						root.put("params", params);
						root.put("messages", msgList);
						PrintWriter out = response.getWriter();
						try {
							FreeMarkerUtil.processWithFile(this.frmConfig.getValidateOutput(), root, out);
						} catch (Exception ex) {
							log.error("使用FreeMarker输出数据校验结果失败，请确保模板存在并且正确",ex);
						}
						out.flush();
					} else if ("jsp".equalsIgnoreCase(frmConfig.getValidateOuttype())) {
						request.getRequestDispatcher(this.frmConfig.getValidateOutput()).forward(request, response);
					}
					// False tells doFilter that the response is done.
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 处理异常
	 */
	private boolean handleException(Throwable ex, HttpServletRequest request, HttpServletResponse response) {
		// Configured content type and encoding are applied before delegating; a false result from
		// the helper makes doFilter rethrow.
		String handlerType = this.frmConfig.getErrorHandlerType();
		String contentType = frmConfig.getParam("content-type", null);
		if (!StringUtil.isNull(contentType)) {
			response.setContentType(contentType);
		}
		String encoding = frmConfig.getParam("encoding", null);
		if (!StringUtil.isNull(encoding)) {
			response.setCharacterEncoding(encoding);
		}
		return ExceptionHandlerHelper.handleException(handlerType, ex, request, response, this.frmConfig.getParams());
	}

	@Override
	public void destroy() {
		// Only the config reference is cleared; other fields keep their values.
		this.config = null;
	}

	@Override
	public void paramParsed(String name, String value) {
		// The null check covers calls made outside a doFilter call, when no wrapper is stored.
		RequestWrapper request = local.get();
		if (request == null) {
			return;
		}
		request.addParameter(name, value);
	}

	/**
	 * 判定当前数据源是否处于演示模式
	 */
	private boolean isDemo(DataSourceMapping ds) {
		// Returns true only when the application is in demo mode and the mapping's sys_code equals
		// the system code, ignoring case; an empty sys_code is never demo.
		if (StringUtil.isNull(ds.getSys_code())) {
			return false;
		}
		if (ApplicationManager.isDemo()) {
			return ds.getSys_code().equalsIgnoreCase(ApplicationManager.getSystemCode());
		}
		return false;
	}

	/**
	 * 直接返回样例数据
	 */
	private void returnDemoData(DataSourceMapping ds, HttpServletResponse response) throws Exception {
		// Content Type为text/html
		response.setCharacterEncoding(frmConfig.getParam("encoding", "UTF-8"));
		// Content type is text/html although the body is JSON. The message is escaped, but
		// demo_data is written raw as the body, or "" when empty, so the output is valid JSON only
		// if demo_data is.
		response.setContentType("text/html");
		Writer out = response.getWriter();
		out.write("{\"header\":{\"code\":0,\"message\":\"" + StringUtil.escape(ds.getName() + "的样例数据")
				+ "\"},\"body\":");
		out.write(StringUtil.isNull(ds.getDemo_data()) ? "\"\"" : ds.getDemo_data());
		out.write("}");
		out.flush();
	}

}
