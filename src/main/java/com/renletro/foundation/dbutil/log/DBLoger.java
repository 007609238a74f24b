/*
 * Records INSERT, UPDATE and DELETE statements on registered tables into companion LOG_ tables.
 * Each SQL string is parsed with JSqlParser, and a log INSERT runs in the same transaction as the
 * real statement. The static initializer reads /dblog.xml through DBLogerHandler, which calls
 * registerLogTable to create or extend each log table and its sequence and to add the upper-cased
 * table name to the per-operation sets. log() is the entry point: it needs a non-negative user id
 * set on the current thread by setUser, checks the LOG_FLAG thread local and shouldLog, then
 * dispatches to logAndInsert, logAndUpdate or logAndDelete. Those methods set LOG_FLAG to false
 * while their own statements run, so any log() call made on the same thread meanwhile returns -1.
 */
package com.renletro.foundation.dbutil.log;

import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.meta.ColumnInfo;
import com.renletro.foundation.dbutil.meta.ITableCreator;
import com.renletro.foundation.dbutil.meta.MetaDataHelper;
import com.renletro.foundation.dbutil.meta.PrimaryKeyInfo;
import com.renletro.foundation.dbutil.meta.StandarTableCreator;
import com.renletro.foundation.dbutil.meta.TableInfo;
import com.renletro.foundation.utils.ClassUtils;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.foundation.utils.ToString;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.ItemsList;
import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SubSelect;
import net.sf.jsqlparser.statement.select.Union;
import net.sf.jsqlparser.statement.update.Update;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * 记录DB各表增、删、改的操作日志
 */
public class DBLoger {
	/**LOG_INSERT [int] 记录INSERT操作*/
	public static final int LOG_INSERT = 0;
	/**LOG_UPDATE [int] 记录UPDATE操作*/
	public static final int LOG_UPDATE = 1;
	/**LOG_DELETE [int] 记录DELETE操作*/
	public static final int LOG_DELETE = 2;
	/**LOG_PRE [String] LOG表的表名前缀*/
	private static String LOG_PRE = "LOG_";
	
	private static Log log = LogFactory.getLog(DBLoger.class);
	/**LOG_USER_LOCAL [ThreadLocal<Long>] 存储DB操作的用户ID*/
	private static final ThreadLocal<Long> LOG_USER_LOCAL = new ThreadLocal<Long>();
	/**LOG_FLAG [ThreadLocal<Boolean>] 标示是否需要记录日志*/
	private static final ThreadLocal<Boolean> LOG_FLAG = new ThreadLocal<Boolean>();
	/**tableCreator [ITableCreator] 表创建策略*/
	private static ITableCreator tableCreator = new StandarTableCreator();
	/**logInsertTables [Set<String>] 含有需要记录INSERT操作日志的表名*/
	private static Set<String> logInsertTables = new HashSet<String>();
	/**logUpdateTables [Set<String>] 含有需要记录UPDATE操作日志的表名*/
	private static Set<String> logUpdateTables = new HashSet<String>();
	/**logDeleteTables [Set<String>] 含有需要记录DELETE操作日志的表名*/
	private static Set<String> logDeleteTables = new HashSet<String>();
	/**parser [CCJSqlParserManager] SQL语句解析器*/
	private static CCJSqlParserManager parser = new CCJSqlParserManager();
	static {
		try {
			// Registration runs during class initialization, so loading this class opens database
			// connections. If the resource is absent, getResourceAsStream returns null, parse
			// throws, and the catch below only logs the failure.
			SAXParserFactory.newInstance().newSAXParser().parse(DBLoger.class.getResourceAsStream("/dblog.xml"),new DBLogerHandler());
			log.debug("INSERT " + ToString.set(logInsertTables));
			log.debug("UPDATE " + ToString.set(logUpdateTables));
			log.debug("DELETE " + ToString.set(logDeleteTables));
		} catch (Exception ex) {
			// Tables registered before a parse failure stay registered. Failures inside a single
			// registration are caught in the handler and do not reach here.
			log.error("装载数据库日志配置失败");
		}
	}
	//工具方法，提供一个GUID，如果当前方法处于一个事务处理中，则使用TransactionInfo中的GUID
	public static String getGuid(){
		// Outside a transaction each call yields a fresh value. Inside one, the first call stores
		// the value under "log_flag" in the transaction params, so every log row written in that
		// transaction shares one LOG_FLAG.
		DBManager.TransactionInfo tranInfo = DBManager.getTransactionInfo();
		if(tranInfo == null){
			// The GUID is padded with one space on each side. logAndUpdate trims it before
			// binding, while logAndInsert and logAndDelete embed it padded.
			return " " + StringUtil.generateGUID() + " ";//没有事务处理时直接生成一个新的GUID
		}
		String flag = (String)tranInfo.getParams("log_flag");
		if(StringUtil.isNull(flag)){
			String newflag = StringUtil.generateGUID();
			newflag = " " + newflag + " ";
			tranInfo.addParams("log_flag",newflag);
			return newflag;
		}
		return flag;
	}
		
	/**
	 * <pre>
	 * 记录DB操作日志的入口方法
	 * 
	 * <b>注:</b>
	 * 没有设置用户或指定表不需要记录日志时都不进行日志记录。
	 * </pre>
	 * 
	 * @param sql [String] 执行的SQL语句
	 * @param params [Object...] SQL参数
	 * @return int 影响行数，未记录日志时返回-1
	 * @throws SQLException 
	 */
	public static int log(String sql,Object...params) throws SQLException{
		// A null or negative user id disables logging for this thread. On every -1 path this
		// method has not executed the SQL itself.
		if(LOG_USER_LOCAL.get() == null || LOG_USER_LOCAL.get() < 0)return -1;//如果没有设置用户
		Boolean f = LOG_FLAG.get();//是否允许记录日志
		// A null flag means logging is allowed; only an explicit false, set by the logAnd methods
		// during their own work, blocks it.
		if(f != null && !f)return -1;
		Statement stmt = null;
		try {
			// A statement JSqlParser cannot handle is not logged, and the parse error is swallowed
			// rather than thrown.
			stmt = parser.parse(new StringReader(sql));//SQL语句解析
		} catch (Exception ex) {
			log.warn("解析SQL语句:" + sql);
			log.warn("------ 解析SQL语句发生错误，因此不进行日志记录 ------");
			return -1;
		}
		try{
			if(stmt instanceof Insert) {//INSERT语句
				Insert i = (Insert)stmt;
				if(!shouldLog(i.getTable().getName(),LOG_INSERT))return -1;
				return logAndInsert(sql,i,params);
			}else if(stmt instanceof Update) {//UPDATE语句
				Update u = (Update)stmt;
				if(!shouldLog(u.getTable().getName(),LOG_UPDATE))return -1;
				return logAndUpdate(sql,u,params);
			}else if(stmt instanceof Delete) {//DELETE语句
				Delete d = (Delete)stmt;
				if(!shouldLog(d.getTable().getName(),LOG_DELETE))return -1;
				return logAndDelete(sql,d,params);
			}
		}catch(Exception ex){
			// The logAnd methods have already rolled back their transaction before the exception
			// reaches this wrapper.
			throw new SQLException(ex);
		}
		// Statements of any other kind, such as SELECT, fall through to -1.
		return -1;
	}
	
	/**
	 * <pre>
	 * 判定指定表是否需要记录指定操作日志
	 * 
	 * <b>注:</b>
	 * 1.table_name不用区分大小写
	 * 2.type应为：<br>
	 * 	  0 : 记录INSERT日志<br>
	 * 	  1 : 记录UPDATE日志<br>
	 * 	  2 : 记录DELETE日志<br>
	 * 3.若指定表table_name或操作type不在指定范围内皆返回false
	 * </pre>
	 * 
	 * @param table_name [String] 被操作的表名
	 * @param type [int] 0:INSERT 1:UPDATE 2:DELETE
	 * @return boolean 若记录日志返回true
	 */
	public static boolean shouldLog(String table_name,int type){
		// registerLogTable stores names upper-cased, so upper-casing the lookup makes the match
		// case-insensitive.
		if(table_name == null)return false;
		switch(type){
		case LOG_INSERT:
			return logInsertTables.contains(table_name.toUpperCase());
		case LOG_UPDATE:
			return logUpdateTables.contains(table_name.toUpperCase());
		case LOG_DELETE:
			return logDeleteTables.contains(table_name.toUpperCase());
		}
		// A type other than 0, 1 or 2 matches no case and returns false.
		return false;
	}
	
	/**
	 * <pre>
	 * 记录INSERT操作日志
	 * 1.先向LOG表插入日志记录，插入的列分为两部分：
	 *   日志列LOG_ID、LOG_USER_ID、LOG_TIME、LOG_NOTE、LOG_FLAG、LOG_MARK；
	 *   原始INSERT语句中的列及对应的值(VALUES或SELECT...FROM...)。
	 * 2.再将原始INSERT改为从刚插入的日志记录中查询数据：
	 *   INSERT INTO TABLE1(a,...,z) SELECT a,...,z FROM LOG_TABLE1 WHERE LOG_FLAG=... AND LOG_NOTE='添加' AND LOG_MARK=...
	 * </pre>
	 * 
	 * @param sql [String] 执行的sql语句
	 * @param insert [Insert] sql解析出来的insert对象
	 * @param params [Object...] insert SQL的参数
	 * @return int 影响的行数
	 */
	public static int logAndInsert(String sql, Insert insert, Object... params) throws Exception{
		int result = 0;
		Long userId = LOG_USER_LOCAL.get();
		Table srcTable = insert.getTable();
		String srcTableName = srcTable.getName();
		// The log table name uses the table name as written in the SQL, with its case kept.
		String logTableName = LOG_PRE + srcTableName;
		List<Column> srcColumns =  insert.getColumns();
		//insert语句中的ValuesList(可为ExpressionList或SubSelect)
		ItemsList srcItems = insert.getItemsList();
		Table nullTable = new Table();
		// With no column list, the columns are taken from metadata in table order, so the VALUES
		// or SELECT must follow that order.
		if(srcColumns == null){
			srcColumns = new ArrayList<Column>();
			for(ColumnInfo ci:MetaDataHelper.getTableInfo(null,null,srcTableName).getColumns()){
				srcColumns.add(new Column(nullTable, ci.getColumn_Name()));
			}
		}
		// The log table keeps the source schema, so a qualified INSERT writes to the log table in
		// the same schema.
		Table logTable = new Table(srcTable.getSchemaName(),logTableName);
		//log insert原始columns
		Insert logInsert = new Insert();
		logInsert.setUseValues(insert.isUseValues());//设置useValues属性
		logInsert.setTable(logTable);//设置table
		List<Column> logColumns = new ArrayList<Column>();
		//---LOG表的特有列---
		logColumns.add(new Column(nullTable, "LOG_ID"));
		logColumns.add(new Column(nullTable, "LOG_USER_ID"));
		logColumns.add(new Column(nullTable, "LOG_TIME"));
		logColumns.add(new Column(nullTable, "LOG_NOTE"));
		logColumns.add(new Column(nullTable, "LOG_FLAG"));
		logColumns.add(new Column(nullTable, "LOG_MARK"));
		// Six log columns come first, then the source columns. The value list built below must use
		// the same order.
		logColumns.addAll(srcColumns);//---合并原始表的列
		logInsert.setColumns(logColumns);
		
		// The sequence is rendered as a bare column so the output reads LOG_<table>_SEQ.NEXTVAL,
		// the name createLogSequence creates.
		Column logSeqCol = new Column(nullTable, logTableName + "_SEQ.NEXTVAL");
		LongValue logUserIdCol = new  LongValue(String.valueOf(userId));
		Function logTimeCol = new Function();
		logTimeCol.setName("TO_NUMBER");
		Function toCharFunc = new Function();
		toCharFunc.setName("TO_CHAR");
		toCharFunc.setParameters(new ExpressionList(Arrays.asList(new Expression[]{new Column(nullTable,"SYSDATE"),new StringValue(" YYYYMMDDHH24MISS ")})));
		logTimeCol.setParameters(new ExpressionList(Arrays.asList(new Function[]{toCharFunc})));
		// The JdbcParameter renders as "?". No placeholder precedes it, so it is the first bind
		// and takes logParams[0].
		JdbcParameter logNoteCol = new JdbcParameter();
		StringValue logFlagCol = new StringValue(getGuid());
		// The mark is new on every call. It separates this insert's log rows from other rows that
		// share the transaction-wide flag.
		String logMark = " " + StringUtil.generateGUID() + " ";
		StringValue logMarkCol = new StringValue(logMark);
		
		//log insert原始values
		if(srcItems instanceof ExpressionList){//原SQL形式为：value(?,...,?)
			List<Expression> srcExpList = ((ExpressionList)srcItems).getExpressions();
			List<Expression> logExpList = new ArrayList<Expression>();
			ExpressionList logItems = new ExpressionList(logExpList);
			logInsert.setItemsList(logItems);
			logExpList.add(logSeqCol);
			logExpList.add(logUserIdCol);
			logExpList.add(logTimeCol);
			logExpList.add(logNoteCol);
			logExpList.add(logFlagCol);
			logExpList.add(logMarkCol);
			logExpList.addAll(srcExpList);
		}else if(srcItems instanceof SubSelect){//原SQL形式为：select...from...
			SubSelect logSubSelect = new SubSelect();
			SelectBody srcBody = ((SubSelect)srcItems).getSelectBody();
			SelectExpressionItem sei1 = new SelectExpressionItem(); sei1.setExpression(logSeqCol);
			SelectExpressionItem sei2 = new SelectExpressionItem(); sei2.setExpression(logUserIdCol);
			SelectExpressionItem sei3 = new SelectExpressionItem(); sei3.setExpression(logTimeCol);
			SelectExpressionItem sei4 = new SelectExpressionItem(); sei4.setExpression(logNoteCol);
			SelectExpressionItem sei5 = new SelectExpressionItem(); sei5.setExpression(logFlagCol);
			SelectExpressionItem sei6 = new SelectExpressionItem(); sei6.setExpression(logMarkCol);
			// A new PlainSelect copies every clause of the source select and prepends the six log
			// items, leaving the source select's own item list unchanged.
			if(srcBody instanceof PlainSelect){
				PlainSelect srcPs = (PlainSelect)srcBody;
				List<SelectItem> srcTmpItems = srcPs.getSelectItems();
				List<SelectItem> logTmpItems = new ArrayList<SelectItem>();
				logTmpItems.add(sei1);logTmpItems.add(sei2);logTmpItems.add(sei3);logTmpItems.add(sei4); logTmpItems.add(sei5);logTmpItems.add(sei6);
				logTmpItems.addAll(srcTmpItems);
				PlainSelect logPs = new PlainSelect();
				logPs.setFromItem(srcPs.getFromItem());
				logPs.setDistinct(srcPs.getDistinct());
				logPs.setGroupByColumnReferences(srcPs.getGroupByColumnReferences());
				logPs.setHaving(srcPs.getHaving());
				logPs.setInto(srcPs.getInto());
				logPs.setJoins(srcPs.getJoins());
				logPs.setLimit(srcPs.getLimit());
				logPs.setOrderByElements(srcPs.getOrderByElements());
				logPs.setTop(srcPs.getTop());
				logPs.setWhere(srcPs.getWhere());
				logPs.setSelectItems(logTmpItems);
				logSubSelect.setSelectBody(logPs);
				logInsert.setItemsList(logSubSelect);
			}else if(srcBody instanceof Union){
				PlainSelect logPs = new PlainSelect();
				Union srcUnion = (Union)srcBody;
				SubSelect logTmpSub = new SubSelect();
				logTmpSub.setSelectBody(srcUnion);
				logTmpSub.setAlias("a_1");
				logPs.setFromItem(logTmpSub);
				List<SelectItem> logTmpSelectItem = new ArrayList<SelectItem>();
				logTmpSelectItem.add(sei1);logTmpSelectItem.add(sei2);logTmpSelectItem.add(sei3);logTmpSelectItem.add(sei4); logTmpSelectItem.add(sei5);logTmpSelectItem.add(sei6);
				SelectExpressionItem tmpAll = new SelectExpressionItem();
				tmpAll.setExpression(new Column(new Table(null,"a_1"), "*"));
				logTmpSelectItem.add(tmpAll);
				logPs.setSelectItems(logTmpSelectItem);
				logSubSelect.setSelectBody(logPs);
				logInsert.setItemsList(logSubSelect);
			}
			
		}
		// The log insert and the rewritten source insert share one transaction. Commit is reached
		// only if both succeed.
		DBManager.beginTransaction();
		try{
			LOG_FLAG.set(false);
			//将参数重新绑定，LOG_NOTE插入的值为“添加”，原参数按原来顺序排在LOG_NOTE后
			Object[] logParams = new Object[params.length + 1];
			logParams[0] = "添加";//LOG插入语句中的第一个?对应LOG_NOTE列
			// The original parameters shift right by one. Their relative order is kept because the
			// log statement repeats the source values after the log columns.
			System.arraycopy(params, 0, logParams, 1, params.length);
			String logInsertSql = logInsert.toString();
			QueryRunner.update(logInsertSql, logParams);
			//---原始INSERT改为从LOG表中查询刚插入的记录---
			SubSelect subSelect = new SubSelect();
			PlainSelect plainSelect = new PlainSelect();
			subSelect.setSelectBody(plainSelect);
			List<SelectItem> selectItems = new ArrayList<SelectItem>();
			// The rewritten insert selects the source columns back out of the log table. Values
			// computed by the original VALUES or subquery are therefore stored once and copied,
			// not evaluated twice.
			for(Column c:srcColumns){
				SelectExpressionItem sei = new SelectExpressionItem();
				sei.setExpression(c);
				selectItems.add(sei);
			}
			plainSelect.setSelectItems(selectItems);
			plainSelect.setFromItem(logTable);
			//设置where条件
			EqualsTo Log_Flagwhere = new EqualsTo();
			Log_Flagwhere.setLeftExpression(new Column(nullTable, "LOG_FLAG"));
			Log_Flagwhere.setRightExpression(logFlagCol);
			EqualsTo Log_Notewhere = new EqualsTo();
			Log_Notewhere.setLeftExpression(new Column(nullTable, "LOG_NOTE"));
			Log_Notewhere.setRightExpression(new StringValue(" 添加 "));
			EqualsTo Log_Markwhere = new EqualsTo();
			Log_Markwhere.setLeftExpression(new Column(nullTable, "LOG_MARK"));
			Log_Markwhere.setRightExpression(new StringValue(logMark));
			// Flag, note and mark together pick out only the rows just inserted by this call.
			AndExpression FlagAndNote = new AndExpression(Log_Flagwhere,Log_Notewhere);
			AndExpression FlagAndNoteAndMark = new AndExpression(FlagAndNote,Log_Markwhere);
			plainSelect.setWhere(FlagAndNoteAndMark);
			// The parsed Insert passed in is modified in place and turned into INSERT ... SELECT.
			insert.setItemsList(subSelect);
			insert.setUseValues(false); //设置为子查询形式
			String insertSql = insert.toString();
			// No parameters are bound because the WHERE uses only literals.
			result = QueryRunner.update(insertSql);
		}catch(Exception ex){
			// The exception is rethrown after rollback, so the commit below is skipped.
			DBManager.rollBackTransaction();
			throw ex;
		}finally{
			LOG_FLAG.set(null);
		}
		DBManager.commitTransaction();
		return result;
	}
	
	
	/**
	 * <pre>
	 * 记录UPDATE操作日志
	 * 
	 * <b>参考:</b>
	 * {@link #logAndDelete(String, Delete, Object...)}
	 * </pre>
	 * 
	 * @param sql [String] SQL语句
	 * @param update [Update] sql解析出来的Update对象
	 * @param params [Object...] 参数
	 * @return int 影响的行数
	 */
	public static int logAndUpdate(String sql, Update update, Object... params) throws Exception{
		// The SET expressions pair by index with update.getColumns(), which the loop over table
		// columns below relies on.
		List<Expression> expList = update.getExpressions();
		for(Expression e:expList){
			if(e instanceof SubSelect){
				// This returns before any transaction starts, so the caller gets -1 and the UPDATE
				// is not run here.
				return -1;//set语句中含有子查询则不进行日志记录
			}
		}
		int result = 0;
		DBManager.beginTransaction();
		try{
			LOG_FLAG.set(false);
			// The log insert runs before the update, while the WHERE still finds the rows, and
			// selects each SET expression in place of its column, so the log row holds the values
			// as they are after the update.
			Expression where = update.getWhere();
			List<Object> whereParams = new ArrayList<Object>();
			String whereSql = "";
			// WHERE placeholders are assumed to be the last params. The "?" characters in the
			// WHERE text are counted from the end, taking that many trailing params in order.
			// Example: SET A=?, B=? WHERE ID=? with params [1,2,9] gives whereParams [9].
			if(where != null){
				whereSql = where.toString();
				//WHERE中的参数位于参数列表末尾，从后往前取出
				int lastIdx = whereSql.lastIndexOf("?");
				int idx = params.length - 1;
				while(lastIdx != -1){
					whereParams.add(0,params[idx--]);
					lastIdx = whereSql.lastIndexOf("?",lastIdx-1);
				}
			}
			TableInfo table = MetaDataHelper.getTableInfo(null,null,update.getTable().getName());
			// With an alias, unchanged columns are selected as alias.COLUMN so they resolve
			// against the aliased FROM table.
			String alias = update.getTable().getAlias();
			if(StringUtil.isNull(alias)){
				alias = "";
			}else{
				alias = alias + ".";
			}
			StringBuilder sb = new StringBuilder();
			//----生成INSERT INTO LOG_XXX(XXX,XXX) SELECT LOG_XXX_SEQ.NEXTVAL,?,...---
			sb.append("INSERT INTO ").append(LOG_PRE).append(table.getTable_Name()).append("(");
			sb.append("LOG_ID").append(",").append("LOG_USER_ID").append(",").append("LOG_TIME").append(",").append("LOG_NOTE").append(",").append("LOG_FLAG");
			for(ColumnInfo c:table.getColumns()){
				sb.append(",").append(c.getColumn_Name());
			}
			// This log row has five log columns and no LOG_MARK. Its three placeholders bind user
			// id, note and flag in that order.
			sb.append(") SELECT ").append(LOG_PRE).append(table.getTable_Name()).append("_SEQ.NEXTVAL").append(",?,TO_NUMBER(TO_CHAR(SYSDATE,'YYYYMMDDHH24MISS')),?,?");
			//SET中的参数位于参数列表开头，按SET的顺序排列
			List<Object> setParams = new ArrayList<Object>();
			// The loop walks columns in metadata order and emits either the matching SET
			// expression text or the current column, so the select list lines up with the INSERT
			// column list.
			for(ColumnInfo c:table.getColumns()){
				String value = alias + c.getColumn_Name();
				int setIdx = 0;
				for(int i = 0; i < expList.size(); i++){
					String setSql = expList.get(i).toString();
					// The placeholder count is the length lost by removing every "?". setIdx sums
					// these counts for earlier SET items to find where this item's params start.
					int setCount = setSql.length() - setSql.replace("?", "").length();
					if(((Column)update.getColumns().get(i)).getColumnName().equalsIgnoreCase(c.getColumn_Name())){
						value = setSql;
						// Example: SET A=?, B=?+? with params [x,y,z,...]. For column B, A
						// contributes 1, so B takes params[1..3), that is [y,z].
						setParams.addAll(Arrays.asList(params).subList(setIdx, setIdx + setCount));
						break;
					}
					setIdx += setCount;
				}
				sb.append(",").append(value);
			}
			// The FROM clause uses the metadata table name plus the original alias, and reuses the
			// original WHERE text unchanged.
			sb.append(" FROM ").append(table.getTable_Name()).append(" ").append(update.getTable().getAlias()==null?"":update.getTable().getAlias())
					.append(where==null?"":(" WHERE " + whereSql));
			//--------
			whereParams.addAll(0,setParams);
			whereParams.add(0,getGuid().trim());
			whereParams.add(0,"修改");
			whereParams.add(0,LOG_USER_LOCAL.get());
			QueryRunner.update(sb.toString(),whereParams.toArray());
			// The original UPDATE runs after the log insert, with its original SQL text and
			// params.
			result = QueryRunner.update(sql, params);
			// Unlike logAndInsert, the commit happens inside the try, so a failed commit is also
			// rolled back and rethrown.
			DBManager.commitTransaction();
		}catch(Exception ex){
			DBManager.rollBackTransaction();
			throw ex;
		}finally{
			LOG_FLAG.set(null);
		}
		return result;
	}
	
	/**
	 * <pre>
	 * 记录删除日志
	 * 以 DELETE FROM TABLE1 WHERE xxx 为例：
	 * 1.按原DELETE的条件将被删除的数据插入LOG表：
	 *   INSERT INTO LOG_TABLE1(LOG_ID,LOG_USER_ID,LOG_TIME,LOG_NOTE,LOG_FLAG,COL1,...,COLn)
	 *   SELECT LOG_TABLE1_SEQ.NEXTVAL,用户ID,TO_NUMBER(TO_CHAR(SYSDATE,'YYYYMMDDHH24MISS')),?,标志,COL1,...,COLn
	 *   FROM TABLE1 WHERE xxx
	 *   第一个?绑定LOG_NOTE的值“删除”，其余参数绑定WHERE xxx
	 * 2.按原有的参数执行原DELETE语句并提交
	 * 执行出错时回滚事务
	 * </pre>
	 * 
	 * @param sql [String] 执行的SQL
	 * @param del [Delete] sql解析出来的Delete对象
	 * @param params [Object...] 参数
	 * @return int 影响的行数
	 * @throws Exception
	 */
	public static int logAndDelete(String sql, Delete del,Object... params) throws Exception{
		int result = 0;
		Long userId = LOG_USER_LOCAL.get();
		Table srcTable = del.getTable();
		Expression where = del.getWhere();

		Table nullTable = new Table();
		Insert logInsert = new Insert();
		// The log table is prefix plus the table name as written in the DELETE, in the source
		// schema.
		Table logTable = new Table(srcTable.getSchemaName(),LOG_PRE + srcTable.getName());
		logInsert.setTable(logTable);//设置要插入的log表
		logInsert.setUseValues(false);//设置为直接插入子查询的值,即 INSERT INTO LOGTABLE (..) SELECT..
		List<Column> logCols = new ArrayList<Column>();
		logInsert.setColumns(logCols);//设置列,即 INSERT INTO LOGTABLE (..) 中的列
		logCols.add(new Column(nullTable, "LOG_ID"));
		logCols.add(new Column(nullTable, "LOG_USER_ID"));
		logCols.add(new Column(nullTable, "LOG_TIME"));
		logCols.add(new Column(nullTable, "LOG_NOTE"));
		logCols.add(new Column(nullTable, "LOG_FLAG"));
		
		Function logTimeCol = new Function();
		logTimeCol.setName("TO_NUMBER");
		Function toCharFunc = new Function();
		toCharFunc.setName("TO_CHAR");
		toCharFunc.setParameters(new ExpressionList(Arrays.asList(new Expression[]{new Column(nullTable,"SYSDATE"),new StringValue(" YYYYMMDDHH24MISS ")})));
		logTimeCol.setParameters(new ExpressionList(Arrays.asList(new Function[]{toCharFunc})));
		
		//---获得被删除表的详细信息，主要用于创建INSERT INTO(...) SELECT...语句中INTO的列---
		TableInfo srcInfo = MetaDataHelper.getTableInfo(DBManager.getConnection(), null, null, srcTable.getName());
		ColumnInfo[] cols = srcInfo.getColumns();
		SubSelect logSubSelect = new SubSelect();//INSERT的子查询
		logInsert.setItemsList(logSubSelect);//设置子查询，即 INSERT INTO LOGTABLE (..) (SELECT ..)
		PlainSelect logSubBody = new PlainSelect();//SELECT ...
		logSubSelect.setSelectBody(logSubBody);
		List<SelectItem> logSubSelItems = new ArrayList<SelectItem>();
		// These five items must stay in the same order as the five log columns added above.
		logSubSelItems.add(convert(new Column(nullTable, logTable.getName() + "_SEQ.NEXTVAL")));
		logSubSelItems.add(convert(new LongValue(String.valueOf(userId))));
		logSubSelItems.add(convert(logTimeCol));
		logSubSelItems.add(convert(new JdbcParameter()));
		logSubSelItems.add(convert(new StringValue(getGuid())));
		Column c;
		// The same Column object goes into both the INSERT column list and the SELECT list,
		// keeping names and positions paired.
		for(ColumnInfo col:cols){
			c = new Column(nullTable, col.getColumn_Name());
			logSubSelItems.add(convert(c));
			logCols.add(c);
		}
		//----
		logSubBody.setSelectItems(logSubSelItems);//子查询主要是查询被删除表中的数据
		logSubBody.setFromItem(srcTable);//来源是要被删除的表 ,即 INSERT INTO LOGTABLE (..) SELECT .. FROM srcTable ..
		// The original WHERE object is reused, so its placeholders follow LOG_NOTE's "?". Example:
		// DELETE FROM SYS_P_USER WHERE ID=? with [2] binds the log insert with ["删除",2].
		logSubBody.setWhere(where);//设置查询条件，与源DELETE语句的一样 ,即 INSERT INTO LOGTABLE (..) SELECT .. FROM srcTable WHERE xxxx
		//---执行SQL前--
		try{
			// Here the flag is set before beginTransaction, so a failure starting the transaction
			// is still followed by clearing the flag in finally.
			LOG_FLAG.set(false);//标志动作:不允许对LOG表进行操作再次记录日志
			DBManager.beginTransaction();
			//第一次参数绑定，以便为LOG_NOTE(指代LOG TABLE中的LOG_NOTE)绑定一个值“删除”
			Object[] logParams = new Object[params.length + 1];
			logParams[0] = "删除";//LOG插入语句中的第一个?对应LOG_NOTE列
			System.arraycopy(params, 0, logParams, 1, params.length);
			String logInsertSql = logInsert.toString();
			// The log insert must run before the DELETE, while the WHERE still finds the rows.
			QueryRunner.update(logInsertSql, logParams);
			// The DELETE is re-rendered from the parsed statement rather than using the original
			// sql string.
			String delSql = del.toString();
			//再次将原始参数绑定到DELETE原始语句中
			result = QueryRunner.update(delSql, params);
			DBManager.commitTransaction();
		}catch(Exception ex){
			DBManager.rollBackTransaction();
			throw ex;
		}finally{
			LOG_FLAG.set(null);
		}

		return result;
	}
	
	/**
	 * The user id is stored per thread. null or a negative id turns logging off for the calling
	 * thread.
	 */
	public static void setUser(Long userId){
		LOG_USER_LOCAL.set(userId);
	}
	
	/**
	 * <pre>
	 * 注册一张需要记录日志的表
	 * 若对应的LOG表已存在，则将源表中新增的列（可空）加入LOG表；
	 * 否则创建LOG表及其序列。
	 * <b>注:</b>
	 * types为空时记录INSERT、UPDATE、DELETE三种日志，否则只记录指定类型的日志
	 * </pre>
	 * 
	 * @param tableName [String] 源表名
	 * @param types [int...] 0:INSERT 1:UPDATE 2:DELETE
	 * @throws Exception
	 */
	public static void registerLogTable(String tableName,int...types)throws Exception{
		// A null or empty name is ignored without touching the database or the sets.
		if(StringUtil.isNull(tableName))return;
		Connection con = null;
		try{
			con = DBManager.getConnection();
			TableInfo logTable = MetaDataHelper.getTableInfo(con, null, null, LOG_PRE + tableName);
			TableInfo srcTable = MetaDataHelper.getTableInfo(con, null, null, tableName);
			// For an existing log table, each source column missing from it, compared
			// case-insensitively, is added as nullable. Log columns no longer in the source are
			// left in place.
			if(logTable != null){
				ColumnInfo[] logCols = logTable.getColumns();
				for(ColumnInfo c:srcTable.getColumns()){
					//若新添加列
					boolean exists = false;
					for(ColumnInfo c1:logCols){
						if(c1.getColumn_Name().equalsIgnoreCase(c.getColumn_Name())){
							exists = true;
							break;
						}
					}
					if(!exists){
						// This sets nullable on the source ColumnInfo object itself before it is
						// passed to alterTable.
						c.setIs_NullAble("YES");
						tableCreator.alterTable(con, logTable, new ColumnInfo[]{c}, null, null);
					}
				}
			}else{
				// Table and sequence are created in that order. Both must exist before any logAnd
				// method writes to this table.
				logTable = createLogTable(srcTable);
				tableCreator.createTable(con, logTable);
				createLogSequence(tableName);
			}
			//--记录日志类型处理
			if(types == null || types.length == 0){
				logInsertTables.add(tableName.toUpperCase());
				logUpdateTables.add(tableName.toUpperCase());
				logDeleteTables.add(tableName.toUpperCase());
			}else{
				for(int i:types){
					// Values other than 0, 1 and 2 are ignored, so the log table may exist while
					// nothing is recorded.
					switch(i){
					case LOG_INSERT:
						logInsertTables.add(tableName.toUpperCase());
						break;
					case LOG_UPDATE:
						logUpdateTables.add(tableName.toUpperCase());
						break;
					case LOG_DELETE:
						logDeleteTables.add(tableName.toUpperCase());
						break;
					}
				}
			}
		}finally{
			// The connection is closed even when metadata lookup or DDL fails.
			DBManager.close(con);
		}
	}

	/**
	 * <pre>
	 * 为指定源表创建LOG表，LOG表的字段
	 * 在源表的所有字段之前加入如下字段：<br>
	 * LOG_ID,LOG_USER_ID,LOG_TIME,<br>
	 * LOG_NOTE,LOG_FLAG,LOG_MARK <br>
	 * LOG_MARK为日志表同一操作标志
	 * </pre>
	 * 
	 * @param srcInfo
	 * @throws Exception
	 */
	private static TableInfo createLogTable(TableInfo srcInfo) throws Exception {
		// The copy keeps the source TableInfo unchanged while the name, columns and primary key
		// are replaced.
		TableInfo logTable = ClassUtils.copyObject(srcInfo);//深复制，新表名为LOG_PRE + srcInfo.getTable_Name()
		logTable.setTable_Name(LOG_PRE + srcInfo.getTable_Name());
		// Six slots come first for the log columns, and the source columns are copied after them.
		ColumnInfo[] logCols = new ColumnInfo[logTable.getColumns().length + 6];
		logCols[0] = buildColumn("LOG_ID", Types.BIGINT, "NUMBER", 16, 0, null, "NO");
		logCols[1] = buildColumn("LOG_USER_ID", Types.BIGINT, "NUMBER", 8, 0, null, "NO");
		logCols[2] = buildColumn("LOG_TIME", Types.BIGINT, "NUMBER", 14, 0, null, "NO");
		logCols[3] = buildColumn("LOG_NOTE", Types.NVARCHAR, "NVARCHAR2", 255, 0, null, "YES");
		logCols[4] = buildColumn("LOG_FLAG", Types.NVARCHAR, "NVARCHAR2", 34, 0, null, "NO");
		// LOG_NOTE and LOG_MARK are nullable. The UPDATE and DELETE log inserts never set
		// LOG_MARK.
		logCols[5] = buildColumn("LOG_MARK", Types.NVARCHAR, "NVARCHAR2", 34, 0, null, "YES");
		System.arraycopy(logTable.getColumns(), 0, logCols, 6, logCols.length - 6);
		//---源表的列都设为可空
		for(int i=6;i<logCols.length;i++){
			logCols[i].setIs_NullAble("YES");
		}
		logTable.setColumns(logCols);//设置了LOG表字段
		//--- 设置主键 ---
		PrimaryKeyInfo key = new PrimaryKeyInfo();
		key.setColumn_Name("LOG_ID");
		key.setTable_Cat(logTable.getTable_Cat());
		key.setTable_Name(logTable.getTable_Name());
		key.setTable_Schem(logTable.getTable_Schem());
		logTable.setPrimaryKeys(key);
		return logTable;
	}
	/**
	 * 为srcTableName表创建log表所用到的序列
	 * @param srcTableName
	 * @throws Exception
	 */
	private static void createLogSequence(String srcTableName) throws Exception {
		// The name LOG_<table>_SEQ must match the NEXTVAL references built in the three logAnd
		// methods.
		String sql = "CREATE SEQUENCE " + LOG_PRE + srcTableName + "_SEQ"
					 +" START WITH 1"
				 	 +" INCREMENT BY 1"
					 +" CACHE 20" ;
		QueryRunner.update(sql);
	}
	/**
	 * 生成ColumnInfo对象，帮助生成字段
	 * @param name
	 * @param type
	 * @param typeName
	 * @param size
	 * @param digits
	 * @param def
	 * @param nullAble
	 * @return ColumnInfo字段信息
	 */
	private static ColumnInfo buildColumn(String name,int type,String typeName,int size,int digits,String def,String nullAble){
		// Builds the column description that tableCreator turns into DDL for the log-specific
		// columns.
		ColumnInfo c = new ColumnInfo();
		c.setColumn_Name(name);
		c.setData_Type(type);
		c.setType_Name(typeName);
		c.setColumn_Size(size);
		c.setDecimal_Digits(digits);
		c.setColumn_Def(def);
		c.setIs_NullAble(nullAble);
		return c;
	}
	private static SelectExpressionItem convert(Expression exp){
		// Wraps an expression as a SELECT list item so the delete log's select list can be built
		// from plain expressions.
		SelectExpressionItem i = new SelectExpressionItem();
		i.setExpression(exp);
		return i;
	}
	/**
	 * <pre>
	 * 解析dblog.xml文件的SAX处理器
	 * </pre>
	 *
	 */
	private static class DBLogerHandler extends DefaultHandler{
		/**
		 * tableName collects the text of the table element (a parser may hand it over in several
		 * chunks). types comes from that element's start tag.
		 */
		private String tableName = null;
		private String types = null;
		@Override
		public void startElement(String uri, String localName, String qName,Attributes attributes) throws SAXException{
			// The text is reset at each table start tag. Whitespace that characters() collected
			// outside table elements is dropped here.
			if("table".equalsIgnoreCase(qName)){
				types = attributes.getValue("types");
				tableName = "";
			}
		}
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException{
			// The table is registered only when the element's text is non-empty. Other element
			// names are ignored.
			if("table".equalsIgnoreCase(qName) && !StringUtil.isNull(tableName)){
				try {
					if(!StringUtil.isNull(types)){
						// The types attribute is split on commas, and each recognized word
						// registers its operation with a separate call. After the first call the
						// log table exists, so later calls only add missing columns.
						for(String s:types.trim().split(",")){
							if(s.trim().equalsIgnoreCase("insert")){
								registerLogTable(tableName.trim(), DBLoger.LOG_INSERT);
							}else if(s.trim().equalsIgnoreCase("update")){
								registerLogTable(tableName.trim(), DBLoger.LOG_UPDATE);
								
							}else if(s.trim().equalsIgnoreCase("delete")){
								// Unknown words are skipped. If no word is recognized, the table
								// is not registered at all.
								registerLogTable(tableName.trim(), DBLoger.LOG_DELETE);
							}
						}
					}else{
						// A missing or empty types attribute registers INSERT, UPDATE and DELETE.
						registerLogTable(tableName.trim());
					}
				}catch (Exception ex) {
					// A failure is logged for this table only, and parsing continues with the next
					// table element.
					log.error("注册日志记录表失败", ex);
				}
			}
		}


		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// Chunks are concatenated because a parser may split one text node across several
			// calls. This also collects whitespace between elements, which startElement clears.
			tableName = (tableName == null ? "" : tableName) + new String(ch, start, length);//获得表名
		}
	}
	public static void main(String[] args) throws Exception{
		// Registers SYS_P_USER for DELETE logging, sets user 1 on this thread, then deletes ID 2
		// through log(). The row is first copied into LOG_SYS_P_USER.
		registerLogTable("SYS_P_USER",2);
		setUser(1L);
		DBLoger.log("DELETE FROM SYS_P_USER WHERE ID=?", 2);
	}
}
