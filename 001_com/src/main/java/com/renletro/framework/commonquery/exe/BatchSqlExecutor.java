/*
 * Runs each ';'-separated statement as an update, in order, optionally inside one transaction. It
 * then either renders a template or returns a JSON object holding the per-statement counts.
 */
package com.renletro.framework.commonquery.exe;

import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.utils.StringHashMap;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.IQueryExecutor;
import com.renletro.framework.commonquery.config.SqlInfo;
import com.renletro.framework.struts2.Header;
import com.renletro.framework.struts2.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 
 * 类描述：批量执行sql语句
 * 注意，只有请求参数trans为true时才在事务中执行
 * 注意，批量执行的所有sql语句只能是update,delete,insert语句或者call存储过程
 */
public class BatchSqlExecutor implements IQueryExecutor {

	public BatchSqlExecutor() {
	}

	public String getName() {
		return "batch";
	}

	public Object execute(SqlInfo info, QueryContext cxt) throws Exception {
		//以;号分隔的多个语句，语句中不能有分号
		String[] sqls = info.getSql().split(";");
		// The query's configured result type decides between template output and the JSON count
		// array.
		String result = cxt.getQuery().getResult();
		String trans = cxt.getQueryParam("trans");
		// Only "true" (any case) opens the transaction; the same test guards commit and rollback.
		if ("true".equalsIgnoreCase(trans)) {
			//开启事务
			DBManager.beginTransaction();
		}
		List<Integer> results = new ArrayList<Integer>();
		try {
			int lastIndex = 0;
			int paramCount = 0;
			for (int i = 0; i < sqls.length; i++) {
				if (StringUtil.isNull(sqls[i])) {
					continue;
				}
				paramCount = getParamCount(sqls[i]);
				Object[] params = new Object[paramCount];
				System.arraycopy(info.getParams(), lastIndex, params, 0,
						paramCount);
				// Counts are collected in statement order, skipping empty parts, so index 0 is the
				// first non-empty statement.
				int stmtResult = QueryRunner.update(sqls[i], params);
				results.add(stmtResult);
				lastIndex += paramCount;
			}
			//提交事务
			if ("true".equalsIgnoreCase(trans)) {
				DBManager.commitTransaction();
			}
		} catch (Exception e) {
			//回滚事务
			if ("true".equalsIgnoreCase(trans)) {
				DBManager.rollBackTransaction();
			}
			// Rethrows after rollback, so callers still see the failure.
			throw e;
		}
		//ftl或template类型的结果由模板输出
		if ("ftl".equalsIgnoreCase(result)
				|| "template".equalsIgnoreCase(result)) {
			// The template model holds only the context and request parameters, not the update
			// counts.
			Map root = new StringHashMap(true);
			root.put("_cxt", cxt);
			root.putAll(cxt.getParams());
			new FreemarkerResultProcessor(root, cxt).process(null);
			return null;
		} else {
			// Header code 0 with one count per executed statement, e.g. two updates touching 3 and
			// 1 rows give [3, 1].
			return new JsonObject(new Header(0, "批量更新成功"),
					(Object[]) results.toArray(new Integer[results.size()]));
		}
	}

	/**
	 * 获取sql中占位符的个数
	 */
	private int getParamCount(String sql) {
		// Single quotes toggle quoted state; '?' inside quotes is ignored.
		int count = 0;
		char[] chars = sql.toCharArray();
		boolean inQuote = false;
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == '\'') {
				inQuote = !inQuote;
			} else if (chars[i] == '?' && !inQuote) {
				count++;
			}
		}
		return count;
	}

	public static void main(String[] args) throws Exception {
		// Prints 2, since the '?' inside the quoted pattern is skipped.
		BatchSqlExecutor bse = new BatchSqlExecutor();
		String sql = "select * from abc where a=? and b=? and c like '%?%'";
		System.out.println(bse.getParamCount(sql));
	}
}
