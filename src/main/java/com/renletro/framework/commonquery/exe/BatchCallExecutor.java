/*
 * Runs each ';'-separated statement as a call, giving it the next run of parameters counted from
 * its placeholders. With trans set to true, the calls share one transaction, which is committed
 * after the last call and rolled back on any exception.
 */
package com.renletro.framework.commonquery.exe;

import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.IQueryExecutor;
import com.renletro.framework.commonquery.config.SqlInfo;

/**
 * 它用来批量执行以;分隔的调用语句 参数如下：
 * <li>trans：是否使用事务，当为true时，所有语句在一个事务中执行
 */
public class BatchCallExecutor implements IQueryExecutor{

	public String getName(){
		return "batchcall";
	}
	public Object execute(SqlInfo info,QueryContext cxt) throws Exception{
		String sqls[]=info.getSql().split(";");
		String trans=cxt.getQueryParam("trans");
		if("true".equalsIgnoreCase(trans)){
			DBManager.beginTransaction();
		}
		try{
			int lastIndex=0;
			int paramCount=0;
			for(int i=0;i<sqls.length;i++){
				if(sqls[i].trim().length()==0){
					continue;
				}
				// For example, "call a(?,?);call b(?)" with params 1,2,3 gives a the values 1,2
				// and b the value 3; blank segments are skipped and use no parameters.
				paramCount=BatchSqlExecutor.getParamCount(sqls[i]);
				Object[] params=new Object[paramCount];
				System.arraycopy(info.getParams(),lastIndex,params,0,paramCount);
				QueryRunner.call(sqls[i],params,null);
				lastIndex+=paramCount;
			}
			if("true".equalsIgnoreCase(trans)){
				DBManager.commitTransaction();
			}
		}catch(Exception e){
			if("true".equalsIgnoreCase(trans)){
				DBManager.rollBackTransaction();
			}
			throw e;
		}
		return null;
	}
}
