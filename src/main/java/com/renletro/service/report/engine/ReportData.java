package com.renletro.service.report.engine;

/**
 * 报表指标数据.
 */
public class ReportData {
	private XAxis xaxis = null;
	private YAxis yaxis = null;
	private Series series = null;
	/**
	 * Shared placeholders, returned by every instance whose axis or series is unset, so they must
	 * not be modified.
	 */
	private final static XAxis NULL_XAXIS = new NullXAxis();
	private final static Series NULL_SERIES = new NullSeries();

	/**
	 * @return xaxis 返回XAxis
	 */
	public XAxis getXaxis() {
		// Never returns null; unset falls back to the placeholder whose value is the empty string.
		return xaxis==null?NULL_XAXIS:xaxis;
	}

	/**
	 * @param xaxis
	 *            设置 XAxis
	 */
	public void setXaxis(XAxis xaxis) {
		this.xaxis = xaxis;
	}

	/**
	 * @return yaxis 返回YAxis
	 */
	public YAxis getYaxis() {
		// Unlike the axis and series getters, this can return null.
		return yaxis;
	}

	/**
	 * @param yaxis
	 *            设置 YAxis
	 */
	public void setYaxis(YAxis yaxis) {
		this.yaxis = yaxis;
	}

	/**
	 * @return series 返回Series
	 */
	public Series getSeries() {
		return series==null?NULL_SERIES:series;
	}

	/**
	 * @param series
	 *            设置 Series
	 */
	public void setSeries(Series series) {
		this.series = series;
	}

	/**
	 * 空X轴
	 */
	private static class NullXAxis extends XAxis{
		NullXAxis(){
			this.setValue("");
		}
		
		/**
		 * 返回X轴排序键值：X轴值
		* @return orderKey 排序键值.
		* @see com.renletro.service.report.engine.XAxis#getOrderKey()
		 */
		@Override
		public String getOrderKey() {
			return this.getValue();
		}
	}
	
	/**
	 * 空指标列
	 */
	private static class NullSeries extends Series{
		NullSeries(){
			this.setValue("");
		}
		
		/**
		 * 返回指标排序键值：指标值
		* @return orderKey 指标排序键值.
		* @see com.renletro.service.report.engine.Series#getOrderKey()
		 */
		@Override
		public String getOrderKey() {
			return this.getValue();
		}
	}
	
}
