/*
 * Runs a configured count query and throws the configured break message when the count misses the
 * expected, minimum or maximum bound. The SQL, each bound and the message are FreeMarker templates
 * rendered against the context parameters. The rendered SQL then goes through the configuration's
 * processSqlInfo before it runs.
 */
package com.renletro.framework.commonquery.proc;

import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.ProcessorInfo;
import com.renletro.framework.commonquery.config.SqlInfo;
import com.renletro.framework.freemarker.FreeMarkerUtil;

/**
 * 预/后处理器，以语句方式校验
 */
public class CheckCountProcessor implements IQueryProcessor {

	public CheckCountProcessor() {
		super();
	}

	/**
	 * (非 Javadoc)
	 * 
	 * @see com.renletro.framework.commonquery.proc.IQueryProcessor#getName()
	 */
	@Override
	public String getName() {
		return "check-count";
	}

	/**
	 * (非 Javadoc)
	 * 
	 * @see com.renletro.framework.commonquery.proc.IQueryProcessor#process(com.
	 *      sunrise.framework.commonquery.QueryContext,
	 *      com.renletro.framework.commonquery.config.ProcessorInfo)
	 */
	@Override
	public void process(QueryContext cxt, ProcessorInfo info) throws Exception {
		// All configuration checks happen before the database is queried, so a misconfigured
		// processor fails without running any SQL.
		String sql = FreeMarkerUtil.process(info.getParam("count-sql"), cxt.getParams());
		if (StringUtil.isNull(sql)) {
			throw new Exception("check-count 必需指定 count-sql 参数");
		}
		String expCountStr = info.getParam("exp-count");
		String minCountStr = info.getParam("min-count");
		String maxCountStr = info.getParam("max-count");

		Integer expCount = StringUtil.getInt(FreeMarkerUtil.process(expCountStr, cxt.getParams()));
		Integer minCount = StringUtil.getInt(FreeMarkerUtil.process(minCountStr, cxt.getParams()));
		Integer maxCount = StringUtil.getInt(FreeMarkerUtil.process(maxCountStr, cxt.getParams()));

		if (expCount == null && minCount == null && maxCount == null) {
			throw new Exception("check-count 要求至少提供以下参数中的一个 exp-count、min-count、max-count");
		}

		String msg = FreeMarkerUtil.process(info.getParam("break-message"), cxt.getParams());
		if (StringUtil.isNull(msg)) {
			throw new Exception("check-count 要求必需提供 break-message 参数");
		}

		SqlInfo si = cxt.getConfig().processSqlInfo(sql, cxt.getParams(), cxt);

		// When processing yields no SQL, the check is skipped and the query continues.
		if (si == null || StringUtil.isNull(si.getSql())) {
			return;
		}

		// The count is read as a long and narrowed to int for the comparisons.
		int count = QueryRunner.queryResultSet(si.getSql(), si.getParams(), QueryRunner.LONG_RESULT_HANDLER).intValue();

		// Each bound is checked on its own, and all of them share one message. Example: with
		// min-count 1 and max-count 5, a count of 0 fails the minimum check, while a count of 3
		// passes both.
		if (expCount != null) {
			if (count != expCount) {
				throw new Exception(msg);
			}
		}
		if (minCount != null) {
			if (count < minCount) {
				throw new Exception(msg);
			}
		}
		if (maxCount != null) {
			if (count > maxCount) {
				throw new Exception(msg);
			}
		}
	}
}
