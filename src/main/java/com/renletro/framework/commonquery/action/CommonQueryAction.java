/*
 * Serves one query request: the file and id request parameters are checked and normalised, a
 * QueryContext is created from the configuration that initConfig chose, and the request parameters
 * plus the current login user become the query parameters. The steps run in a fixed order. The
 * configuration is prepared first, then the context and its bound objects, then the caching
 * headers, and only then is the query executed through CommonQueryHelper. A non-null result is
 * written as JSON afterwards, so an executor that writes the response itself returns null and
 * nothing is added.
 */
package com.renletro.framework.commonquery.action;

import com.alibaba.fastjson.JSON;
import com.renletro.foundation.dbutil.ParamHelper;
import com.renletro.foundation.utils.StringHashMap;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.CommonQueryHelper;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.ParamInfo;
import com.renletro.framework.commonquery.config.Query;
import com.renletro.framework.commonquery.config.QueryConfig;
import com.renletro.framework.core.Constants;
import com.renletro.framework.core.LoginUserSession;
import com.renletro.framework.struts2.BaseAction;

import java.util.Map;

/**
 * 通用查询Action。
 * <p>
 * 执行请求指定的查询配置：请求参数 {@value #PARAM_FILE} 为查询配置文件（相对于查询配置目录的路径，可省略 ".xml"），
 * {@value #PARAM_ID} 为文件中查询的id。请求的其他参数（加上当前登录用户 _CurrUser）作为查询参数；
 * 上下文中放入 _Sunrise_PageInfo、_Sunrise_Request、_Sunrise_Response，执行器可以直接写出响应。
 * 查询返回非null结果时，以JSON写出。
 * <p>
 * 子类可以重写 {@link #initConfig()} 使用其他查询配置目录，或重写 {@link #defaultAction()} 以其他方式取得查询。
 */
public class CommonQueryAction extends BaseAction {
	private static final long serialVersionUID = 1L;

	/**
	 * 请求参数：查询配置文件
	 */
	public static final String PARAM_FILE = "_queryFile";

	/**
	 * 请求参数：查询id
	 */
	public static final String PARAM_ID = "_queryId";

	/**
	 * 使用的查询配置，由 initConfig() 设置
	 */
	protected QueryConfig config;

	/**
	 * 初始化查询配置，默认使用 WEB-INF/querys 下的查询配置
	 * 
	 * @throws Exception
	 */
	protected void initConfig() throws Exception {
		if (config == null) {
			config = QueryConfig.defaultConfig();
		}
	}

	/**
	 * 执行请求指定的查询
	 */
	@Override
	protected Object defaultAction() throws Exception {
		// Runs first so that a subclass override can supply its own config before it is passed to
		// QueryContext.create below.
		initConfig();

		String file = request.getParameter(PARAM_FILE);
		String id = request.getParameter(PARAM_ID);
		if (StringUtil.isNull(file) || StringUtil.isNull(id)) {
			throw new Exception(new StringBuilder("请求中必需指定查询配置文件 [").append(PARAM_FILE).append("] 和查询id [").append(PARAM_ID)
					.append("]").toString());
		}
		// Normalising before the check means a path written with backslashes is tested in the same
		// form. For example, " sub\\..\\x " becomes "sub/../x" and is rejected.
		file = file.trim().replace('\\', '/');
		// 查询配置文件只能位于查询配置目录之下
		if (file.contains("..") || file.indexOf(':') >= 0) {
			throw new Exception(new StringBuilder("不允许访问查询配置文件 [").append(file).append("]").toString());
		}
		// The test is case-insensitive: "user/list" becomes "user/list.xml", while "user/List.XML"
		// is left unchanged.
		if (!file.toLowerCase().endsWith(".xml")) {
			file += ".xml";
		}

		// create also makes this context the current one for the thread, and later code in the
		// same request can reach it through QueryContext.current().
		QueryContext cxt = QueryContext.create(config);
		cxt.set("_Sunrise_PageInfo", this.getPageInfo());
		cxt.set("_Sunrise_Request", request);
		cxt.set("_Sunrise_Response", response);

		Map<String, Object> params = this.convertMap();
		// Added after the conversion, so a request parameter with the key _CurrUser is replaced by
		// the session user.
		params.put("_CurrUser", LoginUserSession.getLoginUserInfo());

		Query qry = cxt.getConfig().getQuery(file, id.trim(), QueryConfig.CONFIG_FILE);
		ParamInfo cacheParam = qry.getParam("browser-cache");
		// Caching stays allowed only when the trimmed value equals "true" in any case, such as "
		// TRUE ". A missing param, or a value like "yes", still sends the no-cache headers.
		if (cacheParam == null || !"true".equalsIgnoreCase(StringUtil.trim(cacheParam.getValue()))) {
			response.setHeader("Pragma", "No-cache");
			response.setHeader("Cache-Control", "no-cache");
			// An Expires date of 0 means the epoch, so the response counts as already expired.
			response.setDateHeader("Expires", 0);
		}

		// The headers are set before execution because the executor may write to the response and
		// commit it.
		Object result = CommonQueryHelper.executeQuery(qry, params, cxt);
		writeResult(result);
		return null;
	}

	/**
	 * 以JSON写出查询结果，结果为null时（执行器已写出响应或没有结果）不写
	 * 
	 * @param result
	 * @throws Exception
	 */
	protected void writeResult(Object result) throws Exception {
		if (result == null) {
			return;
		}
		// Clears any partial output so the JSON is the whole body. Once the response is committed,
		// the reset is skipped, because the servlet API throws IllegalStateException for
		// resetBuffer at that point.
		if (!response.isCommitted()) {
			response.resetBuffer();
		}
		response.setCharacterEncoding(Constants.getEncoding());
		response.setContentType("application/json;charset=" + Constants.getEncoding());
		response.getWriter().write(JSON.toJSONString(result));
		response.getWriter().flush();
	}

	/**
	 * 将请求参数转换为查询参数：单值参数为字符串（空值忽略），多值参数为字符串数组
	 * 
	 * @return 可以修改的参数Map
	 */
	protected Map<String, Object> convertMap() {
		@SuppressWarnings("unchecked")
		Map<String, String[]> params = request.getParameterMap();
		return new StringHashMap<Object>(ParamHelper.convert(params), true);
	}

}
