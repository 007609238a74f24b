/*
 * Manual checks of the common-query framework run from main, which loads query definitions from a
 * directory and then calls only test5. Each query test creates a fresh QueryContext, fills a
 * parameter map, and runs one named query from test/Q_Test.xml, so the map keys must match what
 * that definition references. test3 goes straight to QueryRunner, and test6 only passes an
 * anonymous implementation of an empty interface.
 */
package com.renletro.test;

import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.utils.ToString;
import com.renletro.framework.commonquery.CommonQueryHelper;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.QueryConfig;
import com.renletro.framework.commonquery.proc.ScriptProcessor;
import com.renletro.service.security.entity.SysPUser;

import java.util.HashMap;
import java.util.Map;

public class CommonQueryTest {
	public static void main(String[] args) throws Exception {
		// Query definitions are initialized before any executeQuery call, so this must run first.
		QueryConfig.initDefault("3100_源代码/WebRoot/WEB-INF/querys");
		test5();
	}
	
	public interface WaitForObject{
		
	}
	
	/**
	 * 初始化查询上下文
	 * 执行查询
	 * @throws Exception
	 */
	static void test1() throws Exception{
		QueryContext cxt = QueryContext.create();
		
		Map<String, Object> params = new HashMap<String, Object>();
		
		SysPUser user = new SysPUser();
		user.setId(2L);
		user.setName("张三");
		
		// The bean is passed under the key user so the query can read its properties.
		params.put("user", user);
		
		String sql = String.valueOf(CommonQueryHelper
				.executeQuery("test/Q_Test.xml", "BEAN_PROPERTY", params, cxt));
	}
	
	static void test2() throws Exception{
		QueryContext cxt = QueryContext.create();
		
		Map<String, Object> params = new HashMap<String, Object>();
		
		// rows holds a one-element Integer array.
		params.put("rows", new Integer[]{1});
		
		CommonQueryHelper.executeQuery("test/Q_Test.xml", "FTL_FUNC", params, cxt);
	}
	
	/**
	 * 测试单个值的输出
	 * @throws Exception
	 */
	static void test3() throws Exception{
		// LONG_RESULT_HANDLER reads the single selected value as a Long; this query returns one
		// row holding 1.
		Long id = QueryRunner.queryResultSet("SELECT 1 FROM DUAL", QueryRunner.LONG_RESULT_HANDLER);
		System.out.println(id);
	}
	
	/**
	 * 测试自动update操作
	 * @throws Exception
	 */
	static void test4() throws Exception{
		QueryContext cxt = QueryContext.create();
		Map<String, Object> params = new HashMap<String,Object>();
		// Column values are passed as strings under col_a, col_b and col_c for the auto-update
		// query.
		params.put("col_a", "2");
		params.put("col_b", "hell0");
		params.put("col_c", "villen");
		CommonQueryHelper.executeQuery("test/Q_Test.xml", "Q_TEST_AUTO_UPDATE", params, cxt);
	}
	
	/**
	 * 测试脚本
	 * @throws Exception
	 */
	static void test5() throws Exception{
		QueryContext cxt = QueryContext.create();
		// The script directory is set before the query that uses the script processor runs.
		ScriptProcessor.setScriptRootDir("3100_源代码/WebRoot/WEB-INF/scripts");
		Map<String, Object> params = new HashMap<String, Object>();
		
		Object result = CommonQueryHelper.executeQuery("test/Q_Test.xml", "Q_SCRIPT_PROCESSOR", params, cxt);
		// ToString.bean renders the returned object as text for printing.
		System.out.println(ToString.bean(result));
	}
	
	static void test6(){
		waitFor(new WaitForObject() {
			
		});
	}
	static void waitFor(WaitForObject obj){
		
	}
}
