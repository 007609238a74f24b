/*
 * Parses the TemplateContent parameter as a TemplateConfig and writes its name into the request
 * parameters under "name".
 */
package com.renletro.rdcp.pro;

import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.ProcessorInfo;
import com.renletro.framework.commonquery.proc.IQueryProcessor;
import com.renletro.rdcp.config.TemplateConfig;
import com.renletro.rdcp.config.TemplateConfigParser;

import java.io.ByteArrayInputStream;
import java.util.Map;

/**
 * 模板配置存储处理器
 */
public class TemplateSaveProcessor implements IQueryProcessor {

	@Override
		public String getName() {
			return null;
		}


	@Override
	public void process(QueryContext cxt, ProcessorInfo info)
			throws Exception {
		cxt.getQuery();
		
		Map<String,Object> params = cxt.getParams();
		//从保存的TemplateConfig文件中获取配置参数，并设置进入参数中
		String templateContent = (String)params.get("TemplateContent");
		// A missing TemplateContent throws NullPointerException here, before parsing.
		TemplateConfig template = (TemplateConfig) TemplateConfigParser.parse(
				new ByteArrayInputStream(templateContent.getBytes()));
		params.put("name", template.getName());
		
	}

	
}
