/*
 * Renders inline FreeMarker templates through FreeMarkerUtil.process with a root map and prints
 * the text to standard output; main runs only test3. test2 also registers its root map as the
 * parameters of a new QueryContext, then asks that context's config to turn the same template into
 * an SqlInfo and prints its SQL and parameters.
 */
package com.renletro.test;

import com.renletro.foundation.utils.ToString;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.Query;
import com.renletro.framework.commonquery.config.SqlInfo;
import com.renletro.framework.freemarker.FreeMarkerUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FreemarkerTest {
	public static void main(String[] args) throws Exception {
		test3();
	}
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static void test3() throws Exception{
		// The template picks one of three outputs. Without CHECK_TYPE it yields select 0 from
		// dual. CHECK_TYPE 0 yields the two rejection updates. Any other value yields two status
		// updates plus two inserts. Bracketed names such as [TASK_ID] and [seq_id] are not
		// FreeMarker syntax, so they pass through as literal text.
		String ftl = 
		"<#if CHECK_TYPE?exists >\n" +
		"                <#if CHECK_TYPE == 0>\n" +
		"                     UPDATE FIRE_TASK T\n" +
		"                        SET T.TASK_STATUS = 1,\n" +
		"                            T.TASK_DATE = SYSDATE,\n" +
		"                            T.TASK_COMTENT='驳回'\n" +
		"                        WHERE T.ID=[TASK_ID];\n\n" +


		"                     UPDATE FIRE_PROCESS P\n" +
		"                        SET  P.PROCESS_STATUS=3\n" +
		"                        WHERE EXISTS(SELECT 1 FROM FIRE_TASK T WHERE T.PROCESS_ID = P.ID AND T.ID=[TASK_ID])\n" +
		"                <#else>\n" +		
		"                    UPDATE FIRE_TASK T\n" +
		"                        SET T.TASK_STATUS = 1,\n" +
		"                            T.TASK_DATE = SYSDATE\n" +
		"                        WHERE T.ID=[TASK_ID];\n\n" +

		"                     UPDATE FIRE_PROCESS P\n" +
		"                        SET  P.PROCESS_STATUS=2\n" +
		"                        WHERE EXISTS(SELECT 1 FROM FIRE_TASK T WHERE T.PROCESS_ID = P.ID AND T.ID=[TASK_ID]);\n\n" +

		"                     INSERT INTO FIRE_TASK (ID,PROCESS_ID,TASK_USER_ID,TASK_TYPE,TASK_STATUS,CREATE_DATE,REQUIRE_DATE)\n" +
		"                        SELECT [seq_id],T.PROCESS_ID,A.INSPETION_USER_ID,1,0,SYSDATE,P.PROCESS_END_TIME\n" +
		"                        FROM FIRE_TASK T,FIRE_PROCESS P,FIRE_ACCEPTING A\n" +
		"                        WHERE T.PROCESS_ID=P.ID\n" +
		"                        AND P.SERVICE_ID=A.ID\n" +
		"                        AND T.ID=[TASK_ID];\n\n" +
		
		"                        INSERT TASK_LOG (ID,PROCESS_ID,TASK_ID,TO_USER_ID)\n" +
		"                        SELECT TASK_LOG_SEQ.nextval,T.PROCESS_ID,[seq_id],A.INSPETION_USER_ID\n" +
		"                        FROM FIRE_TASK T,FIRE_PROCESS P,FIRE_ACCEPTING A\n" +
		"                        WHERE T.PROCESS_ID=P.ID\n" +
		"                        AND P.SERVICE_ID=A.ID\n" +
		"                        AND T.ID=[TASK_ID];\n\n" +

		"                </#if>\n" +
		"             <#else>\n" +
		"             select 0 from dual\n" +
		"             </#if>";
		Map root = new HashMap();
		// This is stored as the number 1. The template's == 0 compares it with a number, so the
		// value's type matters here.
		root.put("CHECK_TYPE",1);
		// With CHECK_TYPE 1 the == 0 test is false, so the #else branch prints: two UPDATEs, then
		// two INSERTs.
		FreeMarkerUtil.process(ftl, root, new PrintWriter(System.out));
	}
	@SuppressWarnings({})
	static void test1() throws Exception{
		// json and unescape are not FreeMarker built-ins and are not put into root, so they must
		// come from FreeMarkerUtil's setup; the list prints true or false for each element,
		// depending on whether test matches that element's pattern.
		String ftl = "<#assign sconfig=json(unescape(seriesconfig),'$.')>" +
				"<#list sconfig as s>${(test?matches(s.pattern))?string}</#list>";
		Map root = new HashMap();
		root.put("test","网络中心");
		// seriesconfig is stored escaped, and the template unescapes it before parsing it as JSON.
		root.put("seriesconfig", "%5b%0a%7b%0a%22pattern%22%3a%22%u7f51%u7edc%u4e2d%u5fc3%2e%2a%22%2c%0a%22colour%22%3a%22%23FF0000%22%2c%0a%22type%22%3a%22bar%22%0a%7d%2c%0a%7b%0a%22pattern%22%3a%22%2e%2a%22%2c%0a%22type%22%3a%22bar%22%0a%7d%0a%5d");
		FreeMarkerUtil.process(ftl, root, new PrintWriter(System.out));
	}
	static void test2() throws Exception{
		// i_index is the loop position, so for the n-th entry of list, array picks element n of
		// arrays and func is applied to it.
		String ftl ="<#list list as i>${func(array(arrays,i_index))}</#list>";
		Map root = new HashMap();
		List strs = new ArrayList();
		String[] array = new String[10];
		root.put("list",strs);
		root.put("arrays",array);
		// The values are filled in after the put calls, which works because root holds the same
		// list and array references.
		for (int i = 0; i < array.length; i++) {
			strs.add("String "+i);
			array[i]="String "+i;
		}
		// The QueryContext.current() calls below read this context, so create() has to run before
		// them.
		QueryContext.create().setParams(root);
		FreeMarkerUtil.process(ftl, root, new PrintWriter(System.out));
		System.out.println();
		System.out.println(ToString.map(QueryContext.current().getParams()));
		QueryContext.current().getConfig().getParamValue("arrays",root);
		Query qry = new Query();
		qry.setStmt(ftl);
		// The template text itself is passed as the statement; the SQL and parameter array of the
		// result are printed next.
		SqlInfo sql = QueryContext.current().getConfig().getSqlInfo(ftl,QueryContext.current());
		System.out.println(sql.getSql());
		System.out.println(ToString.array(sql.getParams()));
	}

}
