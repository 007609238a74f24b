package com.renletro.rdcpver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.renletro.security.SecurityFixture.one;
import static com.renletro.security.SecurityFixture.sql;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import com.renletro.WebClient;
import com.renletro.security.SecurityFixture;

/**
 * The development platform's tools through the started program: version control of a query kept as a row (made
 * here, ids 9101..), code generation from a .pdm, project sync of a folder made here.
 */
public class RdcpToolsIT {

	static final String EDIT = "/_rdcpCommonQuery.action?_queryCode=VER_EDIT&id=9101&name=";
	static final String VERSION = "/_version.action?key=ID&keyValue=9101&tableName=RDC_CFG_QUERY&sysCode=TRYVER";

	/** The query 9101 (with a param row) to version, and the query VER_EDIT that edits its name under version-lock. */
	@BeforeClass
	public static void rows() throws Exception {
		SecurityFixture.plainUser();
		sql("delete from RDC_CFG_QUERY where ID between 9101 and 9199",
				"delete from RDC_CFG_QUERY_PARAM where ID between 9101 and 9199",
				"delete from RDC_CFG_QUERY_PROCESSOR where ID between 9101 and 9199",
				"delete from RDC_CFG_QUERY_PROCESSOR_PARAM where ID between 9101 and 9199",
				"delete from RDC_REV_VERSIONS where TABLE_NAME = 'RDC_CFG_QUERY' and OBJ_ID = '9101'",
				"delete from RDC_SYS_CURRVERSION where SYS_CODE = 'TRYVER'",
				"insert into RDC_CFG_QUERY (ID, SYS_CODE, CODE, NAME, STMT) values (9101, 'TRYVER', 'VER_Q', 'v1', 'select 1 from dual')",
				"insert into RDC_CFG_QUERY_PARAM (ID, QUERY_ID, CODE, VALUE) values (9101, 9101, 'x', 'p1')",
				"insert into RDC_CFG_QUERY (ID, SYS_CODE, CODE, EXECUTOR, STMT) values (9102, 'RDCP', 'VER_EDIT', 'update', "
						+ "'update RDC_CFG_QUERY set NAME = [name] where ID = [id]')",
				"insert into RDC_CFG_QUERY_PROCESSOR (ID, QUERY_ID, NAME, TYPE, SEQ, BREAKONERROR) values (9101, 9102, 'version-lock', 0, 1, 'true')",
				"insert into RDC_CFG_QUERY_PROCESSOR_PARAM (ID, PROCESSOR_ID, CODE, VALUE) values (9101, 9101, 'key', 'ID'), "
						+ "(9102, 9101, 'key-value', '${id}'), (9103, 9101, 'object-name', 'query ${id}'), "
						+ "(9104, 9101, 'table-name', 'RDC_CFG_QUERY'), (9105, 9101, 'type', 'update'), "
						+ "(9106, 9101, 'sys-code', 'TRYVER'), (9107, 9101, 'note', 'edit')");
	}

	/**
	 * Job 1: an edit opens a version and locks the row, another user is refused, commit numbers it and copies the rows;
	 * revoke and roll back bring the committed rows back; no connection is left open.
	 */
	@Test
	public void versionControl() throws Exception {
		String connections = "select count(*) from information_schema.PROCESSLIST where DB = database()";
		int open = Integer.parseInt(one(connections));
		WebClient admin = new WebClient().login();
		assertTrue(admin.get(EDIT + "v2").body().contains("\"code\":0"));
		assertEquals("0 1", one("select concat(concat(EDIT_STATUS, ' '), EDIT_USER) from RDC_CFG_QUERY where ID = 9101"));

		WebClient other = SecurityFixture.loggedIn(SecurityFixture.USER, SecurityFixture.USER_PASSWORD);
		assertTrue(other.get(EDIT + "other").body().contains("正在编辑该数据"));
		assertTrue(other.get(VERSION + "&method=permissionsCheck").body().contains("\"code\":2001"));
		assertEquals("v2", one("select NAME from RDC_CFG_QUERY where ID = 9101"));

		assertTrue(admin.get(VERSION + "&objectName=q&versionNote=first").body().contains("\"code\":0"));
		String first = one("select ID from RDC_REV_VERSIONS where OBJ_ID = '9101' and VERSION_NO = 1 and STATUS = 1");
		assertEquals("1", one("select EDIT_STATUS from RDC_CFG_QUERY where ID = 9101"));
		assertEquals("v2", one("select NAME from RHIS_RDC_CFG_QUERY where VERSION_ID = " + first));
		assertEquals("p1", one("select VALUE from RHIS_RDC_CFG_QUERY_PARAM where VERSION_ID = " + first));

		// revoke: an open edit is undone, the rows of the last committed version come back
		admin.get(EDIT + "v3");
		sql("update RDC_CFG_QUERY_PARAM set VALUE = 'p3' where ID = 9101");
		assertTrue(admin.get(VERSION + "&method=revocationAction").body().contains("\"code\":0"));
		assertEquals("v2 p1", one("select concat(concat(q.NAME, ' '), p.VALUE) from RDC_CFG_QUERY q, RDC_CFG_QUERY_PARAM p where q.ID = 9101 and p.QUERY_ID = 9101"));
		assertEquals("1", one("select count(*) from RDC_REV_VERSIONS where OBJ_ID = '9101'"));
		// roll back from the open version of another edit to the first version
		admin.get(EDIT + "v4");
		assertTrue(admin.get(VERSION + "&method=rollBackAction&versionId=" + first).body().contains("\"code\":0"));
		assertEquals("v2", one("select NAME from RDC_CFG_QUERY where ID = 9101"));
		assertEquals("回滚到[1]版本", one("select NOTE from RDC_REV_VERSIONS where OBJ_ID = '9101' and ID > " + first + " order by ID desc"));
		// the edits and commits give their connections back
		assertTrue(Integer.parseInt(one(connections)) <= open + 2);
	}

	/**
	 * Job 1: a batch revocation undoes the open versions it names and no other: a query and a data source (a table
	 * without slave tables) made new are removed, the query whose id is the data source's stays.
	 */
	@Test
	public void batchRevocationUndoesOnlyTheNamedVersions() throws Exception {
		for (String t : new String[] { "RDC_CFG_QUERY", "RDC_CFG_QUERY_PARAM", "RDC_CFG_QUERY_PROCESSOR", "RDC_CFG_QUERY_PROCESSOR_PARAM", "RDC_CFG_DATASOURCE" })
			sql("create table if not exists RHIS_" + t + " as select 0 VERSION_ID, 0 VERSION_NO, 0 SUBMIT_USER, SYSDATE SUBMIT_TIME, t.* from " + t + " t where 1 = 0");
		sql("delete from RDC_CFG_QUERY where ID in (9151, 9152)", "delete from RDC_CFG_DATASOURCE where ID = 9152",
				"delete from RDC_REV_VERSIONS where OBJ_ID in ('9151', '9152')",
				"insert into RDC_CFG_QUERY (ID, SYS_CODE, CODE) values (9151, 'TRYVER', 'NEW_Q1'), (9152, 'TRYVER', 'NEW_Q2')",
				"insert into RDC_CFG_DATASOURCE (ID, SYS_CODE, CODE) values (9152, 'TRYVER', 'NEW_DS')",
				"insert into RDC_REV_VERSIONS (ID, TABLE_NAME, KEY_COL, OBJ_ID, STATUS, ACTION, SYS_CODE) values "
						+ "(RDC_REV_VERSIONS_SEQ.NEXTVAL, 'RDC_CFG_QUERY', 'ID', '9151', 0, 1, 'TRYVER'), "
						+ "(RDC_REV_VERSIONS_SEQ.NEXTVAL, 'RDC_CFG_QUERY', 'ID', '9152', 0, 1, 'TRYVER'), "
						+ "(RDC_REV_VERSIONS_SEQ.NEXTVAL, 'RDC_CFG_DATASOURCE', 'ID', '9152', 0, 1, 'TRYVER')");
		String named = "[{\"tablename\":\"RDC_CFG_QUERY\",\"key\":\"ID\",\"keyvalue\":\"9151\",\"syscode\":\"TRYVER\"},"
				+ "{\"tablename\":\"RDC_CFG_DATASOURCE\",\"key\":\"ID\",\"keyvalue\":\"9152\",\"syscode\":\"TRYVER\"}]";
		String r = new WebClient().login().post("/_version.action?method=versionRevocationBatch", "versionObject", named).body();
		assertTrue(r, r.contains("\"code\":0"));
		assertEquals("9152", one("select ID from RDC_CFG_QUERY where ID in (9151, 9152)"));
		assertEquals("0", one("select count(*) from RDC_CFG_DATASOURCE where ID = 9152"));
		assertEquals("RDC_CFG_QUERY", one("select TABLE_NAME from RDC_REV_VERSIONS where OBJ_ID in ('9151', '9152')"));
	}

	/** Job 3: code generation reads a .pdm's tables into CORE_B_OBJ_* (prase), then writes a table's files (generate). */
	@Test
	public void codeGeneration() throws Exception {
		sql("delete from CORE_B_OBJ_ATTR_INFO where OBJ_ID in (select ID from CORE_B_OBJ_INFO where CODE like 'TRY_%')",
				"delete from CORE_B_OBJ_INFO where CODE like 'TRY_%'");
		WebClient c = new WebClient().login();
		c.get("/_codegen.action?method=prase&PDM_NAME=" + new File("src/test/resources/rdcppkg/design.pdm").getAbsolutePath());
		String order = one("select ID from CORE_B_OBJ_INFO where CODE = 'TRY_ORDER'");
		assertEquals("AMOUNT 2 1,ID - 0,NAME - 1", one("select group_concat(CODE || ' ' || nvl(\"PRECISION\", '-') || ' ' || \"KEY\" "
				+ "order by CODE) from CORE_B_OBJ_ATTR_INFO where OBJ_ID = " + order));

		File file = new File(WebClient.WEBROOT, "WEB-INF/querys/generate/TRY_ORDER/Q_TRY_ORDER.xml");
		file.delete();
		c.get("/_codegen.action?method=generate&TABLE_ID=" + order + "&COL_NAME=Customer&COL_CODE=NAME&search_name=Customer"
				+ "&search_code=NAME&search_type=text");
		String query = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(query, query.contains("SELECT ID, NAME, AMOUNT FROM TRY_ORDER WHERE 1=1<#if NAME?has_content> AND NAME = [NAME]"));
	}

	/** Job 1: a refused commit draws no number: commit by A, a commit by B refused, then two commits give 1, 2, 3. */
	@Test
	public void versionNumbersFollowARefusedCommit() throws Exception {
		sql("delete from RDC_REV_VERSIONS where TABLE_NAME = 'RDC_CFG_QUERY' and OBJ_ID = '9103'",
				"delete from RDC_SYS_CURRVERSION where SYS_CODE = 'TRYVER3'",
				"insert into RDC_CFG_QUERY (ID, SYS_CODE, CODE, NAME, STMT) values (9103, 'TRYVER', 'VER_Q3', 'v1', 'select 1 from dual')");
		String edit = EDIT.replace("9101", "9103") + "e", commit = VERSION.replace("9101", "9103") + "3&objectName=q";
		WebClient admin = new WebClient().login();
		WebClient other = SecurityFixture.loggedIn(SecurityFixture.USER, SecurityFixture.USER_PASSWORD);
		admin.get(edit);
		admin.get(commit);
		admin.get(edit);
		assertTrue(other.get(commit).body().contains("没有提交改数据权限"));
		admin.get(commit);
		admin.get(edit);
		admin.get(commit);
		assertEquals("1,2,3", one("select group_concat(VERSION_NO order by VERSION_NO) from RDC_REV_VERSIONS where OBJ_ID = '9103'"));
	}

	/** Job 4: the project folder as a JSON tree, a file's download, and a path outside the folder refused. */
	@Test
	public void projectSync() throws Exception {
		File dir = new File(WebClient.WEBROOT, "projectFile/sub");
		dir.mkdirs();
		Files.write(new File(dir, "a.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
		WebClient c = new WebClient().login();
		String tree = c.get("/_projectSync.action").body();
		assertTrue(tree, tree.contains("{\"fileName\":\"sub\",\"path\":\"sub\"") && tree.contains("\"path\":\"sub/a.txt\"")
				&& tree.contains("/projectFile/sub/a.txt\""));
		assertEquals("hello", c.get("/_projectSync.action?method=downloadFile&filePath=sub/a.txt").body());
		assertEquals("", c.get("/_projectSync.action?method=downloadFile&filePath=../WEB-INF/web.xml").body());
	}
}
