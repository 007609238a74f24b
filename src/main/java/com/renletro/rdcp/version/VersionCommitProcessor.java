/*
 * Query processor named "version-commit" that snapshots one row of a table into a history table
 * named with the RHIS_ prefix. process evaluates its parameters as FreeMarker templates against
 * the query parameters and looks up the open version record for that row. registerLogTable then
 * makes sure the history table exists and matches the source columns. Finally the row is copied
 * with four version columns in front.
 */
package com.renletro.rdcp.version;

import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.dbutil.LongHandler;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.meta.ColumnInfo;
import com.renletro.foundation.dbutil.meta.ITableCreator;
import com.renletro.foundation.dbutil.meta.MetaDataHelper;
import com.renletro.foundation.dbutil.meta.StandarTableCreator;
import com.renletro.foundation.dbutil.meta.TableInfo;
import com.renletro.foundation.utils.ClassUtils;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.ProcessorInfo;
import com.renletro.framework.commonquery.proc.IQueryProcessor;
import com.renletro.framework.core.LoginUserSession;
import com.renletro.framework.freemarker.FreeMarkerUtil;
import com.renletro.rdcp.entity.RDCVersionObjRel;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

@SuppressWarnings("unchecked")
public class VersionCommitProcessor implements IQueryProcessor{
	private static String HIS_PRE = "RHIS_";
	private static ITableCreator tableCreator = new StandarTableCreator();

	@Override
	public String getName() {
		return "version-commit";
	}

	@Override
	public void process(QueryContext cxt, ProcessorInfo info)
			throws Exception {
		
		String keyStr    = FreeMarkerUtil.process(info.getParam("key"),cxt.getParams());
		String keyValueStr = FreeMarkerUtil.process(info.getParam("key-value"),cxt.getParams());
		FreeMarkerUtil.process(info.getParam("object-name"),cxt.getParams());
		String tableNameStr = FreeMarkerUtil.process(info.getParam("table-name"),cxt.getParams());
		String typeStr = FreeMarkerUtil.process(info.getParam("type"),cxt.getParams());
		// This stays null unless the type is "commit", in which case the snapshot is stamped with
		// version number 0.
		Long versionNo = null;
		//查询当前表的正式版本
		String versionSql = "select ID from RDC_REV_VERSIONS rv where rv.VERSION_NO is null and rv.TABLE_NAME = ? and rv.KEY_COL = ? and rv.OBJ_ID = ?";
		Object[] versionSqlParams = new Object[] { tableNameStr, keyStr, keyValueStr };
		Long versionId = QueryRunner.queryResultSet(versionSql, versionSqlParams, new LongHandler());
		// Only a version record with no version number for this table, key column and key value
		// counts; without one, nothing is copied.
		if(versionId == null)
			return;
		
		//找到相关联的资源
		String relSql = "select ror.ID, ror.MASTER_TABLE,ror.slave_table,ror.REL_TYPE type FROM rdc_rev_obj_rel ror where ror.MASTER_TABLE = ?";
		Object[] relSqlParams = new Object[] { tableNameStr };
		List<RDCVersionObjRel> versionObjRelList = QueryRunner.queryBeanList(relSql, relSqlParams, RDCVersionObjRel.class);
		
		if(typeStr.equals("commit")){
			versionNo = 0L;
		}
		
		//确保历史辅助表存在
		registerLogTable(tableNameStr);
		// The four placeholders fill VERSION_ID, VERSION_NO, SUBMIT_USER and SUBMIT_TIME, which
		// createLogTable places before the source columns. For table FOO this builds insert into
		// RHIS_FOO (select ?,?,?,?, mTable.* from FOO mTable where mTable.id=?), so the row is
		// matched on its id column.
		String copyToHisSql = new StringBuilder("insert into ").append(HIS_PRE).append(tableNameStr)
				.append(" (select ?,?,?,?, mTable.* from ").append(tableNameStr).append(" mTable where mTable.id=?)").toString();
		Object[] copyToHisSqlParams = new Object[]{ versionId ,versionNo, LoginUserSession.getLoginUserInfo().getId(),
				new Timestamp(new Date().getTime()), keyValueStr};
		QueryRunner.update(copyToHisSql,copyToHisSqlParams);
		if(versionObjRelList != null && versionObjRelList.size() > 0){
			for(int i = 0; i < versionObjRelList.size(); i ++){
				
			}
		}
	}
	
	/**
	 * 注册日志记录辅助表
	 * @param tableName
	 * @throws Exception
	 */
	public static void registerLogTable(String tableName) throws Exception {
		// A null or empty table name is ignored and no connection is opened.
		if (StringUtil.isNull(tableName))
			return;
		Connection con = null;
		try {
			con = DBManager.getConnection();
			TableInfo logTable = MetaDataHelper.getTableInfo(con, null, null,
					new StringBuilder().append(HIS_PRE).append(tableName).toString());
			TableInfo srcTable = MetaDataHelper.getTableInfo(con, null, null,tableName);
			if (logTable != null) {
				// 比对源表和辅助表结构,补齐辅助表缺少的列
				ColumnInfo[] logCols = logTable.getColumns();
				// Each source column missing from the history table, compared by name ignoring
				// case, is added one at a time as nullable, since older history rows hold no value
				// for it.
				for (ColumnInfo c : srcTable.getColumns()) {
					boolean exists = false;
					for (ColumnInfo logCol : logCols) {
						if (logCol.getColumn_Name().equalsIgnoreCase(
								c.getColumn_Name())) {
							exists = true;
							break;
						}
					}
					if (!exists) {
						c.setIs_NullAble("YES");
						// 重构表结构
						tableCreator.alterTable(con, logTable,new ColumnInfo[] { c }, null, null);
					}
				}
			} else {// 创建辅助表
				// A new history table also gets a sequence named with the RHIS_ prefix and a _SEQ
				// suffix.
				logTable = createLogTable(srcTable);
				tableCreator.createTable(con, logTable);
				createLogSequence(tableName);
			}
		} finally {
			// The connection is closed even when a metadata or DDL call fails.
			DBManager.close(con);
		}
	}
	
	private static TableInfo createLogTable(TableInfo srcInfo) throws Exception {
		TableInfo logTable = ClassUtils.copyObject(srcInfo);
		logTable.setTable_Name( new StringBuilder().append(HIS_PRE).append(srcInfo.getTable_Name()).toString());
		// Four version columns come first and all source columns follow. A source table with 3
		// columns yields 7, with the source columns at indexes 4 to 6.
		ColumnInfo[] logCols = new ColumnInfo[logTable.getColumns().length+4];
		logCols[0] = buildColumn("VERSION_ID",java.sql.Types.BIGINT,"NUMBER",8,0,null,"NO");
		logCols[1] = buildColumn("VERSION_NO",java.sql.Types.BIGINT,"NUMBER",8,0,null,"YES");
		logCols[2] = buildColumn("SUBMIT_USER",java.sql.Types.BIGINT,"NUMBER",8,0,null,"NO");
		logCols[3] = buildColumn("SUBMIT_TIME",java.sql.Types.DATE,"DATE",0,0,null,"NO");
		System.arraycopy(logTable.getColumns(), 0, logCols, 4, logCols.length-4);
		// Starting at 5 makes every source column after the first nullable, while index 4, the
		// first source column, keeps its own nullability.
		for(int i=5;i<logCols.length;i++){
			logCols[i].setIs_NullAble("YES");//除首列外的源表字段都可以为空
		}
		logTable.setColumns(logCols);
		return logTable;
	}
	
	private static void createLogSequence(String srcTableName)throws Exception{
		// Builds a sequence that starts at 1, steps by 1 and caches 20 values, for example
		// RHIS_FOO_SEQ for table FOO.
		String sql = new StringBuilder("CREATE SEQUENCE ")
		.append(HIS_PRE).append(srcTableName)
		.append("_SEQ")
		.append(" START WITH 1")
		.append(" INCREMENT BY 1")
		.append(" CACHE 20")
		.toString();
		QueryRunner.update(sql);
	}
	
	private static ColumnInfo buildColumn(String name, int type, String typeName,int size,int digits,String def,String nullAble){
		 ColumnInfo c = new ColumnInfo();
         c.setColumn_Name(name);
         c.setData_Type(type);
         c.setType_Name(typeName);
         c.setColumn_Size(size);
         c.setDecimal_Digits(digits);
         c.setColumn_Def(def);
         c.setIs_NullAble(nullAble);
         return c;
	}

	/**
	 * Lists the slave tables related to RDC_CFG_QUERY, printing each with a ~~~ prefix.
	 */
	public static void main(String[] args) throws Exception {
		//找到相关联的资源
		String relSql = "select ror.ID, ror.MASTER_TABLE,ror.slave_table,ror.REL_TYPE type FROM rdc_rev_obj_rel ror where ror.MASTER_TABLE = ?";
		Object[] relSqlParams = new Object[] { "RDC_CFG_QUERY" };
		List<RDCVersionObjRel> versionObjRelList = QueryRunner.queryBeanList(relSql, relSqlParams, RDCVersionObjRel.class);		
		if(versionObjRelList != null && versionObjRelList.size() > 0){
			for(int i = 0; i < versionObjRelList.size(); i ++){	
				System.out.println(new StringBuilder("~~~").append(versionObjRelList.get(i).getSLAVE_TABLE()).toString());
			}
		}
	}
	
}
