/*
 * Runs a ';'-separated list of statements as updates and gives each one the next slice of the
 * shared parameter array. When the trans parameter asks for it, the whole list runs inside one
 * transaction. The update counts are returned in a JSON object unless the query's result setting
 * asks for template output.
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
 * <pre>
 * 批量执行sql语句，sql语句之间使用；分割
 * 未开启事务时如出错将无法保证回滚
 * param
 * result=template 或 ftl 时以模板方式输出，否则输出json
 * trans(开启事务:true/false)
 * </pre>
 * 
 * 
 */
public class BatchSqlExecutor implements IQueryExecutor {

	public String getName() {
		return "batch";
	}

	public Object execute(SqlInfo info, QueryContext cxt) throws Exception {

		String[] sqls = info.getSql().split(";");
		// This value only selects the output branch at the end: ftl or template renders a
		// template, anything else returns JSON.
		String result = cxt.getQuery().getResult();
		int sqlCount = 0;

		String trans = cxt.getQueryParam("trans");
		// Only "true", in any letter case, opens a transaction; otherwise each statement stands
		// alone, and statements that already ran stay applied when a later one fails.
		if ("true".equalsIgnoreCase(trans)) {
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
				paramCount = this.getParamCount(sqls[i]);
				Object[] params = new Object[paramCount];
				// arraycopy throws when the pieces hold more '?' marks in total than
				// info.getParams has values; any values left over are not used.
				System.arraycopy(info.getParams(), lastIndex, params, 0,
						paramCount);
				int stmtResult = QueryRunner.update(sqls[i], params);
				// Holds one update count per non-blank piece, in statement order.
				results.add(stmtResult);
				lastIndex += paramCount;
				sqlCount++;
			}

			if ("true".equalsIgnoreCase(trans)) {
				DBManager.commitTransaction();
			}
		} catch (Exception e) {
			// Rolls back and rethrows the original exception, so the caller still sees the
			// failure.
			if ("true".equalsIgnoreCase(trans)) {
				DBManager.rollBackTransaction();
			}
			throw e;
		}

		// The template branch passes a null writer and leaves the choice of output to
		// FreemarkerResultProcessor, then returns null.
		if ("ftl".equalsIgnoreCase(result)
				|| "template".equalsIgnoreCase(result)) {
			Map root = new StringHashMap(true);// merge请求参数和上下文参数
			root.put("_cxt", cxt);// 把查询环境携带过去使用
			root.putAll(cxt.getParams());// 请求参数放入Map

			// 由参数指定输出
			new FreemarkerResultProcessor(root, cxt).process(null);

			return null;
		} else {// 默认输出json
			// Header code 0 plus the counts in order, e.g. [1, 3] for two statements.
			return new JsonObject(new Header(0, "批量更新成功"),
					results.toArray(new Integer[results.size()]));
		}

	}

	/**
	 * Counts the '?' placeholders, not those inside a quoted literal; the other executors of this
	 * package count with it too.
	 */
	static int getParamCount(String sql) {
		int count = 0;
		char[] chars = sql.toCharArray();
		// Every single quote flips inQuote, so in main's example "a=? and b=? and c like '%?%'"
		// the count is 2, because the third '?' lies between quotes.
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
		BatchSqlExecutor bse = new BatchSqlExecutor();
		String sql = "select * from abc where a=? and b=? and c like '%?%'";
		System.out.println(bse.getParamCount(sql));

	}

}
