/*
 * Holds table metadata in fields named after the columns of the JDBC DatabaseMetaData getTables
 * result, such as TABLE_CAT, TABLE_SCHEM and REF_GENERATION. It also holds the table's column
 * array, its primary keys and a name-to-column lookup map. setColumns is the only code that fills
 * the map, and getColumnInfo reads from it, so lookups reflect only the array last passed to
 * setColumns. Apart from that, the class is plain getters and setters.
 */
package com.renletro.rdcp.entity;

import com.renletro.foundation.dbutil.meta.ColumnInfo;
import com.renletro.foundation.dbutil.meta.PrimaryKeyInfo;
import com.renletro.foundation.utils.StringHashMap;

import java.util.Map;

public class RDCVersionTableInfo {

    private String table_Cat;

    private String table_Schem;

    private String table_Name;

    private String table_Type;

    private String remarks;

    private String type_Cat;

    private String type_Schem;

    private String type_Name;

    private String self_Referencing_Col_Name;

    private String ref_Generation;

    private RDCVersionTableColumnInfo[] columns;

    private PrimaryKeyInfo[] primaryKeys;

    /**
     * Filled only by setColumns. Changing elements of the array returned by getColumns does not
     * update it.
     */
    private Map<String, ColumnInfo> columnsMap = new StringHashMap<ColumnInfo>(true);

    public RDCVersionTableInfo()
    {
    }

    public String getTable_Cat()
    {
        return table_Cat;
    }

    public void setTable_Cat(String table_Cat)
    {
        this.table_Cat = table_Cat;
    }

    public String getTable_Schem()
    {
        return table_Schem;
    }

    public void setTable_Schem(String table_Schem)
    {
        this.table_Schem = table_Schem;
    }

    public String getTable_Name()
    {
        return table_Name;
    }

    public void setTable_Name(String table_Name)
    {
        this.table_Name = table_Name;
    }

    public String getTable_Type()
    {
        return table_Type;
    }

    public void setTable_Type(String table_Type)
    {
        this.table_Type = table_Type;
    }

    public String getRemarks()
    {
        return remarks;
    }

    public void setRemarks(String remarks)
    {
        this.remarks = remarks;
    }

    public String getType_Cat()
    {
        return type_Cat;
    }

    public void setType_Cat(String type_Cat)
    {
        this.type_Cat = type_Cat;
    }

    public String getType_Schem()
    {
        return type_Schem;
    }

    public void setType_Schem(String type_Schem)
    {
        this.type_Schem = type_Schem;
    }

    public String getType_Name()
    {
        return type_Name;
    }

    public void setType_Name(String type_Name)
    {
        this.type_Name = type_Name;
    }

    public String getSelf_Referencing_Col_Name()
    {
        return self_Referencing_Col_Name;
    }

    public void setSelf_Referencing_Col_Name(String self_Referencing_Col_Name)
    {
        this.self_Referencing_Col_Name = self_Referencing_Col_Name;
    }

    public String getRef_Generation()
    {
        return ref_Generation;
    }

    public void setRef_Generation(String ref_Generation)
    {
        this.ref_Generation = ref_Generation;
    }

    public RDCVersionTableColumnInfo[] getColumns()
    {
        return columns;
    }

    public void setColumns(RDCVersionTableColumnInfo[] columns)
    {
        this.columns = columns;
        // The map is cleared first so a second call drops names from the previous array. If two
        // columns share a name, the later one wins. The array must not be null, because the loop
        // dereferences it.
        columnsMap.clear();
        for (RDCVersionTableColumnInfo c : columns)
        {
            columnsMap.put(c.getColumn_Name(), c);
        }
    }

    public PrimaryKeyInfo[] getPrimaryKeys()
    {
        return primaryKeys;
    }

    public void setPrimaryKeys(PrimaryKeyInfo[] primaryKeys)
    {
        // Stored as given, with no index built.
        this.primaryKeys = primaryKeys;
    }

    public ColumnInfo getColumnInfo(String colName)
    {
        // Returns null for an unknown name, and for every name if setColumns was never called.
        return columnsMap.get(colName);
    }
}
