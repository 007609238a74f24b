/*
 * Maps database column type names to java.sql.Types codes, maps those codes back to type names,
 * and maps raw type codes to Java classes. Callers get the mapping from getTypeMap. They then call
 * getJavaType(String, int, Integer) to turn a column's type name, size and scale into a Types
 * code, and getSqlTypeName to turn a code back into an Oracle name for DDL. The static
 * getJavaType(int) stands alone and needs no instance.
 */
package com.renletro.foundation.dbutil.meta;

import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * SQL数据类型映射
 * 
 * @see java.sql.Types
 */
public abstract class SqlTypeMap {

	/** oracle数据类型映射 */
	private static SqlTypeMap ORACLE_MAP = new OracleSqlTypeMap();

	/**
	 * 获取数据库类型映射
	 * 
	 * @param type 数据库类型（目前只支持ORACLE，即0）
	 * @return 数据库类型映射
	 */
	public static SqlTypeMap getTypeMap(int type) {
		// Only 0 is accepted, and each call returns the same shared Oracle instance; any other
		// value throws a RuntimeException.
		if (type == 0) {
			return ORACLE_MAP;
		} else {
			throw new RuntimeException("框架暂时只支持Oracle的映射关系");
		}
	}

	/**
	 * 获取sql类型对应的java类
	 * 
	 * @param sqlType sql类型
	 * @return java类
	 */
	public static Class getJavaType(int sqlType) {
		// The argument is matched against raw integer codes, and several codes share a class (five
		// of them give String.class). A code not listed returns Object.class, and 0 returns null,
		// so callers must allow for a null class.
		switch (sqlType) {
		case -15:
		case -9:
		case -1:
		case 1:
		case 12:
			return String.class;
		case -6:
			return Short.class;
		case -5:
			return Long.class;
		case 0:
			return null;
		case 2:
			// This case gives the abstract Number.class rather than a concrete numeric class.
			return Number.class;
		case 5:
			return Short.class;
		case 6:
			return Float.class;
		case 8:
			return Double.class;
		case 2005:
			return String.class;
		case 4:
			return Long.class;
		case 7:
			return Float.class;
		case 2004:
			return byte[].class;
		case 91:
			return Date.class;
		case 92:
			return Time.class;
		case 93:
			return Timestamp.class;
		case 2011:
			return String.class;
		default:
			return Object.class;
		}
	}
	
	/**
	 * 获取SQL数据类型对应的java类型
	 * 
	 * @param sqlType sql类型
	 * @param decimalDigits 小数位数
	 * @param columnSize 列长度
	 * @return Java类型
	 */
	public abstract int getJavaType(String sqlType, int columnSize, Integer decimalDigits);
	
	/**
	 * 获取Java类型对应的sql文本类型
	 * 
	 * @param javaType Java类型
	 * @return sql文本类型
	 */
	public abstract String getSqlTypeName(int javaType);

	/**
	 * oracle数据类型映射
	 */
	private static class OracleSqlTypeMap extends SqlTypeMap {

		/** java数据类型映射SQL数据类型 */
		private Map<Integer, String> java2sqlMap = new HashMap<Integer, String>();

		/**
		 * 构造函数
		 */
		public OracleSqlTypeMap() {
			// The map is filled once here. ORACLE_MAP is a static instance, so this map is built
			// once and shared by every caller of getTypeMap(0).
			initJava2SqlMap();
		}

		/**
		 * 初始化java数据类型映射SQL数据类型
		 */
		private void initJava2SqlMap() {
			// Several codes map to the same name, so the mapping cannot be reversed exactly: all
			// numeric codes become "NUMBER". Mapping "NUMBER" back through getJavaType then gives
			// DOUBLE, BIGINT or INTEGER depending on size and scale, not the original code.
			java2sqlMap.put(new Integer(Types.CHAR), "CHAR");
			java2sqlMap.put(new Integer(Types.VARCHAR), "VARCHAR2");

			// nvarchar2
			java2sqlMap.put(new Integer(Types.NVARCHAR), "NVARCHAR2");

			java2sqlMap.put(new Integer(Types.LONGVARCHAR), "LONG");

			java2sqlMap.put(new Integer(Types.NUMERIC), "NUMBER");
			java2sqlMap.put(new Integer(Types.DECIMAL), "NUMBER");
			java2sqlMap.put(new Integer(Types.BIT), "NUMBER");

			java2sqlMap.put(new Integer(Types.TINYINT), "NUMBER");
			java2sqlMap.put(new Integer(Types.SMALLINT), "NUMBER");
			java2sqlMap.put(new Integer(Types.INTEGER), "NUMBER");
			java2sqlMap.put(new Integer(Types.BIGINT), "NUMBER");

			java2sqlMap.put(new Integer(Types.REAL), "NUMBER");
			java2sqlMap.put(new Integer(Types.FLOAT), "NUMBER");
			java2sqlMap.put(new Integer(Types.DOUBLE), "NUMBER");

			java2sqlMap.put(new Integer(Types.BINARY), "RAW");
			java2sqlMap.put(new Integer(Types.VARBINARY), "RAW");
			java2sqlMap.put(new Integer(Types.LONGVARBINARY), "LONG RAW");

			java2sqlMap.put(new Integer(Types.DATE), "DATE");
			// TIME is written as DATE, so a TIME column read back through getJavaType("DATE", ...)
			// becomes Types.DATE.
			java2sqlMap.put(new Integer(Types.TIME), "DATE");
			java2sqlMap.put(new Integer(Types.TIMESTAMP), "TIMESTAMP");
			
			java2sqlMap.put(new Integer(Types.BLOB), "BLOB");
			java2sqlMap.put(new Integer(Types.CLOB), "CLOB");
		}

		/**
		 * @see com.renletro.foundation.dbutil.meta.SqlTypeMap#getSqlTypeName(int)
		 */
		@Override
		public String getSqlTypeName(int javaType) {
			// Codes never put into the map return null, for example Types.NCHAR or the Types.OTHER
			// that getJavaType gives for unknown names.
			return java2sqlMap.get(new Integer(javaType));
		}

		/**
		 * @see com.renletro.foundation.dbutil.meta.SqlTypeMap#getJavaType(java.lang.String, int, java.lang.Integer)
		 */
		@Override
		public int getJavaType(String sqlType, int columnSize, Integer decimalDigits) {
			// NUMBER with a null or non-zero scale becomes DOUBLE. With a zero scale, the
			// size decides. For example, NUMBER(10,0) gives BIGINT, NUMBER(5,0) gives INTEGER, and
			// NUMBER(10,2) gives DOUBLE.
			if ("NUMBER".equalsIgnoreCase(sqlType)) {
				// The null check runs first, so decimalDigits is unboxed only when it is non-null.
				// The size limit is strict: NUMBER(8,0) gives INTEGER and NUMBER(9,0) gives
				// BIGINT.
				if (decimalDigits == null || decimalDigits != 0) {
					return Types.DOUBLE;
				} else if (columnSize > 8) {
					return Types.BIGINT;
				} else {
					return Types.INTEGER;
				}
			} else if ("INTEGER".equalsIgnoreCase(sqlType)) {
				// The names "INTEGER" and "FLOAT" map to wider or different codes (BIGINT and
				// DECIMAL), not to Types.INTEGER and Types.FLOAT.
				return Types.BIGINT;
			} else if ("FLOAT".equalsIgnoreCase(sqlType)) {
				return Types.DECIMAL;
			} else if ("CHAR".equalsIgnoreCase(sqlType)) {
				return Types.CHAR;
			} else if ("VARCHAR2".equalsIgnoreCase(sqlType)) {
				return Types.VARCHAR;
			} else if ("NVARCHAR2".equalsIgnoreCase(sqlType)) {
				return Types.NVARCHAR;
			} else if ("LONG".equalsIgnoreCase(sqlType)) {
				return Types.LONGVARCHAR;
			} else if ("RAW".equalsIgnoreCase(sqlType)) {
				return Types.BINARY;
			} else if ("LONG RAW".equalsIgnoreCase(sqlType) || "LONGRAW".equalsIgnoreCase(sqlType)) {
				return Types.LONGVARBINARY;
			} else if ("DATE".equalsIgnoreCase(sqlType)) {
				return Types.DATE;
			} else if ("TIMESTAMP".equalsIgnoreCase(sqlType)) {
				return Types.TIMESTAMP;
			} else if ("BLOB".equalsIgnoreCase(sqlType)) {
				return Types.BLOB;
			} else if ("CLOB".equalsIgnoreCase(sqlType)) {
				return Types.CLOB;
			} else {
				// Every comparison ignores case. A null or unknown name matches no branch and
				// gives Types.OTHER.
				return Types.OTHER;
			}
		}
	}
}
