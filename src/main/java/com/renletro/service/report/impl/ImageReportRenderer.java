/*
 * Turns a report data set into a bar chart and encodes it as a PNG image. Each series contributes
 * one value per x-axis category. The chart title and image size come from config params. The image
 * is written to a cached OutputStream, else to a ServletResponse with content type image/png, else
 * returned as a byte array, and null is returned whenever it was streamed.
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

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * 图片类型报表渲染器：以柱状图输出PNG图片
 *
 */
public class ImageReportRenderer implements IReportRenderer<byte[]>{
    public byte[] renderReport(ReportDataSet reportDataset,
            ReportContext reportContext) throws ReportException {
        try{
            ReportConfig config = reportContext.getConfig();
            // 每个指标一组柱子，按X轴分类；没有数据的位置不画
            DefaultCategoryDataset chartData = new DefaultCategoryDataset();
            Series[] serieses = reportDataset.getSerieses();
            for(XAxis x : reportDataset.getXaxises()){
                // datas[i] is paired with serieses[i], so the data array must follow the series
                // order; an entry whose item or y-axis is missing is still added, with a null
                // value.
                ReportData[] datas = reportDataset.getReportDatas(x, serieses);
                for(int i=0;i<datas.length;i++){
                    Number value = (datas[i]==null || datas[i].getYaxis()==null)?null:datas[i].getYaxis().getValue();
                    chartData.addValue(value, serieses[i].getLabel(), x.getLabel());
                }
            }
            // The title param becomes the chart title and the configured x-axis name labels the
            // category axis; the value axis gets no label.
            JFreeChart chart = ChartFactory.createBarChart(StringUtil.valueOf(config.getParam("title")),
                    config.getXaxisName(), null, chartData);
            // Without width or height params the image is 600 by 400 pixels.
            int width = intParam(config, "width", 600);
            int height = intParam(config, "height", 400);
            
            OutputStream out = reportContext.getCache(OutputStream.class);
            if (out == null) {
                ServletResponse response = reportContext.getCache(ServletResponse.class);
                if (response != null) {
                    response.setContentType("image/png");
                    out = response.getOutputStream();
                }
            }
            if (out != null) {
                ChartUtils.writeChartAsPNG(out, chart, width, height);
                out.flush();
                return null;
            } else {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ChartUtils.writeChartAsPNG(bytes, chart, width, height);
                return bytes.toByteArray();
            }
        }catch(Exception ex){
            throw new ReportException("生成图片报表失败",ex);
        }
    }
    
    /**
     * Reads an integer param and falls back to defaultValue when StringUtil.isNull reports it as
     * empty; text such as " 800 " is trimmed to 800, while non-numeric text throws
     * NumberFormatException, which renderReport wraps in a ReportException.
     */
    private int intParam(ReportConfig config, String name, int defaultValue){
        String value = StringUtil.valueOf(config.getParam(name));
        return StringUtil.isNull(value)?defaultValue:Integer.parseInt(value.trim());
    }
}
