/*
 * Builds one multi-statement SQL text from query parameters that name the tables to insert into,
 * update and delete from, then runs it through the inherited batch executor. Table entries are
 * parsed into TableName records, tagged for batching, mapped from alias to upper-cased table name,
 * and reordered by the seq parameter. Column values, key columns, update columns and excluded
 * columns are parsed into per-table maps through that alias map. AutoSqlGenerator then produces
 * each table's statement, and batch tables are wrapped in a FreeMarker list loop that supplies the
 * row index. The joined text becomes a new SqlInfo obtained from the query config.
 */
package com.renletro.framework.commonquery.exe;

import com.renletro.foundation.dbutil.ParamHelper;
import com.renletro.foundation.utils.ParamStringUtil;
import com.renletro.foundation.utils.StringHashMap;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.CommonQueryHelper;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.QueryConfig;
import com.renletro.framework.commonquery.config.SqlInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * 该类用于生成动态SQL并执行该SQL语句 所需要的参数如下：
 * <ul>
 * <li>insert-tables：可以执行INSERT操作的表，它使用逗号分隔多个表，表的名称请使用name空格alias的方式，如：product
 * p,product_pro pp<br>
 * <li>update-tables：可以执行update操作的表，它使用逗号分隔多个表,格式与insert-tables一致
 * <li>delete-tables：可以执行delete操作的表，它使用逗号分隔多个表,格式与insert-tables一致
 * <li>update-cols：要更新的字段，此参数非必须，默认更新所有表的所有字段，该参数表名字段名的格式为：表名别名.字段名称，它使用逗号分格多个，如：p.pro_id,pp.pro_name
 * <li>key-cols：关键字段，此参数非必须，默认取该表的主键，格式与update-cols一致
 * <li>col-vals：字段的值，它使用字段名=值逗号的方式进行指定，所有字段都可以指定此参数，表名字段名的格式为：表名别名.字段名称，它使用逗号分格多个，如：p.pro_id=pro_id_seq.nextval,pp.pro_name='a'
 * <li>seq：表的执行顺序，因为有时需要先执行A表的操作，然后执行B表的操作，请指定该参数，它使用多个表的别名值，用逗号分隔如：p,pp
 * <li>batch-tables：它用于批处理，指定哪些表的操作需要使用批处理，它使用”表别名=数组的key“的方式进行定义再使用逗号分隔，如：p=product,pp=product_pro
 * <li>ex-cols：要排除的字段列表，当指定此参数后，指定的字段将不会被更新 它使用字段名格式为：表名别名.字段名称，它使用逗号分格多个，如：p.id,pp.id
 * <li>spliter:字符串分隔用的字符，它默认为一个半角逗号。 </ul>
 */
public class AutoUpdateExecutor extends BatchSqlExecutor{

	/**
	 * @return String 该执行器的名称为：auto-update
	 */
	public String getName(){
		return "auto-update";
	}
	/**
	 * @see IQueryExecutor#execute(SqlInfo, QueryContext)
	 */
	public Object execute(SqlInfo info,QueryContext cxt) throws Exception{
		cxt.getQuery();
		String insertTableParam=cxt.getQueryParam("insert-tables");
		String updateTableParam=cxt.getQueryParam("update-tables");
		String deleteTableParam=cxt.getQueryParam("delete-tables");
		String updateColsParam=cxt.getQueryParam("update-cols");
		String keyColsParam=cxt.getQueryParam("key-cols");
		String colValsParam=cxt.getQueryParam("col-vals");
		String seqParam=cxt.getQueryParam("seq");
		String batchTableParam=cxt.getQueryParam("batch-tables");
		String exColsParam=cxt.getQueryParam("ex-cols");
		String spliterParam=cxt.getQueryParam("spliter");
		// The spliter defaults to a comma and is matched literally for table lists, col-vals,
		// key-cols, update-cols and ex-cols, while seq and batch-tables always split on commas.
		spliterParam=StringUtil.isNull(spliterParam)?",":spliterParam.trim();
		TableName[] insertTables=parseTableNames(insertTableParam,0,spliterParam);
		TableName[] updateTables=parseTableNames(updateTableParam,1,spliterParam);
		TableName[] deleteTables=parseTableNames(deleteTableParam,2,spliterParam);
		// Tables are concatenated as inserts, then updates, then deletes; this order stays
		// wherever seq does not reorder them.
		TableName[] tables=new TableName[insertTables.length+updateTables.length+deleteTables.length];
		System.arraycopy(insertTables,0,tables,0,insertTables.length);
		System.arraycopy(updateTables,0,tables,insertTables.length,updateTables.length);
		System.arraycopy(deleteTables,0,tables,insertTables.length+updateTables.length,deleteTables.length);
		// 更新批处理表信息
		updateBatchTable(tables,batchTableParam);
		// 生成别名与表信息的Map
		Map<String,String> aliasMap=new StringHashMap<String>(true);
		// A table without an alias is registered under its own name, so a reference like
		// product.id still resolves to PRODUCT.
		for(TableName t:tables){
			if(StringUtil.isNull(t.alias)){
				aliasMap.put(t.name,t.name.toUpperCase());
			}else{
				aliasMap.put(t.alias,t.name.toUpperCase());
			}
		}
		// 对表名进行排序
		sortTables(tables,seqParam);
		// 开始生成SQL语句
		String sql=null;
		// Key and update columns keep their case because the generator compares them
		// case-insensitively; ex-cols are upper-cased because the generator tests exclusion with
		// contains on upper-cased names.
		AutoSqlGenerator gen=new AutoSqlGenerator();
		// 生成字段的值对应
		Map<String,Map<String,String>> colValMap=parseColVals(colValsParam,aliasMap,spliterParam);
		// 生成表关键字段对应
		Map<String,List<String>> keyColMap=parseCols(keyColsParam,aliasMap,2,spliterParam);
		// 生成更新字段对应
		Map<String,List<String>> updateColMap=parseCols(updateColsParam,aliasMap,2,spliterParam);
		// 解析要排除的列
		Map<String,List<String>> exColMap=parseCols(exColsParam,aliasMap,1,spliterParam);
		// 逐表生成SQL语句
		for(TableName table:tables){
			if(sql!=null){
				sql=new StringBuilder(sql).append(";").toString();
			}else{
				sql="";
			}
			String key=table.name;
			Map<String,String> colVals=colValMap.get(key);
			// A batch table opens a FreeMarker loop over the named array, with _idx starting at 0,
			// and the generator's placeholders receive ${_idx}; an array of two elements therefore
			// renders the statement twice, with indexes 0 and 1.
			if(table.isBatch){
				sql=new StringBuilder(sql).append("<@aslist name=\"").append(table.batchKey).append("\"/>").append(
						"<#assign _idx=0>").append("<#list ").append(table.batchKey).append(" as _n>").toString();
			}
			String batchIndex=(table.isBatch?"${_idx}":null);
			if(table.type==0){
				sql=new StringBuilder(sql).append(gen.generateInsertStmt(table.name,colVals,batchIndex,exColMap
						.get(key))).toString();
			}else if(table.type==1){
				List<String> upateCols=updateColMap.get(key);
				List<String> keyCols=keyColMap.get(key);
				sql=new StringBuilder(sql).append(
						gen.genUpdateStmt(table.name,colVals,
								(keyCols==null?new String[0]:keyCols.toArray(new String[keyCols.size()])),batchIndex,
								exColMap.get(key),(upateCols==null?null:upateCols.toArray(new String[upateCols.size()]))))
						.toString();
			}else{
				List<String> keyCols=keyColMap.get(key);
				sql=new StringBuilder(sql).append(
						gen.genDeleteStmt(table.name,batchIndex,colVals,(keyCols==null?new String[0]:keyCols.toArray(new String[keyCols.size()]))))
						.toString();
			}
			// Closes the loop: the ';' separates the statements of the elements, and _idx is
			// incremented after each one.
			if(table.isBatch){
				sql=new StringBuilder(sql).append(";<#assign _idx=_idx+1></#list>").toString();
			}
		}
		// With no tables at all, the statement text is empty.
		if(sql==null){
			sql="";
		}
		// The generated text replaces the incoming SqlInfo before the inherited batch execution.
		info=cxt.getConfig().getSqlInfo(sql,cxt);
		return super.execute(info,cxt);
	}
	/**
	 * 该方法用于生成表名称信息（TableName）
	 * 
	 * @param param
	 *            参数配置信息
	 * @param type
	 *            操作类型取值：0 insert ，1 update , 2 delete
	 * @param spliter
	 *            分隔符
	 * @return TableName[] 动态生成的表名称信息
	 */
	protected TableName[] parseTableNames(String param,int type,String spliter){
		// An empty param gives no tables; otherwise "product p,product_pro pp" gives name product
		// with alias p and name product_pro with alias pp, and tokens after the second are
		// ignored.
		if(StringUtil.isNull(param)){
			return new TableName[0];
		}
		String[] tmp=param.split(java.util.regex.Pattern.quote(spliter));
		TableName[] tns=new TableName[tmp.length];
		for(int i=0;i<tmp.length;i++){
			String[] t=tmp[i].trim().split(" ");
			tns[i]=new TableName();
			tns[i].name=t[0].trim();
			if(t.length>1){
				tns[i].alias=t[1].trim();
			}
			tns[i].type=type;
		}
		return tns;
	}
	/**
	 * 该方法用于对表名称信息进行排序。 他排序的依据是seqParam
	 * 
	 * @param tables
	 *            表名称信息的数组
	 * @param seqParam
	 *            排列顺序，它使用使用多个表的别名值，用逗号分隔如：p,pp
	 */
	protected void sortTables(TableName[] tables,String seqParam){
		// Without seq, the concatenated order is kept.
		if(StringUtil.isNull(seqParam)){
			return;
		}
		String[] tmp=seqParam.split(",");
		for(int i=0;i<tmp.length;i++){
			tmp[i]=StringUtil.trim(tmp[i]).toUpperCase();
		}
		Comparator<String> comparator=new Comparator<String>(){
			public int compare(String s1,String s2){
				if(s1==null){
					return (s2==null?0:-1);
				}
				return s1.toUpperCase().compareTo((s2==null?s2:s2.toUpperCase()));
			}
		};
		// Tables named in seq come first, in seq order, matched by alias or by name when there is
		// no alias. Unlisted tables compare equal and sort after listed ones, keeping their
		// earlier order because Arrays.sort on objects is stable; for example, seq "pp,p" puts pp
		// before p.
		Arrays.sort(tables,new Comparator<TableName>(){
			public int compare(TableName o1,TableName o2){
				int index1;
				
				if(StringUtil.isNull(o1.alias)){
					index1=indexOf(tmp,o1.name);
				}else{
					index1=indexOf(tmp,o1.alias);
				}
				int index2;
				
				if(StringUtil.isNull(o2.alias)){
					index2=indexOf(tmp,o2.name);
				}else{
					index2=indexOf(tmp,o2.alias);
				}
				if(index1<0)
					return (index2<0?0:1);
				else
					return (index2<0?-1:(index1-index2));
			}
		});
	}
	/**
	 * 从字符串数组中忽略大小写取指定元素的索引
	 * 
	 * @param array
	 *            字符串数组
	 * @param key
	 *            要取索引的字符串
	 * @return int 该字符串在该数组的索引，如果未找到，则返回-1
	 */
	protected int indexOf(String[] array,String key){
		// Case-insensitive linear scan in which the first match wins.
		for(int i=0;i<array.length;i++){
			if(key.equalsIgnoreCase(array[i])){
				return i;
			}
		}
		return -1;
	}
	/**
	 * 取得字段名称的值的对应Map
	 * 
	 * @param val
	 *            参数的值
	 * @param aliasMap
	 *            别名与表名的对应Map，别名是Key
	 * @param spliter
	 *            多个字段行参数对应之间的分隔符
	 * @return Map<String,Map<String,String>> 取出表名与其字段的值的Map ,key：表名；value：字段名与值的对应
	 */
	protected Map<String,Map<String,String>> parseColVals(String val,final Map<String,String> aliasMap,String spliter){
		final Map<String,Map<String,String>> colVals=new StringHashMap<Map<String,String>>(true);
		ParamStringUtil.ParamStringAdapter adapter=new ParamStringUtil.ParamStringAdapter(){
			public void paramParsed(String name,String value){
				// Each name must be alias.column, and entries without a dot are dropped;
				// "p.pro_id=pro_id_seq.nextval" stores pro_id with that text under the table
				// mapped from p.
				String[] names=name.split("\\.");
				if(names.length<2){
					return;
				}
				String key=aliasMap.get(names[0]);
				Map<String,String> colVal=colVals.get(key);
				if(colVal==null){
					colVal=new StringHashMap<String>(true);
					colVals.put(key,colVal);
				}
				colVal.put(names[1],value);
			}
		};
		ParamStringUtil.parseParamString(val,java.util.regex.Pattern.quote(spliter),"=",adapter);
		return colVals;
	}
	/**
	 * 分析指定的要操作的字段名称
	 * 
	 * @param val
	 *            参数值
	 * @param aliasMap
	 *            别名与表名的对应Map，别名是Key
	 * @param caseType
	 *            大小写的类型：1 大写；2，取原值；其他 小写
	 * @param spliter
	 *            多个字段行参数对应之间的分隔符
	 * @return Map<String,List<String>> 表名与字段名的对应Map，key:表名，value：指定的字段的List
	 */
	protected Map<String,List<String>> parseCols(String val,final Map<String,String> aliasMap,final int caseType,
			final String spliter){
		Map<String,List<String>> colMap=new StringHashMap<List<String>>(true);
		if(StringUtil.isNull(val)){
			return colMap;
		}
		// Entries without a dot are skipped, and the alias part is trimmed; with caseType 1,
		// "p.id" adds ID to the list for the table mapped from p.
		String[] cols=val.split(java.util.regex.Pattern.quote(spliter));
		List<String> list;
		for(String c:cols){
			String[] t=c.split("\\.");
			if(t.length<2){
				continue;
			}
			String key=aliasMap.get(t[0].trim());
			list=colMap.get(key);
			if(list==null){
				list=new ArrayList<String>();
				colMap.put(key,list);
			}
			list.add((caseType==2?t[1]:(caseType==1?t[1].toUpperCase():t[1].toLowerCase())));
		}
		return colMap;
	}
	/**
	 * 该方法用于设定TableName类的批处理属性
	 * 
	 * @param tables
	 *            表名称信息数组
	 * @param batchTable
	 *            批处理表的配置参数
	 */
	private void updateBatchTable(TableName[] tables,String batchTable){
		// Pairs such as "p=product" mark the table with alias p as batch with array key product;
		// pairs with empty values are dropped, and tables are matched by alias only.
		final Map<String,String> btMap=new StringHashMap<String>();
		ParamStringUtil.parseParamString(batchTable,",","=",new ParamStringUtil.ParamStringAdapter(){
			public void paramParsed(String name,String value){
				if(!StringUtil.isNull(value)){
					btMap.put(name,value);
				}
			}
		});
		for(TableName t:tables){
			if(btMap.containsKey(t.alias)){
				t.isBatch=true;
				t.batchKey=btMap.get(t.alias);
			}
		}
	}
	/**
	 * 该类存储表的信息，以用辅助SQL语句的生成
	 */
	private class TableName{
		/**
		 * 表名称
		 */
		String name;
		/**
		 * 表的别名
		 */
		String alias;
		/**
		 * 表操作的类型类型取值：0 insert ，1 update , 2 delete
		 */
		int type;
		/**
		 * 是否使用批处理
		 */
		boolean isBatch=false;
		/**
		 * 如果使用批处理，这保存批处理数组的名称
		 */
		String batchKey;
		
		public String toString(){
			return new StringBuilder("[name: ").append(name).append(", alias: ").append(alias).append(", type: ")
					.append(type).append(", batch:").append(isBatch).append(", batchkey: ").append(batchKey)
					.append("]").toString();
		}
	}
	public static void main(String[] args) throws Exception{
		// Loads query configs from a folder and runs a sample auto-update query with two-element
		// id and name arrays, the shape a batch loop iterates over.
		QueryConfig.initDefault("WebRoot/WEB-INF/querys");
		
		String[] ids=new String[]{"1","2"};
		String[] names=new String[]{"a","b"};
		CommonQueryHelper.executeQuery("test/Q_TEST.xml","Q_TEST_AUTO",ParamHelper.create(new String[]{"id","name"},
				new Object[]{ids,names}),QueryContext.create());
	}
}
