/*
 * Serves a ReportDataSet built from a ResultSet that the caller has placed in the context cache
 * under RESULT_SET_CACHE_KEY, converting it with ReportDataSetHandler.
 */
package com.renletro.service.report.impl;

import com.renletro.service.report.engine.IReportDataSource;
import com.renletro.service.report.engine.ReportContext;
import com.renletro.service.report.engine.ReportDataSet;
import com.renletro.service.report.engine.ReportException;

import java.sql.ResultSet;

/**
 * 基于JDBC ResultSet 实现的报表数据源,报表构造器使用前必须在ReportContext 中指定JDBC数据结构
 * 
 *
 */
public class ResultSetReportDataSource implements IReportDataSource {
	
	public static final String RESULT_SET_CACHE_KEY = "ResultSet_For_ReultSetReportDataSource";

	public ReportDataSet getReportDataSet(ReportContext context)
			throws ReportException {
		ResultSet rs = context.getCache(RESULT_SET_CACHE_KEY,ResultSet.class);
		// A missing ResultSet fails at once, with a message naming the class and the required
		// cache key.
		if (rs == null) {
			throw new ReportException("使用 " + getClass().getName()
					+ " 必须在ReportContext 的cache中设置 ResultSet，key为 "
					+ RESULT_SET_CACHE_KEY);
		}
		try{
			return new ReportDataSetHandler(context).handle(rs);
		}catch(ReportException rex){
			throw rex;
		}catch(Exception ex){
			throw new ReportException("生成报表失败",ex);
		}
		
	}
}
