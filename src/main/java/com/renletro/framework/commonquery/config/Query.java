/*
 * Holds one query definition: its statement, named params, ordered processors and where it was
 * loaded from. QueryConfig fills it while parsing, and for an extends attribute merges a parent
 * into it with extend. The execute overloads hand the query and call params to CommonQueryHelper.
 * The static file, res and parse methods build queries through QueryConfig.defaultConfig, logging
 * any failure and returning null.
 */
package com.renletro.framework.commonquery.config;

import com.renletro.foundation.dbutil.DBException;
import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.utils.StringHashMap;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.CommonQueryHelper;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.core.Log;
import com.renletro.module.ModuleConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Query {

	private Long id;
	private String name;
	private String file;
	private String code;
	private String executor;
	private String executor_class;
	private String stmt;
	private String result;
	private String extendQuery;

	/**
	 * Keyed by param name; a second param with the same name replaces the first.
	 */
	private Map<String, ParamInfo> params = new StringHashMap<ParamInfo>(true);
	private List<ProcessorInfo> processors = new ArrayList<ProcessorInfo>();
	/**
	 * Set by QueryConfig.getQuery to the way the query was located.
	 */
	private int configType = QueryConfig.CONFIG_RESOURCE;

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getExecutor() {
		return executor;
	}

	public void setExecutor(String executor) {
		this.executor = executor;
	}

	public String getStmt() {
		return stmt;
	}

	public void setStmt(String query) {
		this.stmt = query;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	/**
	 * isTemplate decides whether QueryConfig.processQueryParams renders the value with FreeMarker.
	 */
	public void addParam(String name, String value, boolean isTemplate) {
		ParamInfo info = new ParamInfo();
		info.setName(name);
		info.setValue(value);
		info.setFreemarker(isTemplate);

		addParam(info);
	}

	protected void addParam(ParamInfo param) {
		params.put(param.getName(), param);
	}

	public ParamInfo getParam(String name) {
		return params.get(name);
	}

	public void addProcessor(ProcessorInfo info) {
		processors.add(info);
	}

	/**
	 * Returns a new array, so changing it leaves the query's list as it is.
	 */
	public ProcessorInfo[] getProcessors() {
		return processors.toArray(new ProcessorInfo[processors.size()]);
	}

	/**
	 * Returns the live map that extend and addParam change.
	 */
	public Map<String, ParamInfo> getParamMap() {
		return params;
	}

	public int getConfigType() {
		return configType;
	}

	public void setConfigType(int configType) {
		this.configType = configType;
	}

	public String getExtendQuery() {
		return extendQuery;
	}

	public void setExtendQuery(String extendQuery) {
		this.extendQuery = extendQuery;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getExecutor_class() {
		return executor_class;
	}

	public void setExecutor_class(String executor_class) {
		this.executor_class = executor_class;
	}

	public void extend(Query parent, int paramPolicy) {
		if (parent == null) {
			return;
		}

		Log.debug("查询 [" + code + "] 继承查询 [" + parent.code + "]，参数策略: " + paramPolicy);

		// The parent text comes first with nothing inserted between: parent stmt A and child stmt
		// B give AB.
		String stmt = parent.getStmt();
		if (!StringUtil.isNull(stmt)) {
			this.stmt = StringUtil.isNull(this.stmt) ? stmt : (stmt + this.stmt);
		}

		// Parent processors follow the child's own and are the same ProcessorInfo objects.
		processors.addAll(parent.processors);

		Set<Map.Entry<String, ParamInfo>> pParams = parent.params.entrySet();
		for (Map.Entry<String, ParamInfo> e : pParams) {
			// A parent-only param is added as the parent's own ParamInfo object, so a later change
			// to it shows in both queries.
			if (params.containsKey(e.getKey())) {
				ParamInfo p = params.get(e.getKey());
				// 0：父值在前拼接，2：父值覆盖，其他：保持不变
				switch (paramPolicy) {
				// Example: parent value a and child value b give ab.
				case 0:
					p.setValue(e.getValue().getValue() + p.getValue());
					break;
				case 2:
					p.setValue(e.getValue().getValue());
					break;
				default:
				}
			} else {
				params.put(e.getKey(), e.getValue());
			}
		}
	}

	public Object execute(Map<String, Object> params) throws DBException {
		return CommonQueryHelper.executeQuery(this, params);
	}

	public <T> T execute(Map<String, Object> params, ResultSetHandler<T> handler) throws DBException {
		return this.execute(params, QueryContext.create(), handler);
	}

	public Object execute(Map<String, Object> params, QueryContext cxt) throws DBException {
		return CommonQueryHelper.executeQuery(this, params, cxt);
	}

	/**
	 * Runs this call with the "resultset" executor, named in params unless the caller names one
	 * there. The handler reaches the helper only through the context, so a null cxt drops it.
	 */
	public <T> T execute(Map<String, Object> params, QueryContext cxt, ResultSetHandler<T> handler)
			throws DBException {
		// A null map is replaced. A caller's map lacking both keys gets _executor added, and the
		// caller sees that entry afterwards.
		if (params == null) {
			params = new HashMap<String, Object>();
		}
		if (!params.containsKey("_executor") && !params.containsKey("_exetype")) {
			params.put("_executor", "resultset");
		}
		if (cxt != null) {
			cxt.set("_Sunrise_ResultHandler", handler);
		}
		// The cast is unchecked; the result is whatever object the helper returns.
		return (T) CommonQueryHelper.executeQuery(this, params, cxt);
	}

	public static Query file(String file, String id) {
		try {
			// A path starting with ! is converted by ModuleConfig.convertPath before it is looked
			// up as a file.
			if (file != null && file.startsWith("!")) {
				file = ModuleConfig.convertPath(file);
			}
			// Any exception, including one from a default config that could not be built, is
			// logged and turned into null.
			return QueryConfig.defaultConfig().getQuery(file, id, QueryConfig.CONFIG_FILE);
		} catch (Exception e) {
			Log.error(e);
			return null;
		}
	}

	public static Query res(String res, String id) {
		try {
			return QueryConfig.defaultConfig().getQuery(res, id, QueryConfig.CONFIG_RESOURCE);
		} catch (Exception e) {
			Log.error("", e);
			return null;
		}
	}

	public static Query parse(String xml) {
		try {
			// The fragment is wrapped in a query-config root and read under the name and id
			// RAM_QUERY. With QueryConfig's load mode 1 only a query whose id equals RAM_QUERY,
			// ignoring case, is taken; otherwise loading fails and null is returned.
			xml = "<?xml version='1.0' encoding='UTF-8'?><query-config>" + xml + "</query-config>";
			return QueryConfig.defaultConfig().loadQuery("RAM_QUERY", xml, "RAM_QUERY");
		} catch (Exception e) {
			Log.error("", e);
			return null;
		}
	}
}
