package com.renletro.rdcp.helper.db;

import com.renletro.foundation.utils.ResourceConfig;

import java.util.List;

/**
 * Static facade that forwards every call to one IDBHelper. That helper is chosen once, when the
 * class loads.
 */
public class DBHelper {
	private static IDBHelper helper = null;
	
	static {
		ResourceConfig rc = ResourceConfig.getConfig("jdbc.properties");
		// Reads the dbms key from jdbc.properties and falls back to "oracle" when it is absent.
		String dbms = rc.getConfig("dbms", "oracle");
		
		// The match is exact and case-sensitive. Any other value, including "Oracle", leaves
		// helper null, and every method below then fails with NullPointerException.
		if(dbms.equals("oracle")) {
			helper = new OracleDBHelper();
		}
	}
	
	/**
	 * 获取表结构
	 * @param tableName 表名
	 * @return
	 * @throws Exception
	 */
	public static TableBean getTable(String tableName) throws Exception {
		// Each method here adds no checks of its own. Results and nulls come straight from the
		// chosen helper.
		return helper.getTable(tableName);
	}
	/**
	 * 获取所有表
	 * @return
	 * @throws Exception
	 */
	public static List<TableBean> getTables() throws Exception {
		return helper.getTables();
	}
	/**
	 * 按名称获取表
	 * @param tableName
	 * @return
	 * @throws Exception
	 */
	public static List<TableBean> getTables(String tableName) throws Exception {
		return helper.getTables(tableName);
	}
	
	/**
	 * 获取表中的主键字段
	 * @param tableName
	 * @return 没有主键，返回空数组，不会为null
	 * @throws Exception
	 */
	public static List<ColumnBean> getPrimaryColumns(String tableName) throws Exception {
		// With OracleDBHelper a new list is always built, so a table without primary-key columns
		// gives an empty list, never null.
		return helper.getPrimaryColumns(tableName);
	}
	
	/**
	 * 获取表中的非空字段
	 * @param tableName
	 * @return 所有字段都可空，返回空数组，不会为null
	 * @throws Exception
	 */
	public static List<ColumnBean> getRequiredColumns(String tableName) throws Exception {
		// With OracleDBHelper a table whose columns are all nullable gives an empty list, never
		// null.
		return helper.getRequiredColumns(tableName);
	}
	
	/**
	 * 获取指定表的所有字段
	 * @param tableName
	 * @return
	 * @throws Exception
	 */
	public static List<ColumnBean> getAllColumns(String tableName) throws Exception {
		return helper.getAllColumns(tableName);
	}
	
	/**
	 * 获取指定表的所有字段
	 * @param tableName
	 * @return
	 * @throws Exception
	 */
	public static List<ColumnBean> getColumns(String tableName) throws Exception {
		return helper.getColumns(tableName);
	} 
	
	/**
	 * 获取指定表的指定字段
	 * @param tableName  表
	 * @param cols  指定字段名称的数组
	 * @return
	 * @throws Exception
	 */
	public static List<ColumnBean> getColumns(String tableName,String[] cols) throws Exception {
		// With OracleDBHelper the result follows the table's column order rather than the order of
		// cols.
		return helper.getColumns(tableName,cols);
	}
	
	/**
	 * 生成插入语句
	 * @param tableName
	 * @return
	 * @throws Exception
	 */
	public static String genInsertSql(String tableName) throws Exception {
		return helper.genInsertSql(tableName);
	}
	
	/**
	 * 生成插入语句
	 * @param tableName
	 * @param cols
	 * @return
	 * @throws Exception
	 */
	public static String genInsertSql(String tableName,List<ColumnBean> cols) throws Exception {
		return helper.genInsertSql(tableName,cols);
	}
	
	/**
	 * 生成插入语句
	 * @param tableName
	 * @return
	 * @throws Exception
	 */
	public static String genRequiredInsertSql(String tableName) throws Exception {
		return helper.genRequiredInsertSql(tableName);
	}
	
	/**
	 * 生成删除语句
	 * @param tableName 表名
	 * @return
	 * @throws Exception
	 */
	public static String genDeleteSql(String tableName) throws Exception {
		return helper.genDeleteSql(tableName);
	}
	
	/**
	 * 生成删除语句
	 * @param tableName
	 * @param alias
	 * @return
	 * @throws Exception
	 */
	public static String genDeleteSql(String tableName,String alias) throws Exception {
		return helper.genDeleteSql(tableName, alias);
	}
	
	/**
	 * 使用指定字段，生成删除语句
	 * @param tableName
	 * @param tableAlias
	 * @param cols
	 * @return
	 * @throws Exception
	 */
	public static String genDeleteSql(String tableName,String tableAlias,List<ColumnBean> cols) throws Exception {
		return helper.genDeleteSql(tableName, tableAlias, cols);
	}
	
	/**
	 * 生成更新语句
	 * @param tableName 表名
	 * @return
	 * @throws Exception
	 */
	public static String genUpdateSql(String tableName) throws Exception {
		return helper.genUpdateSql(tableName);
	}
	
	/**
	 * 生成更新语句
	 * @param tableName
	 * @param alias
	 * @return
	 * @throws Exception
	 */
	public static String genUpdateSql(String tableName,String alias) throws Exception {
		return helper.genUpdateSql(tableName, alias);
	}
	
	/**
	 * 使用指定的字段，生成更新语句
	 * @param tableName
	 * @param tableAlias
	 * @param cols
	 * @return
	 * @throws Exception
	 */
	public static String genUpdateSql(String tableName,String tableAlias,List<ColumnBean> cols) throws Exception {
		return helper.genUpdateSql(tableName, tableAlias, cols);
	}
	
	/**
	 * 生成查询所有字段的语句
	 * @param tableName 表名
	 * @return
	 * @throws Exception
	 */
	public static String genSelectSql(String tableName) throws Exception {
		return helper.genSelectSql(tableName);
	}
	
	/**
	 * 使用指定的表别名，生成查询所有字段的语句
	 * @param tableName
	 * @param alias
	 * @return
	 * @throws Exception
	 */
	public static String genSelectSql(String tableName,String alias) throws Exception {
		return helper.genSelectSql(tableName, alias);
	}
	
	/**
	 * 指定字段，生成查询语句
	 * @param tableName
	 * @param tableAlias
	 * @param cols
	 * @return
	 * @throws Exception
	 */
	public static String genSelectSql(String tableName,String tableAlias,List<ColumnBean> cols) throws Exception {
		return helper.genSelectSql(tableName, tableAlias, cols);
	}
	
	/**
	 * 格式化SQL
	 * @param sql 源SQL
	 * @return
	 * @throws Exception
	 */
	public static String formatSql(String sql) throws Exception {
		return helper.formatSql(sql);
	}
	
	/**
	 * Needs a working database connection. Lists every table, then prints each generated statement
	 * for SYS_P_USER, formatted.
	 */
	public static void main(String[] args) throws Exception {
		List<TableBean> tbls = getTables();
		
		for(TableBean tbl : tbls) {
			System.out.println(tbl.getName());
		}
		
		System.out.println("-----------插入语句(所有)-----------");
		System.out.println(formatSql(genInsertSql("SYS_P_USER")));
		
		System.out.println("-----------插入语句(必要)-----------");
		System.out.println(formatSql(genRequiredInsertSql("SYS_P_USER")));
		
		System.out.println("-----------删除语句-----------");
		System.out.println(formatSql(genDeleteSql("SYS_P_USER")));

		System.out.println("-----------更新语句-----------");
		System.out.println(formatSql(genUpdateSql("SYS_P_USER")));
		
		System.out.println("-----------查询语句-----------");
		System.out.println(formatSql(genSelectSql("SYS_P_USER")));
	}
	
}
