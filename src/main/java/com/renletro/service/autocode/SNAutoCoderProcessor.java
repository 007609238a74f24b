package com.renletro.service.autocode;

import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.ProcessorInfo;
import com.renletro.framework.commonquery.proc.IQueryProcessor;
import com.renletro.framework.core.Log;
import com.renletro.framework.freemarker.FreeMarkerUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 自动编码处理器
 * 
 * <pre>
 * 例如：查询
 * SELECT {proc=sn-coder type='SN_TEST' var='sn'}...
 * 将在执行查询前为sn参数赋值。
 * 注意：只对type指定的编码产生一个编号
 * </pre>
 */
public class SNAutoCoderProcessor implements IQueryProcessor {

	@Override
	public String getName() {
		return "sn-coder";
	}

	@Override
	public void process(QueryContext cxt, ProcessorInfo info) throws Exception {
		String typeParam = info.getParam("type");
		String varParam = info.getParam("var");

		// Both parameters are required and are checked before template expansion.
		if (StringUtil.isNull(typeParam) || StringUtil.isNull(varParam)) {
			throw new Exception("必需指定 type 和 var 参数");
		}

		// type and var may be FreeMarker templates built from the query parameters, expanded
		// against a copy of those parameters.
		Map params = new HashMap(cxt.getParams());
		String type = FreeMarkerUtil.process(typeParam, params);
		String var = FreeMarkerUtil.process(varParam, params);

		SNCode code = SNAutoCoder.getSnCode(type);
		// When no code is produced the processor fails, which stops the query when its
		// breakonerror is true.
		if (code == null) {
			Log.warn("生成的编码为空，请检查传入的类型是否正确");
			throw new Exception("生成的编码为空，请检查传入的类型是否正确");
		}
		else {
			cxt.setParam(var, code.toString());
		}
	}
}
