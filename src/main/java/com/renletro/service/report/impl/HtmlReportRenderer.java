/*
 * Renders a report as HTML through a FreeMarker template file, with no classpath resource.
 */
package com.renletro.service.report.impl;

/**
 * HTML 类型 报表渲染器
 *
 */
public class HtmlReportRenderer extends FtlReportRenderer {

    protected String getFtlRes(){
        return null;
    }
    
    protected String getFtlFile(){
        return "template/test/T_REPORT_HTML.ftl";
    }

}
