/*
 * Holds report cells indexed by x-axis and series, plus the distinct x-axis and series objects in
 * first-seen order, each with a lookup map by value. addReportData stores each cell under a key
 * built from both hash codes and extends the axis lists and the running maximum. The getters build
 * grids whose outer index follows x axes and inner index follows series, with null wherever no
 * cell was added.
 */
package com.renletro.service.report.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 报表数据集.
 */
public class ReportDataSet {
	private List<XAxis> xAxises = new ArrayList<XAxis>();
	private List<Series> serieses = new ArrayList<Series>();
	private Map<String, XAxis> xAxisMap = new HashMap<String, XAxis>();
	private Map<String, Series> seriesMap = new HashMap<String, Series>();
	/**
	 * Cells are keyed by hashCode(x, s), so a second cell with the same x-axis and series replaces
	 * the first.
	 */
	private Map<Integer, ReportData> dataMap = new HashMap<Integer, ReportData>();
	/**
	 * Running maximum of y values; it starts at 100 and is only ever raised, so getSeriesMaxValue
	 * never reports less than 100.
	 */
	private Number dataMaxValue = 100;

	/**
	 * 根据X轴返回报表数据
	 * 
	 * @param xaxises
	 *            X轴
	 * @return 报表数据二维结构<br>
	 *         最高维对应X轴，次高维对应指标
	 */
	public ReportData[][] getByXAxis(XAxis... xaxises) {
		// The columns are every known series in first-seen order, unsorted.
		return getReportDatas(xaxises, getSerieses(false));
	}

	/**
	 * 根据指标返回报表数据
	 * 
	 * @param serieses
	 *            指标
	 * @return 报表数据二维结构<br>
	 *         最高维对应X轴，次高维对应指标
	 */
	public ReportData[][] getBySeries(Series... serieses) {
		return getReportDatas(getXaxises(false), serieses);
	}

	/**
	 * 返回指定X轴及指定指标的报表数据集合
	 * 
	 * @param xAxis
	 *            指定X轴
	 * @param serieses
	 *            指定的指标
	 * @return 报表数据集合<br>
	 *         最外层对应X轴集合，内层数组对应指标集合
	 */
	public ReportData[][] getReportDatas(XAxis[] xAxis, Series... serieses) {
		ReportData[][] rows = new ReportData[xAxis.length][serieses.length];
		for (int i = 0; i < xAxis.length; i++) {
			rows[i] = new ReportData[serieses.length];
			for (int j = 0; j < serieses.length; j++) {
				// A pair that was never added yields null in the grid.
				rows[i][j] = dataMap.get(hashCode(xAxis[i], serieses[j]));
			}
		}
		return rows;
	}

	/**
	 * 返回指定X轴下指定指标的报表数据
	 * 
	 * @param x
	 *            指定X轴
	 * @param series
	 *            指定指标
	 * @return 报表数据对象
	 */
	public ReportData[] getReportDatas(XAxis x, Series... series) {
		// When no series are given, all known series are used, in first-seen order.
		if(series.length==0) series = this.getSerieses();
		return getReportDatas(new XAxis[] { x }, series)[0];
	}

	/**
	 * 返回指定指标下指定X轴的报表数据
	 * 
	 * @param s
	 *            指定指标
	 * @param x
	 *            指定X轴
	 * @return 报表数据对象
	 */
	public ReportData[] getReportDatas(Series s, XAxis... x) {
		// When no x axes are given, all known x axes are used, in first-seen order.
		if(x.length==0) x = this.getXaxises();
		ReportData[] col = new ReportData[x.length];
		for (int i = 0; i < x.length; i++) {
			col[i] = dataMap.get(hashCode(x[i], s));
		}
		return col;
	}

	/**
	 * 添加一条数据
	 * 
	 * @param data
	 *            报表数据对象
	 */
	public void addReportData(ReportData data) {
		// ReportData substitutes an empty-valued placeholder for a missing x-axis or series, so
		// such a cell is still keyed and the placeholder joins the axis lists below.
		dataMap.put(hashCode(data.getXaxis(), data.getSeries()), data);
		if (data.getYaxis() != null
				&& data.getYaxis().getValue() != null
				&& this.dataMaxValue.doubleValue() < data.getYaxis().getValue().doubleValue()) {
			this.dataMaxValue = data.getYaxis().getValue();
		}

		// Only the first object seen for a given value is listed; later cells with an equal value
		// keep that first instance as the axis entry.
		if (data.getXaxis() != null && !xAxisMap.containsKey(data.getXaxis().getValue())) {
			xAxisMap.put(data.getXaxis().getValue(), data.getXaxis());
			xAxises.add(data.getXaxis());
		}
		if (data.getSeries() != null &&!seriesMap.containsKey(data.getSeries().getValue())) {
			seriesMap.put(data.getSeries().getValue(), data.getSeries());
			serieses.add(data.getSeries());
		}
	}

	/**
	 * 返回指标的最大数值
	 * 
	 * @return 指标最大值
	 */
	public Integer getSeriesMaxValue() {
		// Truncates toward zero; for example, a maximum of 150.7 returns 150.
		return dataMaxValue.intValue();
	}

	/**
	 * 返回一个随机数
	 * 
	 * @param n
	 *            最大范围
	 * @return 随机数
	 */
	public Object getRand(int n) {
		// Returns 0 to n-2 inclusive; n must be at least 2 because nextInt rejects a bound below
		// 1.
		return new Random().nextInt(n - 1);
	}

	/**
	 * 返回X轴列表
	 * 
	 * @return X轴列表
	 */
	public XAxis[] getXaxises() {
		return this.getXaxises(false);
	}

	public XAxis[] getXaxises(boolean sort) {
		XAxis[] xaxises = xAxises.toArray(new XAxis[xAxises.size()]);
		// Sorting works on the copy using XAxis's own ordering; the stored first-seen order stays
		// as is.
		if(sort) Arrays.sort(xaxises);
		return xaxises;
	}

	/**
	 * 返回指标列表
	 * 
	 * @return 指标列表
	 */
	public Series[] getSerieses() {
		return this.getSerieses(false);
	}
	
	public Series[] getSerieses(boolean sort) {
		Series[] serieses = this.serieses.toArray(new Series[this.serieses.size()]);
		if(sort) Arrays.sort(serieses);
		return serieses;
	}

	/**
	 * 设置X轴列表
	 * 
	 * @param xaxies
	 *            X轴列表
	 */
	public void setXaxises(List<XAxis> xaxies) {
		xAxisMap.clear();
		if (xaxies == null)
			return;
		// The caller's list itself becomes the backing list, so later addReportData calls append
		// to it; on null the map is emptied but the previous list is kept.
		xAxises = xaxies;
		for (XAxis x : xaxies) {
			xAxisMap.put(x.getValue(), x);
		}
	}

	/**
	 * 设置指标列表
	 * 
	 * @param serieses
	 *            指标列表
	 */
	public void setSerieses(List<Series> serieses) {
		seriesMap.clear();
		if (serieses == null)
			return;
		this.serieses = serieses;
		for (Series s : serieses) {
			seriesMap.put(s.getValue(), s);
		}
	}

	/**
	 * 返回指定的X轴对象
	 * 
	 * @param value
	 *            X轴名称
	 * @return X轴对象
	 */
	public XAxis getXAxis(String value) {
		return xAxisMap.get(value);
	}

	/**
	 * 返回指定名称的指标
	 * 
	 * @param value
	 *            指标名称
	 * @return 指标对象
	 */
	public Series getSeries(String value) {
		return seriesMap.get(value);
	}

	/**
	 * 将数组按X轴排序
	 * 
	 * @param row
	 *            指标数据集合
	 */
	@SuppressWarnings("unused")
	private void sortDataByXAxis(ReportData[] row) {
		Arrays.sort(row, new Comparator<ReportData>() {
			public int compare(ReportData o1, ReportData o2) {
				// Cells without an x-axis sort before those with one.
				if (o1.getXaxis() == null)
					return o2.getXaxis() == null ? 0 : -1;
				return o1.getXaxis().compareTo(o2.getXaxis());
			}
		});
	}

	/**
	 * 将数组按列指标排序
	 * 
	 * @param row
	 *            指标数据集合
	 */
	@SuppressWarnings("unused")
	private void sortDataBySeries(ReportData[] row) {
		Arrays.sort(row, new Comparator<ReportData>() {
			public int compare(ReportData o1, ReportData o2) {
				if (o1.getSeries() == null)
					return o2.getSeries() == null ? 0 : -1;
				return o1.getSeries().compareTo(o2.getSeries());
			}
		});
	}

	/**
	 * 根据X轴和指标返回哈希码
	 * 
	 * @param x
	 *            X轴
	 * @param s
	 *            指标
	 * @return 哈希码
	 */
	private int hashCode(XAxis x, Series s) {
		if (x == null && s == null)
			return "".hashCode();
		if (x == null)
			return s.hashCode();
		if (s == null)
			return x.hashCode();
		// Both hash codes are joined as decimal text and hashed again; for example, 12 and 3 give
		// "123".hashCode().
		return new StringBuilder().append(x.hashCode()).append(s.hashCode())
				.toString().hashCode();
	}
}
