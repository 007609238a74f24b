/*
 * Supplies report series by running the SQL held in the series-sql config param. Each row's VALUE
 * and LABEL columns become one SimpleSeries, kept in result order. When QueryContext.current()
 * returns a context, the SQL is first processed with that context's params; otherwise it runs as
 * written.
 */
package com.renletro.service.report.impl;

import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.SqlInfo;
import com.renletro.service.report.engine.ISeriesProvider;
import com.renletro.service.report.engine.ReportContext;
import com.renletro.service.report.engine.ReportException;
import com.renletro.service.report.engine.Series;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * 基于SQL 实现Series生成
 * 
 *
 */
public class SQLSeriesProvider implements ISeriesProvider ,ResultSetHandler<List<Series>> {

	public List<Series> handle(ResultSet rs) throws Exception {
		List<Series> serieses = new ArrayList<Series>();
		// An empty result yields an empty list.
		while (rs.next()) {
			Series s = new SimpleSeries();
			s.setValue(rs.getString("VALUE"));
			s.setLabel(rs.getString("LABEL"));
			serieses.add(s);
		}
		return serieses;
	}

	public List<Series> getSerieses(ReportContext context)
			throws ReportException {
		try{
			String sql = StringUtil.valueOf(context.getConfig().getParam(
					"series-sql"));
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
			throw new ReportException("生成系列数据失败",ex);
		}
	}

}
