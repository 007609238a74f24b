/*
 * Renders a sector through a FreeMarker template. The template comes from a database attachment
 * when neither "ftlResource" nor "ftlFile" is configured, otherwise from the resource, otherwise
 * from the file. Before rendering, it resets FreeMarker for the context and registers the
 * "property", "sector" and "param" template methods. It marks this config as current and clears
 * that again in finally. The template root holds the context params plus the child sectors, the
 * context, the page, the config, the request and the session under underscore-prefixed keys.
 */
package com.renletro.rdcp.sector;

import com.renletro.foundation.dbutil.ParamHelper;
import com.renletro.foundation.utils.StringHashMap;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.CommonQueryHelper;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.freemarker.FreeMarkerUtil;
import com.renletro.rdcp.config.SectorConfig;
import com.renletro.rdcp.engine.Context;
import com.renletro.rdcp.entity.RDCCfgSector;
import com.renletro.rdcp.freemarker.ElementFunctionParamTemplateMethod;
import com.renletro.rdcp.freemarker.PropertyTemplateMethod;
import com.renletro.rdcp.freemarker.SectorProcessTemplateMethod;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FreeMarkerSector extends AbstractSector {	

	public FreeMarkerSector(){
	}
	
	protected String getAuthor() {
		return "Alex Morgan";
	}

	protected String getVersion() {
		return "1.0";
	}
	
	/**
	 * && binds tighter than ||, so "sector" children are allowed only when the "sector-allowed"
	 * config param is "true"; every other case defers to the superclass.
	 */
	@Override
	public boolean isChildAllowed(String name) {
		if ("sector".equalsIgnoreCase(name) 
				&& "true".equalsIgnoreCase(this.getConfig().getParam("sector-allowed"))
			|| super.isChildAllowed(name)){
			return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	protected void processBody(Context cxt, Writer out) throws Exception {		
		RDCCfgSector sector = null;		
		
		String ftlResource = this.config.getParam("ftlResource");
		String ftlFile = this.config.getParam("ftlFile");
		
		// The attachment is queried only when both template params are empty; if no attachment
		// comes back, the exception below is thrown.
		if(StringUtil.isNull(ftlFile) && StringUtil.isNull(ftlResource)) {
			sector = (RDCCfgSector)CommonQueryHelper.executeResQuery(
					"/com/renletro/rdcp/engine/Q_CFG_TEMPLATE.xml",
					"Q_CFG_SECTOR_ATTACH", 
					ParamHelper.create(new String[]{"id"}, new Object[]{this.config.getId()}),
					QueryContext.create());
		}
		
		FreeMarkerUtil.reset(cxt);
		FreeMarkerUtil.registerMethod("property", PropertyTemplateMethod.getInstance());
		FreeMarkerUtil.registerMethod("sector", SectorProcessTemplateMethod.getInstance());
		FreeMarkerUtil.registerMethod("param", ElementFunctionParamTemplateMethod.getInstance());
		PropertyTemplateMethod.setCurrent(this.getConfig());
		try {
		
		// The root map is filled from the context params before the underscore-prefixed entries
		// are added, so any param with the same key is overwritten.
		Map root = new StringHashMap(cxt.getParams(),true);
		List<SectorConfig> sectors = this.config.getSectorConfigs();
		// A null child list is replaced by an empty one, so templates always receive a list under
		// "_sectors".
		if(sectors == null)
			sectors = new ArrayList<SectorConfig>();
		root.put("_sectors", sectors);
		root.put("_cxt", cxt);
		root.put("_page", cxt.getPage());
		root.put("_config", this.getConfig());
		root.put("_request", cxt.getObject("request"));
		root.put("_session", cxt.getObject("session"));
		
		// Precedence is attachment, then resource, then file; for example, when both resource and
		// file are set, only the resource is used.
		if(sector != null) {
			FreeMarkerUtil.process(sector.getAttachment(),root,out);
		} else if(!StringUtil.isNull(ftlResource)) {
			FreeMarkerUtil.processWithResource(ftlResource,root,out);
		} else if(!StringUtil.isNull(ftlFile)) {
			FreeMarkerUtil.processWithFile(ftlFile,root,out);
		} else {
			throw new Exception("FreeMarkerSector要求必需提供 ftlResource 或者 ftlFile 参数");
		}
		
		} finally {
			PropertyTemplateMethod.removeCurrent();
		}
	}
}
