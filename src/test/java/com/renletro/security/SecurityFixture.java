package com.renletro.security;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import com.renletro.WebClient;

/**
 * The seeded administrator (admin / admin123), a plain user (sectest / sectest1) granted only function 2
 * ("在线用户", pages/security/sessions.jsp), logging in with the common captcha of terminal WEB, and JDBC to the database.
 */
public class SecurityFixture {

	public static final String ADMIN = "admin", ADMIN_PASSWORD = "admin123";
	public static final String USER = "sectest", USER_PASSWORD = "sectest1";

	/** Writes the plain user and its grant (again), before it logs in. */
	public static void plainUser() throws Exception {
		sql("DELETE FROM SYS_P_USER_F WHERE USER_ID = 900", "DELETE FROM SYS_P_USER WHERE ID = 900",
				"INSERT INTO SYS_P_USER (ID, NAME, ACCOUNT, PASSWORD, TYPE_ID, SUPER_ADMIN)"
						+ " VALUES (900, 'Test', 'sectest', MD5('sectest1'), 0, 0)",
				"INSERT INTO SYS_P_USER_F (USER_ID, FUNCTION_ID) VALUES (900, 2)");
	}

	public static Connection db() throws Exception {
		return DriverManager.getConnection("jdbc:mariadb://localhost:3306/" + System.getProperty("db.name", "rdcp")
				+ "?sessionVariables=sql_mode=ORACLE", "rdcp", "rdcp");
	}

	public static void sql(String... stmts) throws Exception {
		try (Connection c = db(); Statement s = c.createStatement()) {
			for (String q : stmts)
				s.executeUpdate(q);
		}
	}

	public static String one(String query) throws Exception {
		try (Connection c = db(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(query)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	static HttpResponse<String> login(WebClient c, String account, String password, String captcha) throws Exception {
		return c.post("/_userLog.action?method=loginInfo", "loginName", account, "password", password, "validateCode", captcha);
	}

	public static WebClient loggedIn(String account, String password) throws Exception {
		WebClient c = new WebClient();
		HttpResponse<String> r = login(c, account, password, "88888");
		if (!r.body().contains("\"code\":0"))
			throw new AssertionError(r.body());
		return c;
	}
}
