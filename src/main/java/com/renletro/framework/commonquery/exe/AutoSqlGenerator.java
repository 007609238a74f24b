/*
 * Builds INSERT, UPDATE and DELETE statement text for one table from the metadata returned by
 * MetaDataHelper. The value for each column is chosen in a fixed order. A value supplied by the
 * caller is rendered by FreeMarker with the table and the current column as its model. Otherwise
 * an array placeholder carrying the batch index is used, or else a plain named placeholder, and
 * both placeholders end with a type word from getTypeMap. Key columns for UPDATE and DELETE
 * default to the table's primary key. The class is its own case-insensitive comparator, so key and
 * update column arrays can be sorted and binary-searched with it.
 */
package com.renletro.framework.commonquery.exe;

import com.renletro.foundation.dbutil.ParamHelper;
import com.renletro.foundation.dbutil.meta.ColumnInfo;
import com.renletro.foundation.dbutil.meta.MetaDataHelper;
import com.renletro.foundation.dbutil.meta.PrimaryKeyInfo;
import com.renletro.foundation.dbutil.meta.TableInfo;
import com.renletro.foundation.utils.StringHashMap;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.freemarker.FreeMarkerUtil;

import java.sql.Types;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * 该类根据表信息等相关内容生成相应的SQL语句
 */
public class AutoSqlGenerator implements Comparator<String>{
	/**
	 * 生成INSERT语句
	 * 
	 * @param tableName
	 *            表的名称
	 * @param colValues
	 *            数据库字段值的Map：key：字段名称，value：字段的值（该值可以使用FreeMarker表达式）
	 * @param batchIndex
	 *            批处理的序列索引
	 * @param exCols
	 *            要排除的字段名称，该字段名称是大写。
	 * @return String 生成的INSERT语句
	 * @throws Exception
	 *             表不存在时，抛出异常
	 */
	public String generateInsertStmt(String tableName,Map<String,String> colValues,String batchIndex,List<String> exCols) throws Exception{
		StringBuilder sb=new StringBuilder();
		// No catalog or schema is passed, only the table name.
		TableInfo tableInfo=MetaDataHelper.getTableInfo(null,null,tableName);
		ColumnInfo[] colInfos=tableInfo.getColumns();
		// Model for rendering the caller's values: "table" stays fixed, and "col" is replaced for
		// each column before it is rendered.
		Map<String,Object> ftlRoot=new StringHashMap<Object>();
		ftlRoot.put("table",tableInfo);
		sb.append(new StringBuilder("INSERT INTO ").append(tableInfo.getTable_Name().toUpperCase()).toString());
		sb.append("(");
		int counter=0;
		// A column is left out when its upper-cased name is in exCols, so exCols entries must
		// already be upper case to match.
		for(ColumnInfo c:colInfos){
			String colName=c.getColumn_Name().toUpperCase();
			if(exCols==null || !exCols.contains(c.getColumn_Name().toUpperCase())){
				if(counter > 0){
					sb.append(",");
				}
				sb.append(colName);
				counter++;
			}
		}
		sb.append(") VALUES (");
		counter=0;
		// Values use the same exclusion test and column order as the column list above, so the two
		// lists line up one to one.
		for(ColumnInfo c:colInfos){
			if(exCols==null || !exCols.contains(c.getColumn_Name().toUpperCase())){
				ftlRoot.put("col",c);
				if(counter > 0){
					sb.append(",");
				}
				// The lookup uses the column name exactly as the metadata reports it, not
				// upper-cased.
				if(colValues != null && colValues.containsKey(c.getColumn_Name())){
					sb.append(FreeMarkerUtil.process(colValues.get(c.getColumn_Name()),ftlRoot));
				}else if(!StringUtil.isNull(batchIndex)){
					// Batch form: for example, column ID of Types.INTEGER with batchIndex ${_idx}
					// gives [array(id,${_idx},long)].
					sb.append("[array(");
					sb.append(c.getColumn_Name().toLowerCase());
					sb.append(",").append(batchIndex).append(",");
					sb.append(getTypeMap(c.getData_Type(),c.getDecimal_Digits().intValue()));
					sb.append(")]");
				}else{
					// Non-batch form: the same column gives [id long].
					sb.append("[");
					sb.append(c.getColumn_Name().toLowerCase());
					sb.append(" ");
					sb.append(getTypeMap(c.getData_Type(),c.getDecimal_Digits().intValue()));
					sb.append("]");
				}
				counter++;
			}
			
		}
		sb.append(")");
		return sb.toString();
	}
	/**
	 * 生成update语句
	 * 
	 * @param table
	 *            表名
	 * @param colValues
	 *            字段名与值对应的map
	 * @param keyCols
	 *            关键字的字段名称，如果是空，则根据表的主键作为关键字字段
	 * @param exCols
	 *            要排除的字段，如果指定，该字段不更新。
	 * @param batchIndex
	 *            批序号
	 * @param updateCols
	 *            要更新的字段，如果为空则所有字段都更新
	 * @return String 生成的UPDATE语句
	 * @throws Exception
	 *             表不存在时抛出异常
	 */
	public String genUpdateStmt(String table,Map<String,String> colValues,String[] keyCols,String batchIndex,List<String> exCols,String... updateCols)
			throws Exception{
		// A null varargs array is treated as empty, and an empty updateCols means every column
		// that is neither a key nor excluded goes into SET.
		if(updateCols==null){
			updateCols=new String[0];
		}
		StringBuilder sb=new StringBuilder();
		StringBuilder sbWhere=new StringBuilder();
		TableInfo tableInfo=MetaDataHelper.getTableInfo(null,null,table);
		// Fails early when no metadata is found for the table.
		if(tableInfo==null){
			throw new Exception(new StringBuilder("\u65e0\u6cd5\u627e\u5230\u540d\u79f0\u4e3a [").append(table).append("] \u7684\u8868").toString());
		}
		ColumnInfo[] cols=tableInfo.getColumns();
		// Without caller keys the primary key is used; a table with no primary key gives an empty
		// array, and the check after the loop then throws.
		if(keyCols==null || keyCols.length==0){
			keyCols=getPrimaryKeyCols(tableInfo);
		}
		Map<String,Object> ftlRoot=new StringHashMap<Object>();
		ftlRoot.put("table",tableInfo);
		sb.append("UPDATE ");
		sb.append(tableInfo.getTable_Name().toUpperCase());
		sb.append(" SET ");
		int counter=0;
		int counterWhere=0;
		// Both arrays are sorted in place with this comparator because binarySearch below must use
		// the same ordering; the caller's arrays end up reordered.
		Arrays.sort(keyCols,this);
		Arrays.sort(updateCols,this);
		// One pass over the columns in metadata order fills two buffers: key columns go to the
		// WHERE buffer, other columns may go to SET, and WHERE is appended at the end.
		for(ColumnInfo c:cols){
			ftlRoot.put("col",c);
			if(Arrays.binarySearch(keyCols,c.getColumn_Name(),this)>=0){
				// The first key gets WHERE and later keys get AND, so keys ID and ORG give WHERE
				// ID=... AND ORG=...
				if(counterWhere>0){
					sbWhere.append(" AND ");
				}else{
					sbWhere.append(" WHERE ");
				}
				sbWhere.append(c.getColumn_Name().toUpperCase()).append("=");
				if(colValues!=null && colValues.containsKey(c.getColumn_Name())){
					sbWhere.append(FreeMarkerUtil.process(colValues.get(c.getColumn_Name()),ftlRoot));
				}else if(!StringUtil.isNull(batchIndex)){
					sbWhere.append("[array(");
					sbWhere.append(c.getColumn_Name().toLowerCase());
					sbWhere.append(",").append(batchIndex).append(",");
					sbWhere.append(getTypeMap(c.getData_Type(),c.getDecimal_Digits().intValue()));
					sbWhere.append(")]");
				}else{
					sbWhere.append("[").append(c.getColumn_Name().toLowerCase()).append(" ").append(
							getTypeMap(c.getData_Type(),c.getDecimal_Digits().intValue())).append("]");
				}
				counterWhere++;
			}else if((updateCols.length==0||Arrays.binarySearch(updateCols,c.getColumn_Name(),this)>=0)
					&& (exCols==null || !exCols.contains(c.getColumn_Name().toUpperCase()))){
				// Reached only when the column is not a key, updateCols is empty or names it
				// (ignoring case), and its upper-cased name is not in exCols.
				if(counter>0){
					sb.append(",");
				}
				if(Arrays.binarySearch(keyCols,c.getColumn_Name(),this)<0){
					sb.append(c.getColumn_Name().toUpperCase());
					sb.append("=");
					if(colValues!=null && colValues.containsKey(c.getColumn_Name())){
						sb.append(FreeMarkerUtil.process(colValues.get(c.getColumn_Name()),ftlRoot));
					}else if(!StringUtil.isNull(batchIndex)){
						sb.append("[array(");
						sb.append(c.getColumn_Name().toLowerCase());
						sb.append(",").append(batchIndex).append(",");
						sb.append(getTypeMap(c.getData_Type(),c.getDecimal_Digits().intValue()));
						sb.append(")]");
					}else{
						sb.append("[");
						sb.append(c.getColumn_Name().toLowerCase());
						sb.append(" ");
						sb.append(getTypeMap(c.getData_Type(),c.getDecimal_Digits().intValue()));
						sb.append("]");
					}
					counter++;
				}
				
			}
		}
		// An UPDATE with no WHERE clause would touch every row, so it is rejected when no key name
		// matched a column.
		if(counterWhere==0){
			throw new Exception(new StringBuilder("No key columns found for table [").append(table).append("]").toString());
		}
		sb.append(sbWhere);
		return sb.toString();
	}
	/**
	 * 生成删除的SQL语句
	 * 
	 * @param table
	 *            表名称
	 * @param batchIndex
	 *            批序号
	 * @param keyCols
	 *            该表的关键字字段
	 * @param colValues
	 *            字段值的Map：key：字段名称，value：字段值
	 * @return String 生成的删除语句
	 * @throws Exception
	 *             表不存在或者其他异常时抛出异常
	 */
	public String genDeleteStmt(String table,String batchIndex,Map<String,String> colValues,String... keyCols) throws Exception{
		StringBuilder sb=new StringBuilder();
		TableInfo tableInfo=MetaDataHelper.getTableInfo(null,null,table);
		if(keyCols==null || keyCols.length==0){
			keyCols=getPrimaryKeyCols(tableInfo);
		}
		sb.append("DELETE FROM ");
		sb.append(tableInfo.getTable_Name().toUpperCase());
		if(keyCols==null || keyCols.length==0){
			keyCols=getPrimaryKeyCols(tableInfo);
		}
		// Same fallback to the primary key and same sort-before-binarySearch requirement as in
		// genUpdateStmt.
		Arrays.sort(keyCols,this);
		ColumnInfo[] cols=tableInfo.getColumns();
		Map<String,Object> ftlRoot=new StringHashMap<Object>();
		ftlRoot.put("table",tableInfo);
		int counter=0;
		// Each key column found in the metadata adds one equality test; a key name that matches no
		// column is ignored.
		for(ColumnInfo c:cols){
			ftlRoot.put("col",c);
			if(Arrays.binarySearch(keyCols,c.getColumn_Name(),this)>=0){
				if(counter>0){
					sb.append(" AND ");
				}else{
					sb.append(" WHERE ");
				}
				sb.append(c.getColumn_Name().toUpperCase()).append("=");
				if(colValues!=null && colValues.containsKey(c.getColumn_Name())){
					sb.append(FreeMarkerUtil.process(colValues.get(c.getColumn_Name()),ftlRoot));
				}else if(!StringUtil.isNull(batchIndex)){
					sb.append("[array(");
					sb.append(c.getColumn_Name().toLowerCase());
					sb.append(",").append(batchIndex).append(",");
					sb.append(getTypeMap(c.getData_Type(),c.getDecimal_Digits().intValue()));
					sb.append(")]");
				}else{
					sb.append("[").append(c.getColumn_Name().toLowerCase()).append(" ").append(
							getTypeMap(c.getData_Type(),c.getDecimal_Digits().intValue())).append("]");
				}
				counter++;
			}
		}
		// An empty WHERE clause would delete every row, so the call fails instead.
		if(counter==0){
			throw new Exception(new StringBuilder("No key columns found for table [").append(table).append("]").toString());
		}
		return sb.toString();
	}
	/**
	 * 取得表的关键字段
	 * 
	 * @param tableInfo
	 *            表的信息
	 * @return String[] 该表的关键字段名称数组
	 */
	private String[] getPrimaryKeyCols(TableInfo tableInfo){
		// Null metadata or a missing primary-key array gives an empty array rather than null.
		if(tableInfo==null){
			return new String[0];
		}
		PrimaryKeyInfo[] pks=tableInfo.getPrimaryKeys();
		String[] keyCols;
		if(pks==null){
			keyCols=new String[0];
		}else{
			keyCols=new String[pks.length];
			for(int i=0;i<pks.length;i++){
				keyCols[i]=pks[i].getColumn_Name();
			}
		}
		return keyCols;
	}
	/**
	 * 取得列类型的在SQM中的表示 该方法可以返回该表中对应的列的表示，如果不存在，则返回空串
	 * 
	 * @param table
	 *            表名
	 * @param column
	 *            列名
	 * @return String 列类型
	 */
	protected String getTypeMap(String table,String column){
		// Any exception, such as an unknown table or column, is turned into an empty string.
		try{
			TableInfo tableInfo=MetaDataHelper.getTableInfo(null,null,table);
			ColumnInfo colInfo=tableInfo.getColumnInfo(column);
			return getTypeMap(colInfo.getData_Type(),colInfo.getDecimal_Digits().intValue());
		}catch(Exception ex){
			return "";
		}
	}
	/**
	 * 取得类型信息
	 * 
	 * @param type
	 *            类型编号，取值参照java.sql.Types类
	 * @param digs
	 *            精度（小数）
	 * @return String 类型字符串
	 */
	protected String getTypeMap(int type,int digs){
		// Maps java.sql.Types codes to the type words used in placeholders; any code not listed
		// falls to "string".
		switch(type){
		case Types.ARRAY:
			return "string";
		case Types.BIGINT:
			return "long";
		case Types.BINARY:
			return "string";
		case Types.BIT:
			return "string";
		case Types.BLOB:
			return "string";
		case Types.BOOLEAN:
			return "string";
		case Types.CHAR:
			return "string";
		case Types.CLOB:
			return "string";
		case Types.DATALINK:
			return "string";
		case Types.DATE:
			// Only DATE maps to "datetime"; TIME and TIMESTAMP below map to "string".
			return "datetime";
		case Types.DECIMAL:
			// Exact numerics with zero decimal digits become "long", otherwise "double"; for
			// example 2 digits gives "double".
			return (digs==0?"long":"double");
		case Types.DISTINCT:
			return "string";
		case Types.DOUBLE:
			return "double";
		case Types.FLOAT:
			return "double";
		case Types.INTEGER:
			return "long";
		case Types.JAVA_OBJECT:
			return "string";
		case Types.LONGNVARCHAR:
			return "string";
		case Types.LONGVARBINARY:
			return "string";
		case Types.LONGVARCHAR:
			return "string";
		case Types.NCHAR:
			return "string";
		case Types.NCLOB:
			return "string";
		case Types.NULL:
			return "string";
		case Types.NUMERIC:
			return (digs==0?"long":"double");
		case Types.NVARCHAR:
			return "string";
		case Types.OTHER:
			return "string";
		case Types.REAL:
			// REAL with zero digits gives "int", unlike DECIMAL and NUMERIC, which give "long".
			return (digs==0?"int":"double");
		case Types.REF:
			return "string";
		case Types.ROWID:
			return "string";
		case Types.SMALLINT:
			return "int";
		case Types.SQLXML:
			return "string";
		case Types.STRUCT:
			return "string";
		case Types.TIME:
			return "string";
		case Types.TIMESTAMP:
			return "string";
		case Types.TINYINT:
			return "int";
		case Types.VARBINARY:
			return "string";
		case Types.VARCHAR:
			return "string";
		default:
			return "string";
		}
	}
	/**
	 * 实现Comparator接口的compare方法，忽略大小写比较字段名称
	 */
	public int compare(String s1,String s2){
		// Compares upper-cased names so that caller column names match metadata names whatever
		// their case; a null first argument sorts before any non-null one.
		if(s1==null){
			return (s2==null?0:-1);
		}
		return s1.toUpperCase().compareTo((s2==null?s2:s2.toUpperCase()));
	}
	public static void main(String[] args) throws Exception{
		// Sample: id gets the sequence text as written, and name gets a template that is rendered
		// with the current column as "col".
		Map<String,String> colVals=ParamHelper.create(new String[]{"id","name"},new String[]{"SYS_P_USER_SEQ.NEXTVAL",
				"[check(${col.column_Name} int)]"});
		String sql=new AutoSqlGenerator().generateInsertStmt("SYS_P_USER",colVals,null,null);
		System.out.println(sql);
		colVals=ParamHelper.create(new String[]{"id"},new String[]{"SYS_P_USER_SEQ.NEXTVAL"});
		sql=new AutoSqlGenerator().genUpdateStmt("SYS_P_USER",colVals,new String[]{"id"},null,null);
		System.out.println(sql);
		
	}
}
