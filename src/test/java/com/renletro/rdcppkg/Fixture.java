package com.renletro.rdcppkg;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * JDBC to the program's database and to the second sub-system's (<db>_sub, profile SUB in db/52-rdcp-design.sql).
 */
class Fixture {

	static final String DB = System.getProperty("db.name", "rdcp");

	static Connection db(String name) throws Exception {
		return DriverManager.getConnection("jdbc:mariadb://localhost:3306/" + name + "?sessionVariables=sql_mode=ORACLE",
				"rdcp", "rdcp");
	}

	static void sql(String db, String... stmts) throws Exception {
		try (Connection c = db(db); Statement s = c.createStatement()) {
			for (String q : stmts)
				s.executeUpdate(q);
		}
	}

	/** The rows of a query, each row's columns joined with '|'. */
	static List<String> rows(String db, String query) throws Exception {
		List<String> out = new ArrayList<String>();
		try (Connection c = db(db); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(query)) {
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				StringBuilder b = new StringBuilder();
				for (int i = 1; i <= n; i++)
					b.append(i > 1 ? "|" : "").append(rs.getString(i));
				out.add(b.toString());
			}
		}
		return out;
	}
}
