/*
 * Exercises CipherUtil's hashing, SM2 verification, password-based and symmetric encryption, RSA
 * key packaging, HMAC, certificate validity and CRL checks. Results are compared with independent
 * implementations or known outcomes. The INFOSEC provider is installed once before the tests run.
 * Each test makes its software keys through TestPki under labels in its own temporary folder, so
 * tests share no key files. Several tests cross-check CipherUtil against SoftCryptoAndStore and
 * SM2Impl, showing that what one writes the other can read.
 */
package cn.com.brivotia.netcert.framework.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.brivotia.netcert.framework.crypto.impl.SoftCryptoAndStore;
import cn.com.brivotia.netcert.framework.crypto.impl.gm.SM2Impl;
import cn.com.brivotia.asn1.ASN1InputStream;
import cn.com.brivotia.asn1.ASN1Sequence;
import cn.com.brivotia.asn1.DERInteger;
import cn.com.brivotia.asn1.x509.SubjectPublicKeyInfo;
import cn.com.brivotia.util.encoders.Hex;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** 004 CipherUtil. */
public class CipherUtilTest {
	/**
	 * Used as both subject and issuer of the CA certificates, so each CA here is self-signed.
	 */
	private static final String CA = "CN=Test CA,O=Example,C=CN";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void provider() {
		// Registers the provider that the KeyFactory call below looks up by the name INFOSEC.
		TestPki.installProvider();
	}

	/**
	 * Labels are paths in the per-test folder. TestPki writes a key's files next to the label, for
	 * example label + ".pri".
	 */
	private String label(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	@Test
	public void hashesAndSm3WithIdMatchPublishedValuesAndBouncyCastle() throws Exception {
		byte[] abc = "abc".getBytes();
		// Each expected hex string is a fixed digest of the three bytes "abc". A mismatch means
		// the algorithm name was mapped to the wrong digest.
		assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
				new String(Hex.encode(CipherUtil.hash("SM3", abc))));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", new String(Hex.encode(CipherUtil.hash("SHA1", abc))));

		// an SM2 signature made by BouncyCastle with an id verifies over SM3WithId's digest
		X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
		ECDomainParameters dom = new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN());
		ECKeyPairGenerator g = new ECKeyPairGenerator();
		g.init(new ECKeyGenerationParameters(dom, new SecureRandom()));
		AsymmetricCipherKeyPair kp = g.generateKeyPair();
		// getEncoded(false) gives the uncompressed point: a one-byte prefix followed by the
		// 32-byte X and 32-byte Y, 65 bytes in all.
		byte[] pub65 = ((ECPublicKeyParameters) kp.getPublic()).getQ().getEncoded(false);
		byte[] id = "ALICE@EXAMPLE".getBytes();
		SM2Signer s = new SM2Signer();
		s.init(true, new ParametersWithID(new ParametersWithRandom(kp.getPrivate(), new SecureRandom()), id));
		s.update(abc, 0, abc.length);
		byte[] sig = s.generateSignature();

		// The same point, wrapped as a SubjectPublicKeyInfo and parsed by INFOSEC;
		// sm2PublicKeyToByte must return exactly those 65 bytes.
		PublicKey pk = KeyFactory.getInstance("EC", "INFOSEC").generatePublic(new X509EncodedKeySpec(spki(pub65)));
		assertArrayEquals(pub65, CipherUtil.sm2PublicKeyToByte(pk));
		// SM3WithId must produce the digest SM2Signer actually signed, which mixes in the id and
		// the public key. So a digest built with another id, or a plain SM3 of the message, must
		// fail.
		assertTrue(SM2Impl.verifyHash(CipherUtil.SM3WithId(abc, id, pk), sig, pub65));
		assertFalse(SM2Impl.verifyHash(CipherUtil.SM3WithId(abc, "BOB".getBytes(), pk), sig, pub65));
		assertFalse(SM2Impl.verifyHash(CipherUtil.hash("SM3", abc), sig, pub65));
	}

	/**
	 * Wraps the raw point with IHSM's SM2 key and curve OIDs, the form that INFOSEC's KeyFactory
	 * reads.
	 */
	private static byte[] spki(byte[] pub65) throws Exception {
		return new cn.com.brivotia.asn1.x509.SubjectPublicKeyInfo(new cn.com.brivotia.asn1.x509.AlgorithmIdentifier(
				new cn.com.brivotia.asn1.DERObjectIdentifier(IHSM.SM2PublickOid),
				new cn.com.brivotia.asn1.DERObjectIdentifier(IHSM.SM2PublicSpecOid)), pub65).getEncoded();
	}

	@Test
	public void pbeAndSymmetricEncryptionRoundTripAndPbeOpensSoftKeyFiles() throws Exception {
		byte[] secret = "a private key of 32 bytes here!!".getBytes();
		byte[] enc = CipherUtil.PBEencrypt("pass".toCharArray(), secret);
		// PBE output is 8 bytes longer than its input: 32 bytes in, 40 out.
		assertEquals(8 + secret.length, enc.length);
		assertArrayEquals(secret, CipherUtil.PBEdecrypt("pass".toCharArray(), enc));
		// A wrong password decrypts without an exception but yields different bytes. Callers
		// therefore cannot rely on an error to detect it.
		assertFalse(Arrays.equals(secret, CipherUtil.PBEdecrypt("pasS".toCharArray(), enc)));
		// the software engine's .pri files are read with it (as 007 Service reads them)
		String label = label("sm2");
		PublicKey pk = TestPki.key("SM2", label);
		// The software engine stores the private key PBE-encrypted in label.pri. Decrypting it
		// with the TestPki password gives the raw scalar d that SM2Impl.signHash takes.
		byte[] d = CipherUtil.PBEdecrypt(TestPki.PWD, Files.readAllBytes(new File(label + ".pri").toPath()));
		byte[] e = CipherUtil.SM3WithId(secret, "1234567812345678".getBytes(), pk);
		assertTrue(SM2Impl.verifyHash(e, SM2Impl.signHash(e, d), CipherUtil.sm2PublicKeyToByte(pk)));
		// SoftCryptoAndStore's own PBEdecrypt must open what CipherUtil.PBEencrypt wrote.
		assertArrayEquals(d, SoftCryptoAndStore.PBEdecrypt(TestPki.PWD, CipherUtil.PBEencrypt(TestPki.PWD, d)));

		// A 128-bit request gives 16 key bytes. The ciphertext again carries 8 extra bytes: 32 in,
		// 40 out.
		byte[] key = CipherUtil.genSymKey(128);
		assertEquals(16, key.length);
		byte[] c1 = CipherUtil.symEncrpt(key, secret);
		assertEquals(8 + secret.length, c1.length);
		assertArrayEquals(secret, CipherUtil.symDecrpt(key, c1));
		// Another random key decrypts to different bytes rather than throwing.
		assertFalse(Arrays.equals(secret, CipherUtil.symDecrpt(CipherUtil.genSymKey(128), c1)));
	}

	@Test
	public void rsaKeyPairInTheDeviceLayoutIsPackagedWithAPositiveModulus() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		RSAPrivateCrtKey k = (RSAPrivateCrtKey) g.generateKeyPair().getPrivate();
		// bits, then the modulus; bits, then m, d (256 bytes each), p, q, dp, dq, qinv (128 each)
		byte[] pub = new byte[4 + 512], pri = new byte[4 + 1152];
		put(pub, 4, 256, k.getModulus());
		BigInteger[] parts = { k.getModulus(), k.getPrivateExponent(), k.getPrimeP(), k.getPrimeQ(),
				k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient() };
		// at advances by 256 after each of the first two parts and by 128 after each later one.
		// That gives offsets 4, 260, 516, 644, 772, 900 and 1028, ending at 1156.
		for (int i = 0, at = 4; i < parts.length; at += i < 2 ? 256 : 128, i++)
			put(pri, at, i < 2 ? 256 : 128, parts[i]);
		// packageKeyPair turns the device layout into encoded keys. pair[0] must be a
		// SubjectPublicKeyInfo whose key data is an RSA sequence with the modulus first. The
		// 2048-bit modulus has its top bit set, so it compares equal only if the 256 bytes are
		// read as an unsigned number.
		byte[][] pair = CipherUtil.packageKeyPair(new byte[][] { pub, pri }, "RSA");
		SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(new ASN1InputStream(pair[0]).readObject());
		ASN1Sequence rsa = (ASN1Sequence) new ASN1InputStream(spki.getPublicKeyData().getBytes()).readObject();
		assertEquals(k.getModulus(), ((DERInteger) rsa.getObjectAt(0)).getValue());
	}

	/**
	 * Right-aligns v's big-endian bytes in a len-byte field and drops leading bytes beyond len.
	 * toByteArray adds a zero sign byte when the top bit is set, so a 2048-bit modulus gives 257
	 * bytes, and n = 256 drops that byte.
	 */
	private static void put(byte[] to, int at, int len, BigInteger v) {
		byte[] b = v.toByteArray();
		int n = Math.min(b.length, len);
		System.arraycopy(b, b.length - n, to, at + len - n, n);
	}

	@Test
	public void bothHmacsMatchStandardHmac() throws Exception {
		byte[] data = "what do ya want for nothing?".getBytes();
		// The expected hex is the fixed HMAC-SHA1 result for this key and message.
		assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79",
				new String(Hex.encode(CipherUtil.hmac("Jefe".getBytes(), data, "SHA1"))));
		// Key lengths 4, 64 and 100 are shorter than, equal to and longer than the 64-byte block
		// of SHA-256 and SM3. In HMAC a key longer than the block is hashed first.
		for (int len : new int[] { 4, 64, 100 }) {
			byte[] key = new byte[len];
			new SecureRandom().nextBytes(key);
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			assertArrayEquals(mac.doFinal(data), CipherUtil.hmac(key, data, "SHA-256"));

			HMac bc = new HMac(new SM3Digest());
			bc.init(new KeyParameter(key));
			bc.update(data, 0, data.length);
			byte[] expected = new byte[32];
			bc.doFinal(expected, 0);
			// The two-argument hmac is HMAC-SM3 with a 32-byte result, and
			// SoftCryptoAndStore.hmac_SM3 must agree with it.
			assertArrayEquals(expected, CipherUtil.hmac(key, data));
			assertArrayEquals(expected, SoftCryptoAndStore.hmac_SM3(key, data));
		}
	}

	@Test
	public void certValidChecksBothValidityPeriodsAndTheIssuerSignature() throws Exception {
		long now = System.currentTimeMillis();
		Date from = new Date(now - TestPki.DAY), to = new Date(now + TestPki.DAY), past = new Date(now - 1000);
		String ca = label("ca"), other = label("other"), user = label("user");
		PublicKey caKey = TestPki.key("SM2", ca);
		X509Certificate caCert = TestPki.cert(CA, caKey, CA, ca, "SM2", BigInteger.ONE, from, to);
		PublicKey userKey = TestPki.key("SM2", user);

		X509Certificate good = TestPki.cert("CN=user", userKey, CA, ca, "SM2", BigInteger.TEN, from, to);
		// The return codes are: 0 valid; -1 the certificate's period has ended; -2 the issuer's
		// period has ended; -3 the issuer key does not verify the signature.
		assertEquals(0, CipherUtil.certValid(good, caCert));
		// A self-signed CA passes when checked against itself.
		assertEquals(0, CipherUtil.certValid(caCert, caCert));
		X509Certificate expired = TestPki.cert("CN=user", userKey, CA, ca, "SM2", BigInteger.TEN, new Date(now - 2 * TestPki.DAY), past);
		assertEquals(-1, CipherUtil.certValid(expired, caCert));
		X509Certificate caExpired = TestPki.cert(CA, caKey, CA, ca, "SM2", BigInteger.ONE, new Date(now - 2 * TestPki.DAY), past);
		assertEquals(-2, CipherUtil.certValid(good, caExpired));
		TestPki.key("SM2", other);
		// Same issuer name, but signed with another key, so only the signature check catches it.
		X509Certificate forged = TestPki.cert("CN=user", userKey, CA, other, "SM2", BigInteger.TEN, from, to);
		assertEquals(-3, CipherUtil.certValid(forged, caCert));

		String rsaCa = label("rsaca");
		// The same call also handles an RSA-signed chain, even when the subject key is SM2.
		X509Certificate rsaCaCert = TestPki.cert(CA, TestPki.key("RSA", rsaCa), CA, rsaCa, "RSA", BigInteger.ONE, from, to);
		assertEquals(0, CipherUtil.certValid(TestPki.cert("CN=user", userKey, CA, rsaCa, "RSA", BigInteger.TEN, from, to), rsaCaCert));
	}

	@Test
	public void checkRevokeReadsACrlFileOfTheIssuer() throws Exception {
		long now = System.currentTimeMillis();
		String ca = label("ca"), other = label("other");
		X509Certificate caCert = TestPki.cert(CA, TestPki.key("SM2", ca), CA, ca, "SM2", BigInteger.ONE,
				new Date(now - TestPki.DAY), new Date(now + TestPki.DAY));
		TestPki.key("SM2", other);
		// Rounded down to whole seconds because a CRL time field holds no milliseconds. This lets
		// the returned next-update date compare equal.
		Date next = new Date((now + TestPki.DAY) / 1000 * 1000);
		File crl = tmp.newFile("ca.crl");
		// This CRL lists serial 5 as revoked.
		Files.write(crl.toPath(), TestPki.crl(CA, ca, "SM2", next, BigInteger.valueOf(5)));

		// A serial not on the list returns the CRL's next-update date; a listed serial throws.
		assertEquals(next, CipherUtil.checkRevoke(crl.getPath(), caCert, BigInteger.TEN));
		assertRevokeFails(crl.getPath(), caCert, BigInteger.valueOf(5), "ca is REVOKED by it's parent");

		// The messages distinguish four failures: a CRL signed by another key, a CRL past its next
		// update, a missing file and an empty file name.
		Files.write(crl.toPath(), TestPki.crl(CA, other, "SM2", next));
		assertRevokeFails(crl.getPath(), caCert, BigInteger.TEN, "the ARL May NOT correct (verify signature failed)");
		Files.write(crl.toPath(), TestPki.crl(CA, ca, "SM2", new Date(now - 1000)));
		assertRevokeFails(crl.getPath(), caCert, BigInteger.TEN, "the ARL is EXPIRED");
		assertRevokeFails(label("none.crl"), caCert, BigInteger.TEN, "ARL file[" + label("none.crl") + "] NOT found");
		assertRevokeFails("", caCert, BigInteger.TEN, "ARL file NOT set");
	}

	/**
	 * Passes only if checkRevoke throws with exactly this message. The AssertionError from fail is
	 * an Error, not an Exception, so the catch does not swallow it.
	 */
	private static void assertRevokeFails(String file, X509Certificate issuer, BigInteger sn, String message) {
		try {
			CipherUtil.checkRevoke(file, issuer, sn);
			fail(message);
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}
}
