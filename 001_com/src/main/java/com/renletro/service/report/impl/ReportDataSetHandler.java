/*
 * Turns a JDBC result set into a ReportDataSet, reading the column roles from the report config.
 * Axes and series are first preloaded from the context's providers, and rows are then matched to
 * them by value through getXAxis and getSeries. In the "static" layout, every column except the x
 * column and the label column becomes its own series. Otherwise, each row yields one value, with
 * optional x and series columns. getValue converts each cell by its SQL type into a Long, a Double
 * or null.
 */
package com.renletro.service.report.impl;

import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.service.report.config.ReportConfig;
import com.renletro.service.report.engine.ReportContext;
import com.renletro.service.report.engine.ReportData;
import com.renletro.service.report.engine.ReportDataSet;
import com.renletro.service.report.engine.ReportException;
import com.renletro.service.report.engine.Series;
import com.renletro.service.report.engine.XAxis;
import com.renletro.service.report.engine.YAxis;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;

/**
 * 报表结果集
 */
public class ReportDataSetHandler implements ResultSetHandler<ReportDataSet>{
	
	/**
	 * 报表处理环境
	 */
	protected ReportContext context;
	
	/**
	 * The context supplies both the report config and the axis and series providers used in
	 * handle.
	 */
	public ReportDataSetHandler(ReportContext context){
		this.context=context;
	}

	/**
	 * 结果集解析
	 */
	public ReportDataSet handle(ResultSet rs) throws Exception{
		ReportDataSet dataSet = new ReportDataSet();
		ReportConfig config = context.getConfig();
		// Axes and series are loaded before any row is read, so a row whose x or series value
		// matches a preloaded entry reuses that entry's object.
		dataSet.setXaxises(context.getXaxiProvider().getXAxises(context));
		dataSet.setSerieses(context.getSeriesProvider().getSerieses(context));
			
		String valueCol = StringUtil.valueOf(config.getParam("value-col"));
		String xaxisCol = StringUtil.valueOf(config.getParam("xaxis-col"));
		String xaxisLabelCol=StringUtil.valueOf(config.getParam("xaxis-label-col"));
		String seriesCol = StringUtil.valueOf(config.getParam("series-col"));
		String resultSetType = StringUtil.valueOf(config.getParam("resultset-type"));
		
		// A parameter counts as specified only when StringUtil.isNull rejects its string form.
		boolean valueColSpec=!StringUtil.isNull(valueCol);
		boolean xaxisColSpec=!StringUtil.isNull(xaxisCol);
		boolean xaxisLabelColSpec=!StringUtil.isNull(xaxisLabelCol);
		boolean seriesColSpec = !StringUtil.isNull(seriesCol);
		boolean staticResult = "static".equalsIgnoreCase(resultSetType);
		
		// Static results read the x value from each row by column name, so xaxis-col is required
		// before any row is read.
		if (staticResult){ 
			if (StringUtil.isNull(xaxisCol)){
				throw new ReportException("static类型的结果集必须指定xaxis-col参数");
			}
		}
		
		ResultSetMetaData rsmd = rs.getMetaData();
		int colCount = rsmd.getColumnCount();
		
		if (staticResult){//如果是静态的结果集，处理方式与动态的有些区别
			//step 1: init series
			String[] seriesColumns = xaxisLabelColSpec?new String[colCount-2]:new String[colCount-1];
			int[] seriesTypes =xaxisLabelColSpec? new int[colCount-2]:new int[colCount-1];
			int[] seriesScales =xaxisLabelColSpec? new int[colCount-2]:new int[colCount-1];
			int tmpIdx=0;
			for (int i=1;i<=colCount;i++){
				String name = rsmd.getColumnName(i);
				// Column names are matched without regard to case, as in every other lookup in
				// this method.
				if(xaxisCol.equalsIgnoreCase(name)) continue;
				if (xaxisLabelColSpec && xaxisLabelCol.equalsIgnoreCase(name)) continue;
				seriesColumns[tmpIdx]=name;
				seriesTypes[tmpIdx]=rsmd.getColumnType(i);
				seriesScales[tmpIdx]=rsmd.getScale(i);
				tmpIdx++;
			}
			//step 2: parse resultset
			while(rs.next()){
				// An existing axis with the same value is reused; otherwise a new one is built
				// from this row.
				XAxis x = dataSet.getXAxis(rs.getString(xaxisCol));
				if (x==null){ //如果不存在，则创建
					x=new SimpleXAxis();
					x.setValue(rs.getString(xaxisCol));
					if (xaxisLabelColSpec) x.setLabel(rs.getString(xaxisLabelCol));
				}
				// Each row produces one ReportData per series column. Example: 3 series columns
				// and 4 rows give 12 entries.
				for(int i=0;i<seriesColumns.length;i++){
					ReportData data = new ReportData();
					YAxis y=new YAxis();
					y.setValue(getValue(rs, seriesColumns[i],seriesTypes[i],seriesScales[i]));
					// Series are looked up by column name here, so a preloaded series matches only
					// if its value equals that column name.
					Series s = dataSet.getSeries(seriesColumns[i]);
					if (s==null){
						s = new SimpleSeries();
						s.setValue(seriesColumns[i]);
					}
					data.setXaxis(x);
					data.setYaxis(y);
					data.setSeries(s);
					dataSet.addReportData(data);
				}
			}			
			return dataSet;
		}
		
		// These defaults remain when value-col is set but no column has that name: NUMERIC with
		// scale 0, which getValue returns as a Long.
		int yType = Types.NUMERIC;
		int yScale=0;
		//获取指定y列的类型
		if (valueColSpec){
			for (int i=1;i<=colCount;i++){
				String name = rsmd.getColumnName(i);
				if (!staticResult && name.equalsIgnoreCase(valueCol)){
					yType=rsmd.getColumnType(i);
					yScale=rsmd.getScale(i);
					break;
				}
			}
		}else{
			// Without value-col, the first column holds the value, and its name is used to read
			// every row.
			yType=rsmd.getColumnType(1);
			yScale=rsmd.getScale(1);
			valueCol = rsmd.getColumnName(1);
		}
		while(rs.next()){ //处理两种情况 有无value-col 
			ReportData data = new ReportData();
			YAxis y=new YAxis();
			y.setValue(getValue(rs, valueCol,yType,yScale)); //数值
			data.setYaxis(y);
			//设置XAxis
			if(xaxisColSpec){
				XAxis x = dataSet.getXAxis(rs.getString(xaxisCol));
				if (x==null){
					x = new SimpleXAxis();
					x.setValue(rs.getString(xaxisCol));
				}
				data.setXaxis(x);
			}
			//设置Series
			if (seriesColSpec){
				Series s = dataSet.getSeries(rs.getString(seriesCol));
				if (s==null){
					s = new SimpleSeries();
					s.setValue(rs.getString(seriesCol));
				}
				data.setSeries(s);
			}
			dataSet.addReportData(data);
		}
		return dataSet;
	}
	
	
	/**
	 * 返回指定列的数值
	 * @param rs
	 * @param colName
	 * @param type
	 * @param scale
	 * @return
	 * @throws Exception
	 */
	private Number getValue(ResultSet rs,String colName,int type,int scale)throws Exception{
		//处理字符串为空的情况
		if (StringUtil.isNull(rs.getString(colName))) return null;
		
	    // Empty strings and unsupported column types give null. Integer types give Long. NUMERIC
	    // or DECIMAL give Double when scale is above zero and Long otherwise (scale 0, value 12
	    // gives 12).
	    switch (type) {  
	    case Types.INTEGER:
	    case Types.TINYINT:  
	    case Types.BIGINT:
	    case Types.SMALLINT:
	    	// Every integer width is widened into a Long, so callers deal with one integer type.
	    	return new Long(rs.getLong(colName));
	    case Types.NUMERIC:
	    case Types.DECIMAL:
	    	// The scale comes from the result set metadata. Example: a DECIMAL column with scale 2
	    	// holding 3.50 gives a Double of 3.5.
	    	return scale>0?new Double(rs.getDouble(colName)):new Long(rs.getLong(colName));
	    case Types.FLOAT:
	    case Types.REAL:
	    case Types.DOUBLE:
	    	return new Double(rs.getDouble(colName));
	    default:
	    	return null;
	    }  
	}
	
}
