/*
 * Renders a template body with FreeMarker, taking the template text from a stored container
 * attachment, a classpath resource or a file, in that order. The utility is reset and given
 * "property" and "sector" methods. The current config is published for the property method while
 * rendering and cleared afterwards. A data model built from the request context is passed to the
 * template.
 */
package com.renletro.rdcp.template;

import com.renletro.foundation.dbutil.ParamHelper;
import com.renletro.foundation.utils.StringHashMap;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.CommonQueryHelper;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.freemarker.FreeMarkerUtil;
import com.renletro.rdcp.config.SectorConfig;
import com.renletro.rdcp.engine.Context;
import com.renletro.rdcp.entity.RDCCfgContainer;
import com.renletro.rdcp.freemarker.PropertyTemplateMethod;
import com.renletro.rdcp.freemarker.SectorProcessTemplateMethod;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class FreeMarkerTemplate extends AbstractTemplate {

	@Override
	protected String getAuthor() {
		return "lee";
	}

	@Override
	protected String getVersion() {
		return "1.0";
	}
	
	@Override
	protected void processBody(Context cxt, Writer out) throws Exception {
		RDCCfgContainer container = null;
		String ftlResource = config.getParam("ftlResource");
		String ftlFile = config.getParam("ftlFile");
		// The container query runs only when neither ftlResource nor ftlFile is configured, so a
		// set parameter always wins over stored template text.
		if(StringUtil.isNull(ftlResource) && StringUtil.isNull(ftlFile)){
			container = (RDCCfgContainer) CommonQueryHelper.executeResQuery("/com/renletro/rdcp/engine/Q_CFG_TEMPLATE.xml", "Q_CFG_CONTAINER_ATTACH", ParamHelper.create(new String[]{"id"}, new Object[]{this.config.getId()}),QueryContext.create());
		}
		FreeMarkerUtil.reset(cxt);
		FreeMarkerUtil.registerMethod("property", PropertyTemplateMethod.getInstance());
		FreeMarkerUtil.registerMethod("sector", SectorProcessTemplateMethod.getInstance());
		PropertyTemplateMethod.setCurrent(this.getConfig());
		try {
		
		Map root = new StringHashMap(cxt.getParams(),true);
		List<SectorConfig> sectors = this.getConfig().getSectorConfigs();
		// A missing sector list becomes empty, so templates can iterate _sectors without a null
		// check.
		if(sectors == null)
			sectors = new ArrayList<SectorConfig>();
		root.put("_sectors", sectors);
		
		root.put("_cxt", cxt);
		root.put("_page",cxt.getPage());
		root.put("_config", this.getConfig());
		root.put("_request", cxt.getObject("request"));
		root.put("_session", cxt.getObject("session"));
		if(container != null){
			// An empty attachment writes nothing for the body, while the caller still writes the
			// header and footer.
			if(StringUtil.isNull(container.getAttachment())){
				return;
			}
			FreeMarkerUtil.process(container.getAttachment(), root, out);
		}
		else if(!StringUtil.isNull(ftlResource)){
			FreeMarkerUtil.processWithResource(ftlResource, root, out);
		}
		else if(!StringUtil.isNull(ftlFile)){
			FreeMarkerUtil.processWithFile(ftlFile, root, out);
		}
		else
			return;
		} finally {
			// This runs on every exit, including early returns and exceptions, so the current
			// config does not outlive this render.
			PropertyTemplateMethod.removeCurrent();
		}
	}

}
