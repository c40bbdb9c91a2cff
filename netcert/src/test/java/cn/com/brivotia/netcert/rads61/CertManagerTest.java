/*
 * Tests CertManager.requestCert, signed by the RA operator, against an in-process CA61Server. The
 * settings live in CertManager's static slot, so each call first installs its own SysProperty
 * through the requestCert helper. Malformed requests must be stopped before sending with an
 * RAException whose code and message come from RAErrorNumRes. Requests the CA refuses must come
 * back as CAException with the CA's error code. A successful request is then downloaded
 * anonymously to prove the CA kept it.
 */
package cn.com.brivotia.netcert.rads61;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.brivotia.netcert.rads61.exception.CAException;
import cn.com.brivotia.netcert.rads61.exception.RAException;
import cn.com.brivotia.netcert.rads61.resource.RAErrorNumRes;
import cn.com.brivotia.netcert.stubs.ca61.CA61Server;

import java.io.File;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** CertManager.requestCert, signed by the RA operator, against the CA stand-in. */
public class CertManagerTest {
	/**
	 * One CA for the whole class; each test that needs another CA builds its own.
	 */
	private static Ca61 ca;

	@BeforeClass
	public static void start() throws Exception {
		ca = new Ca61();
	}

	@AfterClass
	public static void stop() {
		ca.server.stop();
		// Leaves the static settings empty so no other test class signs with this operator.
		CertManager.setSysProperty(null);
	}

	/**
	 * Sets the static settings right before the call because getInstance reads them; swapping the
	 * order would send with whatever an earlier call left there.
	 */
	private static Properties requestCert(SysProperty sp, Properties rs) throws Exception {
		CertManager.setSysProperty(sp);
		return CertManager.getInstance().requestCert(rs);
	}

	@Test
	public void requestCertIsKeptAndAnsweredWithRefNoAndAuthCode() throws Exception {
		Properties r = requestCert(ca.signed(ca.port), Ca61.request("CN=alice,O=org,C=CN"));
		// REFNO must be exactly 16 decimal digits.
		assertTrue(r.getProperty("REFNO").matches("[0-9]{16}"));
		assertTrue(r.getProperty("AUTHCODE").length() > 0);

		// the CA kept it: the codes download a certificate for the subject requested
		Properties d = new Properties();
		d.setProperty("REFNO", r.getProperty("REFNO"));
		d.setProperty("AUTHCODE", r.getProperty("AUTHCODE"));
		d.setProperty("PUBLICKEY", Ca61.userKey("alice"));
		// The download uses the anonymous channel, with no operator key, so only the stored
		// request can supply the subject checked below.
		Properties got = new AnonymousCertManager(Ca61.anonymous(ca.port)).downCert_2(d);
		assertEquals("CN=alice,O=org,C=CN", Ca61.cert(got.getProperty("CERT")).getSubjectX500Principal().getName());
	}

	@Test
	public void checksBeforeSendingGiveTheCodesOfRAErrorNumRes() throws Exception {
		Properties noDn = Ca61.request("CN=bob");
		noDn.remove("SUBJECTDN");
		assertRAException(RAErrorNumRes.REQUESTCERT_SUBJECTDN_NULL, ca.signed(ca.port), noDn);

		Properties badLen = Ca61.request("CN=bob");
		badLen.setProperty("VALIDITYLEN", "12m");
		assertRAException(RAErrorNumRes.REQUESTCERT_VALIDTIME_NOT_NUMBER, ca.signed(ca.port), badLen);

		Properties badDate = Ca61.request("CN=bob");
		// TP 2 asks for explicit dates; with NOTBEFORE but no NOTAFTER the request is refused
		// before sending.
		badDate.setProperty("TP", "2");
		badDate.setProperty("NOTBEFORE", "1700000000000");
		assertRAException(RAErrorNumRes.REQUESTCERT_VALIDTIME_NULL, ca.signed(ca.port), badDate);

		// With no settings installed, getInstance itself fails rather than the later request.
		CertManager.setSysProperty(null);
		try {
			CertManager.getInstance();
			fail();
		} catch (RAException e) {
			assertEquals(RAErrorNumRes.SYSPROPERTY_NULL, e.getErrorNum());
		}
	}

	private static void assertRAException(String code, SysProperty sp, Properties rs) throws Exception {
		try {
			requestCert(sp, rs);
			fail("no RAException " + code);
		} catch (RAException e) {
			assertEquals(code, e.getErrorNum());
			// The message must be exactly the RAErrorNumRes text for the code, not merely
			// non-empty.
			assertEquals(RAErrorNumRes.getProperty(code), e.getErrorMsg());
		}
	}

	/** An operator certificate the CA did not issue, a forged operator signature, a validity the CA cannot take. */
	@Test
	public void refusalsOfTheCaAreCAExceptions() throws Exception {
		// A second CA in its own directory certifies the same operator public key, so only the
		// issuer of the signing certificate differs.
		CA61Server other = new CA61Server(new File(Ca61.DIR, "otherca"), System.out);
		SysProperty stranger = ca.signed(ca.port);
		stranger.setSignCert(other.issueOperator(new File(ca.operatorLabel + ".pub"), "CN=raoper",
				new File(Ca61.DIR, "stranger.cer")));
		try {
			requestCert(stranger, Ca61.request("CN=carol"));
			fail();
		} catch (CAException e) {
			assertEquals(CA61Server.E_OPERATOR, e.getErrorNum());
		}

		// the operator's certificate, but a signature made with another key
		Ca61.userKey("mallory");
		// The key file under that label comes from the userKey call above; signing uses it while
		// signCert stays the operator's certificate.
		SysProperty forged = ca.signed(ca.port);
		forged.setKeyIdx(Ca61.label("mallory"));
		try {
			requestCert(forged, Ca61.request("CN=carol"));
			fail();
		} catch (CAException e) {
			assertEquals(CA61Server.E_OPERATOR, e.getErrorNum());
			assertTrue(e.getErrorMsg().contains("does not verify"));
		}

		Properties zero = Ca61.request("CN=carol");
		// "0" is a number, so it passes the client-side check and is refused by the CA instead.
		zero.setProperty("VALIDITYLEN", "0");
		try {
			requestCert(ca.signed(ca.port), zero);
			fail();
		} catch (CAException e) {
			assertEquals(CA61Server.E_VALUE, e.getErrorNum());
			assertTrue(e.getErrorMsg().contains("VALIDITYLEN"));
		}
	}
}
