package com.renletro.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.renletro.foundation.desktop.ui.UIUtil;
import com.renletro.rdcp.helper.db.DBHelper;
import com.renletro.rdcp.helper.db.TableBean;

/**
 * What the desktop helper shows, without its window: the database's tables (through the Oracle
 * dictionary views over MariaDB) and the formatted statements generated for one of them.
 */
public class DesktopHelperTest {

	@Test
	public void listsTablesAndGeneratesFormattedStatements() throws Exception {
		List<String> names = new ArrayList<String>();
		for (TableBean t : DBHelper.getTables()) {
			names.add(t.getName());
		}
		assertTrue(names.toString(), names.contains("SYS_L_LOGIN"));

		String select = DBHelper.formatSql(DBHelper.genSelectSql("sys_l_login"));
		assertTrue(select, select.startsWith("SELECT\n"));
		assertTrue(select, select.contains("sysLLogin.LOGIN_IP AS loginIp,\n"));
		assertTrue(select, select.contains("\nFROM\n  sys_l_login sysLLogin\n"));
		assertTrue(select, select.contains("AND sysLLogin.LOGOUT_TIME = [logoutTime]"));

		String insert = DBHelper.formatSql(DBHelper.genInsertSql("SYS_L_LOGIN"));
		assertTrue(insert, insert.contains("[id],") && insert.contains("[logoutTime]"));

		// the key is the first column: DELETE has only its condition
		String delete = DBHelper.genDeleteSql("SYS_L_LOGIN");
		assertEquals("DELETE FROM SYS_L_LOGIN sysLLogin WHERE 1=1 AND sysLLogin.ID = [id]", delete);
		String update = DBHelper.formatSql(DBHelper.genUpdateSql("SYS_L_LOGIN"));
		assertTrue(update, update.contains("SET\n  sysLLogin.ID = [id],"));
		assertFalse(update, update.contains("[ id ]"));
		// UPDATE finds its row by the key alone
		assertTrue(DBHelper.genUpdateSql("SYS_L_LOGIN").endsWith(" WHERE 1=1 AND sysLLogin.ID = [id]"));
	}

	@Test
	public void waitingDialogsArtIsOnTheClassPath() {
		assertEquals(32, UIUtil.loadImageIcon("com/renletro/foundation/desktop/ui/working.gif").getIconWidth());
	}
}
