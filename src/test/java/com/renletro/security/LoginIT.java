/*
 * Drives the login flow over HTTP: the captcha image, refused logins with their codes and
 * messages, a refusal by client IP address, the mobile login page, login and logout with the
 * matching SYS_L_LOGIN row, and one user's second login replacing the first session. Logins go
 * through SecurityFixture, which posts the fixed captcha 88888. The IP test writes a raw HTTP
 * request over a socket so it can choose the local address.
 */
package com.renletro.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

import com.renletro.WebClient;

/**
 * Job 1: captcha, login (and its login log row), login status, logout (closing the row and leaving the online list),
 * the refusals, and the session policy (a new login takes over).
 */
public class LoginIT {

	@Test
	public void captchaIsAPngOfNinetyByTwentyFive() throws Exception {
		// A bare HttpClient with no login and no cookies fetches the image.
		HttpResponse<byte[]> r = java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest
				.newBuilder(URI.create(WebClient.BASE + "/_userLog.action?method=getValidateImage")).build(),
				HttpResponse.BodyHandlers.ofByteArray());
		byte[] png = r.body();
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(png, 4));
		// PNG stores the IHDR width as a big-endian four-byte integer at bytes 16 to 19, after the
		// 8-byte signature and the chunk's length and type, so 90 is 00 00 00 5A; the height
		// follows at 20 to 23, and reading only byte 23 assumes it is under 256.
		assertEquals(90, ((png[16] & 0xff) << 24) | ((png[17] & 0xff) << 16) | ((png[18] & 0xff) << 8) | (png[19] & 0xff));
		assertEquals(25, png[23] & 0xff);
	}

	@Test
	public void wrongPasswordAndWrongCaptchaAreRefused() throws Exception {
		WebClient c = new WebClient();
		c.get("/_userLog.action?method=getValidateImage");
		// 88888 is the captcha loggedIn also uses, so this refusal (code 2010) comes from the
		// password; the next call keeps the right password and changes only the captcha, giving
		// code 2012.
		String bad = SecurityFixture.login(c, SecurityFixture.ADMIN, "wrong", "88888").body();
		assertTrue(bad, bad.contains("\"code\":2010") && bad.contains("用户名或密码有错误"));
		String captcha = SecurityFixture.login(c, SecurityFixture.ADMIN, SecurityFixture.ADMIN_PASSWORD, "0000").body();
		assertTrue(captcha, captcha.contains("\"code\":2012") && captcha.contains("验证码不正确"));
		assertTrue(c.get("/").body().contains("loginForm"));
	}

	@Test
	public void refusingIpRuleRefusesTheLogin() throws Exception {
		// the seeded rule refuses 127.0.0.2: the request leaves from that loopback address
		URI base = URI.create(WebClient.BASE);
		String body = "loginName=admin&password=admin123&validateCode=88888";
		try (Socket s = new Socket(InetAddress.getByName(base.getHost()), base.getPort(), InetAddress.getByName("127.0.0.2"), 0)) {
			OutputStream out = s.getOutputStream();
			// Connection: close makes the server end the stream after answering, which transferTo
			// below waits for; Content-Length is body.length(), equal to its byte count because
			// the body is ASCII.
			out.write(("POST /_userLog.action?method=loginInfo HTTP/1.1\r\nHost: " + base.getHost() + "\r\nConnection: close\r\n"
					+ "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + body.length() + "\r\n\r\n" + body)
					.getBytes(StandardCharsets.UTF_8));
			out.flush();
			InputStream in = s.getInputStream();
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			in.transferTo(all);
			String answer = all.toString(StandardCharsets.UTF_8);
			assertTrue(answer, answer.contains("\"code\":2009") && answer.contains("你的IP被限制访问"));
		}
	}

	@Test
	public void aPhoneGetsTheMobileLoginPage() throws Exception {
		String android = "Mozilla/5.0 (Linux; Android 13; Pixel 7) Mobile";
		WebClient c = new WebClient();
		String page = c.get("/", "User-Agent", android).body();
		assertTrue(page, page.contains("width=device-width") && page.contains("loginForm"));
		assertTrue(c.login().get("/", "User-Agent", android).body().contains("系统管理员 (admin)"));
	}

	@Test
	public void loginShowsTheUserAndLogoutEndsIt() throws Exception {
		WebClient c = SecurityFixture.loggedIn(SecurityFixture.ADMIN, SecurityFixture.ADMIN_PASSWORD);
		assertTrue(c.get("/").body().contains("系统管理员 (admin)"));
		// the login log (SYS_L_LOGIN) has this session's row, the newest of the user, closed by the logout
		String row = SecurityFixture.one("SELECT MAX(ID) FROM SYS_L_LOGIN WHERE USER_ID = 1");
		// The row must still be open before the logout; if it were not, session would be null and
		// the check on the online list fails.
		String session = SecurityFixture.one("SELECT SESSION_ID FROM SYS_L_LOGIN WHERE LOGOUT_TIME IS NULL AND ID = " + row);
		String out = c.get("/_userLog.action?method=logout").body();
		assertTrue(out, out.contains("\"code\":2013") && out.contains("用户注销系统成功"));
		assertTrue(c.get("/").body().contains("loginForm"));
		assertEquals(session, SecurityFixture.one("SELECT SESSION_ID FROM SYS_L_LOGIN WHERE LOGOUT_TIME IS NOT NULL AND ID = " + row));
		String online = new WebClient().login().get("/_userLog.action?method=getSessionMap").body();
		assertTrue(online, session != null && !online.contains(session));
	}

	@Test
	public void aNewLoginOfTheSameUserTakesOverTheOldSession() throws Exception {
		SecurityFixture.plainUser();
		WebClient first = SecurityFixture.loggedIn(SecurityFixture.USER, SecurityFixture.USER_PASSWORD);
		assertTrue(first.get("/").body().contains("(sectest)"));
		WebClient second = SecurityFixture.loggedIn(SecurityFixture.USER, SecurityFixture.USER_PASSWORD);
		assertTrue(second.get("/").body().contains("(sectest)"));
		assertTrue(first.get("/").body().contains("loginForm"));
		// the user's ids may come as numbers
		String online = second.get("/_userLog.action?method=getLoginUser&userIds=%5B900%5D").body();
		assertTrue(online, online.contains("\"userId\":\"900\""));
		second.get("/_userLog.action?method=logout");
	}
}
