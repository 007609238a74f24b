/*
 * Implements the "set-value" query processor. It runs one SQL statement and stores its result in
 * the query context's parameters under the name given by "var". The statement text is resolved
 * through the context's configuration into final SQL and bound parameters. A statement beginning
 * with "select" is read through an anonymous ResultSetHandler, which shapes rows into maps, beans,
 * Object arrays or bare values according to "type", "rows" and the column count. A statement
 * matching the JDBC call escape is rejected, and any other statement runs as an update whose
 * affected-row count is stored. getSmartValue turns each column into a Java value chosen from its
 * JDBC type.
 */
package com.renletro.framework.commonquery.proc;

import com.renletro.foundation.dbutil.ClobUtil;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.ResultSetBeanConverter;
import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.utils.StringHashMap;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.ProcessorInfo;
import com.renletro.framework.commonquery.config.Query;
import com.renletro.framework.commonquery.config.SqlInfo;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 获取单个值处理器
 * <p>
 * 配置格式：&lt;set-value var="" sql="" rows="" class="" /&gt;<br>
 * var: 指定变量名称<br>
 * sql: 指定查询SQL语句<br>
 * rows: 可以为整数或者字符串&quot;all&quot;  指定需要获取的记录行数 当行数不为1的时候，设定变量值为list类型<br>
 * type:指定结果集对应的类型  map/bean<br>
 * calss:指定结果对应的类 只有当type为bean时，此配置有效
 * </p>
 */
public class SetValueProcessor implements IQueryProcessor {

	/**
	 * 存储过程调用匹配模式
	 */
	private String callPattern = "\\{(\r|\n|\\s)*(c|C)(a|A)(l|L){2,2}(\r|\n|\\s)+[^\\}]*\\}";
	
	@Override
	public String getName() {
		return "set-value";
	}

	@Override
	public void process(QueryContext cxt, ProcessorInfo info) throws Exception {
		String varName = info.getParam("var");
		if (StringUtil.isNull(varName)) {
			throw new Exception("var参数必须提供");
		}
		
		String sql = info.getParam("sql");
		if (StringUtil.isNull(sql)) {
			throw new Exception("sql参数必需提供");
		}
		sql = sql.trim();
		
		// The type defaults to "map"; "rows" is compared to "all" ignoring case, which gives
		// Integer.MAX_VALUE; otherwise it is parsed with a default of 1.
		final String type = info.getParam("type", "map");
		final Integer row ;
		if ("all".equalsIgnoreCase(info.getParam("rows"))) {
			row = Integer.MAX_VALUE;
		} else {
			row = StringUtil.getInt(info.getParam("rows", "1"));
		}
		final String clz = info.getParam("class");
		
		// This check runs before any SQL executes, so a bean request without a class fails without
		// touching the database.
		if ("bean".equalsIgnoreCase(type) && StringUtil.isNull(clz)) {
			throw new Exception("当type为bean时必需指定class参数");
		}		
		
		Query query = new Query();
		query.setStmt(sql);
		// The select test below uses this resolved SQL, lower-cased only for the comparison; the
		// unmodified text is what executes.
		SqlInfo sqlInfo = cxt.getConfig().getSqlInfo(query, cxt);
		
		String tmpSql = sqlInfo.getSql().trim().toLowerCase();

		// Only a leading "select" counts, in any letter case; a statement starting with "with" or
		// "(" falls through to the call test and then to the update branch.
		if (tmpSql.startsWith("select")) {
			Object result = QueryRunner.queryResultSet(sqlInfo.getSql(),
			sqlInfo.getParams(),new ResultSetHandler<Object>() {
				@Override
				public Object handle(ResultSet rs) throws Exception {
						ResultSetMetaData rsmd = rs.getMetaData();					
						// The map and bean shapes apply only to more than one column; a one-column
						// query of either type reaches the last branch and yields bare values.
						if ("map".equalsIgnoreCase(type)
								&& rsmd.getColumnCount() > 1) {
							// Any value other than 1 produces a list; rows="0" or a negative
							// number gives an empty list, because the count check fails on the
							// first pass.
							if (row != null && row != 1) {
								List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
								int rowCount = 0;
								// rs.next() is evaluated before the limit check, so with rows="2"
								// the loop reads two rows and then stops.
								while (rs.next() && rowCount < row) {
									Map<String, Object> map = new StringHashMap<Object>(
											true);
									
									for (int i = 0; i < rsmd.getColumnCount(); i++) {
										// Keys are lower-cased column names, so two columns with
										// the same name leave only the later value.
										map.put(rsmd.getColumnName(i + 1)
												.toLowerCase(), getSmartValue(
												rs, rsmd, i + 1));
									}
									list.add(map);
									rowCount++;
								}
								return list;
							} else if (rs.next()) {
								Map<String, Object> map = new StringHashMap<Object>(
										true);									
							
									for (int i = 0; i < rsmd.getColumnCount(); i++) {
										map.put(rsmd.getColumnName(i + 1)
												.toLowerCase(), getSmartValue(
												rs, rsmd, i + 1));
									}							

								return map;
							}
							return null;
						} else if ("bean".equalsIgnoreCase(type)
								&& rsmd.getColumnCount() > 1) {
							if (row != null && row != 1) {
								List<Object> list = new ArrayList<Object>();
								// The class is loaded and the converter built once from the
								// metadata, then reused for every row.
								Class c = Class.forName(clz);
								ResultSetBeanConverter converter = new ResultSetBeanConverter(
										rsmd, c);
								int rowCount = 0;
								while (rs.next() && rowCount < row) {
									// Class.newInstance needs an accessible no-argument
									// constructor.
									Object bean = c.newInstance();
									converter.convert(rs, bean);
									list.add(bean);
									rowCount++;
								}
								return list;
							} else if (rs.next()) {
								Class c = Class.forName(clz);								
								Object bean = c.newInstance();
								ResultSetBeanConverter converter = new ResultSetBeanConverter(
										rsmd, c);
								converter.convert(rs, bean);
								return bean;
							}
							return null;
						} else {
							// Reached for one-column queries of any type and for types other than
							// map and bean; for example, rows="2" on a two-column query gives a
							// list of two Object[2], and a one-column query gives a list of bare
							// values.
							if (row != null && row != 1) {
								List<Object> list = new ArrayList<Object>();
								int rowCount = 0;
								while (rs.next() && rowCount < row) {
									Object[] datas = null;
									if(rsmd.getColumnCount()!=1){
										datas=new Object[rsmd.getColumnCount()];
										for (int i = 0; i < rsmd.getColumnCount(); i++) {
											datas[i]=getSmartValue(rs, rsmd, i + 1);											
										}
										list.add(datas);
									}else{
										list.add(getSmartValue(rs, rsmd, 1));
									}									
									rowCount++;
								}
								return list;
							} else if (rs.next()) {
								if(rsmd.getColumnCount()==1){
									return getSmartValue(rs,rsmd,1);	
								}else{
									Object[] datas = new Object[rsmd.getColumnCount()];
									for (int i = 0; i < rsmd.getColumnCount(); i++) {										
										datas[i] = getSmartValue(rs, rsmd, i + 1);
									}
									return datas;
								}								
							}
							return null;
						}
				}
			});
			// The stored value can be null when the query returned no row.
			cxt.getParams().put(varName, result);
		} else if (Pattern.matches(callPattern, sql)) {
			throw new Exception("存储过程或者函数的调用不支持");			
		} else{
			// The affected-row count is stored as an Integer.
			int result = QueryRunner.update(sqlInfo.getSql(),
					sqlInfo.getParams());
			cxt.getParams().put(varName, result);
		}
	
	}
	
	/**
	 * 获取最合适的数据类型对象
	 * 
	 * @param rs
	 * @param rsmd
	 * @param column
	 * @return
	 * @throws Exception
	 */
	private Object getSmartValue(ResultSet rs, ResultSetMetaData rsmd,
			int column) throws Exception {

		// NULL is checked first because getInt and getLong return 0 for SQL NULL, which would hide
		// the difference.
		if (rs.getObject(column) == null) {
			return null;
		}

		// TINYINT and SMALLINT become Integer, while INTEGER becomes Long.
		switch (rsmd.getColumnType(column)) {
		case Types.TINYINT:
		case Types.SMALLINT:
			return rs.getInt(column);
		case Types.INTEGER:
			return rs.getLong(column);
		case Types.CHAR:
		case Types.NVARCHAR:
		case Types.VARCHAR:
			return rs.getString(column);
		case Types.DATE:
			return rs.getDate(column);
		case Types.TIME:
			return rs.getTime(column);
		case Types.TIMESTAMP:
			return rs.getTimestamp(column);
		case Types.CLOB:
			return ClobUtil.readClob(rs.getClob(column));
		case Types.DECIMAL:
		case Types.NUMERIC:
		case Types.FLOAT:
		case Types.DOUBLE:
			// Scale 0 yields a Long and any other scale a Double; for example, NUMERIC(10) holding
			// 42 gives 42L, and NUMERIC(10,2) holding 3.5 gives 3.5.
			if (rsmd.getScale(column) == 0) {
				return rs.getLong(column);
			} else {
				return rs.getDouble(column);
			}
		}
		// Every type not listed above, such as BIT or BLOB, is read as a string.
		return rs.getString(column);
	}

}
