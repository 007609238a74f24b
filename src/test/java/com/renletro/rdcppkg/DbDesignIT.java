package com.renletro.rdcppkg;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

import com.renletro.WebClient;

/**
 * Database design through the started program: the tables designed for the sub-system SUB (RDC_DES_TABLE /
 * RDC_DES_TABLE_COLUMN) are reconciled with the tables that SUB's database (<db>_sub) really has.
 */
public class DbDesignIT {

	static final String SUB = Fixture.DB + "_sub";
	static final String DESIGNED = "select t.CODE || ':' || t.STATUS from RDC_DES_TABLE t where t.SYS_CODE = 'SUB' "
			+ "and t.CODE like 'TRY%' order by t.CODE";

	static String columns(String table) {
		return "select c.CODE || ':' || c.STATUS from RDC_DES_TABLE_COLUMN c, RDC_DES_TABLE t where c.TABLE_ID = t.ID "
				+ "and t.SYS_CODE = 'SUB' and t.CODE = '" + table + "' order by c.CODE";
	}

	/**
	 * Job 2: a .pdm's tables and columns are imported as the design (importPDM), then reconciled with the live schema:
	 * what is gone is marked, what is new is added.
	 */
	@Test
	public void importedDesignIsReconciledWithTheLiveSchema() throws Exception {
		Fixture.sql(Fixture.DB, "delete from RDC_DES_TABLE_COLUMN where TABLE_ID in (select ID from RDC_DES_TABLE where SYS_CODE = 'SUB')",
				"delete from RDC_DES_TABLE where SYS_CODE = 'SUB'");
		WebClient s = new WebClient().login();
		s.postMultipart("/_dbDesign.action?method=importPDM", new String[] { "syscode", "SUB" }, "file", "design.pdm",
				Files.readAllBytes(Paths.get("src/test/resources/rdcppkg/design.pdm")));
		assertEquals(Arrays.asList("TRY_ITEM:0", "TRY_ORDER:0"), Fixture.rows(Fixture.DB, DESIGNED));
		assertEquals(Arrays.asList("AMOUNT|10|2|1|1", "ID|18|null|0|0", "NAME|100|null|1|1"), Fixture.rows(Fixture.DB,
				"select c.CODE, c.LENGTH, c.\"PRECISION\", c.KEY_FLAG, c.NULL_FLAG from RDC_DES_TABLE_COLUMN c, RDC_DES_TABLE t "
						+ "where c.TABLE_ID = t.ID and t.SYS_CODE = 'SUB' and t.CODE = 'TRY_ORDER' order by c.CODE"));
		Fixture.sql(SUB, "drop table if exists TRY_ORDER", "drop table if exists TRY_NEW",
				"create table TRY_ORDER (ID NUMBER(18) PRIMARY KEY, NAME VARCHAR2(100), NOTE2 VARCHAR2(20))",
				"create table TRY_NEW (ID NUMBER(18))");

		s.get("/_dbSync.action?method=syncDBtableToRDCP&key=SUB");
		assertEquals(Arrays.asList("TRY_ITEM:1", "TRY_NEW:0", "TRY_ORDER:0"), Fixture.rows(Fixture.DB, DESIGNED));
		assertEquals(Arrays.asList("AMOUNT:1", "ID:0", "NAME:0", "NOTE2:0"), Fixture.rows(Fixture.DB, columns("TRY_ORDER")));
		assertEquals(Arrays.asList("ID:0"), Fixture.rows(Fixture.DB, columns("TRY_NEW")));
	}
}
