package com.renletro.query;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.pool.BoneCPProvider;
import com.renletro.foundation.dbutil.pool.DbcpProvider;
import com.renletro.foundation.dbutil.pool.ProxoolProvider;

/**
 * DBManager with a connection profile of connecttype=provider: each pool the code ships (BoneCP, DBCP, Proxool) gives
 * the connections a query runs on, with the database settings of jdbc.properties.
 */
public class ConnectionProviderTest {

	@After
	public void defaultProfile() {
		DBManager.setProfile(null);
	}

	@Test
	public void boneCP() throws Exception {
		assertQueryRunsOn(BoneCPProvider.class);
	}

	@Test
	public void dbcp() throws Exception {
		assertQueryRunsOn(DbcpProvider.class);
	}

	@Test
	public void proxool() throws Exception {
		assertQueryRunsOn(ProxoolProvider.class);
	}

	private static void assertQueryRunsOn(Class<?> provider) throws Exception {
		Properties p = new Properties();
		try (InputStream in = ConnectionProviderTest.class.getResourceAsStream("/jdbc.properties")) {
			p.load(in);
		}
		p.setProperty("connecttype", "provider");
		p.setProperty("provider_class", provider.getName());
		p.setProperty("dbcp.init_conn", "1");
		p.setProperty("bone.min_con", "1");
		p.setProperty("proxool.min_conn", "1");
		DBManager.setProfile(p);
		// Oracle's dual and ROWNUM: the connection is in the Oracle mode the url sets
		assertEquals(Long.valueOf(1), QueryRunner.queryResultSet("SELECT COUNT(*) FROM dual WHERE ROWNUM = 1", null,
				QueryRunner.LONG_RESULT_HANDLER));
	}
}
