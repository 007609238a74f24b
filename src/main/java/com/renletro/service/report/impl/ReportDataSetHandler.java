/*
 * Converts a JDBC ResultSet into a ReportDataSet. The x-axis and series lists come from the
 * context's providers, and config params name the columns to read. In "static" mode each row is
 * one x-axis value and every other column is a series. Otherwise each row is one data point whose
 * value, x-axis and series come from named columns. The SQL column type decides whether a value
 * becomes a Long or a Double.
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
 * 数据集到报表数据集的转换处理器
 * 
 *
 */
public class ReportDataSetHandler implements ResultSetHandler<ReportDataSet> {
    /**
     * Context whose config and providers drive the conversion; it is set once by the constructor.
     */
    protected ReportContext context;

    public ReportDataSetHandler(ReportContext context) {
        this.context = context;
    }

    public ReportDataSet handle(ResultSet rs) throws Exception {
        ReportDataSet dataset = new ReportDataSet();
        ReportConfig config = context.getConfig();
        dataset.setXaxises(context.getXaxiProvider().getXAxises(context));
        dataset.setSerieses(context.getSeriesProvider().getSerieses(context));
        String valCol = StringUtil.valueOf(config.getParam("value-col"));
        String xCol = StringUtil.valueOf(config.getParam("xaxis-col"));
        String xLCol = StringUtil.valueOf(config.getParam("xaxis-label-col"));
        String sCol = StringUtil.valueOf(config.getParam("series-col"));
        String type = StringUtil.valueOf(config.getParam("resultset-type"));
        boolean hasValCol = !StringUtil.isNull(valCol);
        boolean hasXCol = !StringUtil.isNull(xCol);
        boolean hasXLCol = !StringUtil.isNull(xLCol);
        boolean hasSCol = !StringUtil.isNull(sCol);
        // Static mode requires xaxis-col, and this is checked before any metadata is read.
        boolean isStatic = "static".equalsIgnoreCase(type);
        if (isStatic && StringUtil.isNull(xCol))
            throw new ReportException("static类型的结果集必须指定xaxis-col参数");
        ResultSetMetaData rsmd = rs.getMetaData();
        int count = rsmd.getColumnCount();
        if (isStatic) {
            // The series columns are all columns except the x-axis column and, when configured,
            // the label column; for columns X, NAME, A and B with xaxis-col X and xaxis-label-col
            // NAME, count is 4 and the arrays hold A and B.
            String[] series = hasXLCol ? new String[count - 2] : new String[count - 1];
            int[] series_types = hasXLCol ? new int[count - 2] : new int[count - 1];
            int[] seriers_scale = hasXLCol ? new int[count - 2] : new int[count - 1];
            int x = 0;
            for (int i = 1; i <= count; i++) {
                String colName = rsmd.getColumnName(i);
                if (xCol.equalsIgnoreCase(colName) || (hasXLCol && xLCol.equalsIgnoreCase(colName)))
                    continue;
                series[x] = colName;
                series_types[x] = rsmd.getColumnType(i);
                seriers_scale[x] = rsmd.getScale(i);
                x++;
            }
            while (rs.next()) {
                // An x-axis already in the data set is reused by its value; otherwise a new
                // SimpleXAxis is built from the row, and it gets a label only when a label column
                // is configured.
                XAxis x_axis = dataset.getXAxis(rs.getString(xCol));
                if (x_axis == null) {
                    x_axis = new SimpleXAxis();
                    x_axis.setValue(rs.getString(xCol));
                    if (hasXLCol) {
                        x_axis.setLabel(rs.getString(xLCol));
                    }
                }
                // Every row yields one ReportData per series column, so 3 rows and 2 series
                // columns give 6 entries, including entries whose value is null.
                for (int i = 0; i < series.length; i++) {
                    ReportData data = new ReportData();
                    YAxis y_axis = new YAxis();
                    y_axis.setValue(getValue(rs, series[i], series_types[i], seriers_scale[i]));
                    // Series are looked up by column name; when the data set has none, a
                    // SimpleSeries is created whose value is that column name.
                    Series se = dataset.getSeries(series[i]);
                    if (se == null) {
                        se = new SimpleSeries();
                        se.setValue(series[i]);
                    }
                    data.setXaxis(x_axis);
                    data.setYaxis(y_axis);
                    data.setSeries(se);
                    dataset.addReportData(data);
                }
            }
            return dataset;
        } else {
            // These defaults apply when value-col names no column in the result, so the values are
            // then read as Long.
            int val_type = Types.NUMERIC;
            int val_scale = 0;
            if (hasValCol) {
                for (int i = 1, x = 0; i <= count; i++) {
                    String colName = rsmd.getColumnName(i);
                    if (isStatic || !colName.equalsIgnoreCase(valCol))
                        continue;
                    val_type = rsmd.getColumnType(i);
                    val_scale = rsmd.getScale(i);
                    break;
                }
            } else {
                // Without value-col, the first column supplies the values.
                val_type = rsmd.getColumnType(1);
                val_scale = rsmd.getScale(1);
                valCol = rsmd.getColumnName(1);
            }
            while (rs.next()) {
                ReportData data = new ReportData();
                YAxis y_axis = new YAxis();
                y_axis.setValue(getValue(rs, valCol, val_type, val_scale));
                data.setYaxis(y_axis);
                // Without xaxis-col the data point keeps no x-axis, and without series-col it
                // keeps no series.
                if (hasXCol) {
                    XAxis x_axis = dataset.getXAxis(rs.getString(xCol));
                    if (x_axis == null) {
                        x_axis = new SimpleXAxis();
                        x_axis.setValue(rs.getString(xCol));
                    }
                    data.setXaxis(x_axis);
                }
                if (hasSCol) {
                    Series se = dataset.getSeries(rs.getString(sCol));
                    if (se == null) {
                        se = new SimpleSeries();
                        se.setValue(rs.getString(sCol));
                    }
                    data.setSeries(se);
                }
                dataset.addReportData(data);
            }

            return dataset;
        }
    }

    /**
     * Returns null when StringUtil.isNull reports the column text as null. Otherwise it maps the
     * SQL type: integer types give Long. NUMERIC and DECIMAL give Double only when scale is above
     * 0, so a DECIMAL(10,2) value of 3.50 gives 3.5, while scale 0 gives Long. FLOAT, DOUBLE and
     * REAL give Double, and any other type gives null.
     */
    private Number getValue(ResultSet rs, String col, int type, int scale) throws Exception {
        if (StringUtil.isNull(rs.getString(col))) {
            return null;
        }
        switch (type) {
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.TINYINT:
            case Types.SMALLINT:
                return new Long(rs.getLong(col));
            case Types.NUMERIC:
            case Types.DECIMAL:
                if (scale > 0)
                    return new Double(rs.getDouble(col));
                return new Long(rs.getLong(col));
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.REAL:
                return new Double(rs.getDouble(col));
        }
        return null;
    }
}
