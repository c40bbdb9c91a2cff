/*
 * Exercises the certificate plug-in's createCA, deleteCA and updateCA against a user-management
 * server running in this JVM over HTTP on a free port. Each call takes an XMLData user record and
 * returns a map whose result code is checked. Failures are expected on the "error" log4j logger,
 * which a per-test appender captures. The server's own printed log shows whether a request reached
 * it at all. The server starts once for the class, after FwPki.make has prepared its TLS key
 * store.
 */
package com.milatec.pf.framework.service.sysuserca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.brivotia.netcert.framework.FwPki;
import cn.com.brivotia.netcert.framework.crypto.TestPki;
import cn.com.brivotia.netcert.stubs.usermanage.UserManageServer;

import com.milatec.pf.util.XMLData;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** AllerexCertRequest set up as the host does, against the user-management stand-in over HTTP. */
public class AllerexCertRequestTest {
	/**
	 * Shared by all tests, so each test uses its own user codes to keep records from colliding.
	 */
	private static UserManageServer server;
	/**
	 * Its size is compared before and after calls to show that requests without a user code never
	 * reach the server.
	 */
	private static ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
	private static int httpPort;
	private final StringWriter logged = new StringWriter();
	private final WriterAppender appender = new WriterAppender(new SimpleLayout(), logged);

	@BeforeClass
	public static void start() throws Exception {
		FwPki.make();
		server = new UserManageServer(new PrintStream(serverLog, true));
		httpPort = FwPki.freePort();
		// The HTTP port the plug-in is pointed at goes second; the first argument gets another
		// free port.
		server.start(FwPki.freePort(), httpPort, FwPki.rsaTlsJks.getPath(), TestPki.PWD);
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Before
	public void attach() {
		// Added per test and removed after it, so logged holds only what the current test caused.
		Logger.getLogger("error").addAppender(appender);
	}

	@After
	public void detach() {
		Logger.getLogger("error").removeAppender(appender);
	}

	/**
	 * A new plug-in for each call, set with only the server address, HTTP port and trust store
	 * name, so no state carries over between calls.
	 */
	private static AllerexCertRequest plugin() {
		AllerexCertRequest p = new AllerexCertRequest();
		p.setUserManageHttpUrl("127.0.0.1");
		p.setUserManageHttpPort(httpPort);
		p.setTrustStoreFile("trust.jks");
		return p;
	}

	/**
	 * Takes names and values in turn; an odd count throws ArrayIndexOutOfBoundsException at the
	 * last name.
	 */
	private static XMLData user(String... nameValues) {
		XMLData d = new XMLData();
		for (int i = 0; i < nameValues.length; i += 2)
			d.put(nameValues[i], nameValues[i + 1]);
		return d;
	}

	private static Object result(Map m) {
		return m.get(UserCertBO.RESULT_CODE);
	}

	@Test
	public void createAndDeleteUsersOnTheServer() {
		// The server stores the fields under its own names: user_name becomes username and
		// telephone becomes phone.
		assertEquals(UserCertBO.RESULT_OK, result(plugin().createCA(user("user_code", "a1", "user_name", "Alice",
				"email", "alice@example.com", "address", "1 Road", "telephone", "123"))));
		Map<String, String> a = server.user("a1");
		assertEquals("Alice", a.get("username"));
		assertEquals("alice@example.com", a.get("email"));
		assertEquals("1 Road", a.get("address"));
		assertEquals("123", a.get("phone"));

		// With only a code, the name reaches the server as an empty string while email is not sent
		// at all.
		assertEquals(UserCertBO.RESULT_OK, result(plugin().createCA(user("user_code", "b1"))));
		assertEquals("", server.user("b1").get("username"));
		assertNull(server.user("b1").get("email"));

		assertEquals(UserCertBO.RESULT_OK, result(plugin().deleteCA(user("user_code", "a1"))));
		assertNull(server.user("a1"));
		// A successful run must log nothing at error level.
		assertEquals("", logged.toString());
	}

	@Test
	public void refusalsAndMissingCodeGiveTheErrorResult() {
		assertEquals(UserCertBO.RESULT_OK, result(plugin().createCA(user("user_code", "c1", "user_name", "Carol"))));
		// The second create of the same code is refused by the server and becomes the error
		// result; the log line carries the server's address and port.
		assertEquals(UserCertBO.RESULT_ERROR, result(plugin().createCA(user("user_code", "c1", "user_name", "Carol"))));
		assertTrue(logged.toString(), logged.toString().contains("user c1 already exists:127.0.0.1:" + httpPort + " c1"));

		assertEquals(UserCertBO.RESULT_ERROR, result(plugin().deleteCA(user("user_code", "nobody"))));
		assertTrue(logged.toString(), logged.toString().contains("unknown user nobody"));

		int before = serverLog.size();
		assertEquals(UserCertBO.RESULT_ERROR, result(plugin().createCA(user("user_name", "NoCode"))));
		assertEquals(UserCertBO.RESULT_ERROR, result(plugin().deleteCA(user("user_name", "NoCode"))));
		assertEquals(UserCertBO.RESULT_ERROR, result(plugin().updateCA(user("user_code", "c1"))));
		// An unchanged server log shows these three calls were rejected before sending, including
		// updateCA with a code.
		assertEquals(before, serverLog.size());
	}

	@Test
	public void mainAddsItsUserWhereThePropertyPoints() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// main reads the server address from this property; it is cleared in finally so later
		// tests do not see it.
		System.setProperty("usermanage.server", "127.0.0.1:" + httpPort);
		try {
			System.setOut(new PrintStream(printed, true, "UTF-8"));
			AllerexCertRequest.main(new String[0]);
		} finally {
			System.setOut(out);
			System.clearProperty("usermanage.server");
		}
		assertEquals("测试成功", printed.toString("UTF-8"));
		// The user that main adds lands in the same server under its fixed code.
		assertEquals("测试用户2", server.user("003009003").get("username"));
	}
}
