package com.renletro.service.report.engine;

/**
 * 报表产生错误.
 * <p>报表引擎、数据源、X轴/指标提供者及渲染器出错时抛出。</p>
 */
public class ReportException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message 错误信息
	 */
	public ReportException(String message) {
		super(message);
	}

	/**
	 * @param message 错误信息
	 * @param cause 原始异常
	 */
	public ReportException(String message, Throwable cause) {
		super(message, cause);
	}

}
