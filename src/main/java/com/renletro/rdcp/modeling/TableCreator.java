/*
 * Builds or alters the database table for a modeled table, named CUS_ plus the table code, from
 * the field definitions cached in FieldFactory. If metadata finds the table, each field that has a
 * settings timestamp is checked against its column timestamp. A missing column timestamp adds the
 * column, and a differing one modifies it. Each change is recorded through
 * Q_UPDATE_FIELD_RELATIONS. If the table is absent, it is created with a generated AUTOGEN_ID key
 * column followed by one column per field. Any change reloads the cached table metadata.
 */
package com.renletro.rdcp.modeling;

import com.renletro.foundation.dbutil.meta.ColumnInfo;
import com.renletro.foundation.dbutil.meta.ITableCreator;
import com.renletro.foundation.dbutil.meta.MetaDataHelper;
import com.renletro.foundation.dbutil.meta.PrimaryKeyInfo;
import com.renletro.foundation.dbutil.meta.StandarTableCreator;
import com.renletro.foundation.dbutil.meta.TableInfo;
import com.renletro.framework.commonquery.CommonQueryHelper;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

public class TableCreator {
	public static final String FORM_TABLE_PREFIX = "CUS_";
	
	/**
	 * Each TableCreator instance has its own table creator.
	 */
	ITableCreator creator = new StandarTableCreator();
	
	/**
	 * 根据表信息自动创建或更新数据库表
	 * 
	 * @param tableCode
	 * @throws Exception
	 */
	public void createOrUpdateTable(String tableCode) throws Exception{
		TableInfo tableInfo = MetaDataHelper.getTableInfo(
				null, null, FORM_TABLE_PREFIX+tableCode);
		// The same map is reused for every field; field_id is overwritten before each relation
		// update, and table_code stays fixed.
		Map params = new HashMap();
		params.put("table_code", tableCode);
		
		boolean tableUpdated = false;
		
		if(tableInfo != null){
			// Works from the in-memory field cache, so changes not yet reloaded into FieldFactory
			// are not seen here.
			Field[] fields = FieldFactory.getFields(tableCode);
			for(Field f: fields){
				if(f.getUpdate_time() != null){
					// 如果字段的字段设置信息最后一次更新时不为空
					if(f.getColumn_update_time() == null){
						// 如果字段更新时戳不为空，而字段更新时戳为空
						// 则只需要新建字段
						creator.addColumn(null, tableInfo, translate(f));
						
						// 更新字段的字段更新时戳
						params.put("field_id", f.getId());
						updateRelations(params);
						
						tableUpdated = true;
					}else if(f.getUpdate_time().getTime() != 
							f.getColumn_update_time().getTime()){
						// 如果字段更新时戳和字段字段更新时戳不相同，说明字段变更过
						// 需要更新字段
						ColumnInfo newCol = translate(f);
						// The old column is the new definition renamed to the recorded column
						// code, so the change goes from the stored column name to the field's
						// current code and type.
						ColumnInfo oldCol = newCol.copy();
						oldCol.setColumn_Name(f.getColumn_code());
						creator.modifyColumn(null, tableInfo, oldCol, newCol);
						
						// 更新字段的字段更新时戳
						params.put("field_id", f.getId());
						updateRelations(params);
						
						tableUpdated = true;
					}
				}
			}
		}else{
			// 先收集数据表的列
			ColumnInfo[] cols = translate(FieldFactory.getFields(tableCode));
			
			// 创建 TableInfo 对象
			tableInfo = new TableInfo();
			tableInfo.setTable_Name(FORM_TABLE_PREFIX + tableCode);
			
			// 创建主键信息
			PrimaryKeyInfo pk = new PrimaryKeyInfo();
			// cols[0] is always AUTOGEN_ID because the array overload places it first, so a key
			// exists even when the table has no fields.
			pk.setColumn_Name(cols[0].getColumn_Name());
			
			tableInfo.setColumns(cols);
			tableInfo.setPrimaryKeys(pk);
			
			creator.createTable(null, tableInfo);
			
			// 更新表对应的数据库表信息
			updateRelations(params);
			
			// An exception in translate before this point stops the whole call; in the update
			// branch, columns changed earlier in the loop stay changed.
			tableUpdated = true;
		}
		
		// Metadata is reloaded only when a column or table was actually created or modified.
		if(tableUpdated){
			//重新加载表信息
			MetaDataHelper.reloadTable(FORM_TABLE_PREFIX + tableCode);
		}
	}
	
	/**
	 * 更新表或字段对应的数据库表或字段信息
	 * @param params
	 * @throws Exception
	 */
	void updateRelations(Map params) throws Exception{
		CommonQueryHelper.executeResQuery(
				"/com/renletro/rdcp/modeling/Q_RDC_MOD.xml", 
				"Q_UPDATE_FIELD_RELATIONS", 
				params);
	}
	
	/**
	 * 将字段信息转换成列信息
	 * @param f
	 * @return
	 * @throws Exception
	 */
	ColumnInfo translate(Field f) throws Exception{
		// Single-Field calls resolve to this overload rather than the varargs one, because Java
		// tries fixed-arity methods first.
		ColumnInfo c = new ColumnInfo();
		c.setColumn_Name(f.getCode());
		c.setColumn_Size(f.getLength());
		// Every field column is nullable; only the generated key column is left without this
		// setting.
		c.setIs_NullAble("YES");
		
		// "int" becomes NUMBER with scale 0; "float" uses the field precision as the scale, so
		// precision 2 gives NUMBER with 2 decimal digits.
		if("int".equalsIgnoreCase(f.getType())){
			//针对ORACLE人为调整的类型
			c.setType_Name("NUMBER");
			c.setData_Type(Types.NUMERIC);
			c.setDecimal_Digits(0);
		}else if("float".equalsIgnoreCase(f.getType())){
			c.setType_Name("NUMBER");
			c.setData_Type(Types.NUMERIC);
			c.setDecimal_Digits(f.getPrecision());
		}
		else if("text".equalsIgnoreCase(f.getType())){
			c.setType_Name("NVARCHAR2");
			c.setData_Type(Types.NVARCHAR);
		}
		else if("date".equalsIgnoreCase(f.getType())){
			c.setType_Name("DATE");
			c.setData_Type(Types.TIMESTAMP);
		}
		else if("file".equalsIgnoreCase(f.getType())){
			c.setType_Name("BLOB");
			c.setData_Type(Types.BLOB);
		}
		else{
			// Any type other than int, float, text, date or file is rejected with the field name
			// in the message.
			throw new Exception("字段 ["+f.getName()+"] 的类型 [" 
					+ f.getType() 
					+ "] 不正确");
		}
		
		return c;
	}
	
	/**
	 * 将字段信息列表转换成列信息列表
	 * @param fields
	 * @return
	 * @throws Exception
	 */
	ColumnInfo[] translate(Field... fields) throws Exception{
		// One extra slot for the key column, so three fields give four columns.
		ColumnInfo[] cols = new ColumnInfo[1+fields.length];
		
		ColumnInfo pkCol = new ColumnInfo();
		pkCol.setColumn_Name("AUTOGEN_ID");
		pkCol.setColumn_Size(50);
		pkCol.setType_Name("NVARCHAR2");
		pkCol.setData_Type(Types.NVARCHAR);
		cols[0] = pkCol;
		
		for(int i=0; i<fields.length; i++){
			cols[i+1] = translate(fields[i]);
		}
		
		return cols;
	}
	
	/**
	 * 测试方法
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception{
		TableCreator creator = new TableCreator();
		// Runs the create-or-update flow for table code TEST_TABLE, that is, database table
		// CUS_TEST_TABLE.
		creator.createOrUpdateTable("TEST_TABLE");
	}
}
