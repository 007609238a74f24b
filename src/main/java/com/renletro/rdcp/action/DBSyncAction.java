/*
 * Mirrors the table and column names of a business system's database into the rdc_des_table and
 * rdc_des_table_column registry tables. syncDBtableToRDCP switches to the system's connection
 * profile and reads every column of the user's tables in one query, grouped by table name. It then
 * switches back and reconciles tables first, then columns. Each reconciliation compares name sets:
 * names on both sides get status 0, names only in the registry get status 1, and names only in the
 * source are inserted with status 0. The column pass runs inside a transaction that is committed
 * in batches.
 */
package com.renletro.rdcp.action;

import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.ResultSetBeanConverter;
import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.dbutil.meta.ColumnInfo;
import com.renletro.framework.struts2.BaseAction;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DBSyncAction extends BaseAction {
	
	private static String GET_TABLE_SQL = "SELECT * FROM USER_TABLES";

	/**
	 * The aliases line up with the ColumnInfo properties read back later, such as column_Name
	 * through getColumn_Name. A null scale becomes 0, and NULLABLE Y/N becomes YES/NO.
	 */
	private static String GET_COLUMN_SQL = "SELECT a.TABLE_NAME," +
						"a.COLUMN_NAME AS column_Name, "+
	      "      a.DATA_TYPE      AS type_Name, "+
	      "      a.DATA_LENGTH    AS column_Size, "+
	      "      " +
	      "(CASE WHEN a.DATA_SCALE IS NULL THEN 0 ELSE a.DATA_SCALE END)     AS decimal_Digits, "+
	      "      (CASE WHEN a.NULLABLE='Y' THEN 'YES' ELSE 'NO' END)       AS is_NullAble "+

	  " FROM USER_TAB_COLUMNS a "+
	  "WHERE a.TABLE_NAME IN (SELECT TABLE_NAME FROM USER_TABLES)";
	
	/**
	 * Business system code; it is also the DBManager profile name used to reach that system's
	 * database.
	 */
	private String key;
	
	@Override
	protected Object defaultAction() throws Exception {
		return null;
	}

	public void syncDBtableToRDCP() throws Exception {
		// A missing code stops the sync before any profile switch.
		if(key == null) throw new Exception("业务系统编码，不能为空。");
		//得到数据库的元信息，字段
		DBManager.setProfile(key);
		//一次查出当前数据库下所有表的字段，按表名分组
		//存放所有的表
		final Map<String, List<ColumnInfo>> dbStructs = new HashMap<String, List<ColumnInfo>>();
		// The handler buckets rows by table name, so each table's list keeps the query's row
		// order.
		QueryRunner.queryResultSet(GET_COLUMN_SQL, new ResultSetHandler<Object>() {
			public Object handle(ResultSet rs) throws Exception {
				//得到列信息的ResultSet
				ResultSetBeanConverter<ColumnInfo> converter = new ResultSetBeanConverter<ColumnInfo>(rs.getMetaData(), ColumnInfo.class);
				while(rs.next()) {
					//将表结构转换为JAVA的表信息对象类
					ColumnInfo col = new ColumnInfo();
					converter.convert(rs, col);
					List<ColumnInfo> colList = dbStructs.get(col.getTable_Name());
					if(colList == null) {
						//将需要的表创建缓存
						colList = new ArrayList<ColumnInfo>();
						dbStructs.put(col.getTable_Name(), colList);
					}
					colList.add(col);
				}
				return null;
			}
		});
		// Resets the profile so the registry statements that follow run on the default connection
		// instead of the business system's.
		DBManager.setProfile(null);
		//同步所有的表
		insertIntoRDCP(key,dbStructs.keySet().toArray(new String[dbStructs.size()]));
		//得到信息后开始与RDCP 进行比较拿到相同的是否需要保存，不同的是否需要删除整理动作完成
		//该方法涉及表对应的列操作
		syncDBcolToRDCP(dbStructs.keySet().toArray(new String[dbStructs.size()]),key,dbStructs);
		
	}
	
	/** 将获取到的表名和业务系统编码，比较RDCP中表匹配，将相对应的内容插入到RDCP中
	 * @param sys      业务系统编码
	 * @param tbName   表名
	 * @throws Exception
	 */
	public void insertIntoRDCP(String sys ,String[] tbName) throws Exception{
		// Registry codes already recorded for this system, whatever their status.
		String [] tableNames = QueryRunner.queryResultSet("SELECT CODE  FROM rdc_des_table where sys_code ='"+sqlLiteral(sys)+"'",QueryRunner.STRING_ARRAY_RESULT_HANDLER);
		//得到目标的表明
		Set<String> SYSTableNameSet = new HashSet<String>();
		Set<String> RDCPTbNameSet = new HashSet<String>();
		// With no registry rows for the system, every source table is inserted with status 0 and
		// the set comparison is skipped.
		if (tableNames.length > 0){
			for(int i = 0;i < tableNames.length;i++){
				RDCPTbNameSet.add(tableNames[i]);
			}
		}else {
			//RDCP中没有该业务系统的表，直接遍历插入
			for(int i = 0;i< tbName.length;i++){
				//统一都是不存在的
				QueryRunner.update(" INSERT INTO rdc_des_table (ID,sys_code,code,name,status) VALUES (rdc_des_table_seq.nextval,'"+sqlLiteral(sys)+"','"+sqlLiteral(tbName[i])+"',null,0) ");
			}
			//已全部插入，不再做比较
			return;
		}
		//业务系统数据库中的表名
		for (int j = 0;j< tbName.length ;j++){
			SYSTableNameSet.add(tbName[j]);
		}
		String exeSql = " ";
		//将两边的表名进行相应的匹配，存在的修改为0 ，然后分别是拿到不存在的删除，添加的动作
		//存在相交的表，这里写成集合的判断
		Set<String> resultJiaoji = new HashSet<String>();
		// Example: source {A,B} and registry {B,C} give B set to 0, C set to 1 and A inserted. The
		// intersection also reactivates tables that were earlier set to 1.
		resultJiaoji.clear();
		resultJiaoji.addAll(SYSTableNameSet);
		resultJiaoji.retainAll(RDCPTbNameSet);
		Object[] jiaoji = resultJiaoji.toArray();
		if (jiaoji.length > 0){
			
			exeSql ="  UPDATE rdc_des_table SET status= 0 WHERE sys_code ='"+sqlLiteral(sys)+"' AND CODE IN ( ";
			// Builds a quoted, comma-separated IN list, so all shared names are updated in one
			// statement.
			for(int i = 0;i<jiaoji.length;i++){
				if (i== 0){
					exeSql = exeSql+"  '"+sqlLiteral(jiaoji[i])+"'";
				}else{
					exeSql = exeSql+" ,'"+sqlLiteral(jiaoji[i])+"'";
				}
			}
			exeSql = exeSql +" )";
			QueryRunner.update(exeSql);
		}
		
		
		// 将差集中的表状态修改为1
		/*
		 * 想集合在运算中去掉重复的那一部分，将剩下的单独的RDPC中的数据修改状态
		 */
		Set<String> resultChaji4RDCP = new HashSet<String>();
		resultChaji4RDCP.clear();
		resultChaji4RDCP.addAll(RDCPTbNameSet);
		// Tables that are only in the registry get status 1.
		resultChaji4RDCP.removeAll(SYSTableNameSet);
		Object[] RDCPchaji = resultChaji4RDCP.toArray();
		if (RDCPchaji.length > 0){
			exeSql = "  UPDATE rdc_des_table SET status= 1 WHERE sys_code ='"+sqlLiteral(sys)+"' AND CODE IN ( ";
			for(int i = 0;i<RDCPchaji.length;i++){
				if (i == 0){
					exeSql = exeSql + "  '"+sqlLiteral(RDCPchaji[i])+"' ";
				}else{
					exeSql = exeSql + "  ,'"+sqlLiteral(RDCPchaji[i])+"'";
				}
			}
			exeSql = exeSql +" )";
			QueryRunner.update(exeSql);
		}
		
		
		
		//将剩余的表插入RDCP
		Set<String> resultChaji4SYS = new HashSet<String>();
		resultChaji4SYS.clear();
		resultChaji4SYS.addAll(SYSTableNameSet);
		// Tables that are only in the source are inserted one statement each, with a new sequence
		// id and a null name.
		resultChaji4SYS.removeAll(RDCPTbNameSet);
		Object[] SYSchaji = resultChaji4SYS.toArray();
		if (SYSchaji.length > 0){
			for(int i = 0;i < SYSchaji.length;i++){
				exeSql = " INSERT INTO rdc_des_table (ID,sys_code,code,name,status) VALUES (rdc_des_table_seq.nextval,'"+sqlLiteral(sys)+"','"+sqlLiteral(SYSchaji[i])+"',null,0) ";
				QueryRunner.update(exeSql);
			}
		}
	}
	
	/**
	 * Counts statements executed during the current column sync. It is instance state, reset at
	 * the start of each syncDBcolToRDCP and read by countSubmit.
	 */
	int counter = 0;
	/**
	 * All column statements run in one transaction that countSubmit commits every 500 statements.
	 * On failure only the work since the last commit is rolled back, and the exception is printed
	 * and rethrown.
	 */
	public void syncDBcolToRDCP(final String[] tbs,final String sys,final Map<String, List<ColumnInfo>> colInfos) throws Exception {
		try {
			// The reset makes batching start fresh for each run, even if an earlier run stopped
			// midway.
			counter = 0;
			DBManager.beginTransaction();
			for (int i = 0;i< tbs.length;i++){
				insertDBcolToRDCP(tbs[i], sys , colInfos);
			}
			DBManager.commitTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			DBManager.rollBackTransaction();
			throw e;
		}
	}
	
	/**表字段比较，并将数据插入RDCP
	 * @param tName 表名
	 * @param sys	业务系统编码
	 * @param m	表名与字段信息的对应
	 * @throws Exception
	 */
	public void insertDBcolToRDCP(String tName,String sys,Map<String, List<ColumnInfo>> m) throws Exception{
		
		//将有同样名字的表找出来
		String tabID = QueryRunner.queryResultSet("SELECT ID FROM rdc_des_table WHERE sys_code ='"+sqlLiteral(sys)+"' AND CODE ='"+sqlLiteral(tName)+"'  and status = 0", QueryRunner.STRING_RESULT_HANDLER);
		//得到RDCP中该表对应的字段信息
		String [] rdcpCols = QueryRunner.queryResultSet("select a.code from rdc_des_table_column a WHERE a.table_id ="+tabID+" and a.status = 0", QueryRunner.STRING_ARRAY_RESULT_HANDLER);
		
		// tName always comes from the map's keys in syncDBcolToRDCP, so the list is present here.
		List<ColumnInfo> colList = m.get(tName);
		ColumnInfo[] sysCols = colList.toArray(new ColumnInfo[colList.size()]);
		// Columns are synced only for tables whose registry row has status 0; tables that are
		// missing or marked 1 are skipped.
		if (tabID == null){
			//RDCP中没有该表
			return ;
		}else if(sysCols.length > 0){
			// When the registry already has active columns, the three-way comparison runs;
			// otherwise every source column is inserted.
			if(rdcpCols.length>0){
				//业务系统上的这个表是有不同字段的
				Set<String> sysColsSet = new HashSet<String>();
				Set<String> rdcpColsSet = new HashSet<String>();
				for (int i = 0;i < sysCols.length;i++){
					//遍历业务系统的表格，找到所有的字段名 原来的 sys
					sysColsSet.add(sysCols[i].getColumn_Name());
				}
				//得到RDCP上面原先的所有字段信息
				for(int j = 0;j< rdcpCols.length;j ++){
					rdcpColsSet.add(rdcpCols[j]);
				}
				//  先计算两者的交集  然后 两者的差级 前者减后者  后者减前者
				//sys 与 rdc 的交集
				Set<String> RsJiaoji = new HashSet<String>();
				RsJiaoji.clear();
				//将所有的字段插入
				RsJiaoji.addAll(sysColsSet);
				// Columns present on both sides are kept or made active by a single UPDATE.
				RsJiaoji.retainAll(rdcpColsSet);
				String exeSql = "";
				Object [] jiaoji = RsJiaoji.toArray();
				if(jiaoji.length > 0){
					exeSql = "update rdc_des_table_column set status = 0 where table_id ="+tabID+" and code in (";
					for (int i= 0;i< jiaoji.length;i++){
						if(i == 0){
							exeSql = exeSql + "  '"+sqlLiteral(jiaoji[i])+"'  ";
						}else{
							exeSql = exeSql+" , '"+sqlLiteral(jiaoji[i])+"' ";
						}
						
					}
					exeSql = exeSql +")";
					QueryRunner.update(exeSql);
					// Each executed statement counts once toward the 500-statement batch, whether
					// it is an UPDATE covering many columns or a single INSERT.
					counter++;
					countSubmit();
				}
				
				// sys  与rdc 的差集
				Set<String> RsSysChaji = new HashSet<String>();
				RsSysChaji.clear();
				//将所有的字段插入
				RsSysChaji.addAll(sysColsSet);
				// Columns that are only in the source are inserted one by one with status 0.
				RsSysChaji.removeAll(rdcpColsSet);
				Object [] syschaji = RsSysChaji.toArray();
				if(syschaji.length > 0){
					for (int i= 0;i< syschaji.length;i++){
						QueryRunner.update(" insert into rdc_des_table_column (id,table_id,code,status)values (rdc_des_table_column_seq.nextval,"+tabID+",'"+sqlLiteral(syschaji[i])+"',"+0+") ");
						counter++;
						countSubmit();
					}
				}
				
				//  rdc与sys 的差集
				Set<String> RDCPchaji = new HashSet<String>();
				RDCPchaji.clear();
				//将所有的字段插入
				RDCPchaji.addAll(rdcpColsSet);
				// Columns that are only in the registry are marked 1 in one UPDATE.
				RDCPchaji.removeAll(sysColsSet);
				Object [] rdcpchaji= RDCPchaji.toArray();
				if(rdcpchaji.length > 0){
					exeSql = " update rdc_des_table_column set status = 1 where 1=1 and table_id = "+tabID+" and code in (";
					for (int i= 0;i< rdcpchaji.length;i++){
						if(i==0){
							exeSql = exeSql + "  '"+sqlLiteral(rdcpchaji[i])+"'";
						}else{
							exeSql = exeSql + " ,'"+sqlLiteral(rdcpchaji[i])+"'";
						}
					}
					exeSql = exeSql+")";
					QueryRunner.update(exeSql);
					counter++;
					countSubmit();
				}
				
				
				
			}else{
				//不存在的
				for(int i = 0;i < sysCols.length;i++){
					// The registry has no active columns for this table, so each source column
					// becomes a new row.
					String inSql ="INSERT INTO rdc_des_table_column (ID,TABLE_ID,CODE,STATUS)VALUES(rdc_des_table_column_seq.nextval,"+tabID+",'"+sqlLiteral(sysCols[i].getColumn_Name())+"',0)";
					QueryRunner.update(inSql);
					counter++;
					countSubmit();
				}
			}
		}
	}
	
	/**
	 * Commits and opens a new transaction whenever counter reaches a multiple of 500, e.g. after
	 * the 500th and 1000th statements. The last partial batch is committed by syncDBcolToRDCP.
	 */
	private void countSubmit() throws Exception {
		//每执行500条语句提交一次事务
		int transmissionThreshold = 500;
		if(counter % transmissionThreshold == 0) {
			DBManager.commitTransaction();
			DBManager.beginTransaction();
		}
	}

	/**将值转换为SQL字符串常量内容（单引号成对转义）
	 */
	private static String sqlLiteral(Object value) {
		// Doubles single quotes, so a'b becomes a''b inside the quotes; a null value becomes the
		// text null.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * @return 业务系统编码
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @param key 业务系统编码
	 */
	public void setKey(String key) {
		this.key = key;
	}



}
