package com.renletro.foundation.dbutil.oracle;

import com.renletro.foundation.dbutil.QueryRunner;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * oracle数据库相关辅助类
 */
public class OracleHelper { 
	private static Log log = LogFactory.getLog(OracleHelper.class); 
	
	private static final String T_VARCHAR = "T_VARCHAR"; 
	/** 
	 * 获取序列下一个值，序列不存在时先创建序列
	 * @param SeqName 序列名称
	 * @return 序列值
	 * @throws Exception 如果序列创建失败，或者其他数据库相关的错误抛出异常
	 */
	public static long getSequnceNext(String SeqName) throws Exception{
		try { 
			// Sequence names cannot be bind parameters, so the name goes straight into the SQL
			// text.
			String sql = new StringBuilder("SELECT ").append(SeqName).append(".NEXTVAL FROM DUAL").toString();
			return QueryRunner.queryResultSet(sql,QueryRunner.LONG_RESULT_HANDLER);
		} catch (Exception e) { //可能序列不存在
			// Any failure of the select is taken to mean the sequence is missing. It is created,
			// then the select is tried again. If creation throws, the first exception propagates
			// with the creation failure attached to it.
			try { // 创建序列,名称为指定的序列名
				createSequence(SeqName); 
				return getSequnceNext(SeqName);
			} catch (Exception e1) {
				e.addSuppressed(e1);
				throw e;
			} 
		}
	}
	
	/**
	 * 创建序列
	 * @param seqName 序列名称
	 */
	private static void createSequence(String seqName) throws Exception{
		String sql = new StringBuilder("CREATE SEQUENCE ")
							.append(seqName).append(" START WITH 1")
							.append(" INCREMENT BY 1")		//增长量为1
							.append(" MINVALUE 1")			//最小值1
							.append(" NOCACHE")				//不缓存值
							.append(" NOCYCLE")				//不循环
							.append(" NOORDER ").toString();						//不作排序控制
		QueryRunner.update(sql);
	}
	
	/**
	 * 参数传递多个字符串类型，可以使用SQL数组进行传递
	 */
	public static void setArray(int index,PreparedStatement stmt,String[] param) throws SQLException{
		Connection con = stmt.getConnection();
		// The descriptor is looked up by the type name T_VARCHAR on this statement's connection,
		// so that collection type must exist for the connected user.
		ArrayDescriptor varchar2Desc = ArrayDescriptor.createDescriptor(T_VARCHAR,con); 
		ARRAY vArray = new ARRAY(varchar2Desc,con,param);
		stmt.setArray(index, vArray);
	}
	
}
