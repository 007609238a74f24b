package com.renletro.service.report.engine;

/**
 * 报表指标（系列）.
 * <p>value 是指标的取值（数据集中按它查找和合并），label 是显示用的名称。
 * 子类通过 getOrderKey 决定排序方式。两个指标的 value 相同即视为同一个指标。</p>
 */
public abstract class Series implements Comparable<Series> {

	/** 指标值 */
	private String value;

	/** 指标显示名称 */
	private String label;

	/**
	 * @return value 指标值
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @param value 设置指标值
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * 没有设置显示名称时，返回指标值
	 * @return label 显示名称
	 */
	public String getLabel() {
		return label == null ? value : label;
	}

	/**
	 * @param label 设置显示名称
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * 返回指标排序键值
	 * @return orderKey 排序键值
	 */
	public abstract String getOrderKey();

	/**
	 * 按排序键值排序，null 排在最前
	 */
	public int compareTo(Series o) {
		if (o == null) {
			return 1;
		}
		String k1 = getOrderKey();
		String k2 = o.getOrderKey();
		if (k1 == null) {
			return k2 == null ? 0 : -1;
		}
		if (k2 == null) {
			return 1;
		}
		return k1.compareTo(k2);
	}

	@Override
	public int hashCode() {
		return value == null ? 0 : value.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Series)) {
			return false;
		}
		String v = ((Series) obj).getValue();
		return value == null ? v == null : value.equals(v);
	}

	@Override
	public String toString() {
		return getLabel();
	}

}
