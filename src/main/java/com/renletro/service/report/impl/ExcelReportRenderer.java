/*
 * Writes a report data set as a single-sheet Excel workbook. The first row is a header of the
 * x-axis name and the series labels, and each x-axis value then gets one row with a numeric cell
 * per series. The finished workbook goes to an OutputStream from the context cache, else to a
 * ServletResponse as an .xls download, else back to the caller as a byte array. Any failure,
 * including writing the workbook, surfaces as a ReportException.
 */
package com.renletro.service.report.impl;

import com.renletro.foundation.utils.StringUtil;
import com.renletro.service.report.config.ReportConfig;
import com.renletro.service.report.engine.IReportRenderer;
import com.renletro.service.report.engine.ReportContext;
import com.renletro.service.report.engine.ReportData;
import com.renletro.service.report.engine.ReportDataSet;
import com.renletro.service.report.engine.ReportException;
import com.renletro.service.report.engine.Series;
import com.renletro.service.report.engine.XAxis;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * excel类型报表渲染器
 *
 */
public class ExcelReportRenderer implements IReportRenderer{
    public Object renderReport(ReportDataSet dataset, ReportContext reportContext)
            throws ReportException {
        try{
            ReportConfig config = reportContext.getConfig();
            // 表头：X轴名称，之后每个指标一列；每个X轴一行
            HSSFWorkbook book = new HSSFWorkbook();
            HSSFSheet sheet = book.createSheet();
            HSSFRow row = sheet.createRow(0);
            // Cell 0 of the header holds the configured x-axis name, or an empty string when none
            // is set; series labels then fill cells 1..n in the order getSerieses returns them.
            row.createCell(0).setCellValue(StringUtil.isNull(config.getXaxisName())?"":config.getXaxisName());
            Series[] serieses = dataset.getSerieses();
            for(int i=0;i<serieses.length;i++){
                row.createCell(i+1).setCellValue(serieses[i].getLabel());
            }
            XAxis[] xaxises = dataset.getXaxises();
            for(int i=0;i<xaxises.length;i++){
                row = sheet.createRow(i+1);
                row.createCell(0).setCellValue(xaxises[i].getLabel());
                // Each entry datas[j] is written to column j+1, so the returned array must follow
                // the same serieses order as the header; with 2 series and 3 x-axis values the
                // sheet has 4 rows and 3 columns.
                ReportData[] datas = dataset.getReportDatas(xaxises[i], serieses);
                for(int j=0;j<datas.length;j++){
                    // 没有数据的单元格留空
                    if(datas[j]!=null && datas[j].getYaxis()!=null && datas[j].getYaxis().getValue()!=null){
                        row.createCell(j+1).setCellValue(datas[j].getYaxis().getValue().doubleValue());
                    }
                }
            }
            
            // An OutputStream in the cache takes priority, and the servlet response is consulted
            // only when no stream is cached.
            OutputStream out = reportContext.getCache(OutputStream.class);
            if (out == null) {
                ServletResponse response = reportContext.getCache(ServletResponse.class);
                if (response != null) {
                    response.setContentType("application/vnd.ms-excel");
                    if (response instanceof HttpServletResponse) {
                        ((HttpServletResponse) response).setHeader("Content-disposition", "attachment; filename=report.xls");
                    }
                    out = response.getOutputStream();
                }
            }
            if (out != null) {
                book.write(out);
                out.flush();
                // Null tells the caller the workbook was streamed out rather than returned.
                return null;
            } else {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                book.write(bytes);
                return bytes.toByteArray();
            }
        }catch(Exception ex){
            throw new ReportException("生成Excel报表失败",ex);
        }
    }
}
