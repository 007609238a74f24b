package com.renletro.rdcp.install.common;

import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.threads.ThreadPoolRunnable;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.rdcp.entity.RDCCfgData;

import java.util.List;

/**
 * Thread-pool task that performs the same sync as updateConfigDataByVersion without DeleteAll.
 * Errors are only printed.
 */
public class ConfigDataRunnable implements ThreadPoolRunnable {
	private String syscode = "";
	private String tablename = "";
	private Long version;
	private String object;

	public Object[] getInitData() {
		return null;
	}
	public void runIt(Object[] thData) {
		List<RDCCfgData> datas = null;
		boolean done = false;
		try {
			// A missing syscode is reported and the run stops.
			if (StringUtil.isNull(syscode)) {
				System.out.println("[导出配置数据出错！必须传入系统编码!]");
				return;
			}
			if (StringUtil.isNull(tablename)) {
				tablename = "";
			}
			if (version == null || version == 0) {

				version = QueryRunner.queryResultSet(
						"select max(version_no) from rdc_rev_versions",
						QueryRunner.LONG_RESULT_HANDLER);

			}
			// Null params are allowed because getConfigDataByVersion creates its own map.
			datas = ConfigDataHelper.getConfigDataByVersion(
					syscode, tablename, version, object, null);
			String syscode2 = QueryRunner
					.queryResultSet(
							"select t.sys_code from rdc_sys_dbconfig t where t.sys_code = ? and default_flag = 1",
							new Object[] { syscode }, QueryRunner.STRING_RESULT_HANDLER);
			if (StringUtil.isNull(syscode2)) {
				System.out.println("[导出配置的业务系统配置必须存在！]");
				return;
			}
			// The switch comes after the statements are built, so they are read from the current
			// database.
			DBManager.setProfile(syscode);
		
			DBManager.beginTransaction();
			for (RDCCfgData data : datas) {
				QueryRunner.update(data.getSql(), data.getParams());
			}
			done = true;

		} catch (Exception e) {
			System.out.println("[同步业务系统的时候出错:]"+e.toString());
			try {
				DBManager.rollBackTransaction();
			} catch (Exception e1) {
				System.out.println("[同步业务系统的时候出错,回滚同步数据出错:]"+e1.toString());
			}
		} finally {
			// The commit runs only when every update succeeded. The profile reset and list clearing happen on
			// every path.
			if (done) {
				try {
					DBManager.commitTransaction();
				} catch (Exception e) {
					System.out.println("[同步业务系统的时候,提交同步数据出错:]"+e.toString());
				}
			}
			DBManager.setProfile(null);
			if (datas != null) {
				datas.clear();
			}
		}
		
	}
	/**
	 * @return the syscode
	 */
	public String getSyscode() {
		return syscode;
	}
	/**
	 * @param syscode the syscode to set
	 */
	public void setSyscode(String syscode) {
		this.syscode = syscode;
	}
	/**
	 * @return the tablename
	 */
	public String getTablename() {
		return tablename;
	}
	/**
	 * @param tablename the tablename to set
	 */
	public void setTablename(String tablename) {
		this.tablename = tablename;
	}
	/**
	 * @return the version
	 */
	public Long getVersion() {
		return version;
	}
	/**
	 * @param version the version to set
	 */
	public void setVersion(Long version) {
		this.version = version;
	}
	/**
	 * @return the object
	 */
	public String getObject() {
		return object;
	}
	/**
	 * @param object the object to set
	 */
	public void setObject(String object) {
		this.object = object;
	}
	
}
