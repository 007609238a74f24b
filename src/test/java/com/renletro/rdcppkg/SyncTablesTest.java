/*
 * Parses the sync table configuration and checks that each listed table names a loadable handler
 * implementing ISynchronizedTableHandler and keys on ID.
 */
package com.renletro.rdcppkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import com.renletro.rdcp.install.ISynchronizedTableHandler;
import com.renletro.rdcp.install.SynchonizedTableParser;

/** synctables.xml as the program reads it: by attribute position, every table with a handler that loads. */
public class SyncTablesTest {

	@Test
	public void everyListedTableHasAHandlerAndAKeyColumn() throws Exception {
		SynchonizedTableParser.SyncConfiguration cfg = SynchonizedTableParser.parse(true);
		// The count is exact, so adding or removing a listed table fails here until this changes.
		assertEquals(6, cfg.getTables().size());
		for (Map<String, Object> t : cfg.getTables()) {
			// [A-Z]+ allows no underscore, so SYS_P_MODULE matches but RDC_CFG_QUERY_PROCESSOR
			// would not.
			assertTrue(t.toString(), ((String) t.get("code")).matches("(SYS_P|RDC_CFG)_[A-Z]+"));
			// Class.forName throws if the named handler class cannot be loaded.
			assertTrue(t.toString(), ISynchronizedTableHandler.class.isAssignableFrom(Class.forName((String) t.get("handler"))));
			assertEquals(t.toString(), "ID", ((Map<?, ?>) t.get("param")).get("colname"));
		}
	}
}
