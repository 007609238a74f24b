/*
 * Runs table synchronisations described by the synctables.xml configuration that
 * SynchonizedTableParser reads. For each requested table code, the matching configuration entry
 * names a handler class, which is created by reflection. The handler gets the table name, the
 * system code and a map holding the configured column name, the object ids as a long array and the
 * current-configuration flag. Each handler returns a SyncTableResult, whose trace text is kept in
 * message and exposed by trace(). syncTables appends to message, while the single-table methods
 * replace it.
 */
package com.renletro.rdcp.install;

import com.renletro.foundation.dbutil.ParamHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 同步表帮助类
 *
 */
public class SyncTableHelper {
	/**
	 * Text of the latest sync results; syncTables appends to it, so it grows across calls on the
	 * same instance until a single-table sync replaces it.
	 */
	private String message;

	/**
	 * 获取可同步数据表列表
	 * 
	 * @return 可同步数据表列表
	 */
	public List<Map<String, Object>> getSynchronizeTableList() throws Exception {
		try {
			// Parsing with false leaves out the handler attribute, so the returned maps hold only
			// name, code and param.
			SynchonizedTableParser.SyncConfiguration configuration = SynchonizedTableParser
					.parse(false);

			return configuration.getTables();
		} catch (Exception e) {
			throw new Exception("解析同步配置sychtables.xml出错!");
		}
	}

	/**
	 * 依次同步多个数据表
	 * @param syscode
	 *            系统编码
	 * @param tablenames
	 *            表名
	 * @param tableObject
	 *            表对象
	 * @param isCurrunt
	 *            同步表当前配置
	 * @param params
	 *            额外参数
	 * @throws Exception
	 */
	public void syncTables(String syscode, List<String> tablenames,
			Map<String, List<Long>> tableObject, int isCurrunt,
			Map<String, Object> params) throws Exception {
		try {
			SynchonizedTableParser.SyncConfiguration configuration = SynchonizedTableParser
					.parse(true);

			List<Map<String, Object>> tables = configuration.getTables();
			// Requested names are handled in list order, and every configuration entry with a
			// matching code is run, not just the first.
			for (int i = 0; i < tablenames.size(); i++) {
				for (Map<String, Object> table : tables) {

					if (table.get("code").equals(tablenames.get(i))) {
						try {
							ISynchronizedTableHandler handler = (ISynchronizedTableHandler) Class
									.forName((String) table.get("handler"))
									.newInstance();

							Map<String, Object> tableparam = (Map<String, Object>) table
									.get("param");
							List<Long> objIds = tableObject.get(tablenames
									.get(i));
							long[] array = null;
							// A table with no id list in tableObject gets a null array: names
							// ["a","b"] with {"a":[1,2]} pass [1,2] for a and null for b.
							if (objIds != null) {
								array = new long[objIds.size()];
								for (int index = 0; index < objIds.size(); index++) {
									array[index] = (long) objIds.get(index);
								}
							}

							SyncTableResult syncResult = syncTable(syscode,
									tablenames.get(i), array, isCurrunt,
									handler, tableparam, params);
							// When break is set in the configuration, the first failing table
							// stops the loop, and its trace is not added to message.
							if (syncResult.result == SyncTableResult.EXCEPTION
									&& configuration.isBreak())
								return;
							String message = this.message;
							this.message = (message == null ? "" : message) + syncResult.trace();
						} catch (Exception e) {
							// The outer catch below catches this wrapped error too, so callers
							// always see the configuration-parse message.
							throw new Exception("实例化同步处理器出错:"
									+ e.toString());
						}
					}
				}
			}
		} catch (Exception e) {
			throw new Exception("解析同步配置synctables.xml出错!");
		}

	}

	/**
	 * 同步表实现
	 * 
	 * @param syscode
	 *            系统编码
	 * @param tablename
	 *            表名
	 * @param objIds
	 *            对象字段值
	 * @param currunt
	 *            同步表当前配置
	 * @param handler
	 *            同步处理器
	 * @param tableparam
	 *            表参数
	 * @param params
	 *            额外参数
	 */
	private SyncTableResult syncTable(String syscode, String tablename,
			long[] objIds, int currunt, ISynchronizedTableHandler handler,
			Map<String, Object> tableparam, Map<String, Object> params) {
		// Starts from an empty map; only colname, objIds and isCurruntConfig are passed on to the
		// handler.
		Map<String, Object> syncParams = ParamHelper.create(new String[0],
				new Object[0]);
		// The column name comes from the table's param element named colname; a table without one
		// passes null.
		String ObjColName = (String) tableparam.get("colname");
		syncParams.put("colname", ObjColName);
		syncParams.put("objIds", objIds);
		syncParams.put("isCurruntConfig", currunt);
		return handler.sync(tablename, syscode, syncParams);
	}

	/**
	 * 同步某个数据表
	 * 
	 * @param syscode
	 *            系统编码
	 * @param tablename
	 *            表名
	 * @param objIds
	 *            主键值
	 * @param currunt
	 *            同步表当前配置
	 * @param params
	 *            额外参数
	 * @throws Exception
	 */
	public void syncTable(String syscode, String tablename, long objIds,
			int currunt, Map<String, Object> params) throws Exception {
		// Wraps the single id in a one-element list so that both overloads share one path.
		List<Long> list = new ArrayList<Long>();
		list.add(objIds);
		syncTable(syscode, tablename, list, currunt, params);
	}

	/**
	 * 同步某个数据表
	 * 
	 * @param syscode
	 *            系统编码
	 * @param tablename
	 *            表名
	 * @param objIds
	 *            主键值
	 * @param currunt
	 *            同步表当前配置
	 * @param params
	 *            额外参数
	 * @throws Exception
	 */
	public void syncTable(String syscode, String tablename, List<Long> objIds,
			int currunt, Map<String, Object> params) throws Exception {
		try {
			SynchonizedTableParser.SyncConfiguration configuration = SynchonizedTableParser
					.parse(true);

			List<Map<String, Object>> tables = configuration.getTables();

			// Only the first entry with a matching code is run; an unknown table name returns
			// without calling any handler and leaves message unchanged.
			for (Map<String, Object> table : tables) {
				if (table.get("code").equals(tablename)) {
					try {
						ISynchronizedTableHandler handler = (ISynchronizedTableHandler) Class
								.forName((String) table.get("handler"))
								.newInstance();

						Map<String, Object> tableparam = (Map<String, Object>) table
								.get("param");
						long[] array = null;
						if (objIds != null) {
							array = new long[objIds.size()];
							for (int i = 0; i < objIds.size(); i++) {
								array[i] = (long) objIds.get(i);
							}
						}
						SyncTableResult result = syncTable(syscode, tablename,
								array, currunt, handler, tableparam, params);

						message = result.trace();
					} catch (Exception e) {
						throw new Exception("实例化同步处理器出错:" + e.toString());
					}

					return;
				}
			}
		} catch (Exception e) {
			throw new Exception("解析同步配置synctables.xml出错!");
		}
	}

	public String trace() {
		return this.message;
	}

	/**
	 * Outcome of one table sync; result starts at SUCCESS (0) and becomes EXCEPTION once record is
	 * called.
	 */
	public static class SyncTableResult {
		public static final int SUCCESS = 0;
		public static final int EXCEPTION = 1;
		public int result;
		private String tablename;

		private List<String> exceptions = new ArrayList<String>();

		public SyncTableResult(String tablename) {
			this.tablename = tablename;
		}

		public void record(String exception) {
			result = EXCEPTION;

			exceptions.add(exception);
		}

		/**
		 * Gives the success text, or the recorded messages each followed by a space: record("x")
		 * then record("y") gives "x y ". Any other result value yields "".
		 */
		public String trace() {
			String resultStr = "";

			if (result == SUCCESS) {
				resultStr = "同步" + tablename + "执行成功";
			} else if (result == EXCEPTION) {
				for (String exception : exceptions) {
					resultStr = resultStr + exception + " ";
				}

				return resultStr;
			}

			return resultStr;
		}
	}
}
