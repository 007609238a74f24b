/*
 * Keeps a synchronized registry of connection wrappers and calls check on each one from a daemon
 * thread that starts when the class is first loaded. startCheck and stopCheck add and remove
 * wrappers, and the loop sleeps between passes. Each pass works on an array snapshot of the list,
 * so wrappers added or removed during a pass take effect on the next pass. The interval comes from
 * the "connection_check_time" setting, with 30 seconds as the default.
 */
package com.renletro.foundation.dbutil.conn;

import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.framework.core.Log;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 连接检测器<br>
 * 定时去检测每个连接的可操作性<br>
 *
 */
final class ConnectionChecker {
	/**
	 * 所有的连接包装器对象
	 */
	private static List<ConnectionWrapper> WRAPPERS = Collections.synchronizedList(new ArrayList<ConnectionWrapper>());
	/**
	 * 检测间隔，单位：秒
	 */
	private static long checkTime = 30;

	static {
		// The configured interval is applied before the thread starts, so even the first sleep
		// uses it.
		setCheckTime(DBManager.getConfig().getConfig("connection_check_time", 30));
		Thread checkerThread = new Thread() {
			@Override
			public void run() {
				ConnectionChecker.run();
			}
		};
		checkerThread.setDaemon(true);
		checkerThread.start();
	}

	/**
	 * 设置检测间隔时间<br>
	 * 
	 * @param time
	 */
	public static void setCheckTime(long time) {
		// Zero or negative values are ignored and the previous interval stays, e.g. 30.
		if (time <= 0) {
			return;
		}
		checkTime = time;
	}

	/**
	 * 开始检测连接
	 * 
	 * @param con
	 *            连接包装器
	 */
	static void startCheck(ConnectionWrapper con) {
		try {
			WRAPPERS.add(con);
		} catch (Exception ex) {
			Log.error("\u5f00\u59cb\u68c0\u6d4b\u53d1\u751f\u9519\u8bef", ex);
		}
	}

	/**
	 * 停止检测
	 * 
	 * @param con
	 *            连接包装器
	 */
	static void stopCheck(ConnectionWrapper con) {
		try {
			WRAPPERS.remove(con);
		} catch (Exception ex) {
			Log.error("\u505c\u6b62\u68c0\u6d4b\u53d1\u751f\u9519\u8bef", ex);
		}
	}

	private static void run() {
		do {
			try {
				// checkTime is read again on every pass, so a later setCheckTime takes effect
				// after the current sleep; 30 gives 30000 ms.
				Thread.sleep(1000 * checkTime);
				ConnectionWrapper[] cons = WRAPPERS.toArray(new ConnectionWrapper[WRAPPERS.size()]);
				for (ConnectionWrapper con : cons) {
					con.check();
				}
			} catch (Exception ex) {
				// An exception from any check ends the current pass, and the remaining wrappers
				// wait for the next one, but the loop itself keeps running.
				Log.warn("\u68c0\u6d4b\u8fde\u63a5\u53d1\u751f\u9519\u8bef", ex);
			}
		} while (true);
	}

	public static void main(String[] args) throws Exception {
		Connection con = DBManager.getConnection();
		QueryRunner.queryResultSet(con, "SELECT SYSDATE FROM DUAL", null);
		Thread.sleep(1000 * 120);
		DBManager.close(con);
	}
}
