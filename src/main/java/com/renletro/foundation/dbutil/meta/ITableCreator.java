package com.renletro.foundation.dbutil.meta;

import java.sql.Connection;

/**
 * 创建表接口
 * 
 */
public interface ITableCreator {
	
	/**
	 * Builds the CREATE TABLE text for table. TableUpdateLogger only calls createTable.
	 */
	public String getCreateTableSql(Connection con, TableInfo table);
	
	/**
	 * 根据tableInfo表结构创建一张新表
	 * @param con
	 * @param table 类TableInfo描述的表结构
	 * @throws Exception
	 */
	void createTable(Connection con, TableInfo table) throws Exception;
	
	/**
	 * 实现在一个事务中执行多个语句:ADD ,MODIFY, DROP TABLE语句，可以在字段名时加上ADD,MODIFY或DROP前缀
	 * @param con
	 * @param table
	 * @param addColumns
	 * @param modifyColumns
	 * @param dropColumns
	 * @throws Exception
	 */
	void alterTable(Connection con, TableInfo table, String[] addColumns ,String[] modifyColumns,String[] dropColumns) throws Exception;
	
	/**
	 * 实现在一个事务中执行多个语句:ADD ,MODIFY, DROP TABLE语句，可以在字段名时加上ADD,MODIFY或DROP前缀
	 * @param con
	 * @param table
	 * @param addColumns
	 * @param modifyColumns
	 * @param dropColumns
	 * @throws Exception
	 */
	void alterTable(Connection con, TableInfo table, ColumnInfo[] addColumns ,ColumnInfo[] modifyColumns,ColumnInfo[] dropColumns) throws Exception;
	
	/**
	 * Changes one column of an existing table. modifyColumn receives the old definition as well as
	 * the new one.
	 */
	void modifyColumn(Connection con, TableInfo table, ColumnInfo oldColumn, ColumnInfo column) throws Exception;
	void addColumn(Connection con, TableInfo table, ColumnInfo column) throws Exception;
	void dropColumn(Connection con, TableInfo table, ColumnInfo column) throws Exception;
	
}
