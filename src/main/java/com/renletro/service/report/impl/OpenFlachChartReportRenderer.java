/*
 * Renders an Open Flash Chart payload from a FreeMarker template file and forces a plain-text
 * content type on the response.
 */
package com.renletro.service.report.impl;

import com.renletro.service.report.config.ReportConfig;
import com.renletro.service.report.engine.ReportContext;
import com.renletro.service.report.engine.ReportDataSet;
import com.renletro.service.report.engine.ReportException;

/**
 * OpenFlachChar 类型报表渲染器
 *
 */
public class OpenFlachChartReportRenderer extends FtlReportRenderer {

    public String renderReport(ReportDataSet dataset, ReportContext reportContext)
            throws ReportException {
        ReportConfig config = reportContext.getConfig();
        // The param is written into the shared config before delegating, so the servlet branch of
        // the base class sends text/plain; the value stays in that config afterwards.
        config.addParam("content-type", "text/plain");
        return super.renderReport(dataset,reportContext);
    }
    
    protected String getFtlRes(){
        return null;
    }
    
    protected String getFtlFile(){
        return "template/test/T_REPORT_OFC.ftl";
    }
}
