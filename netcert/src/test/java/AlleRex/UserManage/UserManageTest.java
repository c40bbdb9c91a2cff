/*
 * Starts a TLS user-management server once for the class and writes a JKS trust store holding its
 * certificate. It then drives UserManage.Execute against the server over loopback. One test takes
 * a user through create, update, a type 4 call and delete, reading the stored fields back from the
 * server. The other test checks that refused operations return 2, while trust or connection
 * failures return 1.
 */
package AlleRex.UserManage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.com.brivotia.netcert.framework.FwPki;
import cn.com.brivotia.netcert.framework.crypto.TestPki;
import cn.com.brivotia.netcert.stubs.usermanage.UserManageServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** UserManage.Execute over TLS against the user-management stand-in, trusting it through a JKS store. */
public class UserManageTest {
	private static UserManageServer server;
	private static int port;
	private static String trust;

	@BeforeClass
	public static void start() throws Exception {
		FwPki.make();
		KeyStore ks = KeyStore.getInstance("JKS");
		// Loading with a null stream makes an empty store, to which the server certificate is then
		// added as a trusted entry.
		ks.load(null, null);
		try (FileInputStream in = new FileInputStream(FwPki.rsaTlsFile)) {
			ks.setCertificateEntry("usermanage", CertificateFactory.getInstance("X.509").generateCertificate(in));
		}
		File f = new File(FwPki.dir, "umtrust.jks");
		try (FileOutputStream out = new FileOutputStream(f)) {
			ks.store(out, "TRUSTSTORE_PASSWORD".toCharArray());
		}
		trust = f.getPath();
		server = new UserManageServer(new PrintStream(new ByteArrayOutputStream()));
		// Two free ports are taken: the first is the one every Execute call uses, and the second
		// goes to the server but is not used by these tests.
		port = FwPki.freePort();
		server.start(port, FwPki.freePort(), FwPki.rsaTlsJks.getPath(), TestPki.PWD);
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	private static int execute(String trustStore, int type, String id, String name, String company, String email) {
		return new UserManage().Execute("127.0.0.1", port, trustStore, type, id, name, company, "6222000011112222", email);
	}

	@Test
	public void eachOperationIsDoneOnTheServer() {
		assertEquals(0, execute(trust, 1, "u1", "Alice", "Example Co", "alice@example.com"));
		assertEquals("6222000011112222", server.user("u1").get("account"));
		// Empty company and email leave the stored email as it was, as the next assertions show.
		assertEquals(0, execute(trust, 2, "u1", "Alice B", "", ""));
		assertEquals("Alice B", server.user("u1").get("username"));
		assertEquals("alice@example.com", server.user("u1").get("email"));
		assertEquals(0, execute(trust, 4, "u1", null, null, null));
		assertEquals(0, execute(trust, 3, "u1", "", "", ""));
		assertNull(server.user("u1"));
	}

	@Test
	public void refusalsGiveTwoAndFailuresOne() throws Exception {
		assertEquals(0, execute(trust, 1, "u2", "Bob", "", ""));
		// Creating u2 a second time is refused, and so are deleting or updating an unknown id,
		// type 9 and an empty id.
		assertEquals(2, execute(trust, 1, "u2", "Bob", "", ""));
		assertEquals(2, execute(trust, 3, "nobody", "", "", ""));
		assertEquals(2, execute(trust, 2, "nobody", "x", "", ""));
		assertEquals(2, execute(trust, 9, "u2", "", "", ""));
		assertEquals(2, execute(trust, 1, "", "", "", ""));

		// Trust problems and a port with nothing listening all end as 1: a missing store file, a
		// store other than the one written in start, and a fresh free port.
		assertEquals(1, execute(trust + ".missing", 4, "u2", "", "", ""));
		assertEquals(1, execute(FwPki.rsaTlsJks.getPath(), 4, "u2", "", "", ""));
		assertEquals(1, new UserManage().Execute("127.0.0.1", FwPki.freePort(), trust, 4, "u2", "", "", "", ""));
	}
}
