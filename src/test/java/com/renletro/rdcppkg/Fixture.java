package com.renletro.rdcppkg;

import java.io.ByteArrayOutputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.renletro.WebClient;

/**
 * JDBC to the program's database and to the second sub-system's (<db>_sub, profile SUB in db/52-rdcp-design.sql), and
 * a logged-in session that can also post files.
 */
public class Fixture {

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

	/** A logged-in admin session that posts multipart forms as well. */
	public static class Session {
		private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

		public Session() throws Exception {
			HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(WebClient.BASE + "/_userLog.action?method=loginInfo"))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString("loginName=admin&password=admin123&validateCode=88888")).build(),
					HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			if (!r.body().contains("\"code\":0"))
				throw new AssertionError(r.body());
		}

		HttpResponse<byte[]> bytes(String path) throws Exception {
			return http.send(HttpRequest.newBuilder(URI.create(WebClient.BASE + path)).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
		}

		/** Posts fields (name, value, ...) and one file. */
		public String upload(String path, String fileField, String fileName, byte[] content, String... fields)
				throws Exception {
			String boundary = "----rdcppkg" + UUID.randomUUID();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (int i = 0; i < fields.length; i += 2)
				body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
						+ fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\""
					+ fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			body.write(content);
			body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
			return http.send(HttpRequest.newBuilder(URI.create(WebClient.BASE + path))
					.header("Content-Type", "multipart/form-data; boundary=" + boundary)
					.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
					HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
		}

		String get(String path) throws Exception {
			return http.send(HttpRequest.newBuilder(URI.create(WebClient.BASE + path)).GET().build(),
					HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
		}
	}
}
