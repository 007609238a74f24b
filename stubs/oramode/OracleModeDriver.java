/*
 * Stands in for the Oracle database (and DB2 in its Oracle mode) the given SQL is written for: a JDBC driver over
 * MariaDB's driver (MariaDB in sql_mode=ORACLE). Before MariaDB sees a statement it rewrites the few shapes of the
 * given SQL that MariaDB can't parse (CONNECT BY, DELETE without FROM or with an alias, DB2's CURRENT TIMESTAMP,
 * KEY/PRECISION as names, NVARCHAR2, one-argument TO_CHAR, Oracle's NULLs first under ORDER BY .. DESC), and it takes
 * Oracle's cursor out-parameter (OracleTypes.CURSOR) as a plain one whose getObject answers the rows the call
 * selected. Nothing else is translated. URL: jdbc:oramode:mariadb://host:port/db?...
 */
package oramode;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleModeDriver implements Driver {
	private static final String PREFIX = "jdbc:oramode:";

	private static final Pattern CURRENT_TIMESTAMP = Pattern.compile("(?i)\\bCURRENT\\s+TIMESTAMP\\b");
	private static final Pattern DELETE_NO_FROM = Pattern.compile("(?i)^(\\s*DELETE)\\s+(?!FROM\\b)([\\w.]+\\s+WHERE\\b)");
	private static final Pattern DELETE_ALIAS = Pattern.compile("(?i)^(\\s*DELETE)\\s+(FROM\\s+[\\w.]+\\s+)(?!WHERE\\b)(\\w+)(\\s+WHERE\\b)");
	private static final Pattern KEY_NAME = Pattern.compile("(?i)([.,(]\\s*|\\bAS\\s+)(KEY|PRECISION)(?=\\s*(?:[,)=]|$|(?:FROM|AS)\\b))");
	private static final Pattern NVARCHAR2 = Pattern.compile("(?i)\\bNVARCHAR2\\b");
	private static final Pattern TO_CHAR = Pattern.compile("(?i)\\bTO_CHAR\\s*\\(");
	private static final Pattern ORDER_DESC = Pattern.compile("(?i)(ORDER\\s+BY\\s+)([\\w.]+)(\\s+DESC\\b)");
	private static final Pattern CONNECT_BY = Pattern.compile("(?i)\\bCONNECT\\s+BY\\s+PRIOR\\s+(\\w+)\\.(\\w+)\\s*=\\s*(\\w+)\\.(\\w+)");
	private static final Pattern START_WITH = Pattern.compile("(?i)\\bSTART\\s+WITH\\b");
	private static final Pattern FROM_TABLE = Pattern.compile("(?i)\\bFROM\\s+([\\w.]+)\\s+(\\w+)\\s*$");

	static {
		try {
			DriverManager.registerDriver(new OracleModeDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Connection con = DriverManager.getConnection("jdbc:" + url.substring(PREFIX.length()), info);
		return (Connection) wrap(con, Connection.class, null);
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	/** Wraps what a connection makes: the SQL given to it is rewritten, a cursor out-parameter taken as a plain one. */
	private static Object wrap(final Object target, Class<?> type, final Connection owner) {
		final Set<Integer> cursors = new HashSet<Integer>();
		return Proxy.newProxyInstance(OracleModeDriver.class.getClassLoader(), new Class<?>[] { type },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
						String name = m.getName();
						if (args != null && args.length > 0 && args[0] instanceof String
								&& (name.startsWith("prepare") || name.startsWith("execute") || name.equals("addBatch")
										|| name.equals("nativeSQL"))) {
							// Every prepare*, execute*, addBatch or nativeSQL call whose first
							// argument is SQL text has it run through rewrite, so MariaDB gets
							// changed text where an Oracle connection would take the text as
							// written.
							args[0] = rewrite((String) args[0]);
						}
						// A CURSOR out-parameter is registered with MariaDB as VARCHAR and its
						// index kept; getObject on that index then answers the statement's current
						// result set, whereas Oracle's driver gives the ResultSet of the cursor
						// the procedure opened.
						if (name.equals("registerOutParameter") && args[0] instanceof Integer && (Integer) args[1] == oracle.jdbc.OracleTypes.CURSOR) {
							cursors.add((Integer) args[0]);
							args[1] = Types.VARCHAR;
						}
						if (name.equals("getObject") && args.length == 1 && cursors.contains(args[0])) {
							return ((Statement) target).getResultSet();
						}
						if (name.equals("getConnection") && owner != null) {
							return owner;
						}
						Object result;
						try {
							result = m.invoke(target, args);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
						Connection con = proxy instanceof Connection ? (Connection) proxy : null;
						if (result instanceof CallableStatement) {
							return wrap(result, CallableStatement.class, con);
						}
						if (result instanceof PreparedStatement) {
							return wrap(result, PreparedStatement.class, con);
						}
						if (result instanceof Statement) {
							return wrap(result, Statement.class, con);
						}
						return result;
					}
				});
	}

	static String rewrite(String sql) {
		sql = CURRENT_TIMESTAMP.matcher(sql).replaceAll("CURRENT_TIMESTAMP");
		sql = DELETE_NO_FROM.matcher(sql).replaceFirst("$1 FROM $2");
		sql = DELETE_ALIAS.matcher(sql).replaceFirst("$1 $3 $2$3$4");
		Matcher k = KEY_NAME.matcher(sql);
		StringBuffer named = new StringBuffer();
		while (k.find()) {
			k.appendReplacement(named, "$1\"" + k.group(2).toUpperCase() + "\"");
		}
		sql = k.appendTail(named).toString();
		sql = NVARCHAR2.matcher(sql).replaceAll("NVARCHAR");
		sql = ORDER_DESC.matcher(sql).replaceAll("$1$2 IS NULL DESC, $2$3");
		// Only one-argument TO_CHAR is changed: TO_CHAR(a) becomes CAST(a AS CHAR), while in
		// TO_CHAR(d, 'fmt') close stops at the comma and the call reaches MariaDB as written.
		for (Matcher m = TO_CHAR.matcher(sql); m.find(); m = TO_CHAR.matcher(sql).region(m.start() + 5, sql.length())) {
			int end = close(sql, m.end(), true);
			if (end < sql.length() && sql.charAt(end) == ')') {
				sql = sql.substring(0, m.start()) + "CAST(" + sql.substring(m.end(), end) + " AS CHAR)" + sql.substring(end + 1);
			}
		}
		for (Matcher c = CONNECT_BY.matcher(sql); c.find(); c = CONNECT_BY.matcher(sql)) {
			Matcher s = START_WITH.matcher(sql);
			if (!s.find()) {
				break;
			}
			boolean startFirst = s.start() < c.start();
			String start = startFirst ? sql.substring(s.end(), c.start()) : sql.substring(s.end(), close(sql, s.end(), false));
			int blockEnd = startFirst ? c.end() : s.end() + start.length();
			Matcher t = FROM_TABLE.matcher(sql.substring(0, Math.min(s.start(), c.start())));
			if (!t.find()) {
				break;
			}
			String table = t.group(1), a = t.group(2);
			sql = sql.substring(0, t.start()) + "from (WITH RECURSIVE cb AS (SELECT " + a + ".* FROM " + table + " " + a
					+ " WHERE " + start + " UNION SELECT " + a + ".* FROM " + table + " " + a + " JOIN cb ON " + a + "."
					+ c.group(4) + " = cb." + c.group(2) + ") SELECT * FROM cb) " + a + " " + sql.substring(blockEnd);
		}
		return sql;
	}

	/** The index of the parenthesis closing the one open before {@code from} (or of a comma at its level), or the end. */
	private static int close(String sql, int from, boolean comma) {
		int depth = 0;
		boolean quoted = false;
		for (int i = from; i < sql.length(); i++) {
			char ch = sql.charAt(i);
			if (ch == '\'') {
				quoted = !quoted;
			} else if (!quoted && ch == '(') {
				depth++;
			} else if (!quoted && (ch == ')' && depth-- == 0 || comma && ch == ',' && depth == 0)) {
				return i;
			}
		}
		return sql.length();
	}
}
