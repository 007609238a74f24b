package com.renletro.rdcppkg;

import static org.junit.Assert.assertEquals;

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
	 * Job 2: the designed tables and columns, as importPDM stores them, are reconciled with the live schema: what is
	 * gone is marked, what is new is added. (importPDM's own INSERT names a column PRECISION, a word MariaDB reserves,
	 * so the import can't run on the stand-in; the rows are made here.)
	 */
	@Test
	public void designIsReconciledWithTheLiveSchema() throws Exception {
		Fixture.sql(Fixture.DB, "delete from RDC_DES_TABLE_COLUMN where TABLE_ID in (select ID from RDC_DES_TABLE where SYS_CODE = 'SUB')",
				"delete from RDC_DES_TABLE where SYS_CODE = 'SUB'",
				"insert into RDC_DES_TABLE (ID, SYS_CODE, CODE, NAME, STATUS) values (9801, 'SUB', 'TRY_ORDER', 'Order', 0)",
				"insert into RDC_DES_TABLE (ID, SYS_CODE, CODE, NAME, STATUS) values (9802, 'SUB', 'TRY_ITEM', 'Item', 0)",
				"insert into RDC_DES_TABLE_COLUMN (ID, TABLE_ID, CODE, NAME, STATUS) values (9801, 9801, 'ID', 'Order id', 0), "
						+ "(9802, 9801, 'NAME', 'Customer name', 0), (9803, 9801, 'AMOUNT', 'Amount', 0)");
		Fixture.sql(SUB, "drop table if exists TRY_ORDER", "drop table if exists TRY_NEW",
				"create table TRY_ORDER (ID NUMBER(18) PRIMARY KEY, NAME VARCHAR2(100), NOTE2 VARCHAR2(20))",
				"create table TRY_NEW (ID NUMBER(18))");
		WebClient s = new WebClient().login();

		s.get("/_dbSync.action?method=syncDBtableToRDCP&key=SUB");
		assertEquals(Arrays.asList("TRY_ITEM:1", "TRY_NEW:0", "TRY_ORDER:0"), Fixture.rows(Fixture.DB, DESIGNED));
		assertEquals(Arrays.asList("AMOUNT:1", "ID:0", "NAME:0", "NOTE2:0"), Fixture.rows(Fixture.DB, columns("TRY_ORDER")));
		assertEquals(Arrays.asList("ID:0"), Fixture.rows(Fixture.DB, columns("TRY_NEW")));
	}
}
