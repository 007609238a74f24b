/*
 * Keeps a process-wide, insertion-ordered registry of connection status records keyed by id.
 * Callers register a record with newConnection, update it through its setters and remove it with
 * delConnection, and getConnections returns a snapshot for display. All three static methods share
 * one class lock, so map changes and snapshots never interleave.
 */
package com.renletro.foundation.dbutil.proxy;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * <pre>
 * 数据库连接监控：记录 ConnectionMonitorProxy 创建的每个连接的状态，供查看当前连接的使用情况
 * （状态、事务、最后使用的线程和调用栈）。
 * </pre>
 */
public class DBMonitor {

	/**
	 * 连接的监控信息
	 */
	public static class ConnectionMonitorInfo {
		/**
		 * A new record starts with status 0, transactionStatus 1 and commitMode 0, from the field
		 * initialisers and the int defaults.
		 */
		private String id;
		private Date createTime;
		private long threadId;
		/**
		 * 0：活动，1：空闲
		 */
		private int status;
		/**
		 * 0：事务未提交，1：已提交
		 */
		private int transactionStatus = 1;
		/**
		 * 0：自动提交，1：手动提交
		 */
		private int commitMode;
		/**
		 * 最后一次使用连接时的调用栈
		 */
		private StackTraceElement[] stackTraceElements;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public Date getCreateTime() {
			return createTime;
		}

		public void setCreateTime(Date createTime) {
			this.createTime = createTime;
		}

		public long getThreadId() {
			return threadId;
		}

		public void setThreadId(long threadId) {
			this.threadId = threadId;
		}

		public int getStatus() {
			return status;
		}

		public void setStatus(int status) {
			this.status = status;
		}

		public int getTransactionStatus() {
			return transactionStatus;
		}

		public void setTransactionStatus(int transactionStatus) {
			this.transactionStatus = transactionStatus;
		}

		public int getCommitMode() {
			return commitMode;
		}

		public void setCommitMode(int commitMode) {
			this.commitMode = commitMode;
		}

		public StackTraceElement[] getStackTraceElements() {
			return stackTraceElements;
		}

		/**
		 * Stores the caller's array reference as is, and the getter returns that same array.
		 */
		public void setStackTraceElements(StackTraceElement[] stackTraceElements) {
			this.stackTraceElements = stackTraceElements;
		}
	}

	/**
	 * 所有被监控的连接，按id保存
	 */
	private static Map<String, ConnectionMonitorInfo> CONNECTIONS = new LinkedHashMap<String, ConnectionMonitorInfo>();

	/**
	 * 登记一个新的连接
	 * 
	 * @param info
	 */
	public static synchronized void newConnection(ConnectionMonitorInfo info) {
		// A null record or a null id is skipped without error. Registering an existing id replaces
		// the record, but LinkedHashMap keeps the position of the first registration.
		if (info != null && info.getId() != null) {
			CONNECTIONS.put(info.getId(), info);
		}
	}

	/**
	 * 移除一个连接
	 * 
	 * @param id
	 */
	public static synchronized void delConnection(String id) {
		if (id != null) {
			// Removing an id that is not registered does nothing.
			CONNECTIONS.remove(id);
		}
	}

	/**
	 * 取所有被监控连接的信息（按登记顺序）
	 * 
	 * @return
	 */
	public static synchronized List<ConnectionMonitorInfo> getConnections() {
		// The list is copied at call time, so later registrations or removals don't appear in it.
		// The records are the same objects, though, so setter changes still show.
		return new ArrayList<ConnectionMonitorInfo>(CONNECTIONS.values());
	}
}
