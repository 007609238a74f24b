package com.renletro.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.net.CryptManager;
import com.renletro.foundation.net.CryptUtil;
import com.renletro.framework.core.FrameworkConfig;

/**
 * With framework.xml's database-password-encrypt set to true, the private key "key" loaded from the
 * classpath (as CoreFilter does) lets DBManager decrypt the password of the jdbc configuration. The
 * key pair and the encrypted value are made with CryptManager and CryptUtil, as the README says.
 * The program's start runs in a JVM of its own, since FrameworkConfig is set once per JVM.
 */
public class EncryptedPasswordTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void startsWithAnEncryptedPassword() throws Exception {
		File dir = tmp.getRoot();
		CryptManager.init(new File(dir, "key.pub").getPath(), new File(dir, "key").getPath());
		String encrypted = jodd.util.Base64.encodeToString(CryptUtil.encryptWithPublicKey(
				"rdcp".getBytes(), CryptManager.getPublickey(), CryptManager.DEFAULT_CIPHER_STRENGTH));

		Properties jdbc = new Properties();
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("jdbc.properties")) {
			jdbc.load(in);
		}
		jdbc.setProperty("password", encrypted);
		try (FileOutputStream out = new FileOutputStream(new File(dir, "jdbc.properties"))) {
			jdbc.store(out, null);
		}
		new File(dir, "mappings").mkdir();
		Files.write(new File(dir, "framework.xml").toPath(), ("<framework><mapping-location>mappings</mapping-location>"
				+ "<param name=\"database-password-encrypt\">true</param></framework>").getBytes(StandardCharsets.UTF_8));

		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				dir.getPath() + File.pathSeparator + System.getProperty("java.class.path"), Start.class.getName(),
				dir.getPath()).redirectErrorStream(true).start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(output, 0, p.exitValue());
		assertTrue(output, output.contains("connected: 1"));
	}

	/** the start as the program does it: framework.xml, then the classpath key, then a connection */
	public static class Start {
		public static void main(String[] args) throws Exception {
			FrameworkConfig.getInstance(args[0], "framework.xml");
			CryptManager.loadPrivateKey(Start.class.getClassLoader().getResourceAsStream("key"));
			DBManager.setProfile(new File(args[0], "jdbc.properties"));
			try (Connection con = DBManager.getConnection();
					ResultSet rs = con.createStatement().executeQuery("SELECT 1 FROM dual")) {
				rs.next();
				System.out.println("connected: " + rs.getInt(1));
			}
			System.exit(0);
		}
	}
}
