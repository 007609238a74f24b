package com.renletro.foundation.dbutil.meta;

import java.io.Serializable;

/**
 * <p>标题: 表主键信息</p>
 * Field names follow the column labels of DatabaseMetaData.getPrimaryKeys (TABLE_CAT to
 * table_Cat and so on), so ResultSetBeanConverter can fill instances from those rows.
 */
public class PrimaryKeyInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String table_Cat;
	private String table_Schem;
	private String table_Name;
	/**
	 * 主键字段名
	 */
	private String column_Name;
	/**
	 * 字段在主键中的序号，从1开始
	 */
	private int key_Seq;
	/**
	 * 主键约束名
	 */
	private String pk_Name;

	public String getTable_Cat() {
		return table_Cat;
	}

	public void setTable_Cat(String table_Cat) {
		this.table_Cat = table_Cat;
	}

	public String getTable_Schem() {
		return table_Schem;
	}

	public void setTable_Schem(String table_Schem) {
		this.table_Schem = table_Schem;
	}

	public String getTable_Name() {
		return table_Name;
	}

	public void setTable_Name(String table_Name) {
		this.table_Name = table_Name;
	}

	public String getColumn_Name() {
		return column_Name;
	}

	public void setColumn_Name(String column_Name) {
		this.column_Name = column_Name;
	}

	public int getKey_Seq() {
		return key_Seq;
	}

	public void setKey_Seq(int key_Seq) {
		this.key_Seq = key_Seq;
	}

	public String getPk_Name() {
		return pk_Name;
	}

	public void setPk_Name(String pk_Name) {
		this.pk_Name = pk_Name;
	}
}
