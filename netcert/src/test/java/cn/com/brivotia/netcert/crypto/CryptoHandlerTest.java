/*
 * Runs the same symmetric, hash, random, signing, key-encryption and PKCS#7 checks against
 * CryptoHandler in software mode and in hardware mode on a softhsm2 token, comparing results with
 * SunJCE. The helpers symmetric and asymmetric hold the shared checks, while the mode tests supply
 * the handler and the keys. Failures are matched by CryptoException code: 50 for an unknown
 * algorithm id, 51 for an algorithm the token lacks, 65 for an unknown key label and 61 for an
 * unknown token.
 */
package cn.com.brivotia.netcert.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.brivotia.jce.PKCS7SignedData;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class CryptoHandlerTest {

	/**
	 * 44 bytes, more than one AES or DES block, so padding and chaining across blocks are
	 * exercised.
	 */
	private static final byte[] DATA = "CryptoHandler test data, longer than a block".getBytes();

	/**
	 * Eight bytes, the DESede block size; it serves as the CBC IV and as the plaintext in the
	 * encryptKey check.
	 */
	private static final byte[] IV = { 1, 2, 3, 4, 5, 6, 7, 8 };

	@Test
	public void softMode() throws Exception {
		CryptoHandler c = CryptoHandler.getInstance(CryptoHandler.SOFTMODE);
		symmetric(c, CryptoHandler.AES, CryptoHandler.TRIPLEDESCBC, CryptoHandler.RC4, CryptoHandler.TRIPLEDES);

		// Index 0 holds the public key bytes and index 1 the private key bytes, and CryptoUtil can
		// read both.
		byte[][] kp = c.genKeyPair(CryptoHandler.RSAKeyPair, 1024);
		assertEquals(1024, ((RSAPublicKey) CryptoUtil.getPublicKey("RSA", kp[0])).getModulus().bitLength());
		PrivateKey pri = CryptoUtil.getPrivateKey("RSA", kp[1]);
		X509Certificate cert = CryptoUtilTest.cert("CN=RA", CryptoUtil.getPublicKey("RSA", kp[0]), "CN=RA", pri);
		asymmetric(c, kp[1], kp[0], pri, cert);
	}

	/** The same calls on a softhsm2 token; the RA key is on the token under the label "ra". */
	@Test
	public void hardMode() throws Exception {
		KeyPair ra = CryptoUtilTest.rsa();
		X509Certificate cert = CryptoUtilTest.cert("CN=RA token", ra.getPublic(), "CN=RA token", ra.getPrivate());
		// Imported ahead of getInstance and init so that the label ra is already present when the
		// handler opens the token.
		SoftHsmToken.importKey("ra", ra.getPrivate(), new Certificate[] { cert });
		CryptoHandler c = CryptoHandler.getInstance(CryptoHandler.HARDMODE);
		c.init(SoftHsmToken.LIBRARY, SoftHsmToken.LABEL, SoftHsmToken.PIN);

		symmetric(c, CryptoHandler.AES, CryptoHandler.TRIPLEDESCBC, CryptoHandler.TRIPLEDES);
		// softhsm2 has no RC4
		try {
			c.encrypt(CryptoHandler.RC4, new byte[16], DATA, null);
			fail();
		} catch (CryptoException e) {
			assertEquals(51, e.getCode());
		}
		asymmetric(c, "ra".getBytes(), CryptoUtil.getPublicKey(ra.getPublic()), ra.getPrivate(), cert);

		// a pair made on the token comes back as bytes that the software side uses
		byte[][] kp = c.genKeyPair(CryptoHandler.RSAKeyPair, 1024);
		// getInstance() with no mode signs with kp[1] in software, so the pair made on the token
		// must work outside it.
		byte[] sig = CryptoHandler.getInstance().sign(kp[1], DATA);
		assertTrue(c.verify(kp[0], DATA, sig));
		try {
			c.sign("nokey".getBytes(), DATA);
			fail();
		} catch (CryptoException e) {
			assertEquals(65, e.getCode());
		}
		try {
			CryptoHandler.getInstance(CryptoHandler.HARDMODE).init(SoftHsmToken.LIBRARY, "notoken", SoftHsmToken.PIN);
			fail();
		} catch (CryptoException e) {
			assertEquals(61, e.getCode());
		}
	}

	@Test
	public void algorithmIds() throws Exception {
		int[] ids = { CryptoHandler.SHA1, CryptoHandler.MD5, CryptoHandler.SHA1_WITH_RSA, CryptoHandler.AES,
				CryptoHandler.RSAKeyPair, CryptoHandler.RC4, CryptoHandler.TRIPLEDES, CryptoHandler.TRIPLEDESCBC,
				CryptoHandler.RSA };
		for (int id : ids)
			assertEquals(id, CryptoHandler.getAlgID(CryptoHandler.getDesc(id)));
		try {
			CryptoHandler.getDesc(999);
			fail();
		} catch (CryptoException e) {
			assertEquals(50, e.getCode());
		}
		try {
			CryptoHandler.getAlgID("SM4");
			fail();
		} catch (CryptoException e) {
			assertEquals(50, e.getCode());
		}
		try {
			CryptoHandler.getInstance().encrypt(999, new byte[16], DATA, null);
			fail();
		} catch (CryptoException e) {
			assertEquals(50, e.getCode());
		}
	}

	/** Each id round trips and gives what the JDK's own cipher of that name decrypts. */
	private static void symmetric(CryptoHandler c, int... algs) throws Exception {
		for (int alg : algs) {
			// AES and RC4 keys are 128 bits and the DESede ones 192, so key.length must be 16 or
			// 24 bytes.
			int len = alg == CryptoHandler.AES || alg == CryptoHandler.RC4 ? 128 : 192;
			byte[] key = c.genSecretKey(alg, len);
			assertEquals(len / 8, key.length);
			byte[] iv = alg == CryptoHandler.TRIPLEDESCBC ? IV : null;
			byte[] enc = c.encrypt(alg, key, DATA, iv);
			assertArrayEquals(DATA, c.decrypt(alg, key, enc, iv));
			// Maps each id to a SunJCE transformation and key algorithm name; any id that is not
			// AES, RC4 or TRIPLEDES is treated as DESede in CBC mode.
			String[] jdk = alg == CryptoHandler.AES ? new String[] { "AES/ECB/PKCS5Padding", "AES" }
					: alg == CryptoHandler.RC4 ? new String[] { "ARCFOUR", "ARCFOUR" }
							: alg == CryptoHandler.TRIPLEDES ? new String[] { "DESede/ECB/PKCS5Padding", "DESede" }
									: new String[] { "DESede/CBC/PKCS5Padding", "DESede" };
			Cipher j = Cipher.getInstance(jdk[0], "SunJCE");
			if (iv == null)
				j.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, jdk[1]));
			else
				j.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, jdk[1]), new IvParameterSpec(iv));
			assertArrayEquals(jdk[0], DATA, j.doFinal(enc));

			// Keys derived from a password must repeat for the same password and differ for
			// another one.
			byte[] fromPass = c.genSecretKey(alg, len, "11111111");
			assertArrayEquals(fromPass, c.genSecretKey(alg, len, "11111111"));
			assertFalse(java.util.Arrays.equals(fromPass, c.genSecretKey(alg, len, "22222222")));
		}
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex(c.hash(CryptoHandler.SHA1, "abc".getBytes())));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(c.hash(CryptoHandler.MD5, "abc".getBytes())));
		// A 128-bit random must be non-negative, at most 128 bits long, and different between two
		// calls.
		BigInteger r = c.genLongRandom(128);
		assertTrue(r.signum() >= 0 && r.bitLength() <= 128);
		assertNotEquals(r, c.genLongRandom(128));
	}

	/** sign/verify, encryptKey and p7sign with signKey (PKCS#8 or a token label) and its PKCS#1 public key. */
	private static void asymmetric(CryptoHandler c, byte[] signKey, byte[] pub, PrivateKey pri, X509Certificate cert)
			throws Exception {
		byte[] sig = c.sign(signKey, DATA);
		assertTrue(c.verify(pub, DATA, sig));
		byte[] changed = DATA.clone();
		changed[3] ^= 1;
		assertFalse(c.verify(pub, changed, sig));
		// The signature is flipped in place only after the earlier checks have used it unchanged.
		sig[sig.length / 2] ^= 1;
		assertFalse(c.verify(pub, DATA, sig));

		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
		rsa.init(Cipher.DECRYPT_MODE, pri);
		// The output of encryptKey must decrypt with the JDK's RSA PKCS#1 cipher under the
		// matching private key.
		assertArrayEquals(IV, rsa.doFinal(c.encryptKey(pub, IV)));

		PKCS7SignedData p7 = new PKCS7SignedData(c.p7sign(signKey, new Certificate[] { cert }, DATA), "INFOSEC");
		p7.update(DATA, 0, DATA.length);
		assertTrue(p7.verify());
		assertEquals(cert.getSerialNumber(), p7.getSigningCertificate().getSerialNumber());
	}

	private static String hex(byte[] b) {
		// BigInteger(1, b) reads the bytes as non-negative, and the width keeps leading zeros: a
		// 20-byte SHA-1 digest is formatted with %040x to 40 hex digits.
		return String.format("%0" + (b.length * 2) + "x", new BigInteger(1, b));
	}
}
