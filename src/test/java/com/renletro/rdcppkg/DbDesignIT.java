package com.renletro.rdcppkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

/**
 * Database design through the started program: a PowerDesigner model (src/test/resources/rdcppkg/try.pdm) is
 * imported into RDC_DES_TABLE / RDC_DES_TABLE_COLUMN for the sub-system SUB, then reconciled with the tables that
 * SUB's database (<db>_sub) really has.
 */
public class DbDesignIT {

	static final String SUB = Fixture.DB + "_sub";
	static final String DESIGNED = "select t.CODE || ':' || t.STATUS from RDC_DES_TABLE t where t.SYS_CODE = 'SUB' "
			+ "and t.CODE like 'TRY%' order by t.CODE";

	static String columns(String table) {
		return "select c.CODE || ':' || c.STATUS from RDC_DES_TABLE_COLUMN c, RDC_DES_TABLE t where c.TABLE_ID = t.ID "
				+ "and t.SYS_CODE = 'SUB' and t.CODE = '" + table + "' order by c.CODE";
	}

	/** Job 2: the model's tables and columns are stored; the live schema then marks what is gone and adds what is new. */
	@Test
	public void pdmIsImportedAndReconciledWithTheLiveSchema() throws Exception {
		Fixture.sql(Fixture.DB, "delete from RDC_DES_TABLE_COLUMN where TABLE_ID in (select ID from RDC_DES_TABLE where SYS_CODE = 'SUB')",
				"delete from RDC_DES_TABLE where SYS_CODE = 'SUB'");
		Fixture.sql(SUB, "drop table if exists TRY_ORDER", "drop table if exists TRY_NEW",
				"create table TRY_ORDER (ID NUMBER(18) PRIMARY KEY, NAME VARCHAR2(100), NOTE2 VARCHAR2(20))",
				"create table TRY_NEW (ID NUMBER(18))");
		Fixture.Session s = new Fixture.Session();

		String r = s.upload("/_dbDesign.action?method=importPDM", "file", "try.pdm",
				Files.readAllBytes(Paths.get("src/test/resources/rdcppkg/try.pdm")), "syscode", "SUB", "note", "try");
		assertTrue(r, r.contains("\"code\":0"));
		assertEquals(Arrays.asList("TRY_ITEM:0", "TRY_ORDER:0"), Fixture.rows(Fixture.DB, DESIGNED));
		assertEquals(Arrays.asList("AMOUNT|Amount|NUMBER(12,2)|12|2|1|1|0|2", "ID|Order id|NUMBER(18)|18|null|0|0|null|0",
				"NAME|Customer name|VARCHAR2(100)|100|null|1|1|null|1"),
				Fixture.rows(Fixture.DB, "select c.CODE, c.NAME, c.TYPE, c.LENGTH, c.\"PRECISION\", c.KEY_FLAG, c.NULL_FLAG, "
						+ "c.DEFAULT_VALUE, c.ORDER_NUM from RDC_DES_TABLE_COLUMN c, RDC_DES_TABLE t where c.TABLE_ID = t.ID "
						+ "and t.SYS_CODE = 'SUB' and t.CODE = 'TRY_ORDER' order by c.CODE"));

		s.get("/_dbSync.action?method=syncDBtableToRDCP&key=SUB");
		assertEquals(Arrays.asList("TRY_ITEM:1", "TRY_NEW:0", "TRY_ORDER:0"), Fixture.rows(Fixture.DB, DESIGNED));
		assertEquals(Arrays.asList("AMOUNT:1", "ID:0", "NAME:0", "NOTE2:0"), Fixture.rows(Fixture.DB, columns("TRY_ORDER")));
		assertEquals(Arrays.asList("ID:0"), Fixture.rows(Fixture.DB, columns("TRY_NEW")));
	}
}
