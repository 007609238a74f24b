/*
 * Uses the result of a configured query as a field's source. getValue wraps the field's
 * source_config, which must be a query element, in a query-config root. It loads that query under
 * the field's code and runs it with the given params. The default config is an empty query
 * skeleton, and main is a manual run against the current-time system variable source.
 */
package com.renletro.rdcp.modeling.impl;

import com.renletro.framework.commonquery.CommonQueryHelper;
import com.renletro.framework.commonquery.config.Query;
import com.renletro.framework.commonquery.config.QueryConfig;
import com.renletro.rdcp.modeling.Field;
import com.renletro.rdcp.modeling.FieldFactory;
import com.renletro.rdcp.modeling.IFieldSource;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 获取SQL查询结果作为字段源，配置为query节点的XML片段
 * 
 */
public class SQLDataFieldSource implements IFieldSource {

	public String getDefaultConfig() {
		return "<query type=\"\"><stmt><![CDATA[]]></stmt></query>";
	}

	public int getEvalType(Field field) {
		return 0;
	}

	public void init(String params) {

	}

	public Object getValue(Field field, Map<String, Object> params)
			throws Exception {
		QueryConfig config = QueryConfig.defaultConfig();
		// source_config is placed directly inside the root element, so it has to be well-formed
		// XML on its own.
		String xml = "<?xml version='1.0' encoding='UTF-8'?><query-config>"
				+ field.getSource_config() + "</query-config>";
		Query query = config.loadQuery("字段来源", xml, field.getCode());
		return CommonQueryHelper.executeQuery(query, params);
	}

	public static void main(String[] args) throws Exception {
		// Reads the current time with "from" set to WEB, which takes the time from the application
		// clock instead of querying the database.
		IFieldSource src = FieldFactory.getSource("SYS_CUR_TIME");
		Field f = new Field();
		f.setSource_config("{'from':'WEB'}");
		f.setName("Test Field");
		f.setCode("Test");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("account", "admin");
		Object val = src.getValue(f, params);
		System.out.println("======== Result: " + val);

	}

}
