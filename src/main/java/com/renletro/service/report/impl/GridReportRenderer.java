/*
 * Renders a report for a jqGrid view using a classpath FreeMarker template, with no template file.
 */
package com.renletro.service.report.impl;

/**
 * 使用JqGrid类型渲染报表
 *
 */
public class GridReportRenderer extends FtlReportRenderer{

    protected String getFtlRes() {
        return "/com/renletro/service/report/T_REPORT_JQGRID.ftl";
    }

    protected String getFtlFile() {
        return null;
    }

}
