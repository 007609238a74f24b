/*
 * Holds one row of the serial control table for a type: prefix, date pattern, last issued number
 * and date, number pattern and reset rule. SNAutoCoder loads it with findByType, caches it, and
 * changes newest_date and sn_number in place as codes are issued.
 */
package com.renletro.service.autocode;

import java.util.Date;

public class SysBiSNControl {
	/**
	 * 常规：按1、2、3、4……排序
	 */
	public static final int DATE_RULE_NORMAL = 0;

	/**
	 * 每天清零
	 */
	public static final int DATE_RULE_DAYLY = 1;

	/**
	 * 每周清零
	 */
	public static final int DATE_RULE_WEEKLY = 2;

	/**
	 * 每月清零
	 */
	public static final int DATE_RULE_MONTHLY = 3;

	/**
	 * 每季度清零
	 */
	public static final int DATE_RULE_SEASONLY = 4;

	/**
	 * 每年清零
	 */
	public static final int DATE_RULE_YEARLY = 5;

	/**
	 * 生成编号的类型（每个类型唯一）
	 */
	private String sn_type;

	/**
	 * 编号前缀
	 */
	private String sn_code;

	/**
	 * 最后一次操作时间
	 */
	private Date newest_date;

	/**
	 * 编号的时间格式，Y表示年，M表示月，D表示日。 例如YYYYMMDD，YYYYMM
	 */
	private String sn_date_format;

	/**
	 * 顺序号
	 */
	private long sn_number;

	/**
	 * 顺序号的格式，按数字格式来格式化，0保留位，#干扰位。 例如00000表示5位，一旦超过5位就显示实际数字；000表示三位,#
	 * 表示忽略此位（如果存在）
	 */
	private String sn_number_format;

	/**
	 * 流水号归零规则
	 */
	private int date_rule;

	/**
	 * 获取：流水号归零规则
	 */
	public int getDate_rule() {
		// Read by the switch in calcSnNumber; 1, 2, 3 and 5 reset the count on a new day, week,
		// month or year.
		return date_rule;
	}

	/**
	 * 设置：流水号归零规则
	 */
	public void setDate_rule(int date_rule) {
		this.date_rule = date_rule;
	}

	/**
	 * 获取：最后一次操作时间
	 */
	public Date getNewest_date() {
		// Null is replaced with the time of the first getSnCode call, so that call never resets
		// the count.
		return newest_date;
	}

	/**
	 * 设置：最后一次操作时间
	 */
	public void setNewest_date(Date newest_date) {
		this.newest_date = newest_date;
	}

	/**
	 * 获取：编号前缀
	 */
	public String getSn_code() {
		return sn_code;
	}

	/**
	 * 设置：编号前缀
	 */
	public void setSn_code(String sn_code) {
		this.sn_code = sn_code;
	}

	/**
	 * 获取：编号的时间格式，Y表示年，M表示月，D表示日。 例如YYYYMMDD，YYYYMM
	 */
	public String getSn_date_format() {
		return sn_date_format;
	}

	/**
	 * 设置：编号的时间格式，Y表示年，M表示月，D表示日。 例如YYYYMMDD，YYYYMM
	 */
	public void setSn_date_format(String sn_date_format) {
		this.sn_date_format = sn_date_format;
	}

	/**
	 * 获取：顺序号
	 */
	public long getSn_number() {
		// Holds the last issued number; the next code uses this plus one, so 0 means none issued
		// since the last reset.
		return sn_number;
	}

	/**
	 * 设置：顺序号
	 */
	public void setSn_number(long sn_number) {
		this.sn_number = sn_number;
	}

	/**
	 * 获取：顺序号的格式，按数字格式来格式化，0保留位，#干扰位。 例如00000表示5位，一旦超过5位就显示实际数字；000表示三位,#
	 * 表示忽略此位（如果存在）
	 */
	public String getSn_number_format() {
		// getSnCode treats an empty value as "#", meaning no padding.
		return sn_number_format;
	}

	/**
	 * 设置：顺序号的格式，按数字格式来格式化，0保留位，#干扰位。 例如00000表示5位，一旦超过5位就显示实际数字；000表示三位,#
	 * 表示忽略此位（如果存在）
	 */
	public void setSn_number_format(String sn_number_format) {
		this.sn_number_format = sn_number_format;
	}

	/**
	 * 获取：生成编号的类型（每个类型唯一）
	 */
	public String getSn_type() {
		return sn_type;
	}

	/**
	 * 设置：生成编号的类型（每个类型唯一）
	 */
	public void setSn_type(String sn_type) {
		this.sn_type = sn_type;
	}
}
