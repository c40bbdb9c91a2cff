/*
 * Drives CertManager, the RA client, against CA24Server instances running on daemon threads in
 * this JVM and sharing one CA folder and one captured log. Each test checks operation results, CA
 * error numbers arriving as CAException, and errors the client raises itself as RAException.
 * Server a accepts requests signed with FwPki.rsaTls or rsaSign; server b accepts no RA
 * certificate. Tests register named connectors built by property, so connector state and caLog are
 * shared across tests, and log assertions look for text tied to each test's own requests.
 */
package cn.com.brivotia.netcert.rads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.brivotia.netcert.crypto.SoftHsmToken;
import cn.com.brivotia.netcert.framework.FwPki;
import cn.com.brivotia.netcert.framework.utils.PKCS7CertChianGenerator;
import cn.com.brivotia.netcert.rads.exception.CAException;
import cn.com.brivotia.netcert.rads.exception.RAException;
import cn.com.brivotia.netcert.stubs.ca24.CA24Server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The RA client 2.4 against two in-process CA stand-ins: A trusts the RA certificate, B trusts
 * none. The RA signs in soft mode with a JKS key store and a PKCS#7 chain file.
 */
public class CertManagerTest {
	static File dir;
	static CA24Server a, b;
	/**
	 * Autoflushed by the PrintStreams the servers write to. One test counts request markers in it
	 * before and after a call.
	 */
	static final ByteArrayOutputStream caLog = new ByteArrayOutputStream();

	@BeforeClass
	public static void start() throws Exception {
		FwPki.make();
		dir = Files.createTempDirectory("ra24").toFile();
		// ra.p7b holds only rsaTls, the certificate used with the key store the signed property
		// names. other.p7b holds rsaSign instead, so server a refuses it with E_SIGNATURE even
		// though it lists rsaSign.
		Files.write(new File(dir, "ra.p7b").toPath(),
				new PKCS7CertChianGenerator().genP7CertChain(new Certificate[] { FwPki.rsaTls }));
		Files.write(new File(dir, "other.p7b").toPath(),
				new PKCS7CertChianGenerator().genP7CertChain(new Certificate[] { FwPki.rsaSign }));
		PrintStream log = new PrintStream(caLog, true);
		List<String> templates = Arrays.asList("EE_SIGN");
		// Both servers offer only the EE_SIGN template. They get no key store or password, unlike
		// the TLS server in overTlsWhenATrustStoreIsSet.
		a = start(new CA24Server(new File(dir, "ca"), templates, Arrays.asList(FwPki.rsaTls, FwPki.rsaSign), 0, null, null,
				log));
		b = start(new CA24Server(new File(dir, "ca"), templates, Collections.<X509Certificate> emptyList(), 0, null, null, log));
	}

	/**
	 * Runs the server on a daemon thread, so a server left running does not keep the JVM alive,
	 * and returns it so the call can be chained.
	 */
	static CA24Server start(CA24Server s) {
		Thread t = new Thread(s);
		t.setDaemon(true);
		t.start();
		return s;
	}

	@AfterClass
	public static void stop() {
		a.shutDown();
		b.shutDown();
	}

	/**
	 * Builds the CA settings: loopback host, the server's port and soft mode 0. The key store is
	 * either the RSA one, which signs requests, or a none.jks path that is never created; with
	 * none.jks the CA log records the request as unsigned.
	 */
	static SysProperty property(CA24Server ca, boolean signed) {
		SysProperty sp = new SysProperty();
		sp.setCAIP("127.0.0.1");
		sp.setCAPort(ca.getPort());
		sp.setMode(0);
		sp.setRaKeystoreName(signed ? FwPki.rsaTlsJks.getPath() : new File(dir, "none.jks").getPath());
		sp.setStorePassword(FwPki.PASS.toCharArray());
		sp.setKeyPassword(FwPki.PASS.toCharArray());
		sp.setCertChainFile(new File(dir, "ra.p7b").getPath());
		return sp;
	}

	/**
	 * Request for subject CN=<cn>,O=RA24,C=CN with template EE_SIGN. more is read as key/value
	 * pairs, so a later pair can override DN or TEMPLATE, as the TEMPLATE NONE request does.
	 */
	static Properties user(String cn, String... more) {
		Properties p = new Properties();
		p.setProperty("DN", "CN=" + cn + ",O=RA24,C=CN");
		p.setProperty("TEMPLATE", "EE_SIGN");
		for (int i = 0; i < more.length; i += 2)
			p.setProperty(more[i], more[i + 1]);
		return p;
	}

	/**
	 * Returns the error number of the CAException the call throws. Any other exception propagates,
	 * and a normal return fails the test; the final return is never reached.
	 */
	static int caError(Callable<?> c) throws Exception {
		try {
			c.call();
		} catch (CAException e) {
			return e.getErrorNum();
		}
		fail("no CAException");
		return 0;
	}

	/**
	 * Same as caError, but for RAException, which the client raises itself.
	 */
	static int raError(Callable<?> c) throws Exception {
		try {
			c.call();
		} catch (RAException e) {
			return e.getErrorNum();
		}
		fail("no RAException");
		return 0;
	}

	/**
	 * Decodes the Base64 CERTDATA of a download reply into an X.509 certificate.
	 */
	static X509Certificate cert(Properties downloaded) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
				new ByteArrayInputStream(java.util.Base64.getDecoder().decode(downloaded.getProperty("CERTDATA"))));
	}

	@Test
	public void everyOperationSigned() throws Exception {
		StringWriter raLog = new StringWriter();
		// The client log goes to a StringWriter so the request types it records can be checked at
		// the end.
		CertManager.setLogWriter(new PrintWriter(raLog));
		CertManager.setAPIProperty(property(a, true));
		final CertManager cm = CertManager.getInstance();
		// A fresh RSA public key, Base64 of its encoded form, sent as PUBLICKEY with every
		// download.
		String publicKey = java.util.Base64.getEncoder().encodeToString(
				KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded());

		Properties codes = cm.requestCert(user("Bob", "USEREMAIL", "bob@example.com", "RETURNSN", "true"));
		// A pending request's get2Code returns the same REFNO. A second request for the same DN
		// fails with E_STATE, and an unknown template fails with E_TEMPLATE.
		assertEquals(codes.getProperty("REFNO"), cm.get2Code(user("Bob")).getProperty("REFNO"));
		assertEquals(CA24Server.E_STATE, caError(() -> cm.requestCert(user("Bob"))));
		assertEquals(CA24Server.E_TEMPLATE, caError(() -> cm.requestCert(user("Eve", "TEMPLATE", "NONE"))));
		Properties down = cm.adminDownCert(user("Bob", "PUBLICKEY", publicKey));
		assertEquals(codes.getProperty("SN"), down.getProperty("SN"));
		assertEquals("CN=Bob,O=RA24,C=CN", cert(down).getSubjectX500Principal().getName());
		// After the download the request is no longer pending, so get2Code now fails with E_STATE.
		assertEquals(CA24Server.E_STATE, caError(() -> cm.get2Code(user("Bob"))));

		String[][] names = { { "rfc822name", "carol@example.com" }, { "dnsname", "carol.example.com" },
				{ "uri", "http://example.com/carol" }, { "ip", "127.0.0.2" } };
		// One request and download per alternative-name type; element 1 of the first name entry
		// must be the value that was sent.
		for (String[] n : names) {
			cm.requestCertwithSubjectAlternativeName(user("Carol-" + n[0]),
					new SubjectAlternativeName[] { new SubjectAlternativeName(n[0], n[1]) });
			X509Certificate c = cert(cm.adminDownCert(user("Carol-" + n[0], "PUBLICKEY", publicKey)));
			assertEquals(n[1], ((List<?>) c.getSubjectAlternativeNames().iterator().next()).get(1));
		}
		// An unsupported name type is refused by the client with an RAException.
		assertEquals(12010017, raError(() -> cm.requestCertwithSubjectAlternativeName(user("Dan"),
				new SubjectAlternativeName[] { new SubjectAlternativeName("x400", "x") })));

		// Locking makes an update fail, a second unlock after an unlock fails, and an update after
		// unlocking gets a new REFNO.
		assertEquals("1", cm.lockCert(user("Bob")).getProperty("LOCKSIGN"));
		assertEquals(CA24Server.E_STATE, caError(() -> cm.updateCert(user("Bob"))));
		assertEquals("1", cm.unlockCert(user("Bob")).getProperty("UNLOCKSIGN"));
		assertEquals(CA24Server.E_STATE, caError(() -> cm.unlockCert(user("Bob"))));
		Properties renewed = cm.updateCert(user("Bob"));
		assertFalse(codes.getProperty("REFNO").equals(renewed.getProperty("REFNO")));
		cm.updateCertwithSubjectAlternativeName(user("Bob"),
				new SubjectAlternativeName[] { new SubjectAlternativeName("dnsname", "bob.example.com") });
		X509Certificate c = cert(cm.adminDownCert(user("Bob", "PUBLICKEY", publicKey)));
		assertEquals("bob.example.com", ((List<?>) c.getSubjectAlternativeNames().iterator().next()).get(1));

		assertEquals("1", cm.updateCertAdditionalInfo(user("Bob", "USERTEL", "12345")).getProperty("UPDATEADDINFOSIGN"));
		Properties info = cm.getCertAdditionalInfo(user("Bob"));
		assertEquals("bob@example.com", info.getProperty("USEREMAIL"));
		assertEquals("12345", info.getProperty("USERTEL"));

		// The "<- " count is the same before and after, so the request with the bad REVOKEREASON
		// added nothing to the CA log.
		int requests = caLog.toString().split("<- ").length;
		assertEquals(12020005, raError(() -> cm.revokeCert(user("Bob", "REVOKEREASON", "x1"))));
		assertEquals("refused before sending", requests, caLog.toString().split("<- ").length);
		// Reason 2 reaches the CA and is refused with E_VALUE, reason 1 succeeds, and a further
		// revoke fails with E_STATE.
		assertEquals(CA24Server.E_VALUE, caError(() -> cm.revokeCert(user("Bob", "REVOKEREASON", "2"))));
		assertEquals("1", cm.revokeCert(user("Bob", "REVOKEREASON", "1")).getProperty("REVOKESIGN"));
		assertEquals(CA24Server.E_STATE, caError(() -> cm.revokeCert(user("Bob"))));
		assertEquals(CA24Server.E_DN, caError(() -> cm.lockCert(user("Nobody"))));

		Properties search = new Properties();
		// The lower-case DN fragment finds all four alternative-name subjects, so the search
		// ignores case.
		search.setProperty("DN", "cn=carol-");
		search.setProperty("CERTSTATUS", "VALID");
		Properties[] found = cm.SearchCert(search);
		assertEquals(4, found.length);
		assertTrue(found[0].getProperty("DN").startsWith("CN=Carol-"));
		found = cm.SearchCert(user("Bob", "CERTSTATUS", "REVOKED"));
		assertEquals(1, found.length);
		assertEquals("1", found[0].getProperty("REVOKEREASON"));

		// Searches the whole shared log: signed requests appear, and no "does not verify" line
		// appears from any server.
		assertTrue(caLog.toString().contains("REQUESTCERT from 127.0.0.1, signed by "));
		assertFalse(caLog.toString().contains("does not verify"));
		assertTrue(raLog.toString().contains("request type:MULTISEARCHCERT"));
	}

	@Test
	public void connectorsAndErrors() throws Exception {
		// A is unsigned against server a, which still issues certificates; B is signed against
		// server b, which lists no RA certificate and answers E_SIGNATURE.
		CertManager.addCAConnector("A", property(a, false));
		CertManager.addCAConnector("B", property(b, true));
		final CertManager toA = CertManager.getInstance("A");
		toA.requestCert(user("Unsigned"));
		assertTrue(caLog.toString().contains("REQUESTCERT from 127.0.0.1, unsigned: "));
		assertEquals(CA24Server.E_SIGNATURE, caError(() -> CertManager.getInstance("B").requestCert(user("Frank"))));
		// Same key store with the other.p7b chain: server a refuses it with E_SIGNATURE.
		SysProperty otherCert = property(a, true);
		otherCert.setCertChainFile(new File(dir, "other.p7b").getPath());
		CertManager.addCAConnector("other", otherCert);
		assertEquals(CA24Server.E_SIGNATURE, caError(() -> CertManager.getInstance("other").requestCert(user("Fay"))));
		assertEquals(12011001, raError(() -> toA.requestCert(null)));

		// A third server with its output discarded. After it shuts down and 200 ms pass, a request
		// to its port fails in the client with an RAException rather than a CAException.
		CA24Server c = start(new CA24Server(new File(dir, "ca"), Arrays.asList("EE_SIGN"),
				Collections.<X509Certificate> emptyList(), 0, null, null, new PrintStream(new ByteArrayOutputStream())));
		CertManager.addCAConnector("C", property(c, false));
		final CertManager toC = CertManager.getInstance("C");
		assertNotNull(toC.requestCert(user("Gina")).getProperty("AUTHCODE"));
		c.shutDown();
		Thread.sleep(200);
		assertEquals(12011003, raError(() -> toC.requestCert(user("Hal"))));
	}

	@Test
	public void overTlsWhenATrustStoreIsSet() throws Exception {
		CA24Server t = start(new CA24Server(new File(dir, "ca"), Arrays.asList("EE_SIGN"),
				Collections.singletonList(FwPki.rsaTls), 0, FwPki.rsaTlsJks, FwPki.PASS.toCharArray(),
				new PrintStream(caLog, true)));
		try {
			SysProperty sp = property(t, true);
			// With a trust store set, the connector reaches the server over TLS, which the CA log
			// marks as (TLS). The trust store is the server's own key store file.
			sp.setRaTruststoreName(FwPki.rsaTlsJks.getPath());
			CertManager.addCAConnector("tls", sp);
			assertNotNull(CertManager.getInstance("tls").requestCert(user("Tess")).getProperty("REFNO"));
			assertTrue(caLog.toString().contains("(TLS)"));
		} finally {
			// Cleared in finally so the JVM-wide trust store property does not reach later tests.
			System.clearProperty("javax.net.ssl.trustStore");
			t.shutDown();
		}
	}

	@Test
	public void hardModeSignsWithTheKeyOnTheToken() throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(FwPki.rsaTlsJks)) {
			ks.load(in, FwPki.PASS.toCharArray());
		}
		// The private key under alias server is imported with rsaTls onto the token as ra24, the
		// handle setHardKeyHandler names.
		SoftHsmToken.importKey("ra24", (PrivateKey) ks.getKey("server", FwPki.PASS.toCharArray()),
				new Certificate[] { FwPki.rsaTls });
		SysProperty sp = property(a, false);
		// Mode 1 signs on the token. The soft key store here is the absent none.jks, so the signed
		// request in the CA log can only have been signed with the token key.
		sp.setMode(1);
		sp.setHardLibrary(SoftHsmToken.LIBRARY);
		sp.setHardToken(SoftHsmToken.LABEL);
		sp.setHardKeyPassword(SoftHsmToken.PIN);
		sp.setHardKeyHandler("ra24");
		CertManager.addCAConnector("hard", sp);
		CertManager.getInstance("hard").requestCert(user("Ivy"));
		assertTrue(caLog.toString().contains("signed by CN=127.0.0.1: CERTGROUP=EE, DN=CN=Ivy,"));
	}
}
