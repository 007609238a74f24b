package com.renletro.rdcp.helper.db;

import java.util.List;

/**
 * 
 * 数据库助手的功能接口
 */
public interface IDBHelper {
	/**
	 * 获取表结构
	 * @param tableName 表名
	 * @return
	 * @throws Exception
	 */
	public TableBean getTable(String tableName) throws Exception;
	
	/**
	 * 获取所有表
	 * @return
	 * @throws Exception
	 */
	public List<TableBean> getTables() throws Exception ;
	
	/**
	 * 按名称获取表
	 * @param tableName
	 * @return
	 * @throws Exception
	 */
	public List<TableBean> getTables(String tableName) throws Exception;
	
	/**
	 * 获取表中的主键字段
	 * @param tableName
	 * @return
	 * @throws Exception
	 */
	public List<ColumnBean> getPrimaryColumns(String tableName) throws Exception;
	
	/**
	 * 获取表中的非空字段
	 * @param tableName
	 * @return
	 * @throws Exception
	 */
	public List<ColumnBean> getRequiredColumns(String tableName) throws Exception;
	
	/**
	 * 获取指定表的所有字段
	 * @param tableName
	 * @return
	 * @throws Exception
	 */
	public List<ColumnBean> getAllColumns(String tableName) throws Exception;
	
	/**
	 * 获取指定表的所有字段
	 * @param tableName
	 * @return
	 * @throws Exception
	 */
	public List<ColumnBean> getColumns(String tableName) throws Exception;
	
	/**
	 * 获取指定表的指定字段
	 * @param tableName  表
	 * @param cols  指定字段名称的数组
	 * @return
	 * @throws Exception
	 */
	public List<ColumnBean> getColumns(String tableName,String[] cols) throws Exception;
	
	/**
	 * 生成插入语句
	 * @param tableName
	 * @return
	 * @throws Exception
	 */
	public String genInsertSql(String tableName) throws Exception;
	
	/**
	 * 生成插入语句
	 * @param tableName
	 * @param cols
	 * @return
	 * @throws Exception
	 */
	public String genInsertSql(String tableName,List<ColumnBean> cols) throws Exception;
	
	/**
	 * 生成插入语句
	 * @param tableName
	 * @return
	 * @throws Exception
	 */
	public String genRequiredInsertSql(String tableName) throws Exception;
	
	/**
	 * 生成删除语句
	 * @param tableName 表名
	 * @return
	 * @throws Exception
	 */
	public String genDeleteSql(String tableName) throws Exception;
	
	/**
	 * 生成删除语句
	 * @param tableName
	 * @param alias
	 * @return
	 * @throws Exception
	 */
	public String genDeleteSql(String tableName,String alias) throws Exception;
	
	/**
	 * 使用指定字段，生成删除语句
	 * @param tableName
	 * @param tableAlias
	 * @param cols
	 * @return
	 * @throws Exception
	 */
	public String genDeleteSql(String tableName,String tableAlias,List<ColumnBean> cols) throws Exception;
	
	/**
	 * 生成更新语句
	 * @param tableName 表名
	 * @return
	 * @throws Exception
	 */
	public String genUpdateSql(String tableName) throws Exception;
	
	/**
	 * 生成更新语句
	 * @param tableName
	 * @param alias
	 * @return
	 * @throws Exception
	 */
	public String genUpdateSql(String tableName,String alias) throws Exception;
	
	/**
	 * 使用指定的字段，生成更新语句
	 * @param tableName
	 * @param tableAlias
	 * @param cols
	 * @return
	 * @throws Exception
	 */
	public String genUpdateSql(String tableName,String tableAlias,List<ColumnBean> cols) throws Exception;
	
	/**
	 * 生成查询所有字段的语句
	 * @param tableName 表名
	 * @return
	 * @throws Exception
	 */
	public String genSelectSql(String tableName) throws Exception;
	
	/**
	 * 使用指定的表别名，生成查询所有字段的语句
	 * @param tableName
	 * @param alias
	 * @return
	 * @throws Exception
	 */
	public String genSelectSql(String tableName,String alias) throws Exception;
	
	/**
	 * 指定字段，生成查询语句
	 * @param tableName
	 * @param tableAlias
	 * @param cols
	 * @return
	 * @throws Exception
	 */
	public String genSelectSql(String tableName,String tableAlias,List<ColumnBean> cols) throws Exception;
	
	/**
	 * 格式化SQL
	 * @param sql 源SQL
	 * @return
	 * @throws Exception
	 */
	public String formatSql(String sql) throws Exception;
}
