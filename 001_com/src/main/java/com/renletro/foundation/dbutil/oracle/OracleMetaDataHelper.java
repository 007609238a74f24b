/*
 * Reads table, column and primary-key metadata for the current Oracle schema from the USER_TABLES,
 * USER_TAB_COLUMNS, USER_COL_COMMENTS and USER_CONS_COLUMNS views, filling TableInfo, ColumnInfo
 * and PrimaryKeyInfo beans through ResultSetBeanConverter. A single table takes one query for its
 * row, one for its columns and one for its key columns. Loading every table uses three schema-wide
 * queries that must run in that order, because the column and key handlers attach their results to
 * TableInfo entries that the first query put into the shared map.
 */
package com.renletro.foundation.dbutil.oracle;

import com.alibaba.fastjson.JSON;
import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.ResultSetBeanConverter;
import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.dbutil.meta.ColumnInfo;
import com.renletro.foundation.dbutil.meta.PrimaryKeyInfo;
import com.renletro.foundation.dbutil.meta.SqlTypeMap;
import com.renletro.foundation.dbutil.meta.TableInfo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.FastHashMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OracleMetaDataHelper {
	private Log log = LogFactory.getLog(OracleMetaDataHelper.class);
	
	/* *******************SQL语句******************************* */
	public final String GET_TABLE_SQL   		= "SELECT * FROM USER_TABLES WHERE 1=1";
	/**
	 * The aliases match properties read back through getters such as getColumn_Size and
	 * getDecimal_Digits. A null DATA_SCALE becomes 0, and NULLABLE 'Y' becomes YES while any other
	 * value becomes NO. Callers append their own AND clause or ORDER BY.
	 */
	public final String GET_COLUMN_SQL  		= "SELECT a.COLUMN_NAME AS column_Name, "
			+ "      a.DATA_TYPE      AS type_Name, "
			+ "      a.DATA_LENGTH    AS column_Size, "
			+ "      (CASE WHEN a.DATA_SCALE IS NULL THEN 0 ELSE a.DATA_SCALE END)     AS decimal_Digits, "
			+ "      (CASE WHEN a.NULLABLE='Y' THEN 'YES' ELSE 'NO' END)       AS is_NullAble, "
			+ "      b.COMMENTS       AS remarks, "
			+ "      b.TABLE_NAME     AS TABLE_NAME  FROM USER_TAB_COLUMNS a, USER_COL_COMMENTS b WHERE a.COLUMN_NAME = b.COLUMN_NAME" 
			+ "   AND a.TABLE_NAME = b.TABLE_NAME";

	/**
	 * Has no constraint-type filter of its own; both callers add a subquery on USER_CONSTRAINTS
	 * with CONSTRAINT_TYPE = 'P', so only primary-key columns come back.
	 */
	public final String GET_PRIMARYKEY_SQL  	= "SELECT OWNER AS OWNER, CONSTRAINT_NAME AS pk_Name, TABLE_NAME AS table_Name, "
			+ "COLUMN_NAME AS column_Name, POSITION AS key_Seq "
			+ "FROM USER_CONS_COLUMNS WHERE 1=1";
	/* ********************************************************* */
	
	
	
	public TableInfo getTableInfo(String tableName) throws Exception{
		return getTableInfo(null,tableName);
	}
	
	/**
	 * 获取指定的表结构信息
	 */
	public TableInfo getTableInfo(Connection con,String tableName) throws Exception{
		TableInfo table = QueryRunner.queryBean(con,GET_TABLE_SQL + " AND TABLE_NAME=?",new Object[]{tableName},TableInfo.class);
		// If no USER_TABLES row matches, null is returned and the column and key queries are
		// skipped.
		if(table == null) return table;
		// Both follow-up queries filter by the table name stored in the loaded bean, not by the
		// argument.
		table.setColumns(getColumns(con,table));
		table.setPrimaryKeys(getPrimaryKeys(con,table));
		return table;
	}
	
	/**
	 * 加载所有表结构信息
	 * @param infos 必须保证是一个可以允许键大小写的Map，否则程序获取的时候可能会失败
	 * @return map的键为表名的大写,方便比对
	 */
	public Map<String,TableInfo> loadAllTableInfo(Connection con,Map<String,TableInfo> infos) throws Exception{
		// A null map is replaced by a commons-collections FastHashMap; the caller gets back
		// whichever map was filled.
		if(infos == null) infos = new FastHashMap();
		loadAllTableInfoIn(con,infos);
		return infos;
	}
	
	@SuppressWarnings("unchecked")
	private void loadAllTableInfoIn(Connection con,final Map<String,TableInfo> tables) throws Exception{
		// Fills the map keyed by upper-cased table name, which the two later handlers use for
		// their lookups.
		QueryRunner.queryResultSet(con, GET_TABLE_SQL, new ResultSetHandler(){

			public Object handle(ResultSet rs) throws Exception {
				ResultSetMetaData rsmd = rs.getMetaData();
				ResultSetBeanConverter<TableInfo> converter = new ResultSetBeanConverter(rsmd,TableInfo.class); 
				while(rs.next()){
					TableInfo info = new TableInfo();
					converter.convert(rs, info); 
					tables.put(info.getTable_Name().toUpperCase(), info);
				}
				return null;
			} 
			
		});
		//对所有表进行列加载			
		
		QueryRunner.queryResultSet(con,GET_COLUMN_SQL + " ORDER BY a.TABLE_NAME ASC",new ResultSetHandler(){
			public Object handle(ResultSet rs) throws Exception {
				ResultSetBeanConverter<ColumnInfo> converter = new ResultSetBeanConverter(rs.getMetaData(),ColumnInfo.class);
				List<ColumnInfo> cols = new ArrayList<ColumnInfo>();
				SqlTypeMap typeMap = SqlTypeMap.getTypeMap(DBManager.getDBMS());
				String lastTableName = null;					//上次对比的表名
				// Rows arrive sorted by table name, so one table's columns are contiguous; they
				// are buffered in cols and flushed when the name changes. Example: rows A.c1,
				// A.c2, B.c1 flush [c1, c2] to A on reaching B.c1, and the final [c1] goes to B
				// after the loop.
				while(rs.next()){
					ColumnInfo col = new ColumnInfo();
					converter.convert(rs, col);
					col.setData_Type(typeMap.getJavaType(col.getType_Name(), col.getColumn_Size(), col.getDecimal_Digits()));
					// On the first row lastTableName is null, so the name test passes but the
					// empty buffer stops a flush; lastTableName is kept upper-cased to match the
					// map keys.
					if(((!col.getTable_Name().equalsIgnoreCase(lastTableName)) && cols.size() > 0) ){		//找到了新的表名
						TableInfo table = tables.get(lastTableName);
						if(table != null){
							table.setColumns(cols.toArray(new ColumnInfo[cols.size()]));
						}
						// setColumns received a new array from toArray, so clearing the list
						// leaves that array intact.
						cols.clear();			//清除上次存放的键
					}	
					cols.add(col);
					lastTableName = col.getTable_Name().toUpperCase();
				}
				// Without this step the last table in sort order would never receive its columns.
				if(cols.size() > 0){			//最后一个表的列
					TableInfo table = tables.get(lastTableName);
					if(table != null){
						table.setColumns(cols.toArray(new ColumnInfo[cols.size()]));
					}
				}
				return null;
			} 
		});
		
		//对所有表进行主键加载 
		
		QueryRunner.queryResultSet(con,GET_PRIMARYKEY_SQL + " AND CONSTRAINT_NAME IN (SELECT CONSTRAINT_NAME FROM USER_CONSTRAINTS WHERE CONSTRAINT_TYPE = 'P') ORDER BY TABLE_NAME ASC",new ResultSetHandler(){
			public Object handle(ResultSet rs) throws Exception {
				ResultSetBeanConverter<PrimaryKeyInfo> converter = new ResultSetBeanConverter(rs.getMetaData(),PrimaryKeyInfo.class);
				List<PrimaryKeyInfo> keys = new ArrayList<PrimaryKeyInfo>();
				String lastTableName = null;					//上次对比的表名
				// Same grouping as the column pass; a table with no primary key gets no
				// setPrimaryKeys call here.
				while(rs.next()){
					PrimaryKeyInfo key = new PrimaryKeyInfo();
					converter.convert(rs, key); 
					if(((!key.getTable_Name().equalsIgnoreCase(lastTableName)) && keys.size() > 0) ){		//找到了新的表名
						TableInfo table = tables.get(lastTableName);
						if(table != null){
							table.setPrimaryKeys(keys.toArray(new PrimaryKeyInfo[keys.size()]));
						}
						keys.clear();			//清除上次存放的键
					}	
					keys.add(key);
					lastTableName = key.getTable_Name().toUpperCase();
				}
				if(keys.size() > 0){			//最后一个表的主键
					TableInfo table = tables.get(lastTableName);
					if(table != null){
						table.setPrimaryKeys(keys.toArray(new PrimaryKeyInfo[keys.size()]));
					}
				}
				return null;
			} 
		});

	}
	
	
	
	
	private ColumnInfo[] getColumns(Connection con,TableInfo table) throws Exception{ 
		return QueryRunner.queryResultSet(con, GET_COLUMN_SQL + " AND a.TABLE_NAME = ?", new Object[]{table.getTable_Name()},new ResultSetHandler<ColumnInfo[]>(){ 
			public ColumnInfo[] handle(ResultSet rs) throws Exception {
				ResultSetMetaData rsmd = rs.getMetaData();
				ResultSetBeanConverter<ColumnInfo> converter = new ResultSetBeanConverter<ColumnInfo>(rsmd,ColumnInfo.class);
				List<ColumnInfo> cols = new ArrayList<ColumnInfo>();
				SqlTypeMap typeMap = SqlTypeMap.getTypeMap(DBManager.getDBMS());
				while(rs.next()){
					ColumnInfo col = new ColumnInfo();
					converter.convert(rs, col);
					col.setData_Type(typeMap.getJavaType(col.getType_Name(), col.getColumn_Size(), col.getDecimal_Digits()));
					cols.add(col);
				}
				return cols.toArray(new ColumnInfo[cols.size()]);
			} 
		});
	}
	
	private PrimaryKeyInfo[] getPrimaryKeys(Connection con,TableInfo table) throws Exception{
		// The subquery picks the named table's primary-key constraint; a table without one yields
		// no rows and so an empty array.
		return QueryRunner.queryResultSet(con,GET_PRIMARYKEY_SQL+" AND CONSTRAINT_NAME = (SELECT CONSTRAINT_NAME FROM USER_CONSTRAINTS WHERE TABLE_NAME = ? AND CONSTRAINT_TYPE = 'P')",new Object[]{table.getTable_Name()},new ResultSetHandler<PrimaryKeyInfo[]>(){
			public PrimaryKeyInfo[] handle(ResultSet rs)
					throws Exception {
				ResultSetMetaData rsmd = rs.getMetaData();
				ResultSetBeanConverter<PrimaryKeyInfo> converter = new ResultSetBeanConverter<PrimaryKeyInfo>(rsmd,PrimaryKeyInfo.class);
				List<PrimaryKeyInfo> cols = new ArrayList<PrimaryKeyInfo>(); 
				while(rs.next()){
					PrimaryKeyInfo col = new PrimaryKeyInfo();
					converter.convert(rs, col); 
					cols.add(col);
				}
				return cols.toArray(new PrimaryKeyInfo[cols.size()]);
			}
		});
	}
	
	/**
	 * Loads every table with a null connection and prints the map as JSON through fastjson.
	 */
	public static void main(String[] args) throws Exception{
		Map<String,TableInfo> tables = new OracleMetaDataHelper().loadAllTableInfo(null, null);
		System.out.println(JSON.toJSONString(tables));
	}
 

}
