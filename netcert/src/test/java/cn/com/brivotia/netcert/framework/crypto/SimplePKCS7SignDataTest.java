/*
 * For SM2 and then RSA, builds a two-certificate chain with TestPki and signs DATA with the
 * signer's software key. It then encodes a SimplePKCS7SignData with the content attached and again
 * without it. Each encoding is parsed back, its fields are compared with the inputs, and verify is
 * checked with the stored data, with one flipped bit, and, for the detached form, only when the
 * data is passed in.
 */
package cn.com.brivotia.netcert.framework.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimplePKCS7SignDataTest {
	private static final String CA = "CN=Test CA,O=Example,C=CN";
	private static final byte[] DATA = "signed content".getBytes();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void signedDataIsEncodedParsedBackAndVerifiedForSm2AndRsa() throws Exception {
		for (String alg : new String[] { "SM2", "RSA" }) {
			X509Certificate[] chain = chain(alg);
			String signAlg = "SM2".equals(alg) ? "SM3withSM2" : "SHA256withRSA";
			// This is the same key label chain() used for the signer certificate, so the signature
			// matches chain[0]'s public key.
			byte[] sig = HSM.getInst("").sign(label(alg + "user"), "SM2".equals(alg) ? 256 : 2048, TestPki.PWD, DATA,
					signAlg, SM2Id.getSignId(""));

			// The object is built from parts, encoded, and parsed again, so the getters below read
			// the decoded form.
			SimplePKCS7SignData p7 = new SimplePKCS7SignData(
					new SimplePKCS7SignData(DATA, chain, signAlg, sig).getEncoded());
			assertArrayEquals(DATA, p7.getPlain());
			assertEquals(signAlg, p7.getSignAlg());
			assertArrayEquals(sig, p7.getSign());
			assertArrayEquals(chain[0].getEncoded(), p7.getSignCert().getEncoded());
			assertArrayEquals(chain[1].getEncoded(), p7.getCerts()[1].getEncoded());
			assertTrue(alg, new SimplePKCS7SignData(p7.getEncoded()).verify());
			assertTrue(alg, p7.verify());
			byte[] changed = DATA.clone();
			// Bit 0 of byte 1 is flipped: 'i' (0x69) becomes 'h' (0x68), turning "signed" into
			// "shgned".
			changed[1] ^= 1;
			assertFalse(alg, p7.verify(changed));

			// detached: no content, the data is given to verify
			SimplePKCS7SignData detached = new SimplePKCS7SignData(
					new SimplePKCS7SignData(null, chain, signAlg, sig).getEncoded());
			assertNull(detached.getPlain());
			// With no content stored, verify() has nothing to check and returns false.
			assertFalse(detached.verify());
			assertTrue(alg, detached.verify(DATA));
		}
	}

	private String label(String name) {
		// Labels are paths in the temporary folder, so each run makes fresh key files.
		return new File(tmp.getRoot(), name).getPath();
	}

	/** signer certificate first, then its CA. */
	private X509Certificate[] chain(String alg) throws Exception {
		long now = System.currentTimeMillis();
		Date from = new Date(now - TestPki.DAY), to = new Date(now + TestPki.DAY);
		String ca = label(alg + "ca"), user = label(alg + "user");
		// The CA certificate is self-issued, with the CA name as both subject and issuer, its own
		// key label, and serial 1.
		X509Certificate caCert = TestPki.cert(CA, TestPki.key(alg, ca), CA, ca, alg, BigInteger.ONE, from, to);
		// The signer's key is certified by the CA key label, with serial 0x1234.
		X509Certificate userCert = TestPki.cert("CN=Signer,O=Example,C=CN", TestPki.key(alg, user), CA, ca, alg,
				BigInteger.valueOf(0x1234), from, to);
		return new X509Certificate[] { userCert, caCert };
	}
}
