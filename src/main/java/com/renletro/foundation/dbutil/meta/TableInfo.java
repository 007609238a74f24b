/*
 * Holds one table's metadata as a bean, along with its column and primary-key arrays. Columns are
 * kept twice: the columns array keeps their order and is what DDL building reads, and columnsMap
 * holds the same columns by name and is rebuilt by setColumns. The map-style methods read and
 * change only columnsMap, so put, remove and clear change name lookups but leave getColumns as it
 * was.
 */
package com.renletro.foundation.dbutil.meta;

import com.renletro.foundation.utils.StringHashMap;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * 表信息
 */
public class TableInfo implements Serializable {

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
	/**
	 * Keeps the order given to setColumns; getCreateTableSql and getColumn read this array, not
	 * the map.
	 */
	private ColumnInfo[] columns;
	private PrimaryKeyInfo[] primaryKeys;
	/**
	 * The columns by name, filled by setColumns; how keys match follows StringHashMap built with
	 * the flag true.
	 */
	private Map<String, ColumnInfo> columnsMap = new StringHashMap<>(true);

	/**
	 * @return table_Cat
	 */
	public String getTable_Cat() {
		return table_Cat;
	}

	/**
	 * @param table_Cat
	 */
	public void setTable_Cat(String table_Cat) {
		this.table_Cat = table_Cat;
	}

	/**
	 * @return table_Schem
	 */
	public String getTable_Schem() {
		return table_Schem;
	}

	/**
	 * @param table_Schem
	 */
	public void setTable_Schem(String table_Schem) {
		this.table_Schem = table_Schem;
	}

	/**
	 * @return table_Name
	 */
	public String getTable_Name() {
		return table_Name;
	}

	/**
	 * @param table_Name
	 */
	public void setTable_Name(String table_Name) {
		this.table_Name = table_Name;
	}

	/**
	 * @return table_Type
	 */
	public String getTable_Type() {
		return table_Type;
	}

	/**
	 * @param table_Type
	 */
	public void setTable_Type(String table_Type) {
		this.table_Type = table_Type;
	}

	/**
	 * @return remarks
	 */
	public String getRemarks() {
		return remarks;
	}

	/**
	 * @param remarks
	 */
	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	/**
	 * @return type_Cat
	 */
	public String getType_Cat() {
		return type_Cat;
	}

	/**
	 * @param type_Cat
	 */
	public void setType_Cat(String type_Cat) {
		this.type_Cat = type_Cat;
	}

	/**
	 * @return type_Schem
	 */
	public String getType_Schem() {
		return type_Schem;
	}

	/**
	 * @param type_Schem
	 */
	public void setType_Schem(String type_Schem) {
		this.type_Schem = type_Schem;
	}

	/**
	 * @return type_Name
	 */
	public String getType_Name() {
		return type_Name;
	}

	/**
	 * @param type_Name
	 */
	public void setType_Name(String type_Name) {
		this.type_Name = type_Name;
	}

	/**
	 * @return self_Referencing_Col_Name
	 */
	public String getSelf_Referencing_Col_Name() {
		return self_Referencing_Col_Name;
	}

	/**
	 * @param self_Referencing_Col_Name
	 */
	public void setSelf_Referencing_Col_Name(String self_Referencing_Col_Name) {
		this.self_Referencing_Col_Name = self_Referencing_Col_Name;
	}

	/**
	 * @return ref_Generation
	 */
	public String getRef_Generation() {
		return ref_Generation;
	}

	/**
	 * @param ref_Generation
	 */
	public void setRef_Generation(String ref_Generation) {
		this.ref_Generation = ref_Generation;
	}

	/**
	 * @return columns
	 */
	public ColumnInfo[] getColumns() {
		return columns;
	}

	/**
	 * @param columns
	 */
	public void setColumns(ColumnInfo... columns) {
		this.columns = columns;
		// The map is cleared before refilling, so the map and the array stay in step after this
		// call. With duplicate names the later column wins in the map while the array keeps both,
		// and calling with no arguments leaves both empty.
		this.columnsMap.clear();

		for (ColumnInfo c : columns) {
			this.columnsMap.put(c.getColumn_Name(), c);
		}
	}

	public PrimaryKeyInfo[] getPrimaryKeys() {
		return primaryKeys;
	}

	public void setPrimaryKeys(PrimaryKeyInfo... primaryKeys) {
		this.primaryKeys = primaryKeys;
	}

	public ColumnInfo getColumnInfo(String colName) {
		return columnsMap.get(colName);
	}

	public boolean isPrimaryKey(String colName) {
		// A null key list or null name gives false. Only the given name is trimmed before the
		// case-insensitive compare, so " id " matches a key column "ID".
		if (primaryKeys == null || colName == null) {
			return false;
		} else {
			for (PrimaryKeyInfo pk : primaryKeys) {
				if (colName.trim().equalsIgnoreCase(pk.getColumn_Name())) {
					return true;
				}
			}

			return false;
		}
	}

	public int size() {
		// Counts map entries, which can differ from the array length after duplicate names or
		// direct put and remove calls.
		return columnsMap.size();
	}

	public boolean isEmpty() {
		return columnsMap.isEmpty();
	}

	public boolean containsKey(Object key) {
		return columnsMap.containsKey(key);
	}

	public boolean containsValue(Object value) {
		return columnsMap.containsValue(value);
	}

	public ColumnInfo get(Object key) {
		return columnsMap.get(key);
	}

	public ColumnInfo put(String key, ColumnInfo value) {
		// Changes only the map; the columns array and the DDL built from it are not affected.
		return columnsMap.put(key, value);
	}

	public ColumnInfo remove(Object key) {
		return columnsMap.remove(key);
	}

	public void putAll(Map<? extends String, ? extends ColumnInfo> m) {
		columnsMap.putAll(m);
	}

	public void clear() {
		// Empties only the map; getColumns still returns the previous array.
		columnsMap.clear();
	}

	public Set<String> keySet() {
		return columnsMap.keySet();
	}

	public Collection<ColumnInfo> values() {
		return columnsMap.values();
	}

	public Set<Map.Entry<String, ColumnInfo>> entrySet() {
		return columnsMap.entrySet();
	}
}
