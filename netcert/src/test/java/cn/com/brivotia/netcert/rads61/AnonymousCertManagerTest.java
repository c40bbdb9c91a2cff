/*
 * Checks that the reference number and authorisation code from the RA operator's signed
 * requestCert let AnonymousCertManager download certificates and recover the encryption key over
 * the unsigned channel. Setup starts one CA61Server on a free port and builds the anonymous
 * manager for it. It also installs the operator's signed settings in CertManager's static slot,
 * which codes() reaches through getInstance. Each reply is checked by opening its encryption-key
 * envelope with the user's SOFT key and signing with the key inside. Each test sends its own
 * requests, so one test's download does not use up another's codes.
 */
package cn.com.brivotia.netcert.rads61;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.brivotia.asn1.ASN1EncodableVector;
import cn.com.brivotia.asn1.DERInteger;
import cn.com.brivotia.asn1.DEROctetString;
import cn.com.brivotia.asn1.DERSequence;
import cn.com.brivotia.netcert.framework.crypto.CipherUtil;
import cn.com.brivotia.netcert.framework.crypto.impl.SoftCryptoAndStore;
import cn.com.brivotia.netcert.rads61.exception.CAException;
import cn.com.brivotia.netcert.stubs.ca61.CA61Server;
import cn.com.brivotia.util.Base64;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Downloading and recovering with AnonymousCertManager, after the RA operator's requestCert, against
 * the CA stand-in.
 */
public class AnonymousCertManagerTest {
	/**
	 * Shared by every test in the class; the CA keeps its requests for the whole run.
	 */
	private static Ca61 ca;
	private static AnonymousCertManager acm;

	@BeforeClass
	public static void start() throws Exception {
		ca = new Ca61();
		acm = new AnonymousCertManager(Ca61.anonymous(ca.port));
		// Must come before any CertManager.getInstance call, because codes() signs its request
		// with these settings.
		CertManager.setSysProperty(ca.signed(ca.port));
	}

	@AfterClass
	public static void stop() {
		ca.server.stop();
		// Clears the static settings so later test classes do not inherit this CA's port and
		// operator key.
		CertManager.setSysProperty(null);
	}

	/** REFNO, AUTHCODE and PUBLICKEY of a new request by the RA operator for subject. */
	private static Properties codes(String subject, String user) throws Exception {
		// Each call makes a new request on the CA, so calling it twice for one subject yields two
		// different REFNO/AUTHCODE pairs.
		Properties r = CertManager.getInstance().requestCert(Ca61.request(subject));
		Properties d = new Properties();
		d.setProperty("REFNO", r.getProperty("REFNO"));
		d.setProperty("AUTHCODE", r.getProperty("AUTHCODE"));
		// The user name picks the SOFT key file whose public key is sent, and the same name must
		// be given later to open the envelope made for that key.
		d.setProperty("PUBLICKEY", Ca61.userKey(user));
		return d;
	}

	@Test
	public void downCert2IssuesForTheKeySentAndWrapsTheEncryptionKeyForIt() throws Exception {
		Properties d = codes("CN=dave,O=org,C=CN", "dave");
		Properties r = acm.downCert_2(d);
		// downCert_2 carries the encryption key only in the ENCPRIVATEKEY envelope, with no
		// TEMPUKEK.
		assertNull(r.getProperty("TEMPUKEK"));
		ca.assertIssued(r, "CN=dave,O=org,C=CN", d.getProperty("PUBLICKEY"),
				Ca61.openEnvelope(r.getProperty("ENCPRIVATEKEY"), "dave"));
		// The CA echoes the UUID that Ca61.request derived from the subject DN's hashCode.
		assertEquals("uuid-" + "CN=dave,O=org,C=CN".hashCode(), r.getProperty("UUID"));

		// A second download with the same codes must fail with E_STATE, showing that a successful
		// download uses the request up.
		try {
			acm.downCert_2(d);
			fail("downloaded twice");
		} catch (CAException e) {
			assertEquals(CA61Server.E_STATE, e.getErrorNum());
		}
	}

	/** downCert rebuilds TEMPUKEK (x|y|M|length|C of the SM2 cipher) and a 64-byte ENCPRIVATEKEY. */
	@Test
	public void downCertGivesTheFormOf61ThatOpensWithTheUsersKey() throws Exception {
		Properties d = codes("CN=erin,C=CN", "erin");
		// downCert returns the older form, with the session key in TEMPUKEK, and open61 takes it
		// apart.
		Properties r = acm.downCert(d);
		ca.assertIssued(r, "CN=erin,C=CN", d.getProperty("PUBLICKEY"), open61(r, "erin"));
	}

	/** The encryption private key of a reply in the form of 6.1, opened with the user's private key. */
	private static byte[] open61(Properties r, String user) throws Exception {
		// TEMPUKEK layout: bytes 0–31 are x, 32–63 are y, 64–95 are M, 96–99 give C's length, and
		// C follows. For example, a 16-byte C makes TEMPUKEK 116 bytes long, and its length field
		// must read back as 16.
		byte[] tpk = Base64.decode(r.getProperty("TEMPUKEK"));
		byte[] c = Arrays.copyOfRange(tpk, 100, tpk.length);
		assertEquals(c.length, CipherUtil.bytesToInt(Arrays.copyOfRange(tpk, 96, 100)));
		// Rebuilds the DER sequence {INTEGER x, INTEGER y, OCTET STRING M, OCTET STRING C} that
		// asymDec takes; the sign argument 1 keeps a coordinate positive even when its top bit is
		// set.
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DERInteger(new BigInteger(1, Arrays.copyOfRange(tpk, 0, 32))));
		v.add(new DERInteger(new BigInteger(1, Arrays.copyOfRange(tpk, 32, 64))));
		v.add(new DEROctetString(Arrays.copyOfRange(tpk, 64, 96)));
		v.add(new DEROctetString(c));
		// The user's SOFT SM2 key yields the SM4 session key that wraps the encryption private
		// key.
		byte[] session = SoftCryptoAndStore.asymDec(new DERSequence(v).getEncoded(), Ca61.label(user), "SM2",
				Ca61.PWD.toCharArray());
		byte[] encPrivateKey = Base64.decode(r.getProperty("ENCPRIVATEKEY"));
		// 64 bytes, which Ca61.assertKeyOf reads as 32 zero bytes followed by the 32-byte private
		// value.
		assertEquals(64, encPrivateKey.length);
		return SoftCryptoAndStore.symDec("SM4", session, null, encPrivateKey);
	}

	@Test
	public void recoverEncCertWrapsTheSameEncryptionKeyForANewKey() throws Exception {
		Properties d = codes("CN=frank", "frank");
		// Recovery needs an encryption key, and only this first download creates one.
		Properties first = acm.downCert_2(d);

		Properties rec = new Properties();
		rec.setProperty("REFNO", d.getProperty("REFNO"));
		rec.setProperty("AUTHCODE", d.getProperty("AUTHCODE"));
		// A second, different user key, so the recovered envelope can open only with the new key.
		rec.setProperty("PUBLICKEY", Ca61.userKey("frank2"));
		rec.setProperty("RETSYMALG", "SM4");
		Properties r = acm.recoverEncCert_2(rec);
		// Recovery hands back the same encryption certificate rather than issuing a new one.
		assertEquals(first.getProperty("ENCCERT"), r.getProperty("ENCCERT"));
		Ca61.assertKeyOf(Ca61.cert(r.getProperty("ENCCERT")), Ca61.openEnvelope(r.getProperty("ENCPRIVATEKEY"), "frank2"));

		// The older-form recoverEncCert with the same codes also works after recoverEncCert_2, so
		// recovery does not use the request up.
		Ca61.assertKeyOf(Ca61.cert(first.getProperty("ENCCERT")), open61(acm.recoverEncCert(rec), "frank2"));

		// a request not downloaded yet has no encryption key to recover
		Properties fresh = codes("CN=frank", "frank");
		fresh.setProperty("RETSYMALG", "SM4");
		try {
			acm.recoverEncCert_2(fresh);
			fail();
		} catch (CAException e) {
			assertEquals(CA61Server.E_STATE, e.getErrorNum());
		}
	}

	@Test
	public void aWrongCodeOrAnUnknownReferenceIsRefused() throws Exception {
		Properties d = codes("CN=grace", "grace");
		// Clones give each case a copy of the good request with exactly one field changed.
		Properties wrong = (Properties) d.clone();
		wrong.setProperty("AUTHCODE", d.getProperty("AUTHCODE") + "0");
		Properties unknown = (Properties) d.clone();
		unknown.setProperty("REFNO", "0" + d.getProperty("REFNO"));
		Properties badKey = (Properties) d.clone();
		badKey.setProperty("PUBLICKEY", Base64.encode("not a key".getBytes()));
		// Each row pairs the error code with the field name its message must contain, and matches
		// sent[] by index.
		String[][] cases = { { CA61Server.E_AUTHCODE, "AUTHCODE" }, { CA61Server.E_REFNO, "REFNO" },
				{ CA61Server.E_VALUE, "PUBLICKEY" } };
		Properties[] sent = { wrong, unknown, badKey };
		for (int i = 0; i < sent.length; i++) {
			try {
				acm.downCert_2(sent[i]);
				fail(cases[i][1]);
			} catch (CAException e) {
				assertEquals(cases[i][0], e.getErrorNum());
				assertTrue(e.getErrorMsg(), e.getErrorMsg().contains(cases[i][1]));
			}
		}
		// none of them used the request up
		assertFalse(acm.downCert_2(d).getProperty("CERT").isEmpty());
	}
}
