/*
 * Renders a report through a FreeMarker template that each subclass chooses via getFtlFile or
 * getFtlRes. The template model exposes the data set, context, config, x-axis array and series
 * array under fixed keys. Output goes to the first target found in the context cache: a Writer,
 * then an OutputStream, then a ServletResponse. Only when none exists is the text collected and
 * returned as a String.
 */
package com.renletro.service.report.impl;

import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.freemarker.FreeMarkerUtil;
import com.renletro.service.report.config.ReportConfig;
import com.renletro.service.report.engine.IReportRenderer;
import com.renletro.service.report.engine.ReportContext;
import com.renletro.service.report.engine.ReportDataSet;
import com.renletro.service.report.engine.ReportException;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletResponse;

/**
 * 使用Freemarker模板渲染报表
 *
 */
public abstract class FtlReportRenderer implements IReportRenderer<String>{

	@SuppressWarnings("unchecked")
    public String renderReport(ReportDataSet dataset, ReportContext reportContext)
			throws ReportException {
		try{
		    ReportConfig config = reportContext.getConfig();
		
			Writer writer = reportContext.getCache(Writer.class);
	        if (writer == null) {
	            OutputStream out = reportContext.getCache(OutputStream.class);
	            if (out != null) {
	                // The stream is wrapped with the platform default charset, because no encoding
	                // is passed here.
	                writer = new OutputStreamWriter(out);
	            } else {
	                ServletResponse response = reportContext.getCache(ServletResponse.class);
	                if (response != null) {
	                    // The content-type and encoding params are applied only to a servlet
	                    // response, defaulting to text/plain and UTF-8; both are set before
	                    // getWriter because the servlet API ignores encoding changes once the
	                    // writer has been obtained.
	                    String contentType = StringUtil.valueOf(config.getParam("content-type"));
	                    if (StringUtil.isNull(contentType)) {
	                        contentType = "text/plain";
	                    }
	                    String encoding = StringUtil.valueOf(config.getParam("encoding"));
	                    if (StringUtil.isNull(encoding)) {
	                        encoding = "UTF-8";
	                    }
	                    response.setContentType(contentType);
	                    response.setCharacterEncoding(encoding);
	                    writer = response.getWriter();
	                }
	            }
	        }
	        
	        Map<String, Object> root = new HashMap<String, Object>();
	        root.put("dataset", dataset);
	        root.put("context",reportContext);
	        root.put("config",reportContext.getConfig());
	        root.put("xaxis", dataset.getXaxises());
	        root.put("series", dataset.getSerieses());
	        if(writer!=null){
	            // A non-null template file path wins over the classpath resource; each subclass in
	            // this package returns exactly one of the two as non-null.
	            if(getFtlFile()!=null)
	                FreeMarkerUtil.processWithFile(getFtlFile(), root, writer);
	            else
	                FreeMarkerUtil.processWithResource(getFtlRes(), root, writer);
	            // Null means the text has already gone to the external writer.
	            return null;
	        }else{
	            writer = new StringWriter();
	            if(getFtlFile()!=null)
	                FreeMarkerUtil.processWithFile(getFtlFile(), root, writer);
	            else
	                FreeMarkerUtil.processWithResource(getFtlRes(), root, writer);
	            return writer.toString();
	        }
			
		}catch(Exception ex){
			throw new ReportException("使用Freemarker模板渲染报表失败",ex);
		}
	}

    /**
     * Classpath resource path of the template, used only when getFtlFile returns null.
     */
    protected abstract String getFtlRes();
    
    /**
     * File path of the template; when it is non-null it is used instead of getFtlRes.
     */
    protected abstract String getFtlFile();
}
