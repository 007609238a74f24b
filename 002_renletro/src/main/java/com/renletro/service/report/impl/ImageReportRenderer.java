package com.renletro.service.report.impl;

import com.renletro.service.report.engine.IReportRenderer;
import com.renletro.service.report.engine.ReportContext;
import com.renletro.service.report.engine.ReportDataSet;
import com.renletro.service.report.engine.ReportException;

/**
 * 图片类型报表渲染器,目前还未实现
 *
 */
public class ImageReportRenderer implements IReportRenderer<byte[]>{
    public byte[] renderReport(ReportDataSet reportDataset,
            ReportContext reportContext) throws ReportException {
        return new byte[0];
    }
}
