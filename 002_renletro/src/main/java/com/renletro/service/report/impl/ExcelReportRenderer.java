package com.renletro.service.report.impl;

import com.renletro.service.report.engine.IReportRenderer;
import com.renletro.service.report.engine.ReportContext;
import com.renletro.service.report.engine.ReportDataSet;
import com.renletro.service.report.engine.ReportException;

/**
 * excel类型报表渲染器
 *
 */
public class ExcelReportRenderer implements IReportRenderer{
    public Object renderReport(ReportDataSet dataset, ReportContext reportContext)
            throws ReportException {
        return null;
    }
}
