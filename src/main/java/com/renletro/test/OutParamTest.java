/*
 * Calls a stored procedure with one NUMERIC OUT parameter and prints the value the call places in
 * it.
 */
package com.renletro.test;

import com.renletro.foundation.dbutil.OutParam;
import com.renletro.foundation.dbutil.QueryRunner;

import java.sql.Types;

public class OutParamTest {
	/**
	 * 调用存储过程 Pro_agent_imp_number 并输出其 OUT 参数
	 * @param args
	 * @throws Exception 
	 */
	public static void main(String[] args) throws Exception {		
		String sql = "{call Pro_agent_imp_number(?)}";
		// The OutParam object is passed in the argument array and read back after the call
		// returns.
		OutParam p = OutParam.get(Types.NUMERIC);
		QueryRunner.call(sql, new Object[]{p}, null);
		System.out.println(p.getValue());
	}

}
