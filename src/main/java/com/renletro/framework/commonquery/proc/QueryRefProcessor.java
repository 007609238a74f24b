/*
 * Runs another configured query as a pre/post step. It copies the context parameters, renders
 * ref-file and ref-id as FreeMarker templates, and adds an _executor entry plus any values from
 * the param string. It then calls CommonQueryHelper with a copy of the context. ref-file defaults
 * to the current query's file, and config-type defaults to the current query's kind.
 */
package com.renletro.framework.commonquery.proc;

import com.renletro.foundation.utils.ParamStringUtil;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.CommonQueryHelper;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.ProcessorInfo;
import com.renletro.framework.freemarker.FreeMarkerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 查询参照处理器
 */
public class QueryRefProcessor implements IQueryProcessor {

	/**
	 * (非 Javadoc)
	 * 
	 * @see com.renletro.framework.commonquery.proc.IQueryProcessor#getName()
	 */
	@Override
	public String getName() {
		return "query-ref";
	}

	/**
	 * (非 Javadoc) 1.默认查找当前执行的查询 2.如果指定了 ref-file 则根据此文件查找指定 id 的查询 3. 如果指定了
	 * executor 则有参数 _executor = executor 4. 如果指定了 param(格式为 key=value&key=value)
	 * 则会将参数传递给执行器
	 * 
	 * @see com.renletro.framework.commonquery.proc.IQueryProcessor#process(com.
	 *      sunrise.framework.commonquery.QueryContext,
	 *      com.renletro.framework.commonquery.config.ProcessorInfo)
	 */
	@Override
	public void process(QueryContext cxt, ProcessorInfo info) throws Exception {

		// Working on a copy keeps _executor and the param values out of the calling query's
		// parameters.
		Map<String, Object> params = new HashMap<String, Object>(cxt.getParams());

		String refFile = info.getParam("ref-file");
		String refId = info.getParam("ref-id");
		String executor = info.getParam("executor");
		String paramStr = info.getParam("param");
		// 查询类型 file或resource 默认与当前执行的查询类型一致
		String configType = info.getParam("config-type");

		if (StringUtil.isNull(refId)) {
			throw new Exception("query-ref 预/后处理器要求必需指定 ref-id 参数");
		}

		if (StringUtil.isNull(refFile)) {
			refFile = cxt.getQuery().getFile();
		}

		// Rendering happens before the param string is merged, so its values are not visible to
		// these templates.
		refFile = FreeMarkerUtil.process(refFile, params);
		refId = FreeMarkerUtil.process(refId, params);

		if (!StringUtil.isNull(executor)) {
			executor = FreeMarkerUtil.process(executor, params);
			params.put("_executor", executor);
		}

		if (!StringUtil.isNull(paramStr)) {
			final Map<String, List<String>> tmp = new HashMap<String, List<String>>();
			// Repeated names are collected in order. Example: "a=1&a=2&b=3" gives a as {"1","2"}
			// and b as {"3"}, each stored as a String[] that replaces any existing parameter of
			// that name.
			ParamStringUtil.parseParamString(paramStr, "&", "=", new ParamStringUtil.ParamStringAdapter() {
				@Override
				public void paramParsed(String name, String value) {
					List<String> vals = tmp.get(name);
					if (vals == null) {
						vals = new ArrayList<String>();
						tmp.put(name, vals);
					}
					vals.add(value);
				}
			});

			for (Map.Entry<String, List<String>> entry : tmp.entrySet()) {
				params.put(entry.getKey(), entry.getValue().toArray(new String[entry.getValue().size()]));
			}
		}
		if (StringUtil.isNull(configType)) {
			// A config type of 0 on the current query maps to "file", and any other value maps to
			// "resource".
			configType = cxt.getQuery().getConfigType() == 0 ? "file" : "resource";
		}

		// Any value other than "file", ignoring case, runs the reference through executeResQuery.
		if ("file".equalsIgnoreCase(configType)) {
			CommonQueryHelper.executeQuery(refFile, refId, params, cxt.copy(false));
		} else {
			CommonQueryHelper.executeResQuery(refFile, refId, params, cxt.copy(false));
		}
	}
}
