/*
 * Base for table-sync handlers. sync stores the table name and system code, runs the subclass's
 * synchronize hook, and turns any exception into a message recorded on the result, so callers
 * check the result instead of catching. getWhereExpression builds a filter, a parameter array and
 * a delete statement from a base clause plus the objIds and colname entries of params. It reads
 * the fields sync stored, so it is only meaningful once sync has set them. syncOrThrow lets one
 * handler chain another and pass on its failure.
 */
package com.renletro.rdcp.install.synchronize;

import com.renletro.rdcp.install.ISynchronizedTableHandler;
import com.renletro.rdcp.install.SyncTableHelper;

import java.util.Map;

/**
 * <p>同步表处理的基类</p>
 */
public abstract class AbstractSyncTableHandler implements ISynchronizedTableHandler {



	/**
	 * These are the base clauses for getWhereExpression. Only SYS_EXPR, matched by string
	 * equality, gets the system code bound to its placeholder.
	 */
	public final String NONE_EXPR = "where 1=1";
	public final String SYS_EXPR = "where sys_code = ?";
	private String tablename;
	private String syscode;

	@Override
	public SyncTableHelper.SyncTableResult sync(String tablename, String syscode,
			Map<String, Object> params) {
		SyncTableHelper.SyncTableResult syncResult = new SyncTableHelper.SyncTableResult(tablename);
		// Both fields are stored before synchronize runs, because getWhereExpression reads
		// tablename for its delete statement and syscode for the bound parameter.
		this.syscode = syscode;
		this.tablename = tablename;
		try {
			synchronize(tablename, syscode, params);
		} catch (Exception e) {
			syncResult.record("程序在同步表" + tablename +" 时发生异常:"+ e.toString());
		}
		return syncResult;
	}

	/**
	 * Runs handler's sync and throws the error it records, so that the calling sync's result
	 * records it too.
	 */
	protected static void syncOrThrow(ISynchronizedTableHandler handler, String tablename, String syscode,
			Map<String, Object> params) throws Exception {
		SyncTableHelper.SyncTableResult result = handler.sync(tablename, syscode, params);
		if(result.result != SyncTableHelper.SyncTableResult.SUCCESS) {
			throw new Exception(result.trace());
		}
	}

	/**
	 * <p>扩展同步逻辑</p>
	 * @param tablename
	 * @param syscode
	 * @param params
	 */
	public void synchronize(String tablename, String syscode, Map<String, Object> params) throws Exception {

	}

	/**
	 * <p>得到Where表达式</p>
	 * @param baseStr
	 * @param params
	 * @return
	 */
	public WhereProperty getWhereExpression(String baseStr, Map<String, Object> params) {
		WhereProperty property = new WhereProperty();
		StringBuffer expr = new StringBuffer(baseStr);
		StringBuffer inFunction = new StringBuffer();
		// Example: base SYS_EXPR, colname ID and objIds {3,7} give the filter 'where sys_code = ?
		// and ID in (3,7)', params {syscode} and the delete 'delete from T where ID in (3,7)'.
		// With no objIds or no colname, the filter is the base alone and the delete has no where
		// clause.
		long[] objIds = (long[])params.get("objIds");
		String keyCol = (String)params.get("colname");
		if((keyCol != null) && (objIds != null && objIds.length != 0)) {
			expr.append(" and ");
			inFunction.append(keyCol).append(" in (");
		}
		if(objIds != null && objIds.length != 0) {
			// Ids are written straight into the text, comma-separated, so the list needs no bound
			// parameters.
			for(int i = 0; i < objIds.length; i ++) {
				if(i != 0) {
					inFunction.append(",");
				}
				inFunction.append(objIds[i]);
			}
			inFunction.append(")");
		}
		if((keyCol != null) && (objIds != null && objIds.length != 0)) {
			expr.append(inFunction.toString());
		}
		property.setStr(expr);
		Object[] whereParams = null;
		// Any other base string, such as a caller-built subquery with the system code inline, gets
		// an empty parameter array.
		if(baseStr.equals(SYS_EXPR)) {
			whereParams = new Object[]{syscode};
		} else {
			whereParams = new Object[0];
		}
		property.setParams(whereParams);

		StringBuffer deleteSql = new StringBuffer("delete from "+tablename);
		if(keyCol != null && objIds != null && objIds.length != 0) {
			deleteSql.append(" where ").append(inFunction.toString());
		}
		property.setDeleteSql(deleteSql.toString());
		property.setInFunction(inFunction.toString());
		return property;
	}

	public static class WhereProperty {
		private StringBuffer str;
		private Object[] params;
		private String deleteSql;
		private String inFunction;

		public String getStr() {
			return str.toString();
		}
		public void setStr(StringBuffer str) {
			this.str = str;
		}
		/**
		 * Returns the live buffer, so anything a caller appends changes what getStr returns later.
		 */
		public StringBuffer getBuffer() {
			return str;
		}
		public Object[] getParams() {
			return params;
		}
		public void setParams(Object[] params) {
			this.params = params;
		}
		public String getDeleteSql() {
			return deleteSql;
		}
		public void setDeleteSql(String deleteSql) {
			this.deleteSql = deleteSql;
		}
		public String getInFunction() {
			return inFunction;
		}
		public void setInFunction(String inFunction) {
			this.inFunction = inFunction;
		}
	}
}
