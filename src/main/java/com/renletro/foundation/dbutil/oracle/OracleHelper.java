/*
 * Offers Oracle sequence and array helpers: getSequnceNext reads NEXTVAL, and on any failure it
 * creates the sequence and retries by calling itself.
 */
package com.renletro.foundation.dbutil.oracle;

import com.renletro.foundation.dbutil.QueryRunner;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * oracle 数据库特性 1 序列 2 数组
 */
public class OracleHelper {

	private static Log log = LogFactory.getLog(OracleHelper.class);

	private static final String T_VARCHAR = "T_VARCHAR";

	public static long getSequnceNext(String SeqName) throws Exception {
		try {
			String sql = new StringBuilder("SELECT ").append(SeqName).append(".NEXTVAL FROM DUAL").toString();
			return QueryRunner.queryResultSet(sql, QueryRunner.LONG_RESULT_HANDLER);
		} catch (Exception ex) {
			// Any first failure is treated as a missing sequence; if creating it or retrying also
			// fails, that error is added as suppressed to the original exception, which is
			// rethrown.
			try {
				createSequence(SeqName);
				return getSequnceNext(SeqName);
			} catch (Exception e) {
				ex.addSuppressed(e);
				throw ex;
			}
		}
	}

	/**
	 * 创建序列
	 */
	private static void createSequence(String seqName) throws Exception {
		String sql = new StringBuilder().append("CREATE SEQUENCE ").append(seqName).append(" START WITH 1")
				.append(" INCREMENT BY 1").append(" MINVALUE 1").append(" NOCACHE").append(" NOCYCLE")
				.append(" NOORDER ").toString();
		QueryRunner.update(sql);
	}

	/**
	 * 设置数据库数组参数，需要在数据库中创建对应的数组类型，如在in 查询转为 in( select 'a' from dual
	 * union select 'b' from dual ....) 即
	 * CREATE OR REPLACE TYPE T_VARCHAR AS TABLE OF VARCHAR2(50) 这样就不用处理很长的SQL
	 */

	public static void setArray(int index, PreparedStatement stmt, String[] param) throws SQLException {
		Connection con = stmt.getConnection();
		// The T_VARCHAR collection type must already exist in the schema, because the descriptor
		// is looked up by that name on the statement's own connection.
		ArrayDescriptor varchar2Desc = ArrayDescriptor.createDescriptor(T_VARCHAR, con);
		ARRAY vArray = new ARRAY(varchar2Desc, con, param);
		stmt.setArray(index, vArray);
	}

}
