package com.renletro.rdcppkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import com.renletro.WebClient;
import com.renletro.rdcp.entity.RDCCfgData;

/**
 * App packages through the started program: the configs, menus, functions and modules of the sub-system PKG (rows
 * made here, ids 97xx, with committed versions 1 in RDC_REV_VERSIONS and their RHIS_ snapshots) are packaged into a
 * zip, listed and installed; the sub-system SUB's rows are synced into its own database (<db>_sub).
 */
public class AppManagerIT {

	static final String SUB = Fixture.DB + "_sub";
	static final String[] CONFIG_TABLES = { "RDC_CFG_DATASOURCE", "RDC_CFG_QUERY", "RDC_CFG_PAGE" };

	@BeforeClass
	public static void rows() throws Exception {
		for (String t : CONFIG_TABLES)
			Fixture.sql(Fixture.DB, "create table if not exists RHIS_" + t + " as select 0 VERSION_ID, 0 VERSION_NO, "
					+ "0 SUBMIT_USER, SYSDATE SUBMIT_TIME, t.* from " + t + " t where 1 = 0",
					"delete from " + t + " where ID between 9701 and 9799", "delete from RHIS_" + t + " where ID between 9701 and 9799");
		Fixture.sql(Fixture.DB, "delete from RDC_REV_VERSIONS where SYS_CODE = 'PKG'",
				"delete from SYS_P_MODULE where ID between 9701 and 9799",
				"delete from SYS_P_FUNCTION where ID between 9701 and 9799",
				"delete from SYS_P_MENU where ID between 9701 and 9799",
				"insert into RDC_CFG_DATASOURCE (ID, SYS_CODE, CODE, NAME, SOURCE_TYPE, QUERY_CODE) values (9701, 'PKG', 'PKG_DS', 'ds', 2, 'PKG_Q')",
				"insert into RDC_CFG_QUERY (ID, SYS_CODE, CODE, NAME, EXECUTOR, STMT, LAST_EDIT_DATE) values (9701, 'PKG', 'PKG_Q', 'q', "
						+ "'labelvalue', 'select 1 from dual', TO_DATE('2024-05-06 07:08:09', 'YYYY-MM-DD HH24:MI:SS'))",
				"insert into RDC_CFG_PAGE (ID, SYS_CODE, CODE, NAME, DEFINATION) values (9701, 'PKG', 'PKG_P', 'p', '<template/>')",
				"insert into SYS_P_MODULE (ID, SYS_CODE, NAME, PARENT_ID) values (9701, 'PKG', 'pkg module', 0)",
				"insert into SYS_P_FUNCTION (ID, SYS_CODE, MODULE_ID, NAME, CODE, TYPE, ACCESS_RULE) values (9701, 'PKG', 9701, 'pkg function', 'pkg.jsp', 1, 1)",
				"insert into SYS_P_MENU (ID, SYS_CODE, PARENT_ID, NAME, LEVEL_ID, ORDER_ID, FUNCTION_ID) values (9701, 'PKG', 0, 'pkg menu', 1, 1, 9701)",
				// the sub-system SUB's own rows, to be synced into its database
				"insert into SYS_P_MODULE (ID, SYS_CODE, NAME, PARENT_ID) values (9711, 'SUB', 'sub module', 0)",
				"insert into RDC_CFG_QUERY (ID, SYS_CODE, CODE, STMT) values (9711, 'SUB', 'SUB_Q', 'select 2 from dual')",
				// its processor and that processor's parameter: slave tables two levels below the query
				"delete from RDC_CFG_QUERY_PROCESSOR where ID = 9711", "delete from RDC_CFG_QUERY_PROCESSOR_PARAM where ID = 9711",
				"insert into RDC_CFG_QUERY_PROCESSOR (ID, QUERY_ID, NAME) values (9711, 9711, 'sub processor')",
				"insert into RDC_CFG_QUERY_PROCESSOR_PARAM (ID, PROCESSOR_ID, CODE) values (9711, 9711, 'type')");
		for (int i = 0; i < CONFIG_TABLES.length; i++)
			Fixture.sql(Fixture.DB, "insert into RDC_REV_VERSIONS (ID, VERSION_NO, TABLE_NAME, KEY_COL, OBJ_ID, STATUS, ACTION, SYS_CODE) "
					+ "values (RDC_REV_VERSIONS_SEQ.NEXTVAL, 1, '" + CONFIG_TABLES[i] + "', 'ID', '9701', 1, 1, 'PKG')",
					"insert into RHIS_" + CONFIG_TABLES[i] + " select 1, 1, 1, SYSDATE, t.* from " + CONFIG_TABLES[i] + " t where ID = 9701");
		// the sub-system's database holds the platform's tables (the config tables and their slave tables)
		for (String t : Fixture.rows(Fixture.DB, "select TABLE_NAME from USER_TABLES where TABLE_NAME like 'RDC\\_CFG\\_%' "
				+ "or TABLE_NAME in ('SYS_P_MODULE', 'SYS_P_FUNCTION', 'SYS_P_MENU')"))
			Fixture.sql(SUB, "create table if not exists " + t + " like " + Fixture.DB + "." + t);
		Fixture.sql(SUB, "delete from SYS_P_MODULE", "delete from RDC_CFG_QUERY",
				"insert into SYS_P_MODULE (ID, SYS_CODE, NAME) values (9712, 'SUB', 'stale module')");
	}

	static Map<String, byte[]> unzip(byte[] zip) throws Exception {
		Map<String, byte[]> entries = new TreeMap<String, byte[]>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				in.transferTo(b);
				entries.put(e.getName(), b.toByteArray());
			}
		}
		return entries;
	}

	static String packageUrl(String... handlers) throws Exception {
		StringBuilder b = new StringBuilder("/_appManager.action?method=packageApp&filetype=0&syscode=PKG&version_no=5");
		for (String h : handlers)
			b.append("&handlers=").append(URLEncoder.encode(h, "UTF-8"));
		return b.toString();
	}

	/** Job 3: handlers listed; the app packaged into a zip, its contents listed, its configs installed again. */
	@Test
	public void appIsPackagedListedAndInstalled() throws Exception {
		WebClient s = new WebClient().login();
		String handlers = s.get("/_appManager.action?method=packageHandlerList").body();
		assertTrue(handlers, handlers.contains("[\"数据源配置\",\"查询配置\",\"页面配置\",\"菜单配置\"]"));

		byte[] zip = s.getBytes(packageUrl("数据源配置", "查询配置", "页面配置", "菜单配置")).body();
		Map<String, byte[]> entries = unzip(zip);
		assertEquals(Arrays.asList("InstallDetailList.txt", "功能配置.sql", "数据源配置.bin", "查询配置.bin", "模块配置.sql",
				"菜单配置.sql", "页面配置.bin"), Arrays.asList(entries.keySet().toArray()));
		// one length-prefixed record per row: the menu row's values joined with ','
		assertTrue(new String(entries.get("菜单配置.sql"), "UTF-8").endsWith("9701,PKG,0,pkg menu,1,1,null,9701,1"));
		String listed = s.postMultipart("/_appManager.action?method=installList", new String[0], "file", "pkg.zip", zip).body();
		assertTrue(listed, listed.contains("\"item\":[\"数据源配置\",\"查询配置\",\"页面配置\",\"菜单配置\"]"));

		// the configs only (installing menus replaces every menu of the database)
		zip = s.getBytes(packageUrl("数据源配置", "查询配置", "页面配置")).body();
		listed = s.postMultipart("/_appManager.action?method=installList", new String[0], "file", "cfg.zip", zip).body();
		String fileId = listed.replaceAll("(?s).*\"fileId\":(\\d+).*", "$1");
		for (String t : CONFIG_TABLES)
			Fixture.sql(Fixture.DB, "delete from " + t + " where ID = 9701");
		s.get("/_appManager.action?method=installApp&fileId=" + fileId);
		assertEquals(Arrays.asList("PKG_DS|PKG_Q"), Fixture.rows(Fixture.DB, "select CODE, QUERY_CODE from RDC_CFG_DATASOURCE where ID = 9701"));
		assertEquals(Arrays.asList("PKG_Q|select 1 from dual|2024-05-06 07:08:09"), Fixture.rows(Fixture.DB,
				"select CODE, STMT, TO_CHAR(LAST_EDIT_DATE, 'YYYY-MM-DD HH24:MI:SS') from RDC_CFG_QUERY where ID = 9701"));
		assertEquals(Arrays.asList("PKG_P|<template/>"), Fixture.rows(Fixture.DB, "select CODE, DEFINATION from RDC_CFG_PAGE where ID = 9701"));
	}

	/**
	 * Job 3: a package whose query configs or menus can't all be written (it holds one row twice) installs none of
	 * them, and the menus that were there stay.
	 */
	@Test
	public void aFailedInstallIsRolledBack() throws Exception {
		WebClient s = new WebClient().login();
		Map<String, byte[]> entries = unzip(s.getBytes(packageUrl("查询配置", "菜单配置")).body());
		byte[] menus = entries.get("菜单配置.sql");
		ByteArrayOutputStream twice = new ByteArrayOutputStream();
		twice.write(menus);
		twice.write(menus);
		entries.put("菜单配置.sql", twice.toByteArray());
		ArrayList<RDCCfgData> datas = new ArrayList<RDCCfgData>();
		for (int i = 0; i < 2; i++) {
			RDCCfgData d = new RDCCfgData();
			d.setSql("insert into RDC_CFG_QUERY (ID, SYS_CODE, CODE) values (?, ?, ?)");
			d.setParams(new Object[] { "9702", "PKG", "PKG_Q2" });
			datas.add(d);
		}
		entries.remove("查询配置.bin");
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				out.putNextEntry(new ZipEntry(e.getKey()));
				out.write(e.getValue());
			}
			out.putNextEntry(new ZipEntry("查询配置.bin"));
			ObjectOutputStream bin = new ObjectOutputStream(out);
			bin.writeObject(datas);
			bin.flush();
		}
		Fixture.sql(Fixture.DB, "insert into SYS_P_MENU (ID, SYS_CODE, PARENT_ID, NAME) values (9702, 'PKG', 0, 'kept')");
		String listed = s.postMultipart("/_appManager.action?method=installList", new String[0], "file", "twice.zip", zip.toByteArray()).body();
		s.get("/_appManager.action?method=installApp&fileId=" + listed.replaceAll("(?s).*\"fileId\":(\\d+).*", "$1"));
		assertEquals(Collections.emptyList(), Fixture.rows(Fixture.DB, "select ID from RDC_CFG_QUERY where ID = 9702"));
		assertEquals(Arrays.asList("kept"), Fixture.rows(Fixture.DB, "select NAME from SYS_P_MENU where ID = 9702"));
		Fixture.sql(Fixture.DB, "delete from SYS_P_MENU where ID = 9702");
	}

	/**
	 * Job 3: packaged as a database export (filetype 1): both dumps of the stand-in of Oracle's exp (the schema named
	 * by the sub-system's code is that MariaDB database, so a sub-system <db>_sub is made on SUB's database),
	 * deleteTable.sql and setup.bat filled from its profile; a syscode with a space is refused before anything runs.
	 */
	@Test
	public void appIsPackagedAsDatabaseExport() throws Exception {
		Fixture.sql(Fixture.DB, "delete from RDC_SYS_DBCONFIG where ID = 9701", "insert into RDC_SYS_DBCONFIG (ID, SYS_CODE, NAME, "
				+ "DB_TYPE, DB_VERSION, DRIVER_CLASS, DB_URL, DB_USER, DB_PASSWORD, DEFAULT_FLAG) select 9701, '" + SUB + "', 'SUBDB', "
				+ "DB_TYPE, DB_VERSION, DRIVER_CLASS, DB_URL, 'subuser', 'subpass', 1 from RDC_SYS_DBCONFIG where SYS_CODE = 'SUB'");
		Fixture.sql(SUB, "delete from RDC_CFG_PAGE where ID = 9721", "insert into RDC_CFG_PAGE (ID, SYS_CODE, CODE) values (9721, 'SUB', 'EXP_P')");
		WebClient s = new WebClient().login();
		Map<String, byte[]> entries = unzip(s.getBytes("/_appManager.action?method=packageApp&filetype=1&syscode=" + SUB).body());
		Fixture.sql(Fixture.DB, "delete from RDC_SYS_DBCONFIG where ID = 9701");
		String dump = entries.keySet().stream().filter(n -> n.startsWith(SUB + "_")).findFirst().get();
		assertEquals(Arrays.asList("COMMON_" + dump, "deleteTable.sql", dump, "setup.bat"), Arrays.asList(entries.keySet().toArray()));
		String sql = new String(entries.get(dump), "UTF-8");
		assertTrue(sql, sql.contains("CREATE TABLE `rdc_cfg_page`") && sql.contains("(9721,'SUB','EXP_P'"));
		assertTrue(new String(entries.get("deleteTable.sql"), "UTF-8").contains("connect subuser/subpass@SUBDB"));
		assertTrue(new String(entries.get("setup.bat"), "UTF-8").contains("imp userid=subuser/subpass@SUBDB file=" + dump));
		String refused = s.get("/_appManager.action?method=packageApp&filetype=1&syscode=A%20B").body();
		assertTrue(refused, refused.contains("IllegalArgumentException: syscode"));
	}

	/** Job 3: the tables synctables.xml lists are copied into the sub-system's database by their handlers. */
	@Test
	public void tablesAreSyncedToTheSubSystemDatabase() throws Exception {
		WebClient s = new WebClient().login();
		String list = s.get("/_appManager.action?method=synchronizeTableList").body();
		assertTrue(list, list.contains("\"code\":\"SYS_P_MODULE\"") && list.contains("\"code\":\"RDC_CFG_QUERY\""));

		String r = s.get("/_appManager.action?method=synchronizeTableData&syscode=SUB&tablenames=SYS_P_MODULE&tablenames=RDC_CFG_QUERY").body();
		assertTrue(r, r.contains("同步SYS_P_MODULE执行成功同步RDC_CFG_QUERY执行成功"));
		assertEquals(Arrays.asList("9711|sub module"), Fixture.rows(SUB, "select ID, NAME from SYS_P_MODULE"));
		assertEquals(Arrays.asList("9711|SUB_Q"), Fixture.rows(SUB, "select ID, CODE from RDC_CFG_QUERY"));
		assertEquals(Arrays.asList("9711|type"), Fixture.rows(SUB, "select ID, CODE from RDC_CFG_QUERY_PROCESSOR_PARAM"));
		// a row named by its table and id alone, without table names, is synced once
		r = s.get("/_appManager.action?method=synchronizeTableData&syscode=SUB&objIds=SYS_P_MODULE%209711").body();
		assertEquals(r, 1, r.split("同步SYS_P_MODULE执行成功", -1).length - 1);
	}
}
