/*
 * Supplies report x-axis values by running the SQL held in the xaxis-sql config param. Each row's
 * VALUE and LABEL columns become one SimpleXAxis, kept in result order. When
 * QueryContext.current() returns a context, the SQL is first processed with that context's params;
 * otherwise it runs as written.
 */
package com.renletro.service.report.impl;

import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.SqlInfo;
import com.renletro.service.report.engine.IXAxisProvider;
import com.renletro.service.report.engine.ReportContext;
import com.renletro.service.report.engine.ReportException;
import com.renletro.service.report.engine.XAxis;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * 基于SQL方式实现的XAxis生成器
 * 
 *
 */
public class SQLXAxisProvider implements IXAxisProvider,ResultSetHandler<List<XAxis>> {

	public List<XAxis> handle(ResultSet rs) throws Exception {
		List<XAxis> xAxises = new ArrayList<XAxis>();
        // An empty result yields an empty list.
        while (rs.next()) {
            XAxis x = new SimpleXAxis();
            x.setValue(rs.getString("VALUE"));
            x.setLabel(rs.getString("LABEL"));
            xAxises.add(x);
        }
        return xAxises;
	}

	public List<XAxis> getXAxises(ReportContext context)
			throws ReportException {
		try{
			String sql = StringUtil.valueOf(context.getConfig().getParam(
					"xaxis-sql"));
			QueryContext queryCtx = QueryContext.current();
			// processSqlInfo turns the configured SQL and the query params into the final
			// statement and bind values before it is run.
			if (queryCtx != null) {
				SqlInfo sqlInfo = queryCtx.getConfig().processSqlInfo(sql,
						queryCtx.getParams(), queryCtx);
				return QueryRunner.queryResultSet(sqlInfo.getSql(), sqlInfo
						.getParams(), this);
			} else {
				return QueryRunner.queryResultSet(sql, this);
			}
		}catch(Exception ex){
			throw new ReportException("生成X轴数据失败",ex);
		}
	}

}
