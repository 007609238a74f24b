/*
 * Keeps versions of configuration rows that are linked through the relation table RDC_REV_OBJ_REL.
 * createVersion opens a version record in RDC_REV_VERSIONS and marks the row as being edited by a
 * user. versionSave with "commit" closes that record with the thread's version number and copies
 * the row and every related slave row into history tables named with the RHIS_ prefix.
 * versionRollBack and revocation reverse this: they delete the current rows down the relation tree
 * and reinsert history rows for a chosen version. The static initializer creates or widens the
 * history tables at class load, and the version number travels per thread through setVersionNo.
 */
package com.renletro.rdcp.version;

import com.renletro.foundation.dbutil.BeanHandler;
import com.renletro.foundation.dbutil.ClobUtil;
import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.dbutil.LongHandler;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.dbutil.StringArrayHandler;
import com.renletro.foundation.dbutil.meta.ColumnInfo;
import com.renletro.foundation.dbutil.meta.ITableCreator;
import com.renletro.foundation.dbutil.meta.MetaDataHelper;
import com.renletro.foundation.dbutil.meta.PrimaryKeyInfo;
import com.renletro.foundation.dbutil.meta.StandarTableCreator;
import com.renletro.foundation.dbutil.meta.TableInfo;
import com.renletro.foundation.dbutil.oracle.OracleHelper;
import com.renletro.foundation.utils.ClassUtils;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.rdcp.entity.RDCVersionObj;
import com.renletro.rdcp.entity.RDCVersionObjRel;
import com.renletro.rdcp.entity.RDCVersionObjRelCol;
import com.renletro.rdcp.install.common.ConfigDataHelper;
import com.renletro.service.security.entity.SysPUser;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VersionControl {

	/**
	 * Action codes stored in the action column of RDC_REV_VERSIONS; revocation switches on them to
	 * decide whether to delete, restore or both.
	 */
	public final static int CREATE_ACTION = 1;
	public final static int UPDATE_ACTION = 2;
	public final static int DELETE_ACTION = 3;

	/**
	 * Prefix that turns a source table name into its history table name; T becomes RHIS_T, which
	 * holds T's columns after four version columns.
	 */
	private static String HIS_PRE = "RHIS_";
	/**
	 * Version number for the current thread only. versionSave reads it at entry; the commit and
	 * create paths clear it at the end, while delete and update return before the reset.
	 */
	private static ThreadLocal<Long> versionNo = new ThreadLocal<Long>();
	private static boolean versionNOFlag = true;
	/**
	 * Per system code, a stored number is returned once by getNextVersionNo and then replaced with
	 * null, so the next call reads the database.
	 */
	private static Map<String, Long> versionNoCache = new HashMap<String, Long>();
	private static ITableCreator tableCreator = new StandarTableCreator();
	static {
		// 创建版本关联表
		String tableNameSql = "select distinct MASTER_TABLE from(select MASTER_TABLE from RDC_REV_OBJ_REL union all select SLAVE_TABLE from RDC_REV_OBJ_REL)";
		// Runs at class load for every table named as master or slave in RDC_REV_OBJ_REL; any
		// failure is printed and swallowed, so the class still loads, possibly without some
		// history tables.
		try {
			String[] tableNameArray = QueryRunner.queryResultSet(
					tableNameSql, new StringArrayHandler());
			for (String tableName : tableNameArray) {
				createOrAlterHisTable(tableName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存版本信息
	 * 
	 * @param key
	 *            主键
	 * @param keyValue
	 *            主键值
	 * @param tableName
	 *            表名称
	 * @param objectName
	 *            配置单元名称
	 * @param type
	 *            实现的动作类型
	 * @param versionNote
	 *            版本说明
	 * @param sysCode
	 *            系统代码
	 * @param user
	 *            当前用户
	 * @throws Exception
	 */
	public static void versionSave(String key, String keyValue,
			String tableName, String objectName, String type,
			String versionNote, String sysCode, SysPUser user) throws Exception {
		// 存储历史记录seq
		Long versionId = null;
		// The number this thread set before the call.
		Long versionNo = VersionControl.versionNo.get();

		// 将主键转为大写
		key = key.toUpperCase();
		// Checks the table and key column against database metadata before either name is
		// concatenated into the SQL below; a missing table or column throws.
		checkTableColumn(tableName, key);

		// 判断操作类型
		if (type.equals("commit")) {
			// 检查当前用户是否是编辑用户
			SysPUser editUser = checkEditorUser(key, keyValue, tableName);
			// A commit is refused only when another user holds the edit; a row with no EDIT_USER
			// may be committed by anyone.
			if (editUser != null && !editUser.equals(user)) {
				throw new Exception("[" + editUser.getName()
						+ "] 正在编辑该数据，你没有提交改数据权限");
			}
			// 获取对象操作版本信息
			String versionSql = "select ID from RDC_REV_VERSIONS rv where rv.VERSION_NO is null and rv.TABLE_NAME = ? and rv.KEY_COL = ? and rv.OBJ_ID = ?";
			// Looks up the open version record of this object, the one with no VERSION_NO yet;
			// none means there is nothing to commit.
			Object[] versionSqlParams = new Object[] { tableName, key, keyValue };
			versionId = QueryRunner.queryResultSet(versionSql,
					versionSqlParams, new LongHandler());
			if (versionId == null) {
				throw new Exception("该数据已经是最近版本");
			}

			// Closes the record with the thread's version number, status 1 and end and save times,
			// so later lookups for open records no longer find it.
			String versionUpdateSql = "update RDC_REV_VERSIONS set VERSION_NO=?,status=?,EDIT_END_TIME=?,LAST_SAVE_TIME=?,NOTE=? where Id=?";
			// versionNo is null here if setVersionNo was not called in this thread.
			QueryRunner.update(versionUpdateSql, new Object[] { versionNo, 1,
					new Timestamp(new Date().getTime()),
					new Timestamp(new Date().getTime()), versionNote, versionId });

			// Releases the row: EDIT_STATUS 1 and a null EDIT_USER mark it as no longer in edit,
			// which createVersion's lock check depends on.
			String objectUpdateSql = "update " + tableName
					+ " set EDIT_STATUS = ?,EDIT_USER=?,LAST_EDIT_USER=?,LAST_EDIT_DATE=?"
					+ " where " + key + " = ?";
			QueryRunner.update(objectUpdateSql, new Object[] { 1, null,
					user.getId(), new Timestamp(new Date().getTime()), keyValue });
		} else if (type.equals("create")) {
			// 将版本信息记录到版本控制表中
			versionId = createVersion(key, keyValue, tableName, objectName,
					CREATE_ACTION, user, versionNote, sysCode);
		} else if (type.equals("delete")) {
			// Delete and update only record a version and return before any history copy, so no
			// row data is stored for them here.
			versionId = createVersion(key, keyValue, tableName, objectName,
					DELETE_ACTION, user, versionNote, sysCode);
			return;
		} else if (type.equals("update")) {
			// 检查当前表的版本信息是否提交，如未提交则抛出异常
			createVersion(key, keyValue, tableName, objectName,
					UPDATE_ACTION, user, versionNote, sysCode);
			return;
		}

		// The same metadata column list is used for the insert and the select, keeping positions
		// aligned; for T with ID,NAME and key ID the statement is insert into
		// RHIS_T(VERSION_ID,VERSION_NO,SUBMIT_USER,SUBMIT_TIME,ID,NAME) (select ?,?,?,?, ID,NAME
		// from T mTable where mTable.ID=?).
		String tableField = getTableField(tableName);
		String copyToHisSql = "insert into "
				+ HIS_PRE
				+ tableName
				+ "(VERSION_ID,VERSION_NO,SUBMIT_USER,SUBMIT_TIME,"
				+ tableField + ") (select ?,?,?,?, " + tableField
				+ " from " + tableName + " mTable where mTable." + key
				+ "=?)";
		// On the create path versionId is whatever createVersion returned, which is null when the
		// object was already in edit.
		Object[] copyToHisSqlParams = new Object[] { versionId, versionNo,
				user.getId(), new Timestamp(new Date().getTime()), keyValue };
		QueryRunner.update(copyToHisSql, copyToHisSqlParams);
		// Only relations whose master is this table are read here; deeper levels are reached by
		// the recursion in copySlaveTableToHis.
		String relSql = "select ror.ID, ror.MASTER_TABLE,ror.slave_table,ror.REL_TYPE type FROM rdc_rev_obj_rel ror where ror.MASTER_TABLE = ?";
		Object[] relSqlParams = new Object[] { tableName };
		List<RDCVersionObjRel> versionObjRelList = QueryRunner
				.queryBeanList(relSql, relSqlParams,
						RDCVersionObjRel.class);
		if (versionObjRelList != null && versionObjRelList.size() > 0) {
			for (int i = 0; i < versionObjRelList.size(); i++) {
				copySlaveTableToHis(versionObjRelList.get(i), keyValue,
						versionId, versionNo, user);
			}
		}
		// Only a commit registers the table and object with ConfigDataHelper under the committed
		// number; the comparison ignores case.
		if ("commit".equalsIgnoreCase(type)) {
			// 当版本操作为“提交”时将当前表注册到数据检查任务中
			ConfigDataHelper.registerConfigDataRunnable(sysCode, tableName,
					versionNo, keyValue, null);
		}

		// 设置version
		setVersionNo(null);
	}

	/**
	 * 递归复制关联表数据
	 */
	private static void copySlaveTableToHis(RDCVersionObjRel objRel,
			String masterId, Long versionId, Long versionNo, SysPUser user)
			throws Exception {
		// 获得主表、从表名称
		String masterTableName = objRel.getMASTER_TABLE();
		// Copies every slave row linked to masterId into the slave's history table under the same
		// version, then repeats for the slave table's own relations. The relation's master column
		// is compared with masterId, and at deeper levels masterId is the slave row's id, so
		// nested relations expect their master column to hold the parent's id.
		String slaveTableName = objRel.getSLAVE_TABLE();

		// 获得关联字段
		String objRelColSql = "SELECT rorc.REL_ID, rorc.master_col, rorc.slave_col FROM rdc_rev_obj_rel_col rorc WHERE rorc.rel_id = ?";
		RDCVersionObjRelCol objRelCol = QueryRunner.queryBean(objRelColSql,
				new Object[] { objRel.getID() }, RDCVersionObjRelCol.class);

		// 获取表关联方式
		String joinType = "";
		// REL_TYPE 0, 1 and 2 map to inner, left and right join, and any other value gives a plain
		// join; with type 1 the query reads select st.* from S st left join M mt on mt.MC = st.SC
		// where mt.MC = ?.
		switch (objRel.getREL_TYPE()) {
		case 0:
			joinType = "inner join";
			break;
		case 1:
			joinType = "left join";
			break;
		case 2:
			joinType = "right join";
			break;
		default:
			joinType = "join";
		}

		// 获取从表对象sql
		String slaveObjSql = "select st.* from " + slaveTableName + " st "
				+ joinType + " " + masterTableName + " mt " + "on mt."
				+ objRelCol.getMASTER_COL() + " = st."
				+ objRelCol.getSLAVE_COL() + " where mt."
				+ objRelCol.getMASTER_COL() + " = ?";

		// 获取从表数据集合的ID
		List<Long> slaveObjIdList = QueryRunner.queryResultSet(
				slaveObjSql, new Object[] { masterId },
				new ResultSetHandler<List<Long>>() {

					@Override
					public List<Long> handle(ResultSet rs) throws Exception {
						List<Long> slaveObjIdList = new ArrayList<Long>();
						while (rs.next()) {
							// Takes the first column of st.* as the row id; the history copy below
							// selects by sTable.id, so the slave table's first column is expected
							// to be ID.
							slaveObjIdList.add(rs.getLong(1));
						}
						return slaveObjIdList;
					}
				});
		// 判断从表对象是否为空
		if (slaveObjIdList == null || slaveObjIdList.size() <= 0)
			return;

		// Each row is copied and its own subtree handled before the next row, giving a depth-first
		// walk; recursion ends at tables with no outgoing relation.
		for (Long slaveObjId : slaveObjIdList) {
			String tableField = getTableField(slaveTableName);
			String copyToHisSql = "insert into "
					+ HIS_PRE
					+ slaveTableName
					+ "(VERSION_ID,VERSION_NO,SUBMIT_USER,SUBMIT_TIME,"
					+ tableField + ") (select ?,?,?,?, " + tableField
					+ " from " + slaveTableName + " sTable where sTable.id=?)";
			QueryRunner.update(copyToHisSql, versionId, versionNo, user.getId(),
					new Timestamp(new Date().getTime()), slaveObjId);
			// 查找从表是否还有关联
			String relSql = "select ror.ID, ror.MASTER_TABLE,ror.slave_table,ror.REL_TYPE type FROM rdc_rev_obj_rel ror where ror.MASTER_TABLE = ?";
			List<RDCVersionObjRel> versionObjRelList = QueryRunner
					.queryBeanList(relSql, new Object[] { slaveTableName },
							RDCVersionObjRel.class);

			if (versionObjRelList != null && versionObjRelList.size() > 0) {
				for (RDCVersionObjRel _objRel : versionObjRelList) {
					copySlaveTableToHis(_objRel, String.valueOf(slaveObjId),
							versionId, versionNo, user);
				}
			}
		}
	}

	/**
	 * 创建操作版本信息
	 * 
	 * @throws Exception
	 */
	public static Long createVersion(String key, String keyValue,
			String tableName, String objectName, int action, SysPUser user,
			String note, String sysCode) throws Exception {
		// Opens a version for an object unless it is already in edit. The lock query joins the
		// row, when its edit_status is 0, with every version record of the same table and object
		// id, so count is above zero only for a row in edit that has at least one record. In that
		// case only the editor is checked and null is returned; otherwise a new record is inserted
		// and its sequence id returned.
		Long versionId = null;
		checkTableColumn(tableName, key);
		// 检查选中得表版本控制表中当前操作是否提交,未提交抛异常、已提交新建
		String checkLockSql = "select count(*) from "
				+ tableName
				+ " cq,RDC_REV_VERSIONS rv where cq."
				+ key
				+ " = ? and cq.edit_status = 0 "
				+ "and rv.TABLE_NAME=? and rv.OBJ_ID=?";
		int count = QueryRunner.queryResultSet(checkLockSql,
				new Object[] { keyValue, tableName, keyValue },
				QueryRunner.LONG_RESULT_HANDLER).intValue();

		if (count > 0) {
			// 检查当前登录用户是否是编辑用户
			SysPUser editUser = checkEditorUser(key, keyValue, tableName);
			if (editUser != null && !editUser.equals(user)) {
				throw new Exception("[" + editUser.getName()
						+ "] 正在编辑该数据，你没有提交改数据权限");
			}
		} else {
			// 获得版本控制表的序列下一个id
			versionId = OracleHelper
					.getSequnceNext("rdc_rev_versions_seq");
			// 向版本控制表插入数据
			String versionInsertSql = "INSERT INTO rdc_rev_versions (ID,table_name,key_col,obj_id,obj_name,status,edit_user,edit_start_time,action,note,sys_code) values(?,?,?,?,?,?,?,?,?,?,?)";
			// The new record has status 0 and no VERSION_NO until versionSave commits it;
			// versionSave and revocationBatch find open records by that null.
			QueryRunner.update(versionInsertSql, new Object[] { versionId,
					tableName, key, keyValue, objectName, 0, user.getId(),
					new Timestamp(new Date().getTime()), action, note,  sysCode});

			String updateSql = "update " + tableName
					+ " set EDIT_STATUS = ?,EDIT_USER=?"
					+ "  where " + key + " = ?";

			// EDIT_STATUS 0 with the user's id marks the row as in edit, which the lock query
			// above and checkEditorUser read.
			QueryRunner.update(updateSql, new Object[] { 0, user.getId(),
					keyValue });
		}
		return versionId;
	}

	/**
	 * 检查编辑用户
	 * 
	 * @param key
	 * @param keyValue
	 * @param tableName
	 * @throws Exception
	 */
	public static SysPUser checkEditorUser(String key, String keyValue,
			String tableName) throws Exception {
		// Joins the object row to SYS_P_USER through EDIT_USER; callers treat a null result as no
		// one editing.
		checkTableColumn(tableName, key);
		String checkEditorUserSql = "select sysUser.* from " + tableName
				+ " cq ,SYS_P_USER sysUser " + "where cq." + key
				+ " = ? and cq.EDIT_USER = sysUser.ID";
		return (SysPUser) QueryRunner
				.queryResultSet(checkEditorUserSql, new Object[] { keyValue },
						new BeanHandler(SysPUser.class));
	}

	/**
	 * 检查历史记录表是否存在,如不存在新建,如存在则补充缺少的字段
	 * 
	 * @param tableName
	 * @throws Exception
	 */
	public static void createOrAlterHisTable(String tableName) throws Exception {
		if (StringUtil.isNull(tableName))
			return;
		Connection con = null;
		TableInfo logTable = null;
		TableInfo srcTable = null;
		// 根据 配置检查表是否存在
		try {
			con = DBManager.getConnection();
			// A NullPointerException from either metadata lookup is swallowed; logTable then stays
			// null and the create branch below runs.
			try {
				// 根据源表名获取表的元数据信息
				srcTable = MetaDataHelper.getTableInfo(con, null, null,
						tableName);
				// 获取日志表（如存在）
				logTable = MetaDataHelper.getTableInfo(con, null, null,
						HIS_PRE + tableName);
			} catch (NullPointerException e) {
				// 如果表不存在，创建日志表
			}
			// An existing history table is only widened: each source column missing from it,
			// matched by name ignoring case, is added as nullable with one alter call. Columns are
			// not dropped or retyped here.
			if (logTable != null) {
				// 表存在，检查源表字段是否和日志表一致
				ColumnInfo logCols[] = logTable.getColumns();
				for (ColumnInfo c : srcTable.getColumns()) {
					boolean exists = false;
					for (ColumnInfo c1 : logCols) {
						if (c1.getColumn_Name().equalsIgnoreCase(
								c.getColumn_Name())) {
							exists = true;
							break;
						}
					}
					if (!exists) {
						// 如果日志表不存在则进行更新此字段操作
						c.setIs_NullAble("YES");
						tableCreator.alterTable(con, logTable,
								new ColumnInfo[] { c }, null, null);
					}
				}
			} else {
				// 生成日志表元数据
				logTable = createLogTable(srcTable);
				// 创建日志表
				tableCreator.createTable(con, logTable);
			}
		} finally {
			// The connection is closed on both paths, including after an exception.
			DBManager.close(con);
		}
	}

	/**
	 * Derives history table metadata from the source: a copy renamed with the prefix, four version
	 * columns in front and the source columns after them. For a source with 5 columns the array
	 * has 9 slots, with source columns at 4 to 8. VERSION_NO is the only nullable version column,
	 * every copied column becomes nullable, and the primary keys are removed so one source row can
	 * be stored once per version.
	 */
	private static TableInfo createLogTable(TableInfo srcInfo) throws Exception {
		// 基于源表生成日志表元数据
		TableInfo logTable = ClassUtils.copyObject(srcInfo);
		logTable.setTable_Name(HIS_PRE + srcInfo.getTable_Name());
		ColumnInfo logCols[] = new ColumnInfo[logTable.getColumns().length + 4];
		// 添加版本字段
		logCols[0] = buildColumn("VERSION_ID", Types.BIGINT, "NUMBER",
				8, 0, null, "NO");
		logCols[1] = buildColumn("VERSION_NO", Types.BIGINT, "NUMBER",
				8, 0, null, "YES");
		logCols[2] = buildColumn("SUBMIT_USER", Types.BIGINT, "NUMBER",
				8, 0, null, "NO");
		logCols[3] = buildColumn("SUBMIT_TIME", Types.DATE, "DATE", 0, 0, null,
				"NO");

		System.arraycopy(logTable.getColumns(), 0, logCols, 4,
				logCols.length - 4);
		for (int i = 4; i < logCols.length; i++) {
			// Table日志表所有字段均为Null类型
			logCols[i].setIs_NullAble("YES");
		}
		logTable.setColumns(logCols);
		logTable.setPrimaryKeys(null);
		return logTable;
	}

	/**
	 * Creates a sequence named RHIS_<table>_SEQ that starts at 1, steps by 1 and caches 20 values.
	 */
	private static void createLogSequence(String srcTableName) throws Exception {
		String sql = "CREATE SEQUENCE " + HIS_PRE + srcTableName + "_SEQ"
				+ " START WITH 1" + " INCREMENT BY 1" + " CACHE 20";
		QueryRunner.update(sql);
	}

	/**
	 * nullAble is the YES or NO text that the metadata column model stores.
	 */
	private static ColumnInfo buildColumn(String name, int type,
			String typeName, int size, int digits, String def, String nullAble) {
		// 创建字段元数据模型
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
	 * 获取系统的下一个版本号
	 * 
	 * @return
	 */
	public static synchronized Long getNextVersionNo(String sysCode)
			throws Exception {
		// 如果当前记录存在，获取后将缓存内容清空
		Long cachedVersionNo = versionNoCache.get(sysCode);
		// Synchronized on the class, so two threads of this JVM cannot read the same CURR_VERSION
		// and return the same number. A cached value for the system code wins and is cleared.
		// Otherwise the stored number is incremented, so 41 becomes 42 and 42 is returned, or a
		// missing row is created with 1 and 1 is returned.
		if (cachedVersionNo != null) {
			versionNoCache.put(sysCode, null);
			return cachedVersionNo;
		}
		Long _versionNo = 1l;

		// 从数据库获取当前SYS_CODE的版本信息
		String versionNoSql = "select rsc.CURR_VERSION from RDC_SYS_CURRVERSION rsc where rsc.SYS_CODE = ?";
		_versionNo = QueryRunner.queryResultSet(versionNoSql,
				new Object[] { sysCode }, new LongHandler());

		if (_versionNo == null) {
			_versionNo = 1l;
			String newSysCodeSql = "insert into RDC_SYS_CURRVERSION (SYS_CODE,CURR_VERSION,UPDATE_TIME) values(?,?,sysDate)";
			QueryRunner.update(newSysCodeSql, sysCode, _versionNo);
		} else {
			_versionNo = _versionNo + 1;
			// 修改当前sysCode最新的版本号
			String updateVersionNoSql = "update RDC_SYS_CURRVERSION set CURR_VERSION = ? ,UPDATE_TIME = sysDate where SYS_CODE = ?";
			QueryRunner.update(updateVersionNoSql, _versionNo, sysCode);
		}
		return _versionNo;
	}

	/**
	 * 回滚操作
	 * 
	 * @param targetVersionId
	 * @param user
	 * @throws Exception
	 */
	public static void versionRollBack(Long targetVersionId, SysPUser user)
			throws Exception {
		// 获取对象操作版本信息
		String targetVersionObjSql = "select * from RDC_REV_VERSIONS rv where rv.id = ?";
		// Restores an object to the rows saved under targetVersionId. Current rows are deleted
		// down the relation tree, the target's history rows are reinserted, and a new update
		// version is opened noting the target number.
		RDCVersionObj targetVersionObj = QueryRunner.queryBean(
				targetVersionObjSql, new Object[] { targetVersionId },
				RDCVersionObj.class);

		// Picks the object's record with the largest VERSION_NO. Oracle sorts nulls first in
		// descending order, so an open record is picked ahead of committed ones. formalDateDel
		// uses only its table, key column and object id.
		String currVersionObjSql = "select * from (select * from RDC_REV_VERSIONS rv where rv.TABLE_NAME = ? and rv.KEY_COL = ? and rv.OBJ_ID = ? order by rv.VERSION_NO desc) where rownum = 1";
		RDCVersionObj currVersionObj = QueryRunner.queryBean(currVersionObjSql,
				new Object[] { targetVersionObj.getTable_name(),
						targetVersionObj.getKey_col(),
						targetVersionObj.getObj_id() }, RDCVersionObj.class);
		// 将当前版本信息删除
		formalDateDel(currVersionObj);
		// 将待恢复数据恢复到正式表
		hisDataToFormalDate(targetVersionObj);
		// 生成一条版本说明
		createVersion(targetVersionObj.getKey_col(),
				targetVersionObj.getObj_id(), targetVersionObj.getTable_name(),
				targetVersionObj.getObj_name(), VersionControl.UPDATE_ACTION,
				user,
				"回滚到[" + targetVersionObj.getVersion_no() + "]版本",
				 targetVersionObj.getSys_code());
	}

	/**
	 * 撤销操作
	 * 
	 * @param versionId
	 * @throws Exception
	 */
	public static void revocation(Long versionId) throws Exception {
		// 获取对象版本信息
		String versionObjSql = "select * from RDC_REV_VERSIONS rv where rv.id = ?";
		// Undoes one version record according to its action; an action code other than the three
		// constants does nothing.
		RDCVersionObj versionObj = QueryRunner.queryBean(versionObjSql,
				new Object[] { versionId }, RDCVersionObj.class);
		// 处理信息
		RDCVersionObj lastVersionObj = null;
		switch (versionObj.getAction()) {
		// A created object has no earlier state, so its rows are deleted and its version and
		// history records removed.
		case CREATE_ACTION:
			// 如果操作方式为：新建则直接将所有数据删除即可
			// 首先删除正式表对象
			formalDateDel(versionObj);
			// 删除版本表以及版本扩展表数据
			versionDel(versionObj);
			break;
		// For an update the previous version's object is passed to formalDateDel. It carries the
		// same table, key and id, so the current rows are deleted before the previous history rows
		// are reinserted.
		case UPDATE_ACTION:
			// 如果操作方式为：修改，则将对象上一次的版本数据恢复即可
			lastVersionObj = getLastVersion(versionObj);
			// 首先删除正式表对象
			formalDateDel(lastVersionObj);
			// 删除版本表以及版本扩展表数据
			versionDel(versionObj);
			// 将上一个版本的数据恢复到正式表
			hisDataToFormalDate(lastVersionObj);
			break;
		// A delete leaves the formal rows alone; it removes this version and then reinserts the
		// previous version's history rows.
		case DELETE_ACTION:
			// 如果操作方式为：删除，则将对象上一次的版本数据恢复即可
			lastVersionObj = getLastVersion(versionObj);
			// 删除版本表以及版本扩展表数据
			versionDel(versionObj);
			// 将上一个版本的数据恢复到正式表
			hisDataToFormalDate(lastVersionObj);
			break;
		}
	}

	/**
	 * 批量撤销
	 * 
	 * @param paramList
	 *            每一个Map中应放入tablename key keyvalue syscode
	 * @throws Exception
	 */
	public static void revocationBatch(List<Map<String, String>> paramList)
			throws Exception {
		// 创建参数串
		int INTERVAL = paramList.size();
		// Parameters are laid out four per entry, matching one grouped condition each. Example
		// with n=2: [t1,k1,v1,s1,t2,k2,v2,s2]. Only the given combinations of values match.
		String params[] = new String[INTERVAL * 4];
		// Each entry adds one OR'ed group, so n=2 gives (group) or (group). Only records still
		// open, with no VERSION_NO, are selected and undone one at a time by revocation.
		String sqlField = "";
		for (int i = 0; i < paramList.size(); i++) {
			Map<String, String> versionObjMap = paramList.get(i);
			params[i * 4] = versionObjMap.get("tablename");
			params[i * 4 + 1] = versionObjMap.get("key");
			params[i * 4 + 2] = versionObjMap.get("keyvalue");
			params[i * 4 + 3] = versionObjMap.get("syscode");
			if (i > 0) {

				sqlField += " or ";
			}
			sqlField += "(table_Name = ? and KEY_COL = ? and OBJ_ID = ? and SYS_CODE = ?)";
		}
		// 获取版本控制信息
		String versionObjectSql = "select * from RDC_REV_VERSIONS where ("
				+ sqlField + ") " + "and version_no is null";

		List<RDCVersionObj> versionObjList = QueryRunner.queryBeanList(
				versionObjectSql, params, RDCVersionObj.class);

		// 遍历撤销
		for (RDCVersionObj versionObj : versionObjList) {
			revocation(versionObj.getId());
		}
	}

	/**
	 * 删除版本信息以及历史表中的版本记录
	 * 
	 * @param versionObj
	 * @throws Exception
	 */
	private static void versionDel(RDCVersionObj versionObj) throws Exception {
		// 获取当前对象表下的所有子表
		String tableNameSql = "select to_char('"
				+ versionObj.getTable_name()
				+ "') SLAVE_TABLE from dual union "
				+ "select to_char(ror.SLAVE_TABLE) from RDC_REV_OBJ_REL ror "
				+ "connect by prior ror.SLAVE_TABLE = ror.MASTER_TABLE start with ror.MASTER_TABLE = ?";
		// Lists the object's own table plus every slave table reachable by following master to
		// slave relations, and union drops duplicates. History rows for this version id are
		// deleted from each RHIS_ table, then the version record itself.
		String tableNames[] = QueryRunner.queryResultSet(
				tableNameSql, new Object[] { versionObj.getTable_name() },
				new StringArrayHandler());
		// 遍历数组删除 版本记录
		for (String tableName : tableNames) {
			String _tableName = HIS_PRE + tableName;
			String hisDataDelSql = "delete " + _tableName
					+ "  where version_id = ?";
			QueryRunner.update(hisDataDelSql, versionObj.getId());
		}

		// 删除版本表对象
		String versionDelSql = "delete RDC_REV_VERSIONS where id = ?";
		QueryRunner.update(versionDelSql, versionObj.getId());
	}

	/**
	 * 根据版本对象从数据库中删除
	 * 
	 * @param versionObj
	 * @throws Exception
	 */
	private static void formalDateDel(RDCVersionObj versionObj)
			throws Exception {
		
		// Deletes the object row and all rows below it in the relation tree, and prints the
		// elapsed milliseconds. Two lookups feed TableRelAnalyze: relations grouped by master
		// table, and column pairs keyed by REL_ID, both limited to the tree reachable from this
		// object's table.
		Date beginDate = new Date();
		// 查询当前与关联的表关联关系
		String objRelSql = "select ror.* from RDC_REV_OBJ_REL ror connect by prior ror.SLAVE_TABLE = ror.MASTER_TABLE start with ror.MASTER_TABLE = ?";
		Map<String, List<RDCVersionObjRel>> versionObjRelMap = QueryRunner
				.queryResultSet(objRelSql,new Object[] {versionObj.getTable_name()},
						new ResultSetHandler<Map<String, List<RDCVersionObjRel>>>() {
							
							Map<String, List<RDCVersionObjRel>> _versionObjRelMap = new HashMap<String, List<RDCVersionObjRel>> ();

							@Override
							public Map<String, List<RDCVersionObjRel>> handle(
									ResultSet rs) throws Exception {
								// 按主表名称分组关联关系
								while (rs.next()) {
									RDCVersionObjRel versionObjRel = new RDCVersionObjRel();
									versionObjRel.setID(rs.getLong("ID"));
									versionObjRel.setMASTER_TABLE(rs.getString("MASTER_TABLE"));
									versionObjRel.setSLAVE_TABLE(rs.getString("SLAVE_TABLE"));
									versionObjRel.setREL_TYPE(rs.getInt("REL_TYPE"));
									// Grouping by MASTER_TABLE gives the shape TableRelAnalyze and
									// RelValueHandler read: for a table, the list of relations
									// that start from it.
									if (_versionObjRelMap.get(versionObjRel.getMASTER_TABLE()) == null) {
										List<RDCVersionObjRel> versionObjRelList = new ArrayList<RDCVersionObjRel>();
										versionObjRelList.add(versionObjRel);
										_versionObjRelMap.put(versionObjRel.getMASTER_TABLE(), versionObjRelList);
										continue;
									}
									_versionObjRelMap.get(versionObjRel.getMASTER_TABLE()).add(versionObjRel);
								}
								return _versionObjRelMap;
							}
        });
		
		// 获取与当前表关联的字段信息
		String objRelColSql = "select rorc.*,ror.MASTER_TABLE from RDC_REV_OBJ_REL_COL  rorc, RDC_REV_OBJ_REL ror where ror.id = rorc.REL_ID and rorc.REL_ID in (select ror.id from RDC_REV_OBJ_REL ror connect by prior ror.SLAVE_TABLE = ror.MASTER_TABLE start with ror.MASTER_TABLE = ?)";
		Map<Long, RDCVersionObjRelCol> versionObjRelColMap = QueryRunner
				.queryResultSet(objRelColSql,new Object[] {versionObj.getTable_name()}, 
						new ResultSetHandler<Map<Long, RDCVersionObjRelCol>>() {
							
							Map<Long, RDCVersionObjRelCol> _versionObjRelColMap = 
									new HashMap<Long, RDCVersionObjRelCol>();
									
							@Override
							public Map<Long, RDCVersionObjRelCol> handle(ResultSet rs) throws Exception {
								while (rs.next()) {
									RDCVersionObjRelCol versionObjRelCol = new RDCVersionObjRelCol();
									versionObjRelCol.setREL_ID(rs.getLong("REL_ID"));
									versionObjRelCol.setMASTER_COL(rs.getString("MASTER_COL"));
									versionObjRelCol.setSLAVE_COL(rs.getString("SLAVE_COL"));
									// One column pair per REL_ID; a second row for the same id
									// replaces the first.
									_versionObjRelColMap.put(rs.getLong("REL_ID"), versionObjRelCol);
								}
								return _versionObjRelColMap;
							}
				});
		
		TableRelAnalyze tableRelAnalyze = new TableRelAnalyze(versionObjRelColMap ,versionObjRelMap);
		Map<String, List> valueMap = new HashMap<String, List>();
		// With no relations from this table the list is empty, the recursive delete does nothing
		// and only the object row is removed.
		List<RDCVersionObjRel> rootObjRelList = versionObjRelMap.get(versionObj.getTable_name());
		if (rootObjRelList == null) {
			rootObjRelList = new ArrayList<RDCVersionObjRel>();
		}
		for (RDCVersionObjRel versionObjRel: rootObjRelList) {
			List valueList = new ArrayList();
			// Every direct child starts from the object id, so the relation's master column is
			// expected to hold that key value; object 10 seeds each child table with [10].
			valueList.add(versionObj.getObj_id());
			valueMap.put(versionObjRel.getSLAVE_TABLE(), valueList);
		}
		
		// 关联删除当前对象子表，递归形式
		tableRelAnalyze.formalDateDel(rootObjRelList, valueMap);
		// 删除对象
		String deleteSql = "delete " + versionObj.getTable_name() + " where "
				+ versionObj.getKey_col() + "=?";
		// The object row goes last, after all rows that link to it.
		QueryRunner.update(deleteSql, versionObj.getObj_id());
		
		Date endDate = new Date();
		// The difference is read as a duration in milliseconds for the log line below, such as
		// 1500 for one and a half seconds.
		Date userTime = new Date(endDate.getTime() - beginDate.getTime());

		System.out.println("\n" + "formalDateDel方法执行花费时间：" +  userTime.getTime()  + "毫秒" + "\n");
	}
	
	/**
	 * 将历史记录中的版本信息恢复到正式数据库中
	 * 
	 * @param versionObj
	 * @throws Exception
	 */

	private static void hisDataToFormalDate(RDCVersionObj versionObj)
			throws Exception {
		// Reinserts the rows saved under this version id into their source tables, for the
		// object's table and every reachable slave table. Columns come from the live table
		// metadata, so the same names are selected from history and inserted, and history rows
		// whose VERSION_NO is null are skipped. On any exception the transaction is rolled back
		// through DBManager and the exception rethrown.
		Connection con = DBManager.getConnection();

		try {
			// 获取当前表的所有关联表
			String tableNameSql = "select to_char('"
					+ versionObj.getTable_name()
					+ "') SLAVE_TABLE from dual union "
					+ "select to_char(ror.SLAVE_TABLE) from RDC_REV_OBJ_REL ror "
					+ "connect by prior ror.SLAVE_TABLE = ror.MASTER_TABLE start with ror.MASTER_TABLE = ?";
			String tableNames[] = QueryRunner.queryResultSet(
					tableNameSql, new Object[] { versionObj.getTable_name() },
					new StringArrayHandler());
			// 遍历数组添加数据
			for (String tableName : tableNames) {
				TableInfo tableInfo = MetaDataHelper.getTableInfo(con, null,
						null, tableName);
				ColumnInfo columnInfos[] = tableInfo.getColumns();

				String hisTableName = HIS_PRE + tableName;
				String colStr = "";
				for (int c = 0; c < columnInfos.length; c++) {
					if (c == 0) {
						colStr += columnInfos[c].getColumn_Name();
					} else {
						colStr += "," + columnInfos[c].getColumn_Name();
					}
				}
				// 获取当前版本号表记录
				String hisDataSql = "select " + colStr + " from "
						+ hisTableName
						+ " where version_id = ? and VERSION_NO is not null";

				List<Map<String, Object>> colObjectList = QueryRunner
						.queryResultSet(hisDataSql, new Object[] { versionObj
								.getId() },
								new ResultSetHandler<List<Map<String, Object>>>() {
									List<Map<String, Object>> colObjectList = new ArrayList<Map<String, Object>>();

									public List<Map<String, Object>> handle(
											ResultSet rs) throws Exception {
										Map<String, Object> colObjectMap = null;
										while (rs.next()) {
											colObjectMap = new HashMap<String, Object>();
											for (int i = 0; i < columnInfos.length; i++) {
												// CLOB and NCLOB values are read into strings before
												// the result set moves on; other types are kept as
												// getObject returns them.
												if (columnInfos[i]
														.getType_Name()
														.equals("CLOB")
														|| columnInfos[i]
																.getType_Name()
																.equals("NCLOB")) {
													String _temp = ClobUtil
															.readClob(rs
																	.getClob(columnInfos[i]
																			.getColumn_Name()));
													colObjectMap.put(
															columnInfos[i]
																	.getColumn_Name(),
															_temp);
												} else {
													colObjectMap
															.put(columnInfos[i]
																	.getColumn_Name(),
																	rs.getObject(columnInfos[i]
																			.getColumn_Name()));
												}
											}
											colObjectList.add(colObjectMap);
										}
										return colObjectList;
									}
								});
				// 获取主键值
				PrimaryKeyInfo pks[] = tableInfo.getPrimaryKeys();
				// 获取不包含主键的字段
				List<String> columnInfoNoPk = new ArrayList<String>();
				for (int c = 0; c < pks.length; c++) {
					for (int j = 0; j < columnInfos.length; j++) {
						if (!pks[c].getColumn_Name().equals(
								columnInfos[j].getColumn_Name())) {
							columnInfoNoPk.add(columnInfos[j].getColumn_Name());
						}
					}
				}
				// 遍历MAP进行数据插入操作
				for (Map<String, Object> colObjectMap : colObjectList) {
					List objectParams = new ArrayList();
					String toFormalDateSql = "";
					// 组装其中一条记录
					String _values = "";
					toFormalDateSql = "insert into " + tableName + " (";
					// Builds insert into T (C1,C2) values(?,?) with parameters in the same column
					// order, one statement per history row.
					for (int c = 0; c < columnInfos.length; c++) {
						if (c > 0) {
							toFormalDateSql += ",";
							_values += ",";
						}
						toFormalDateSql += columnInfos[c].getColumn_Name();
						_values += "?";
						objectParams.add(colObjectMap.get(columnInfos[c]
								.getColumn_Name()));
					}
					toFormalDateSql += ") values(" + _values + ")";
					// 插入数据
					QueryRunner.update(toFormalDateSql, objectParams.toArray());
				}
			}
		} catch (Exception e) {
			DBManager.rollBackTransaction();
			throw e;
		}
	}

	/**
	 * 根据version获取上一个version信息
	 * 
	 * @param versionObj
	 *            版本记录 必须的：table key keyValue
	 * @return
	 * @throws Exception
	 */
	public static RDCVersionObj getLastVersion(RDCVersionObj versionObj)
			throws Exception {
		// ROW_NUMBER over a constant partition numbers all of the object's records by VERSION_NO
		// descending, and row 2 is the one before the newest; with Oracle's nulls-first ordering
		// an open record counts as the newest.
		RDCVersionObj lastVersion = null;
		// 获取对象上一次的版本信息
		String lastVersionSql = "select * from(SELECT rv.* , ROW_NUMBER() OVER(PARTITION BY '' ORDER BY rv.version_no DESC) ROWN FROM rdc_rev_versions rv WHERE rv.table_name = ? AND rv.key_col = ? AND rv.obj_id = ?) where rown = 2";
		lastVersion = QueryRunner.queryBean(lastVersionSql, new Object[] {
				versionObj.getTable_name(), versionObj.getKey_col(),
				versionObj.getObj_id() }, RDCVersionObj.class);
		return lastVersion;
	}

	/**
	 * 获取表字段信息
	 * 
	 * @param tableName
	 * @return
	 * @throws Exception
	 */
	private static String getTableField(String tableName) throws Exception {
		// Comma-joined column names in metadata order, such as ID,NAME,NOTE; versionSave and
		// copySlaveTableToHis use the same string on both sides of a history insert.
		TableInfo tableInfo = MetaDataHelper.getTableInfo(null, null,
				tableName);
		ColumnInfo columnInfos[] = tableInfo.getColumns();
		String columnNames = "";
		for (int i = 0; i < columnInfos.length; i++) {
			if (i > 0)
				columnNames += ",";
			columnNames += columnInfos[i].getColumn_Name();
		}
		return columnNames;
	}

	/**
	 * 根据数据库元数据检查表及字段是否存在
	 * 
	 * @param tableName
	 * @param column
	 * @throws Exception
	 */
	private static void checkTableColumn(String tableName, String column)
			throws Exception {
		// The returned table name must equal the requested one ignoring case, and the column must
		// appear in it ignoring case; otherwise an exception names the missing table or column.
		TableInfo tableInfo = MetaDataHelper.getTableInfo(null, null,
				tableName);
		if (tableInfo == null
				|| !tableName.equalsIgnoreCase(tableInfo.getTable_Name()))
			throw new Exception("表[" + tableName + "]不存在");
		for (ColumnInfo c : tableInfo.getColumns()) {
			if (c.getColumn_Name().equalsIgnoreCase(column))
				return;
		}
		throw new Exception("表[" + tableName + "]不存在字段[" + column + "]");
	}

	/**
	 * Must be set before a commit or create save, in the thread that saves. versionSave stores
	 * this number and then resets it to null.
	 */
	public static void setVersionNo(Long versionNo) {
		VersionControl.versionNo.set(versionNo);
	}

	/**
	 * Runs a batch revocation for one hard-coded entry: the open version of row 743 in
	 * RDC_CFG_PAGE, keyed by ID.
	 */
	public static void main(String[] arg) throws Exception {
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("tablename", "RDC_CFG_PAGE");
		paramMap.put("key", "ID");
		paramMap.put("keyvalue", "743");
		paramMap.put("syscode", "YJSJCSXT");
		List<Map<String, String>> paramList = new ArrayList<Map<String, String>>();
		paramList.add(paramMap);
		revocationBatch(paramList);
	}
}
