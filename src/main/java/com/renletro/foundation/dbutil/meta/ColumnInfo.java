/*
 * Holds one table column's metadata as a plain serializable bean. Its property names follow the
 * labels of the result set from DatabaseMetaData.getColumns, so MetaDataHelper can fill one bean
 * per row with ResultSetBeanConverter, and TableUpdateLogger builds instances by hand for its log
 * columns. copy returns a new bean with every field set from this one.
 */
package com.renletro.foundation.dbutil.meta;

import java.io.Serializable;

/**
 * <p>标题: 表字段信息</p>
 */
public class ColumnInfo implements Serializable { // DBMS
    // ResultSetMetadata ResultSet DatabaseMetaData
    private String table_Cat; // QualifierName(ORACLE) QUALIFIER(
                                // SQL Server) Catalog
    private String table_Schem; // ownerName(ORACLE)
                                // OWNERNAME(SQL Server) Schema
    private String table_Name; // BaseTableName(ORACLE) BASETABLENAME(SQL Server)
                                // TABLE_NAME
    private String column_Name; // ColumnAlias(ORACLE) COLUMNNAME(SQL Server)
                                // COLUMN_NAME
    private int data_Type; // java.sql.Types SMALLINT SQL Server DATA_TYPE
    /**
     * Type name as written in DDL, e.g. "NUMBER" or "NVARCHAR2" for the log columns.
     */
    private String type_Name;
    /**
     * A primitive int, so a column whose size was never set reads as 0.
     */
    private int column_Size; // ColumnSize(ORACLE) LENGTH(SQL Server)
                                // COLUMN_SIZE
    private Integer decimal_Digits; // DecimalDigits(ORACLE) PRECISION(SQL Server)
                                    // DECIMAL_DIGITS
    private int num_Prec_Radix;
    /**
     * Integer form of nullability; it is set apart from is_NullAble, and buildColumn leaves it at
     * 0.
     */
    private int nullAble;
    private String remarks;
    /**
     * Default value text, which buildColumn sets to null for the log columns.
     */
    private String column_Def; // DefaultValue(ORACLE) INTOFFSET(SQL Server) COLUMN_DEF
    private int sql_Data_Type;
    private int sql_DateTime_Sub;
    private int char_Octet_Length;
    /**
     * Position of the column within its table as reported by the driver; nothing here renumbers it
     * when columns are rearranged.
     */
    private int ordinal_Position;
    /**
     * Text form of nullability, "YES" or "NO".
     */
    private String is_NullAble; // Nullable(ORACLE) ISNULLABLE(SQL Server) IS_NULLABLE
    // “YES”和“NO”的值指示该列是否可以为空

    private String scope_Catlog;
    private String scope_Schema;
    private String scope_Table;
    private short source_Data_Type;
    /**
     * Kept as text like is_NullAble, not as a boolean.
     */
    private String is_AutoIncrement;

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

    public int getData_Type() {
        return data_Type;
    }

    public void setData_Type(int data_Type) {
        this.data_Type = data_Type;
    }

    public String getType_Name() {
        return type_Name;
    }

    public void setType_Name(String type_Name) {
        this.type_Name = type_Name;
    }

    public int getColumn_Size() {
        return column_Size;
    }

    public void setColumn_Size(int column_Size) {
        this.column_Size = column_Size;
    }

    /**
     * Integer rather than int, so an unset value reads as null instead of 0.
     */
    public Integer getDecimal_Digits() {
        return decimal_Digits;
    }

    public void setDecimal_Digits(Integer decimal_Digits) {
        this.decimal_Digits = decimal_Digits;
    }

    public int getNum_Prec_Radix() {
        return num_Prec_Radix;
    }

    public void setNum_Prec_Radix(int num_Prec_Radix) {
        this.num_Prec_Radix = num_Prec_Radix;
    }

    public int getNullAble() {
        return nullAble;
    }

    public void setNullAble(int nullAble) {
        this.nullAble = nullAble;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getColumn_Def() {
        return column_Def;
    }

    public void setColumn_Def(String column_Def) {
        this.column_Def = column_Def;
    }

    public int getSql_Data_Type() {
        return sql_Data_Type;
    }

    public void setSql_Data_Type(int sql_Data_Type) {
        this.sql_Data_Type = sql_Data_Type;
    }

    public int getSql_DateTime_Sub() {
        return sql_DateTime_Sub;
    }

    public void setSql_DateTime_Sub(int sql_DateTime_Sub) {
        this.sql_DateTime_Sub = sql_DateTime_Sub;
    }

    public int getChar_Octet_Length() {
        return char_Octet_Length;
    }

    public void setChar_Octet_Length(int char_Octet_Length) {
        this.char_Octet_Length = char_Octet_Length;
    }

    public int getOrdinal_Position() {
        return ordinal_Position;
    }

    public void setOrdinal_Position(int ordinal_Position) {
        this.ordinal_Position = ordinal_Position;
    }

    public String getIs_NullAble() {
        return is_NullAble;
    }

    public void setIs_NullAble(String is_NullAble) {
        this.is_NullAble = is_NullAble;
    }

    public String getScope_Catlog() {
        return scope_Catlog;
    }

    public void setScope_Catlog(String scope_Catlog) {
        this.scope_Catlog = scope_Catlog;
    }

    public String getScope_Schema() {
        return scope_Schema;
    }

    public void setScope_Schema(String scope_Schema) {
        this.scope_Schema = scope_Schema;
    }

    public String getScope_Table() {
        return scope_Table;
    }

    public void setScope_Table(String scope_Table) {
        this.scope_Table = scope_Table;
    }

    public short getSource_Data_Type() {
        return source_Data_Type;
    }

    public void setSource_Data_Type(short source_Data_Type) {
        this.source_Data_Type = source_Data_Type;
    }

    public String getIs_AutoIncrement() {
        return is_AutoIncrement;
    }

    public void setIs_AutoIncrement(String is_AutoIncrement) {
        this.is_AutoIncrement = is_AutoIncrement;
    }

    /**
     * Every one of the 22 fields is copied; they are primitives, Strings or an Integer, so later
     * setter calls on the copy do not change this object.
     */
    public ColumnInfo copy(){
        ColumnInfo c = new ColumnInfo();
        c.setData_Type(this.data_Type);
        c.setIs_NullAble(this.is_NullAble);
        c.setChar_Octet_Length(this.char_Octet_Length);
        c.setColumn_Def(this.column_Def);
        c.setColumn_Name(this.column_Name);
        c.setColumn_Size(this.column_Size);
        c.setNullAble(this.nullAble);
        c.setDecimal_Digits(this.decimal_Digits);
        c.setNum_Prec_Radix(this.num_Prec_Radix);
        c.setIs_AutoIncrement(this.is_AutoIncrement);
        c.setOrdinal_Position(this.ordinal_Position);
        c.setScope_Catlog(this.scope_Catlog);
        c.setScope_Schema(this.scope_Schema);
        c.setScope_Table(this.scope_Table);
        c.setRemarks(this.remarks);
        c.setSql_DateTime_Sub(this.sql_DateTime_Sub);
        c.setType_Name(this.type_Name);
        c.setTable_Name(this.table_Name);
        c.setTable_Cat(this.table_Cat);
        c.setSql_Data_Type(this.sql_Data_Type);
        c.setTable_Schem(this.table_Schem);
        c.setSource_Data_Type(this.source_Data_Type);
        return c;
    }
}
