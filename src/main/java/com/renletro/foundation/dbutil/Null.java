/*
 * Typed null marker that carries a java.sql.Types code, so a null parameter keeps its SQL type.
 */
package com.renletro.foundation.dbutil;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

/**
 * 需要作为空数据插入表时，通过此类创建空数据库字段<br>
 * 此类提供的方法参考java.sql.Types，如果需要创建字段感为字符串，请使用”Null.get(java.sql.Types.VARCHAR)“<br>
 * 这里不提供对应类型的创建方法，为的是保持原始sql类型不丢失。否则如果需要构建“Null.get(Types.Integer, Types.BLOB).....”
 * 等形式，这样方法会耦合。<br>
 * 此类的好处：插入空数据时，由于空数据具有null值，而体现不出空数据库在存储时的数据差异，使用Null，能清晰的看出null字段对应原始数据类型
 */
public final class Null {
	private int sqlType = -1;

	private Null(int type) {
		this.sqlType = type;
	}

	public int getSqlType() {
		return sqlType;
	}

	public void setSqlType(int sqlType) {
		this.sqlType = sqlType;
	}

	public static Null get(int sqlType) {
		return new Null(sqlType);
	}

	public static Object getTimestamp(Date date) {
		// A Date becomes a Timestamp, while null becomes a Null tagged Types.TIMESTAMP.
		return date == null ? Null.get(Types.TIMESTAMP) : new Timestamp(date.getTime());
	}

	public static Object getVarchar(String str) {
		// A string is passed through unchanged; only null is replaced, by a Null tagged
		// Types.VARCHAR.
		return str == null ? Null.get(Types.VARCHAR) : str;
	}
}
