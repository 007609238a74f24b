/*
 * Brings the live database schema in line with a shipped table design. A file of length-prefixed
 * SQL statements fills two temp design tables, RDC_DES_TABLE_TEMP and RDC_DES_TABLE_COLUMN_TEMP.
 * Those rows are compared with the current design kept in RDC_DES_TABLE and RDC_DES_TABLE_COLUMN
 * to create new tables, drop removed columns, add new columns and modify matching ones. Last, the
 * temp design is copied over the current design, so the comparisons must run before that copy.
 * Most failures are recorded on the result with setException and the next step still runs.
 */
package com.renletro.rdcp.install.installHandler;

import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.meta.MetaDataHelper;
import com.renletro.foundation.dbutil.meta.StandarTableCreator;
import com.renletro.foundation.dbutil.meta.TableInfo;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.freemarker.FreeMarkerUtil;
import com.renletro.rdcp.install.ByteHelper;
import com.renletro.rdcp.install.IAppInstallHandler;
import com.renletro.rdcp.install.entry.AppInstallResult;
import com.renletro.rdcp.install.entry.DetailListItemContent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DbStructsDataInstallHandler implements   IAppInstallHandler {

	/**
	 * Renders a column definition from the unprefixed fields of a TRdcTableColumn, which hold the
	 * new (temp) design. A null_flag of 0 adds "not null", so a column NAME of type NVARCHAR2 with
	 * a default of 'x' yields roughly "NAME NVARCHAR2(...) default 'x' not null".
	 */
	private final String COLUMN_TYPE1="${l.column} ${l.type}<#if l.length??>(${l.length}<#if l.precision??>,${l.precision}</#if>)</#if> <#if l.default_value??>default ${l.default_value}</#if> <#if l.null_flag==0>not null</#if>";
	/**
	 * Same as COLUMN_TYPE1 but reads the t-prefixed fields, which hold the current design.
	 */
	private final String COLUMN_TYPE2="${l.tcolumn} ${l.ttype}<#if l.tlength??>(${l.tlength}<#if l.tprecision??>,${l.tprecision}</#if>)</#if> <#if l.tdefault_value??>default ${l.tdefault_value}</#if> <#if l.tnull_flag==0>not null</#if>";

	/**
	 * Adds a column with only its type, length and precision; default and not-null settings are
	 * not part of this statement.
	 */
	private final String ADD_COLUMN_TYPE="ALTER TABLE ${column.code} ADD ${column.column} ${column.type}<#if column.length??>(${column.length}<#if column.precision??>,${column.precision}</#if>)</#if>";
	private final String DROP_COLUMN_TYPE="ALTER TABLE ${column.code} drop COLUMN ${column.column} ";
	
	/**
	 * The primary key constraint is expected to be named PK_ followed by the table code, matching
	 * the name generateTable gives it.
	 */
	private final String DROP_CONSTRAINT="alter table ${column.code} drop constraint PK_${column.code}";

	public String getHandlerName() {
		return "业务系统表结构";
	}

	public AppInstallResult install(String root, DetailListItemContent item,
			Map data) {
		AppInstallResult result = new AppInstallResult();
		File structData = new File(root +"/"+ "业务系统表结构数据.sql");
		FileInputStream in =null;
		try {
			in = new FileInputStream(structData);
		} catch (FileNotFoundException e) {
			result.setException("[找不到安装文件"+root +"/"+ "业务系统表结构数据.sql:]"+e.toString());
			// A missing file is the only case that returns early; later failures are recorded and
			// processing continues.
			return result;
		}
		try{
			/**
			 * 初始化表结构定义临时表
			 */
			TableInfo rdcTempTable = MetaDataHelper.getTableInfo("","","RDC_DES_TABLE_TEMP");
			// Creates the temp tables on first use; otherwise empties them so the import starts
			// from no rows.
			if(rdcTempTable==null)
			{
				generateRdcTable();
			} else
			{
				QueryRunner.update("delete from RDC_DES_TABLE_TEMP");
				QueryRunner.update("delete from RDC_DES_TABLE_COLUMN_TEMP");
			}
		} catch (Exception e) {
			result.setException("[初始化临时表结构失败:]"+e.toString());
		}
		try{
			/**
			 * 导入临时表结构
			 */
			while(true) {
				// Each record is a 4-byte length decoded by ByteHelper.byte2int, followed by that
				// many bytes of SQL text.
				byte[] len = new byte[4];
				int eof = in.read(len);
				// A read of -1 means end of file and ends the loop.
				if(eof==-1) break; 
				byte[] content = new byte[ByteHelper.byte2int(len)];
				in.read(content);	
				try {
					// The bytes are decoded with the platform default charset. A failing statement
					// is recorded and the loop moves on to the next record.
					QueryRunner.update(new String(content));
				} catch(Exception err) 
				{
					result.setException("[执行导入表结构数据失败:]"+err.toString());
				}
			}
		} catch (IOException e) {
			result.setException("[找不到安装文件"+root +"/"+ "业务系统表结构数据.sql:]"+e.toString());
		}
		try 
		{
		/**
		 * 构建临时表
		 */
		generateTable();
		/**
		 * 修改表
		 */
		alterTableDrop();
		// Adding runs after dropping, and both run before generateHistory, because each one
		// compares the temp design against the current one.
		alterTableAdd();
		alterTableAlt();
		// Must run last: it replaces the current design with the temp design, after which no
		// differences remain to apply.
		generateHistory();
		}catch(Exception ex)
		{
			result.setException("[创建业务表出错:]"+ex.toString());
		}

		try
		{
			in.close();
		}catch(Exception err)
		{
			result.setException("[关闭业务系统表结构数据.sql输入流失败:]"+err.toString());
		}
		return result;
	}

	/**
	 * Row bean for alterTableAlt: one column that exists in both designs under the same table code
	 * and column code. Unprefixed fields carry the temp (new) definition and t-prefixed fields
	 * carry the current one.
	 */
	public static class TRdcTableColumn
	{
		private String code;
		private String column;
		private String type;
		private int length;
		private int precision;
		private int key_flag;
		private int null_flag;
		private String default_value;
		private String tcode;
		private String tcolumn;
		private String ttype;
		private int tlength;
		private int tprecision;
		private int tkey_flag;
		private int tnull_flag;
		private String tdefault_value;
		public String getCode() {
			return code;
		}
		public void setCode(String code) {
			this.code = code;
		}
		public String getColumn() {
			return column;
		}
		public void setColumn(String column) {
			this.column = column;
		}
		public String getType() {
			return type;
		}
		public void setType(String type) {
			this.type = type;
		}
		public int getLength() {
			return length;
		}
		public void setLength(int length) {
			this.length = length;
		}
		public int getPrecision() {
			return precision;
		}
		public void setPrecision(int precision) {
			this.precision = precision;
		}
		public int getKey_flag() {
			return key_flag;
		}
		public void setKey_flag(int keyFlag) {
			key_flag = keyFlag;
		}
		public int getNull_flag() {
			return null_flag;
		}
		public void setNull_flag(int nullFlag) {
			null_flag = nullFlag;
		}
		public String getDefault_value() {
			return default_value;
		}
		public void setDefault_value(String defaultValue) {
			default_value = defaultValue;
		}
		public String getTcode() {
			return tcode;
		}
		public void setTcode(String tcode) {
			this.tcode = tcode;
		}
		public String getTcolumn() {
			return tcolumn;
		}
		public void setTcolumn(String tcolumn) {
			this.tcolumn = tcolumn;
		}
		public String getTtype() {
			return ttype;
		}
		public void setTtype(String ttype) {
			this.ttype = ttype;
		}
		public int getTlength() {
			return tlength;
		}
		public void setTlength(int tlength) {
			this.tlength = tlength;
		}
		public int getTprecision() {
			return tprecision;
		}
		public void setTprecision(int tprecision) {
			this.tprecision = tprecision;
		}
		public int getTkey_flag() {
			return tkey_flag;
		}
		public void setTkey_flag(int tkeyFlag) {
			tkey_flag = tkeyFlag;
		}
		public int getTnull_flag() {
			return tnull_flag;
		}
		public void setTnull_flag(int tnullFlag) {
			tnull_flag = tnullFlag;
		}
		public String getTdefault_value() {
			return tdefault_value;
		}
		public void setTdefault_value(String tdefaultValue) {
			tdefault_value = tdefaultValue;
		}
	}
	
	/**
	 * Joins the temp and current designs on table code and column code, so only columns present in
	 * both are visited.
	 */
	private void alterTableAlt() throws Exception
	{
		String sql = "SELECT m.CODE,t.CODE as COLUMN,t.TYPE,t.LENGTH,t.PRECISION,t.KEY_FLAG,t.NULL_FLAG,t.DEFAULT_VALUE, "+
					 " mm.CODE as tCODE,tt.CODE as tCOLUMN,tt.TYPE as tTYPE,tt.LENGTH as tLENGTH,tt.PRECISION as tPRECISION,tt.KEY_FLAG as tKEY_FLAG,tt.NULL_FLAG as tNULL_FLAG,tt.DEFAULT_VALUE as tDEFAULT_VALUE"+
					 " from RDC_DES_TABLE mm,RDC_DES_TABLE_COLUMN tt,RDC_DES_TABLE_TEMP m,RDC_DES_TABLE_COLUMN_TEMP t "+
					 " where m.id = t.table_id and mm.id = tt.table_id and m.code = mm.code and t.code = tt.code ";
		List<TRdcTableColumn> cols = QueryRunner.queryBeanList(sql,TRdcTableColumn.class);
		for(TRdcTableColumn c : cols)
		{
			// Only columns whose type is unchanged reach modifyColumn; a column whose type text
			// differs is skipped here.
			if(!c.getType().equals(c.getTtype())) continue;
			Map params=new HashMap();
			params.put("l", c);
			String tempCol=FreeMarkerUtil.process(COLUMN_TYPE1, params);
			String currCol=FreeMarkerUtil.process(COLUMN_TYPE2, params);
			// Receives the table code, the column code, the new definition and then the current
			// definition, both rendered by the templates above.
			new StandarTableCreator().modifyColumn(c.getCode(), c.getColumn(), tempCol, currCol);
		}
	}
	
	
	/**
	 * Drops every column of the current design whose code no longer appears under the same table
	 * code in the temp design. A table with no temp rows at all loses all of its listed columns.
	 */
	private void alterTableDrop() throws Exception
	{
		String sql = "SELECT m.CODE,t.CODE as COLUMN,t.TYPE,t.LENGTH,t.PRECISION,t.KEY_FLAG,t.NULL_FLAG,t.DEFAULT_VALUE from RDC_DES_TABLE m,RDC_DES_TABLE_COLUMN t where m.id = t.table_id and t.CODE not in ( "+
					 "\tselect rdact.code from RDC_DES_TABLE_COLUMN_TEMP rdact,RDC_DES_TABLE_TEMP rdat where rdact.table_id = rdat.id and rdat.code = m.code "+
					 ") order by m.CODE asc";
		List<RdcTableColumn> cols = QueryRunner.queryBeanList(sql,RdcTableColumn.class);
		Map<String,List<String>> beDropPkTables=new HashMap<String,List<String>>();
		for(RdcTableColumn c:cols){
			String _sql="";
			Map params=new HashMap();
			params.put("column",c);
			// A key_flag of 0 marks a key column. The key constraint must go before a key column
			// can be dropped, and list.size()==1 makes sure it is dropped only for the first such
			// column of each table.
			if(c.getKey_flag()==0){
				List<String> list=beDropPkTables.get(c.getCode());
				if(list!=null){
					list.add(c.getColumn());
					beDropPkTables.put(c.getCode(), list);
				}else{
					list=new ArrayList<String>();
					list.add(c.getColumn());
					beDropPkTables.put(c.getCode(), list);
				}
				_sql=FreeMarkerUtil.process(DROP_CONSTRAINT, params);
				if(list.size()==1) QueryRunner.update(_sql);
			}	
			_sql=FreeMarkerUtil.process(DROP_COLUMN_TYPE, params);
			QueryRunner.update(_sql);
		}
		//设置主键
		for(Map.Entry<String,List<String>> beDropPkTable:beDropPkTables.entrySet()){
			String pk="";
			List<RdcTableColumn> keyCols = QueryRunner.queryBeanList("SELECT m.CODE,t.CODE as COLUMN,t.TYPE,t.LENGTH,t.PRECISION,t.KEY_FLAG,t.NULL_FLAG,t.DEFAULT_VALUE from RDC_DES_TABLE m,RDC_DES_TABLE_COLUMN t where m.id = t.table_id and t.KEY_FLAG = 0 and m.CODE = '"+beDropPkTable.getKey()+"' order by t.ORDER_NUM asc",RdcTableColumn.class);
			for(RdcTableColumn keyCol:keyCols){
				if(!beDropPkTable.getValue().contains(keyCol.getColumn())) pk+=","+keyCol.getColumn();
			}
			// If every key column was dropped, no constraint is added again.
			if(pk.length()==0) continue;
			// Strips the leading comma added before the first column.
			pk=pk.substring(1);
			String _sql="alter table "+beDropPkTable.getKey()+" add constraint PK_"+beDropPkTable.getKey()+" primary key ("+pk+") ";
			QueryRunner.update(_sql);
		}
	}
	
	/**
	 * Selects temp-design columns of tables that already exist in the current design but whose
	 * column code is not yet listed for that table, and adds each one with ALTER TABLE.
	 */
	private void alterTableAdd() throws Exception
	{
		String sql = "SELECT m.CODE,t.CODE as COLUMN,t.TYPE,t.LENGTH,t.PRECISION,t.KEY_FLAG,t.NULL_FLAG,t.DEFAULT_VALUE from RDC_DES_TABLE_TEMP m,RDC_DES_TABLE_COLUMN_TEMP t where m.id = t.table_id and m.code in ( "+
					 "\tselect rda.code from RDC_DES_TABLE rda "+
					 ") and t.code not in  ( select tc.code from rdc_des_table_column tc,rdc_des_table tb where tc.table_id = tb.id and tb.code = m.code)order by m.CODE asc";
		List<RdcTableColumn> cols = QueryRunner.queryBeanList(sql,RdcTableColumn.class);
		for(RdcTableColumn c:cols){
			Map params=new HashMap();
			params.put("column",c);
			String _sql=FreeMarkerUtil.process(ADD_COLUMN_TYPE, params);
			QueryRunner.update(_sql);
		}	
	}
	
	/**
	 * Creates tables whose code is in the temp design but not in the current design. Rows are
	 * grouped by table code in tableMap, so tables are created in hash order; column order within
	 * a table is whatever the query returns, since it sorts only by table code.
	 */
	private void generateTable() throws Exception
	{
		String sql = "SELECT m.CODE,t.CODE as COLUMN,t.TYPE,t.LENGTH,t.PRECISION,t.KEY_FLAG,t.NULL_FLAG,t.DEFAULT_VALUE from RDC_DES_TABLE_TEMP m,RDC_DES_TABLE_COLUMN_TEMP t where m.id = t.table_id and m.CODE not in ( "+
					 "\tselect rda.code from RDC_DES_TABLE rda "+
					 ") order by m.CODE asc";
		List<RdcTableColumn> cols = QueryRunner.queryBeanList(sql,RdcTableColumn.class);
		Map<String,RdcTable> tableMap = new HashMap<String,RdcTable>();
		for(RdcTableColumn c:cols){
			RdcTable table = tableMap.get(c.getCode());
			if(table==null){
				table = new RdcTable();
				table.setCode(c.getCode());
				table.setColumn(c);
				tableMap.put(c.getCode(),table);
				// The first column of a table is already added by setColumn above, so the shared
				// add below is skipped.
				continue;
			}
			table.setColumn(c);
			tableMap.put(c.getCode(),table);
		}
		// The index variable puts a comma before every column except the first. The key clause is
		// rendered only when a key was set, so a table T with key ID and a column NAME becomes
		// "create table T ( ID ..., NAME ... ,constraint PK_T primary key (ID) );".
		String _ftl = "create table ${table.code}  ( <#assign index = 0> <#list table.column as l> <#if index&gt;0>,</#if> ${l.column} ${l.type}<#if l.length??>(${l.length}<#if l.precision??>,${l.precision}</#if>)</#if> <#if l.default_value??>default ${l.default_value}</#if> <#if l.null_flag==0>not null</#if><#assign index = index + 1> </#list> <#if table.key??>,constraint PK_${table.code} primary key (${table.key}) </#if>);";
		Iterator i = tableMap.entrySet().iterator();
		while(i.hasNext()){
			Map.Entry e = (Map.Entry) i.next();
			RdcTable table = (RdcTable)e.getValue();
			for(RdcTableColumn c:table.getColumn())
			{
				// Key columns are joined with commas in the order they were grouped, for example
				// ID and SEQ give "ID,SEQ".
				if(c.getKey_flag()==0)
				{
					if(StringUtil.isNull(table.getKey()))
					{
						table.setKey(c.getColumn());
					}else
					{
						table.setKey(table.getKey()+","+c.getColumn());
					}
				}
			}
			Map params=new HashMap();
			params.put("table",table);
			String _sql = FreeMarkerUtil.process(_ftl,params);
			QueryRunner.update(_sql);
		}	
	}

	/**
	 * Replaces the current design with the temp design; the result becomes the baseline compared
	 * against on the next install.
	 */
	private void generateHistory() throws Exception
	{
		QueryRunner.update("delete from RDC_DES_TABLE");
		QueryRunner.update("delete from RDC_DES_TABLE_COLUMN");
        QueryRunner.update("insert into RDC_DES_TABLE (ID,SYS_CODE,CODE,NAME) select ID,SYS_CODE,CODE,NAME from RDC_DES_TABLE_TEMP");
        QueryRunner.update("insert into RDC_DES_TABLE_COLUMN (ID,TABLE_ID,CODE,NAME,TYPE,LENGTH,PRECISION,KEY_FLAG,NULL_FLAG,DEFAULT_VALUE,ORDER_NUM,NOTE) select ID,TABLE_ID,CODE,NAME,TYPE,LENGTH,PRECISION,KEY_FLAG,NULL_FLAG,DEFAULT_VALUE,ORDER_NUM,NOTE from RDC_DES_TABLE_COLUMN_TEMP");
	}
	
	/**
	 * Creates the two temp design tables with the same column set that generateHistory copies into
	 * the current design tables.
	 */
	private void generateRdcTable() throws Exception
	{
		String rdcTable = "create table RDC_DES_TABLE_TEMP  ( "+
						  "ID                   number(8)                       not null,"+
						  "SYS_CODE             NVARCHAR2(200),"+
						  "CODE                 NVARCHAR2(200),"+
						  "NAME                 NVARCHAR2(200)"+
						  ")";
		String rdcFields = "create table RDC_DES_TABLE_COLUMN_TEMP  ( "+
						   "ID                   number(8)                       not null,"+
						   "TABLE_ID             number(8),"+
						   "CODE                 NVARCHAR2(200),"+
						   "NAME                 NVARCHAR2(200),"+
						   "TYPE                 NVARCHAR2(200),"+
						   "LENGTH               NUMBER(4),"+
						   "PRECISION            NUMBER(4),"+
						   "KEY_FLAG             NUMBER(2),"+
						   "NULL_FLAG            NUMBER(2),"+
						   "DEFAULT_VALUE        NVARCHAR2(200),"+
						   "ORDER_NUM            NUMBER(4)                      default 0,"+
						   "NOTE                 NVARCHAR2(255)"+
						   ");";
		QueryRunner.update(rdcTable);
		QueryRunner.update(rdcFields);
	}
	
	/**
	 * Groups the column rows of one table for the create-table template; key holds the
	 * comma-joined key column names or stays null when there are none.
	 */
	public class RdcTable
	{
		private String code;
		private String key;
		private List<RdcTableColumn> column = new ArrayList<RdcTableColumn>();
		public String getCode() {
			return code;
		}
		public void setCode(String code) {
			this.code = code;
		}
		public List<RdcTableColumn> getColumn() {
			return column;
		}
		/**
		 * Appends to the list instead of replacing it, so each call adds one more column.
		 */
		public void setColumn(RdcTableColumn column) {
			this.column.add(column);
		}
		
		public String getKey() {
			return key;
		}
		public void setKey(String key) {
			this.key = key;
		}
	}
	
    /**
     * Row bean filled by queryBeanList: code receives the table code (m.CODE) and column receives
     * the column code aliased as COLUMN.
     */
    public static class RdcTableColumn
    {
    	private String code;
    	private String column;
    	private String type;
    	private int length;
    	private int precision;
		private int key_flag;
    	private int null_flag;
    	private String default_value;
		public String getCode() {
			return code;
		}
		public void setCode(String code) {
			this.code = code;
		}
		public String getColumn() {
			return column;
		}
		public void setColumn(String column) {
			this.column = column;
		}
		public String getType() {
			return type;
		}
		public void setType(String type) {
			this.type = type;
		}
		public int getLength() {
			return length;
		}
		public void setLength(int length) {
			this.length = length;
		}
		public int getPrecision() {
			return precision;
		}
		public void setPrecision(int precision) {
			this.precision = precision;
		}
		public int getKey_flag() {
			return key_flag;
		}
		public void setKey_flag(int keyFlag) {
			key_flag = keyFlag;
		}
		public int getNull_flag() {
			return null_flag;
		}
		public void setNull_flag(int nullFlag) {
			null_flag = nullFlag;
		}
		public String getDefault_value() {
			return default_value;
		}
		public void setDefault_value(String defaultValue) {
			default_value = defaultValue;
		}
    	
    }

}
