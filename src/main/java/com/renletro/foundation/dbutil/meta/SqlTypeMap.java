/*
 * Maps between JDBC type codes from java.sql.Types, database column type names and Java classes.
 * The static getJavaType(int) turns a Types code into a Java class and is the same for every
 * database. getTypeMap returns a per-database instance for DBMS code 0 (Oracle) or 2 (SQL Server).
 * On that instance, getSqlTypeName turns a Types code into a column type name, and
 * getJavaType(String, int, Integer) goes the other way, from a type name plus length and scale to
 * a Types code. Both instances are built once in static fields and their tables are only read
 * afterwards.
 */
package com.renletro.foundation.dbutil.meta;

import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Title: SqlTypeMap实现java.sql.Types中SQL数据类型类型与java语言类型的映射关系
 * </p>
 */
public abstract class SqlTypeMap {
	/**
	 * Built at class initialisation; the constructor fills the lookup table.
	 */
	private static SqlTypeMap ORACLE_MAP = new OracleSqlTypeMap();

	private static SqlTypeMap SQLSERVER_MAP = new SqlServerSqlTypeMap();

	/**
	 * Any DBMS code other than 0 or 2 throws RuntimeException.
	 */
	public static SqlTypeMap getTypeMap(int dbms) {
		if (dbms == 0) { // Oracle
			return ORACLE_MAP;
		} else if (dbms == 2) { // SQL Server
			return SQLSERVER_MAP;
		} else {
			throw new RuntimeException("框架暂时只支持Oracle的映射关系");
		}
	}

	/**
	 * INTEGER gives Long.class, so int columns widen to Long. NUMERIC gives the abstract
	 * Number.class, and NULL gives null. Unlisted codes such as DECIMAL or BIT fall to
	 * Object.class.
	 */
	public static Class getJavaType(int sqlType) {
		switch (sqlType) {
		case Types.BIGINT:
			return Long.class;
		case Types.BLOB:
			return byte[].class;
		case Types.CHAR:
			return String.class;
		case Types.CLOB:
			return String.class;
		case Types.DATE:
			return Date.class;
		case Types.DOUBLE:
			return Double.class;
		case Types.FLOAT:
			return Float.class;
		case Types.INTEGER:
			return Long.class;
		case Types.LONGVARCHAR:
			return String.class;
		case Types.NCHAR:
			return String.class;
		case Types.NCLOB:
			return String.class;
		case Types.NULL:
			return null;
		case Types.NUMERIC:
			return Number.class;
		case Types.NVARCHAR:
			return String.class;
		case Types.OTHER:
			return Object.class;
		case Types.REAL:
			return Float.class;
		case Types.SMALLINT:
			return Short.class;
		case Types.TIME:
			return Time.class;
		case Types.TIMESTAMP:
			return Timestamp.class;
		case Types.TINYINT:
			return Short.class;
		case Types.VARCHAR:
			return String.class;
		default:
			return Object.class;
		}
	}

	/**
	 * Returns null when the code has no entry in the instance's table.
	 */
	public abstract String getSqlTypeName(int javaType);

	/**
	 * digits is the scale and may be null; dataLen is used only to split integer types by size.
	 */
	public abstract int getJavaType(String sqlType, int dataLen, Integer digits);

	private static class OracleSqlTypeMap extends SqlTypeMap {
		/**
		 * Several codes share one name, so a name does not map back to a single code; e.g. every
		 * numeric code below becomes NUMBER.
		 */
		private Map<Integer, String> java2sqlMap = new HashMap<Integer, String>();

		public OracleSqlTypeMap() {
			initJava2SqlMap();
		}

		private void initJava2SqlMap() {
			java2sqlMap.put(new Integer(Types.CHAR), "CHAR");
			java2sqlMap.put(new Integer(Types.VARCHAR), "VARCHAR2");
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
			// TIME is written as DATE, which getJavaType later reads back as Types.DATE.
			java2sqlMap.put(new Integer(Types.TIME), "DATE");
			java2sqlMap.put(new Integer(Types.TIMESTAMP), "TIMESTAMP");

			java2sqlMap.put(new Integer(Types.BLOB), "BLOB");
			java2sqlMap.put(new Integer(Types.CLOB), "CLOB");
		}

		@Override
		public int getJavaType(String sqlType, int dataLen, Integer digits) {
			// Scale decides first: NUMBER with digits 2 gives DOUBLE. With null or zero digits,
			// dataLen 10 gives BIGINT and dataLen 8 gives INTEGER, because the test is strictly
			// greater than 8.
			if ("NUMBER".equalsIgnoreCase(sqlType)) {
				if ((digits != null) && (digits.intValue() > 0)) {
					return Types.DOUBLE;
				}
				if (dataLen > 8) {
					return Types.BIGINT;
				}
				return Types.INTEGER;
			}

			// The INTEGER name maps to BIGINT, not to Types.INTEGER.
			if ("INTEGER".equalsIgnoreCase(sqlType)) {
				return Types.BIGINT;
			}

			// FLOAT maps to DECIMAL, whereas getSqlTypeName turns DECIMAL into NUMBER.
			if ("FLOAT".equalsIgnoreCase(sqlType)) {
				return Types.DECIMAL;
			}

			if ("CHAR".equalsIgnoreCase(sqlType)) {
				return Types.CHAR;
			}

			if ("VARCHAR2".equalsIgnoreCase(sqlType)) {
				return Types.VARCHAR;
			}

			if ("NVARCHAR2".equalsIgnoreCase(sqlType)) {
				return Types.NVARCHAR;
			}

			if ("LONG".equalsIgnoreCase(sqlType)) {
				return Types.LONGVARCHAR;
			}

			if ("RAW".equalsIgnoreCase(sqlType)) {
				return Types.BINARY;
			}

			// Accepts the name with or without the space.
			if ("LONG RAW".equalsIgnoreCase(sqlType) || "LONGRAW".equalsIgnoreCase(sqlType)) {
				return Types.LONGVARBINARY;
			}

			if ("DATE".equalsIgnoreCase(sqlType)) {
				return Types.DATE;
			}

			if ("TIMESTAMP".equalsIgnoreCase(sqlType)) {
				return Types.TIMESTAMP;
			}

			if ("BLOB".equalsIgnoreCase(sqlType)) {
				return Types.BLOB;
			}

			if ("CLOB".equalsIgnoreCase(sqlType)) {
				return Types.CLOB;
			}

			// Unknown names fall through to OTHER; a null sqlType does too, because
			// equalsIgnoreCase(null) is false.
			return Types.OTHER;
		}

		@Override
		public String getSqlTypeName(int javaType) {
			return java2sqlMap.get(new Integer(javaType));
		}
	}

	public static class SqlServerSqlTypeMap extends SqlTypeMap {
		private Map<Integer, String> java2sqlMap = new HashMap<Integer, String>();

		public SqlServerSqlTypeMap() {
			initJava2SqlMap();
		}

		private void initJava2SqlMap() {
			java2sqlMap.put(new Integer(Types.CHAR), "char");
			java2sqlMap.put(new Integer(Types.VARCHAR), "varchar");
			java2sqlMap.put(new Integer(Types.NVARCHAR), "nvarchar");
			java2sqlMap.put(new Integer(Types.LONGVARCHAR), "text");
			java2sqlMap.put(new Integer(Types.NUMERIC), "numeric");
			java2sqlMap.put(new Integer(Types.DECIMAL), "decimal");

			java2sqlMap.put(new Integer(Types.BIT), "bit");
			java2sqlMap.put(new Integer(Types.TINYINT), "tinyint");
			java2sqlMap.put(new Integer(Types.SMALLINT), "smallint");
			java2sqlMap.put(new Integer(Types.INTEGER), "int");
			java2sqlMap.put(new Integer(Types.BIGINT), "bigint");

			java2sqlMap.put(new Integer(Types.REAL), "real");
			java2sqlMap.put(new Integer(Types.FLOAT), "float");
			// DOUBLE becomes money; LONGVARCHAR and CLOB both become text, and VARBINARY and
			// LONGVARBINARY both become varbinary.
			java2sqlMap.put(new Integer(Types.DOUBLE), "money");

			java2sqlMap.put(new Integer(Types.BINARY), "binary");
			java2sqlMap.put(new Integer(Types.VARBINARY), "varbinary");
			java2sqlMap.put(new Integer(Types.LONGVARBINARY), "varbinary");

			// DATE becomes smalldatetime and TIME becomes datetime; getJavaType reads both names
			// back as Types.DATE.
			java2sqlMap.put(new Integer(Types.DATE), "smalldatetime");
			java2sqlMap.put(new Integer(Types.TIME), "datetime");
			java2sqlMap.put(new Integer(Types.TIMESTAMP), "timestamp");

			java2sqlMap.put(new Integer(Types.BLOB), "image");
			java2sqlMap.put(new Integer(Types.CLOB), "text");
		}

		@Override
		public int getJavaType(String sqlType, int dataLen, Integer digits) {
			// Same thresholds as Oracle NUMBER: digits 4 gives DOUBLE, and dataLen 9 without scale
			// gives BIGINT. "decimal" is matched separately below and gives DECIMAL whatever its
			// scale.
			if ("numeric".equalsIgnoreCase(sqlType)) {
				if ((digits != null) && (digits.intValue() > 0)) {
					return Types.DOUBLE;
				} else {
					if (dataLen > 8) {
						return Types.BIGINT;
					}
					return Types.INTEGER;
				}
			}

			if ("int".equalsIgnoreCase(sqlType)) {
				return Types.INTEGER;
			}

			if ("float".equalsIgnoreCase(sqlType)) {
				return Types.FLOAT;
			}

			if ("char".equalsIgnoreCase(sqlType)) {
				return Types.CHAR;
			}

			if ("varchar".equalsIgnoreCase(sqlType)) {
				return Types.VARCHAR;
			}

			if ("nvarchar".equalsIgnoreCase(sqlType)) {
				return Types.NVARCHAR;
			}

			if ("bigint".equalsIgnoreCase(sqlType)) {
				return Types.BIGINT;
			}

			if ("binary".equalsIgnoreCase(sqlType)) {
				return Types.BINARY;
			}

			if ("bit".equalsIgnoreCase(sqlType)) {
				return Types.BIT;
			}

			if ("datetime".equalsIgnoreCase(sqlType)) {
				return Types.DATE;
			}

			if ("decimal".equalsIgnoreCase(sqlType)) {
				return Types.DECIMAL;
			}

			if ("image".equalsIgnoreCase(sqlType)) {
				return Types.BLOB;
			}

			// money reads back as DOUBLE, matching getSqlTypeName, while smallmoney below gives
			// FLOAT.
			if ("money".equalsIgnoreCase(sqlType)) {
				return Types.DOUBLE;
			}

			if ("nchar".equalsIgnoreCase(sqlType)) {
				return Types.NCHAR;
			}

			if ("ntext".equalsIgnoreCase(sqlType)) {
				return Types.NCLOB;
			}

			if ("real".equalsIgnoreCase(sqlType)) {
				return Types.REAL;
			}

			if ("smalldatetime".equalsIgnoreCase(sqlType)) {
				return Types.DATE;
			}

			if ("smallint".equalsIgnoreCase(sqlType)) {
				return Types.SMALLINT;
			}

			if ("smallmoney".equalsIgnoreCase(sqlType)) {
				return Types.FLOAT;
			}

			if ("text".equalsIgnoreCase(sqlType)) {
				return Types.CLOB;
			}

			if ("timestamp".equalsIgnoreCase(sqlType)) {
				return Types.TIMESTAMP;
			}

			if ("tinyint".equalsIgnoreCase(sqlType)) {
				return Types.TINYINT;
			}

			if ("varbinary".equalsIgnoreCase(sqlType)) {
				return Types.VARBINARY;
			}

			// Names not listed, such as "ntext" variants not matched above or any other type, give
			// OTHER; all comparisons ignore case, so "VARCHAR" matches "varchar".
			return Types.OTHER;
		}

		@Override
		public String getSqlTypeName(int javaType) {
			return java2sqlMap.get(new Integer(javaType));
		}
	}
}
