/*
 * Exercises the software IHSM that HSM.getInst("") returns. The first exportPublicKey on a label
 * creates the key files: .pri/.pub for SM2, .jks for RSA. The tests cover signing and verifying
 * with SM2 ids and RSA algorithms, and password checks on keys read from file and from cache. They
 * also run the key-wrapping chain genKEK → genEncKeyPair → wrapPrivKeyByUserPubKey →
 * reWrapPrivKeyByKek, opening each result with SoftCryptoAndStore to see it gives the same private
 * key. getInst returns one shared instance, so its key cache outlives a test, and clearCache
 * forces keys to be reread from files.
 */
package cn.com.brivotia.netcert.framework.crypto.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.brivotia.asn1.ASN1InputStream;
import cn.com.brivotia.asn1.ASN1Sequence;
import cn.com.brivotia.asn1.DERBitString;
import cn.com.brivotia.asn1.pkcs.RSAPrivateKeyStructure;
import cn.com.brivotia.asn1.x509.AlgorithmIdentifier;
import cn.com.brivotia.netcert.framework.crypto.CipherUtil;
import cn.com.brivotia.netcert.framework.crypto.CryptoException;
import cn.com.brivotia.netcert.framework.crypto.HSM;
import cn.com.brivotia.netcert.framework.crypto.IHSM;
import cn.com.brivotia.netcert.framework.crypto.SM2Cipher;
import cn.com.brivotia.netcert.framework.crypto.TestPki;
import cn.com.brivotia.netcert.framework.crypto.WrapedEncKeyByUser;
import cn.com.brivotia.netcert.framework.crypto.impl.gm.SM2Impl;
import cn.com.brivotia.util.Base64;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** IHSM in software: HSM.getInst("") is 003 SoftImpl over 006 SoftCryptoAndStore. */
public class SoftImplTest {
	/**
	 * Keys made by TestPki.key open with this password, as the successful signs below show.
	 */
	private static final char[] PWD = TestPki.PWD;
	private static final byte[] DATA = "to be signed".getBytes();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A key label is a path in the temporary folder, and key files are named by appending a suffix
	 * to it.
	 */
	private String label(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	@Test
	public void softKeysAreMadeOnFirstUseAndSignaturesVerifyOnlyOnTheSignedBytes() throws Exception {
		IHSM hsm = HSM.getInst("");
		assertTrue(hsm instanceof SoftImpl);
		// An empty name and a null name both give the same shared instance.
		assertSame(hsm, HSM.getInst(null));
		TestPki.installProvider();
		String sm2 = label("sm2"), rsa = label("rsa");

		// No files exist yet, so this call creates the SM2 pair and writes both files.
		PublicKey sm2Pub = hsm.exportPublicKey("SM2", "SIGN", sm2, 256, PWD);
		assertTrue(new File(sm2 + ".pri").exists() && new File(sm2 + ".pub").exists());
		assertEquals(65, CipherUtil.sm2PublicKeyToByte(sm2Pub).length);
		PublicKey rsaPub = hsm.exportPublicKey("RSA", "SIGN", rsa, 2048, PWD);
		assertTrue(new File(rsa + ".jks").exists());
		assertEquals(2048, ((RSAPublicKey) rsaPub).getModulus().bitLength());

		byte[] changed = DATA.clone();
		changed[0] ^= 1;
		// Each id, including none, signs and verifies under both the algorithm name and its OID
		// form.
		for (String id : new String[] { "1234567812345678", "ALICE@EXAMPLE", null }) {
			byte[] sig = hsm.sign(sm2, 256, PWD, DATA, IHSM.SM3withSM2, id);
			assertTrue(hsm.verify(DATA, sig, sm2Pub, IHSM.SM3withSM2, id));
			assertTrue(hsm.verify(DATA, sig, sm2Pub, IHSM.SM3withSM2Oid, id));
			assertFalse(hsm.verify(changed, sig, sm2Pub, IHSM.SM3withSM2, id));
		}
		// the id takes part in the digest: a signature made with one id fails under another or none
		byte[] withId = hsm.sign(sm2, 256, PWD, DATA, IHSM.SM3withSM2, "ALICE@EXAMPLE");
		assertFalse(hsm.verify(DATA, withId, sm2Pub, IHSM.SM3withSM2, "BOB@EXAMPLE"));
		assertFalse(hsm.verify(DATA, withId, sm2Pub, IHSM.SM3withSM2, null));

		for (String alg : new String[] { IHSM.SHA1withRSA, IHSM.SHA256withRSA }) {
			byte[] sig = hsm.sign(rsa, 2048, PWD, DATA, alg, null);
			// 2048-bit modulus / 8 = 256 bytes for every RSA signature.
			assertEquals(256, sig.length);
			assertTrue(hsm.verify(DATA, sig, rsaPub, alg, null));
			assertFalse(hsm.verify(changed, sig, rsaPub, alg, null));
		}
		// The dotted OID is accepted as the algorithm; the signature verifies under SHA256withRSA
		// and fails under SHA1withRSA.
		byte[] sha256 = hsm.sign(rsa, 2048, PWD, DATA, "1.2.840.113549.1.1.11", null);
		assertTrue(hsm.verify(DATA, sha256, rsaPub, IHSM.SHA256withRSA, null));
		assertFalse(hsm.verify(DATA, sha256, rsaPub, IHSM.SHA1withRSA, null));

		// a second process finds the keys in their files
		((SoftImpl) hsm).clearCache();
		// After clearCache the public keys come back from the files unchanged.
		assertArrayEquals(sm2Pub.getEncoded(), hsm.exportPublicKey("SM2", "SIGN", sm2, 256, PWD).getEncoded());
		assertArrayEquals(rsaPub.getEncoded(), hsm.exportPublicKey("RSA", "SIGN", rsa, 2048, PWD).getEncoded());
		assertTrue(hsm.verify(DATA, hsm.sign(sm2, 256, PWD, DATA, IHSM.SM3withSM2, null), sm2Pub, IHSM.SM3withSM2, null));
		assertTrue(hsm.verify(DATA, hsm.sign(rsa, 2048, PWD, DATA, IHSM.SHA1withRSA, null), rsaPub, IHSM.SHA1withRSA, null));
	}

	@Test
	public void aWrongPasswordOnAnExistingOrCachedKeyIsRefused() throws Exception {
		SoftImpl hsm = (SoftImpl) HSM.getInst("");
		String sm2 = label("sm2"), rsa = label("rsa");
		PublicKey sm2Pub = TestPki.key("SM2", sm2);
		TestPki.key("RSA", rsa);
		// Keys were made by TestPki.key, and the cache is emptied so the first pass below must
		// open the files.
		hsm.clearCache();

		char[] wrong = "22222222".toCharArray();
		// Pass 0 tries the wrong password on keys read from file. Pass 1 tries it again after the
		// right password has cached them, and both passes must refuse it.
		for (int cached = 0; cached < 2; cached++) {
			try {
				hsm.sign(sm2, 256, wrong, DATA, IHSM.SM3withSM2, null);
				fail("SM2 key file opened with a wrong password");
			} catch (CryptoException expected) {
			}
			try {
				hsm.sign(rsa, 2048, wrong, DATA, IHSM.SHA256withRSA, null);
				fail("RSA key store opened with a wrong password");
			} catch (CryptoException expected) {
			}
			// the keys opened with the right password are kept, and not for the wrong one
			assertTrue(hsm.verify(DATA, hsm.sign(sm2, 256, PWD, DATA, IHSM.SM3withSM2, null), sm2Pub, IHSM.SM3withSM2, null));
			hsm.sign(rsa, 2048, PWD, DATA, IHSM.SHA256withRSA, null);
		}
		try {
			// Unlike exportPublicKey, sign does not create a missing key; it throws.
			hsm.sign(label("none"), 256, PWD, DATA, IHSM.SM3withSM2, null);
			fail("signed with a key that does not exist");
		} catch (CryptoException expected) {
		}
		try {
			// An algorithm the engine does not know throws CryptoException.
			hsm.sign(sm2, 256, PWD, DATA, "MD5withSM2", null);
			fail("unknown algorithm");
		} catch (CryptoException expected) {
		}
	}

	@Test
	public void anUnknownHsmNameIsACryptoException() {
		try {
			HSM.getInst("NoSuchHSM");
			fail();
		} catch (CryptoException e) {
			// The error message names the requested engine.
			assertTrue(e.getMessage().contains("NoSuchHSM"));
		}
	}

	/**
	 * genKEK -> genEncKeyPair -> wrapPrivKeyByUserPubKey / reWrapPrivKeyByKek: each step opens what
	 * the one before wrapped, and every opening gives the same private key.
	 */
	@Test
	public void keyWrappingStepsOpenToTheSameSm2Key() throws Exception {
		SoftImpl hsm = (SoftImpl) HSM.getInst("");
		String ca = label("caenc"), user = label("user");
		TestPki.key("SM2", ca);
		PublicKey userPub = TestPki.key("SM2", user);

		// A 16-byte KEK encrypted under the CA's SM2 key; only that key and PWD open it, which
		// gives back 16 bytes.
		byte[] kek = hsm.genKEK(16, ca, 0, PWD, "SM2");
		SM2Cipher.parse(kek); // the DER form device drivers and 007 read
		byte[] plainKek = SoftCryptoAndStore.asymDec(kek, ca, "SM2", PWD);
		assertEquals(16, plainKek.length);

		// pair[0] is the encoded public key and pair[1] the private key under the KEK with SM4.
		// Opened, pair[1] is 64 bytes, and bytes 32 to 63 are the scalar that assertKeyPair pairs
		// with pub65.
		byte[][] pair = hsm.genEncKeyPair(kek, ca, 0, PWD, "SM2", "SM4", "SM2", 256);
		byte[] pub65 = CipherUtil.sm2PublicKeyToByte(CipherUtil.getPublicKey("EC", pair[0]));
		byte[] priv = SoftCryptoAndStore.symDec("SM4", plainKek, null, pair[1]);
		assertEquals(64, priv.length);
		assertKeyPair(Arrays.copyOfRange(priv, 32, 64), pub65);
		try {
			// SM1 as the wrapping algorithm is refused in software.
			hsm.genEncKeyPair(kek, ca, 0, PWD, "SM2", "SM1", "SM2", 256);
			fail("SM1 is not offered in software");
		} catch (CryptoException expected) {
		}

		// encUserKek is a session key under the user's public key, and encPrivKey is the same
		// private key under that session key.
		WrapedEncKeyByUser w = hsm.wrapPrivKeyByUserPubKey(pair[1], kek, "SM4", ca, "SM2", PWD, userPub, "SM4");
		byte[] session = SoftCryptoAndStore.asymDec(w.getEncUserKek(), user, "SM2", PWD);
		assertArrayEquals(priv, SoftCryptoAndStore.symDec("SM4", session, null, w.getEncPrivKey()));

		String envelope = w.getSM2Envelope(Base64.encode(pair[0]), "SM4");
		ASN1Sequence env = (ASN1Sequence) new ASN1InputStream(Base64.decode(envelope)).readObject();
		// The envelope holds four items in this order: SM4 algorithm id, the encrypted session
		// key, the public key bits and the encrypted private key bits.
		assertEquals(4, env.size());
		assertEquals(IHSM.SM4Oid, AlgorithmIdentifier.getInstance(env.getObjectAt(0)).getObjectId().getId());
		assertArrayEquals(w.getEncUserKek(), env.getObjectAt(1).getDERObject().getEncoded());
		assertArrayEquals(pair[0], ((DERBitString) env.getObjectAt(2)).getBytes());
		assertArrayEquals(w.getEncPrivKey(), ((DERBitString) env.getObjectAt(3)).getBytes());

		byte[] newKek = hsm.genKEK(16, ca, 0, PWD, "SM2");
		byte[] rewrapped = hsm.reWrapPrivKeyByKek("SM4", pair[1], kek, newKek, ca, 0, "SM2", PWD);
		// The ciphertext changes, while opening it with the new KEK gives the same 64 bytes.
		assertFalse(Arrays.equals(pair[1], rewrapped));
		assertArrayEquals(priv, SoftCryptoAndStore.symDec("SM4", SoftCryptoAndStore.asymDec(newKek, ca, "SM2", PWD), null, rewrapped));
	}

	@Test
	public void rsaEncryptionKeysAreWrappedForRsaUsersToo() throws Exception {
		SoftImpl hsm = (SoftImpl) HSM.getInst("");
		String ca = label("caenc"), user = label("rsauser");
		TestPki.key("SM2", ca);
		// a user's key arrives in a CSR, read by the INFOSEC key factory
		PublicKey userPub = KeyFactory.getInstance("RSA", "INFOSEC")
				.generatePublic(new X509EncodedKeySpec(TestPki.key("RSA", user).getEncoded()));

		byte[] kek = hsm.genKEK(16, ca, 0, PWD, "SM2");
		byte[][] pair = hsm.genEncKeyPair(kek, ca, 0, PWD, "SM2", "SM4", "RSA", 1024);
		byte[] priv = SoftCryptoAndStore.symDec("SM4", SoftCryptoAndStore.asymDec(kek, ca, "SM2", PWD), null, pair[1]);
		// Opened, the RSA private key is a DER RSAPrivateKey sequence.
		RSAPrivateKeyStructure k = new RSAPrivateKeyStructure((ASN1Sequence) new ASN1InputStream(priv).readObject());
		assertEquals(((RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pair[0])))
				.getModulus(), k.getModulus());
		// d·e ≡ 1 (mod p−1) holds only if the exponents and prime belong to one key.
		assertEquals(BigInteger.ONE, k.getPrivateExponent().multiply(k.getPublicExponent())
				.mod(k.getPrime1().subtract(BigInteger.ONE)));

		WrapedEncKeyByUser w = hsm.wrapPrivKeyByUserPubKey(pair[1], kek, "SM4", ca, "SM2", PWD, userPub, "SM4");
		// The session key opens with the user's RSA private key.
		byte[] session = SoftCryptoAndStore.asymDec(w.getEncUserKek(), user, "RSA", PWD);
		assertArrayEquals(priv, SoftCryptoAndStore.symDec("SM4", session, null, w.getEncPrivKey()));
	}

	/**
	 * Signs the SM3 digest of DATA with d and verifies it with pub65, which passes only if pub65
	 * is d's public key. HsmDriverTest calls it too.
	 */
	static void assertKeyPair(byte[] d, byte[] pub65) {
		byte[] e = CipherUtil.hash("SM3", DATA);
		byte[] sig = SM2Impl.signHash(e, d);
		assertNotNull(sig);
		assertTrue(SM2Impl.verifyHash(e, sig, pub65));
	}
}
