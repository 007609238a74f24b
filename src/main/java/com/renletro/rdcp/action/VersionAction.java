/*
 * Manages version records for editable data rows: single and batch commit, revocation of an open
 * version, rollback to a version, and an edit-lock check. A row is identified by table name, key
 * column, key value and system code, which arrive through the setters or, for batch calls, from a
 * JSON array in versionObject. Every writing method wraps its VersionControl calls in one
 * DBManager transaction that is rolled back and rethrown on any exception and committed otherwise.
 * The current user is always read from the session attribute "_com_renletro_UserSesion".
 */
package com.renletro.rdcp.action;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.dbutil.LongHandler;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.jsonpath.JsonPath;
import com.renletro.framework.struts2.BaseAction;
import com.renletro.framework.struts2.Header;
import com.renletro.framework.struts2.JsonObject;
import com.renletro.rdcp.version.VersionControl;
import com.renletro.service.security.entity.SysPUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VersionAction extends BaseAction {

	private String key;

	private String keyValue;

	private String tableName;

	private String objectName;

	private String type;

	private String versionNote;

	private String sysCode;

	private Long versionId;
	
	/**
	 * JSON array of row descriptors for the batch methods. Each entry has the lower-case keys key,
	 * keyvalue, tablename, objectname and syscode.
	 */
	private String versionObject;

	@Override
	protected Object defaultAction() throws Exception {
		SysPUser user = (SysPUser) request.getSession().getAttribute(
				"_com_renletro_UserSesion");
		DBManager.beginTransaction();
		try {
			// Takes a fresh version number for this system code and sets it in VersionControl
			// before versionSave, which records the row under the type "commit".
			VersionControl.setVersionNo(VersionControl.getNextVersionNo(sysCode));
			VersionControl.versionSave(key, keyValue, tableName, objectName,
					"commit", versionNote, sysCode, user);
		} catch (Exception e) {
			DBManager.rollBackTransaction();
			throw e;
		}
		DBManager.commitTransaction();
		return new JsonObject(new Header(0, "success"), "success");
	}

	public Object permissionsCheck() throws Exception {
		SysPUser user = (SysPUser) request.getSession().getAttribute(
				"_com_renletro_UserSesion");
		// The user holding the row is compared with the session user. Answer 2001 is given only
		// when a different user holds it, and no holder or the same user gives 0.
		SysPUser editUser = VersionControl.checkEditorUser(key, keyValue,tableName);
		JsonObject jo = null;
		if (editUser != null && !editUser.equals(user)) {
			jo = new JsonObject(new Header(2001, "警告", false),
					new StringBuilder("[").append(editUser.getName()).append(
							"] 正在编辑该数据，请稍后...").toString());
		} else {
			jo = new JsonObject(new Header(0, "success"), "success");
		}
		return jo;
	}

	public Object revocationAction() throws Exception {
		DBManager.beginTransaction();
		JsonObject jo = null;
		try {
			// Looks for the row's version record with status 0 by table, key column, system code
			// and key value. No match leads to answer 2002.
			String versionIdSql = "select id from RDC_REV_VERSIONS where table_name=? and key_col=? and sys_code=? and obj_id=? and status=?";
			versionId = QueryRunner.queryResultSet(versionIdSql,
					new Object[] { tableName, key, sysCode, keyValue, 0 },
					new LongHandler());
			if (null != versionId) {
				SysPUser user = (SysPUser) request.getSession().getAttribute(
						"_com_renletro_UserSesion");
				String currUserSql = "select pu.* from SYS_P_USER pu,RDC_REV_VERSIONS rv where rv.EDIT_USER = pu.ID and rv.ID = ?";
				// Loads the user named as EDIT_USER on that version record. Revocation goes ahead
				// only if that user equals the session user, and otherwise answer 2001 carries
				// that user's name.
				SysPUser currUser = QueryRunner.queryBean(
						currUserSql, new Object[] { versionId },
						SysPUser.class);
				if (!user.equals(currUser)) {
					jo = new JsonObject(new Header(2001, "警告", false),
							new StringBuilder("[").append(currUser.getName())
									.append("] 正在编辑该数据，请稍后...").toString());
				} else {
					VersionControl.revocation(versionId);
					jo = new JsonObject(new Header(0, "success"), "success");
				}
			} else {
				jo = new JsonObject(new Header(2002, "警告", false), "版本记录不存在");
			}
		} catch (Exception e) {
			DBManager.rollBackTransaction();
			throw e;
		}
		DBManager.commitTransaction();
		return jo;
	}

	public Object rollBackAction() throws Exception {
		DBManager.beginTransaction();
		JsonObject jo = null;
		try {
			SysPUser user = (SysPUser) request.getSession().getAttribute(
					"_com_renletro_UserSesion");
			// versionId comes only from the request setter here, unlike revocationAction, which
			// looks it up itself.
			VersionControl.versionRollBack(versionId,user);
			jo = new JsonObject(new Header(0, "success"), "success");
		} catch (Exception e) {
			DBManager.rollBackTransaction();
			throw e;
		}
		DBManager.commitTransaction();
		return jo;
	}
	
	@SuppressWarnings("unchecked")
	public Object versionCommitBatch() throws Exception {
		JSONArray versionObjects =(JSONArray) JsonPath.read(versionObject, "$.");
		// Maps system code to version number so all entries of one system share one number in a
		// batch. Example: entries with syscodes A, A, B call getNextVersionNo twice, and both A
		// rows get the same number.
		Map<String,Long> versionNoCache = new HashMap<String, Long>();
		Long versionNo = 0L;
		DBManager.beginTransaction();
		try {
			for(int i=0;i<versionObjects.size();i++){
				JSONObject versionObj = versionObjects.getJSONObject(i);
				// The action's own fields are overwritten for each entry, so after the loop they
				// hold the last entry's values. versionNote stays the single value from the
				// request for every entry.
				this.key = versionObj.getString("key");
				this.keyValue = versionObj.getString("keyvalue");
				this.tableName = versionObj.getString("tablename");
				this.objectName = versionObj.getString("objectname");
				this.sysCode = versionObj.getString("syscode");
				SysPUser user = (SysPUser) request.getSession().getAttribute(
						"_com_renletro_UserSesion");
				if(versionNoCache.get(sysCode)==null){
					versionNo=VersionControl.getNextVersionNo(sysCode);
					versionNoCache.put(sysCode, versionNo);
				}else{
					versionNo = versionNoCache.get(sysCode);
				}
				VersionControl.setVersionNo(versionNo);
				VersionControl.versionSave(key, keyValue, tableName, objectName,
						"commit", versionNote, sysCode, user);
			}
		} catch (Exception e) {
			DBManager.rollBackTransaction();
			throw e;
		}
		DBManager.commitTransaction();
		return new JsonObject(new Header(0, "success"), "success");
	}
	
	public Object versionRevocationBatch() throws Exception {
		JSONArray versionObjects =(JSONArray) JsonPath.read(versionObject, "$.");
		// All descriptors are collected first and revoked in one call. Objectname is not passed on
		// here, unlike in the commit batch.
		List<Map<String, String>> paramList = new ArrayList<Map<String, String>>();
		DBManager.beginTransaction();
		try {
			for(int i=0;i<versionObjects.size();i++){
				JSONObject versionObj = versionObjects.getJSONObject(i);
				Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("key", versionObj.getString("key"));
				paramMap.put("keyvalue", versionObj.getString("keyvalue"));
				paramMap.put("tablename", versionObj.getString("tablename"));
				paramMap.put("syscode", versionObj.getString("syscode"));
				paramList.add(paramMap);
			}
			
			VersionControl.revocationBatch(paramList);
		} catch (Exception e) {
			DBManager.rollBackTransaction();
			throw e;
		}
		DBManager.commitTransaction();
		return new JsonObject(new Header(0, "success"), "success");
	}
	

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getKeyValue() {
		return keyValue;
	}

	public void setKeyValue(String keyValue) {
		this.keyValue = keyValue;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getVersionNote() {
		return versionNote;
	}

	public void setVersionNote(String versionNote) {
		this.versionNote = versionNote;
	}

	public String getSysCode() {
		return sysCode;
	}

	public void setSysCode(String sysCode) {
		this.sysCode = sysCode;
	}

	public long getVersionId() {
		return versionId;
	}

	public void setVersionId(long versionId) {
		this.versionId = versionId;
	}

	public String getVersionObject() {
		return versionObject;
	}

	public void setVersionObject(String versionObject) {
		this.versionObject = versionObject;
	}

}
