/*
 * Plugs the report engine into common-query as an executor named "report". For each query it
 * builds a ReportContext whose config chooses the providers, a ResultSet data source and a
 * renderer based on the query's result type and params. The caller's output targets are passed
 * through the cache. The SQL then runs, and the report is generated from the resulting ResultSet
 * inside the result handler.
 */
package com.renletro.service.report.impl;

import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.CommonQueryHelper;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.IQueryExecutor;
import com.renletro.framework.commonquery.config.Query;
import com.renletro.framework.commonquery.config.SqlInfo;
import com.renletro.service.report.config.ReportConfig;
import com.renletro.service.report.engine.ReportContext;
import com.renletro.service.report.engine.ReportEngine;

import java.sql.ResultSet;

/**
 * 通过common-query配置并执行报表
 * 
 *
 */
public class ReportDataQueryExecutor implements IQueryExecutor{

    public String getName() {
        return "report";
    }

    public Object execute(SqlInfo info, final QueryContext cxt) throws Exception {
        Query query = cxt.getQuery();
        String x = cxt.getQueryParam("xaxis-provider");
        String s = cxt.getQueryParam("series-provider");
        String sg = cxt.getQueryParam("series-group-provider");
        String type = cxt.getQueryParam("type");
        final ReportContext rptContext = new ReportContext();
        final ReportConfig rptConfig = new ReportConfig();
        rptContext.setConfig(rptConfig);
        // Each of the three providers falls back to SimpleProvider when the matching query param
        // is absent.
        rptConfig.setXaxisProvider(StringUtil.isNull(x)?SimpleProvider.class.getName():x);
        rptConfig.setSeriesProvider(StringUtil.isNull(s)?SimpleProvider.class.getName():s);
        rptConfig.setSeriesGroupProvider(StringUtil.isNull(sg)?SimpleProvider.class.getName():sg);
        rptConfig.setDatasource(ResultSetReportDataSource.class.getName());
        
        // For result "grid", a renderer is set only when the type param is also "grid"; a result
        // outside the listed values leaves the renderer unset here.
        if("grid".equalsIgnoreCase(query.getResult())){
            if("grid".equalsIgnoreCase(type)){
                rptConfig.setRenderer(GridReportRenderer.class.getName());
            }
        }else if("html".equalsIgnoreCase(query.getResult())){
            rptConfig.setRenderer(HtmlReportRenderer.class.getName());
        }else if("ofc".equalsIgnoreCase(query.getResult())){
            rptConfig.setRenderer(OpenFlachChartReportRenderer.class.getName());
        }else if("excel".equalsIgnoreCase(query.getResult())){
            rptConfig.setRenderer(ExcelReportRenderer.class.getName());
        }else if("image".equalsIgnoreCase(query.getResult())){
            rptConfig.setRenderer(ImageReportRenderer.class.getName());
        }
        // Query params are added first and context params second; both reach renderers and
        // handlers through config.getParam.
        rptConfig.addParams(cxt.getQueryParams());
        rptConfig.addParams(cxt.getParams());
        
        // Output targets from the query context are handed to the report context under these
        // string keys.
        rptContext.cache("_OutPutStream", cxt.get("_Sunrise_OutputStream"));
        rptContext.cache("_Writer", cxt.get("_Sunrise_Writer"));
        rptContext.cache("_Repsonse", cxt.get("_Sunrise_Response"));
        return QueryRunner.queryResultSet(info.getSql(),info.getParams(),new ResultSetHandler<Object>(){
            public Object handle(ResultSet rs) throws Exception {
                // The report is generated inside the handler because ResultSetReportDataSource
                // reads this ResultSet from the cache, so the cache entry must exist before
                // generateReport runs.
                rptContext.cache(ResultSetReportDataSource.RESULT_SET_CACHE_KEY, rs);
                return ReportEngine.instance().generateReport(rptContext);
            }
        });
    }
    
    /**
     * Registers the executor, runs a sample query defined in a classpath XML file and prints the
     * result.
     */
    public static void main(String[] args) throws Exception{
        CommonQueryHelper.registerExecutor(new ReportDataQueryExecutor());
        Object result = CommonQueryHelper.executeResQuery("/com/renletro/service/report/Q_REPORT_TEST.xml", "Q_RPT_TEST", null, QueryContext.create());
        System.out.println(result);
    }
}
