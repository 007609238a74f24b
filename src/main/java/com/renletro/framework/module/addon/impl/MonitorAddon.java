/*
 * Logs each resource load and its dispatch, and writes the log rows on a background thread.
 * beforeLoadRes makes a GUID, stores it for the current thread and queues an insert.
 * beforeDispatchRes and afterDispatchRes on the same thread queue begin-time and finish-time
 * updates for that id. A daemon thread started when the class loads takes commands from the shared
 * queue in order and runs the named queries from Q_MONITOR.xml. Instances created for the
 * sys/monitor module log nothing.
 */
package com.renletro.framework.module.addon.impl;

import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.utils.MapBuilder;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.config.Query;
import com.renletro.framework.module.ModuleException;
import com.renletro.framework.module.addon.IModuleDispatchAddon;
import com.renletro.framework.module.addon.IModuleInitAddon;
import com.renletro.framework.module.addon.IModuleResourceAddon;
import com.renletro.framework.module.dispatch.IDispatch;
import com.renletro.framework.module.res.IResource;
import com.renletro.framework.module.runtime.Module;
import com.renletro.framework.module.runtime.ModuleURL;
import com.renletro.framework.var.VariableFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MonitorAddon implements IModuleDispatchAddon, IModuleResourceAddon, IModuleInitAddon {

	private static Log log = LogFactory.getLog(MonitorAddon.class);

	/**
	 * Links the dispatch hooks to the id created by beforeLoadRes on the same thread. It is never
	 * removed, so it keeps the last id set on the thread.
	 */
	private static final ThreadLocal<String> CURRENT_LOG_ID = new ThreadLocal<String>();

	/**
	 * A first-in, first-out queue: request threads append to it and the single executor thread
	 * removes from index 0.
	 */
	private static final List<QueryCommand> QUERY_QUEUE = Collections.synchronizedList(new ArrayList<QueryCommand>());

	private static final Map<String, Query> QUERYS = new HashMap<String, Query>();

	private boolean logFlag = true;

	static {
		QUERYS.put("GET_DATE", Query.res("/com/renletro/framework/module/addon/impl/Q_MONITOR.xml", "GET_DATE"));
		QUERYS.put("INSERT_LOG", Query.res("/com/renletro/framework/module/addon/impl/Q_MONITOR.xml", "INSERT_LOG"));
		QUERYS.put("UPDATE_LOG_BEGINTIME", Query.res("/com/renletro/framework/module/addon/impl/Q_MONITOR.xml", "UPDATE_LOG_BEGINTIME"));
		QUERYS.put("UPDATE_LOG_FINISHTIME", Query.res("/com/renletro/framework/module/addon/impl/Q_MONITOR.xml", "UPDATE_LOG_FINISHTIME"));

		// Runs once, when the class is loaded, so all instances share one executor.
		new QueryCommandExecutor().start();
	}

	public void init(Module module) throws ModuleException {
		logFlag = !"sys/monitor".equalsIgnoreCase(module.getPath());
	}

	public void unInit(Module module) throws ModuleException {
	}

	/**
	 * Falls back to the JVM clock if the database query fails, so a timestamp may come from either
	 * clock.
	 */
	private Date getDBDate() {
		try {
			return QUERYS.get("GET_DATE").execute(null, QueryRunner.DATE_RESULT_HANDLER);
		} catch (Exception e) {
			return new Date();
		}
	}

	public boolean beforeDispatchRes(IResource res, IDispatch disp) throws ModuleException {
		if (!logFlag)
			return true;
		String logId = CURRENT_LOG_ID.get();
		if (logId != null && !logId.isEmpty()) {
			QUERY_QUEUE.add(new QueryCommand("UPDATE_LOG_BEGINTIME", MapBuilder.build().p("id", logId).p("begin_time", getDBDate())));
		}
		return true;
	}

	public void afterDispatchRes(IResource res, IDispatch disp) throws ModuleException {
		if (!logFlag)
			return;
		String logId = CURRENT_LOG_ID.get();
		if (logId != null && !logId.isEmpty()) {
			QUERY_QUEUE.add(new QueryCommand("UPDATE_LOG_FINISHTIME", MapBuilder.build().p("id", logId).p("finish_time", getDBDate())));
		}
	}

	public boolean beforeLoadRes(ModuleURL url) throws ModuleException {
		if (!logFlag)
			return true;
		String logId = StringUtil.generateGUID();
		CURRENT_LOG_ID.set(logId);
		// The row records module path, "type/path" of the resource, and the current user id taken
		// from variable RU CUR_USER.id.
		QUERY_QUEUE.add(new QueryCommand("INSERT_LOG", MapBuilder.build().p("id", logId).p("module_path", url.getModulePath()).p("res_path", url.getResourceType() + "/" + url.getResourcePath())
				.p("user_id", VariableFactory.instance().getVariable("RU", "CUR_USER.id"))));
		return true;
	}

	public boolean afterLoadRes(IResource res) throws ModuleException {
		return true;
	}

	private class QueryCommand {

		private String id;

		private Map<String, Object> params;

		QueryCommand(String id, Map<String, Object> params) {
			this.id = id;
			this.params = params;
		}

	}

	private static class QueryCommandExecutor extends Thread {

		QueryCommandExecutor() {
			this.setDaemon(true);
		}

		/**
		 * Sleeps 50 ms after each command and 1 s when the queue is empty. A command that throws
		 * has already been removed, so it is logged and dropped, and the loop continues.
		 */
		public void run() {
			while (true) {
				try {
					if (QUERY_QUEUE.size() > 0) {
						QueryCommand cmd = QUERY_QUEUE.remove(0);
						Query qry = QUERYS.get(cmd.id);
						qry.execute(cmd.params);
						sleep(50);
					} else {
						sleep(1000);
					}
				} catch (Exception ex) {
					log.error("", ex);
				}
			}
		}

	}

}
