/*
 * Two private, nullable Long fields: the connection time and the last check time.
 */
package com.renletro.foundation.dbutil.conn;

/**
 * 数据库连接对象的创建时间和最后一次检测时间
 * 
 */
public class ConnectionWrapperInfo {
	private Long connectTime;
	private Long lastCheckTime;
}
