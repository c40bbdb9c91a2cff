/*
 * Tests NullOp against a CA61Server over the anonymous plain channel, with no operator signature.
 * nullOp must get an empty "Null" reply with error number 0. requestAndDown must request and issue
 * in one call for the public key sent, with validity given either as VALIDITYLEN days or as TP 2
 * with explicit NOTBEFORE/NOTAFTER milliseconds. Missing or contradictory input must be refused,
 * by the client with RAException or by the CA with CAException.
 */
package cn.com.brivotia.netcert.rads61;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cn.com.brivotia.netcert.framework.Response;
import cn.com.brivotia.netcert.rads61.exception.CAException;
import cn.com.brivotia.netcert.rads61.exception.RAException;
import cn.com.brivotia.netcert.stubs.ca61.CA61Server;

import java.security.cert.X509Certificate;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** NullOp against the CA stand-in, anonymously. */
public class NullOpTest {
	private static Ca61 ca;
	private static NullOp op;

	@BeforeClass
	public static void start() throws Exception {
		ca = new Ca61();
		op = new NullOp(Ca61.anonymous(ca.port));
	}

	@AfterClass
	public static void stop() {
		ca.server.stop();
	}

	@Test
	public void nullOpIsAnsweredWithoutError() throws Exception {
		Response r = op.nullOp();
		assertEquals("Null", r.getHeader("TYPE"));
		assertEquals("0", r.getHeader("ERRORNUM"));
		// The Null reply carries headers only and no properties.
		assertEquals(0, r.getP().size());
	}

	@Test
	public void requestAndDownIssuesForAValidityLengthOrForDates() throws Exception {
		Properties rs = Ca61.request("CN=heidi,O=org");
		rs.setProperty("PUBLICKEY", Ca61.userKey("heidi"));
		// Rounds down to whole seconds because certificate times hold seconds; 12,345 ms becomes
		// 12,000, so a notBefore issued in that same second still passes.
		long before = System.currentTimeMillis() / 1000 * 1000;
		Properties r = op.requestAndDown(rs, null);
		ca.assertIssued(r, "CN=heidi,O=org", rs.getProperty("PUBLICKEY"),
				Ca61.openEnvelope(r.getProperty("ENCPRIVATEKEY"), "heidi"));
		X509Certificate c = Ca61.cert(r.getProperty("CERT"));
		long from = c.getNotBefore().getTime();
		assertEquals(true, from >= before && from <= System.currentTimeMillis());
		// Ca61.request sets VALIDITYLEN 30. 30*24*3600 is 2,592,000, which still fits in an int,
		// and the final 1000L makes the product a long of 2,592,000,000 ms; the last argument
		// allows one second of drift.
		assertEquals(30 * 24 * 3600 * 1000L, c.getNotAfter().getTime() - from, 1000);

		// notBefore is one hour back in whole seconds, and notAfter is 90 days later,
		// 7,776,000,000 ms, which needs long arithmetic.
		long notBefore = (System.currentTimeMillis() / 1000 - 3600) * 1000, notAfter = notBefore + 90 * 24 * 3600 * 1000L;
		rs.setProperty("TP", "2");
		rs.remove("VALIDITYLEN");
		rs.setProperty("NOTBEFORE", String.valueOf(notBefore));
		rs.setProperty("NOTAFTER", String.valueOf(notAfter));
		r = op.requestAndDown(rs, null);
		ca.assertIssued(r, "CN=heidi,O=org", rs.getProperty("PUBLICKEY"),
				Ca61.openEnvelope(r.getProperty("ENCPRIVATEKEY"), "heidi"));
		for (String name : new String[] { "CERT", "ENCCERT" }) {
			c = Ca61.cert(r.getProperty(name));
			// Exact equality holds only because both times were built in whole seconds.
			assertEquals(notBefore, c.getNotBefore().getTime());
			assertEquals(notAfter, c.getNotAfter().getTime());
		}
	}

	@Test
	public void requestAndDownErrors() throws Exception {
		// No PUBLICKEY: refused on the client side before any connection is made.
		Properties noKey = Ca61.request("CN=ivan");
		try {
			op.requestAndDown(noKey, null);
			fail();
		} catch (RAException e) {
			assertEquals("63070003", e.getErrorNum());
		}
		Properties dates = Ca61.request("CN=ivan");
		dates.setProperty("PUBLICKEY", Ca61.userKey("ivan"));
		// NOTBEFORE later than NOTAFTER reaches the CA and is refused there with E_VALUE.
		dates.setProperty("TP", "0");
		dates.setProperty("NOTBEFORE", "2000");
		dates.setProperty("NOTAFTER", "1000");
		try {
			op.requestAndDown(dates, null);
			fail();
		} catch (CAException e) {
			assertEquals(CA61Server.E_VALUE, e.getErrorNum());
		}
		// A subject that does not parse as a distinguished name is also an E_VALUE refusal from
		// the CA.
		Properties notADn = Ca61.request("dn");
		notADn.setProperty("PUBLICKEY", Ca61.userKey("ivan"));
		try {
			op.requestAndDown(notADn, null);
			fail();
		} catch (CAException e) {
			assertEquals(CA61Server.E_VALUE, e.getErrorNum());
		}
	}
}
