/*
 * Renders a body without a template of its own: a fixed header file, then each configured sector
 * inside its own div, then a fixed footer file.
 */
package com.renletro.rdcp.template;

import com.renletro.framework.freemarker.FreeMarkerUtil;
import com.renletro.rdcp.config.SectorConfig;
import com.renletro.rdcp.engine.Context;
import com.renletro.rdcp.sector.ISector;

import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleTemplate extends AbstractTemplate {

	@Override
	protected String getAuthor() {
		return "Lee Morgan";
	}

	@Override
	protected String getVersion() {
		return "1.0";
	}
	
	@Override
	protected void processBody(Context cxt,Writer out) throws Exception {
		List<SectorConfig> sectors = this.config.getSectorConfigs();
		String headerFtl = "template/rdcp/T_SIMPLE_HEADER.ftl";
		String footerFtl = "template/rdcp/T_SIMPLE_FOOTER.ftl";
		Map<String,Object> root = new HashMap<String,Object>();
		root.put("cxt", cxt);
		FreeMarkerUtil.processWithFile(headerFtl, root , out);
		if(sectors != null){
			for(SectorConfig s : sectors){
				out.write("<div");
				// With horizontal orientation (in any case), each sector div floats left, so the
				// sectors line up side by side.
				if("horizontal".equalsIgnoreCase(this.config.getOrientation()))
					out.write(" style='float:left;'");
				out.write(">");
				// The sector writes its own header and footer.
				ISector sectorObj = s.getElementObject();
				sectorObj.process(cxt,out);
				out.write("</div>");
			}
		}
		FreeMarkerUtil.processWithFile(footerFtl, root , out);
	}
	
	@Override
	public boolean isChildAllowed(String name) {
		// Accepts any child name, widening the base rule, which allows only sectors plus what the
		// element base permits.
		return true;
	}

}
