package com.renletro.service.report.engine;

/**
 * 报表Y轴，即一个X轴与一个指标交叉处的数值.
 */
public class YAxis {

	/** 数值，可以为 null（数据库中的空值） */
	private Number value;

	/**
	 * @return value 数值
	 */
	public Number getValue() {
		return value;
	}

	/**
	 * @param value 设置数值
	 */
	public void setValue(Number value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value == null ? "" : value.toString();
	}

}
