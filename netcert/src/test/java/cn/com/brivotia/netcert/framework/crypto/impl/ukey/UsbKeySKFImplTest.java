/*
 * Runs UsbKeySKFImpl against the native SKF library, copied afresh into each test's temporary
 * folder so that no test sees another's containers, files or PIN tries. freshKey sets lib before
 * every test, and the helpers build what the device cannot: cert issues certificates under an SM2
 * CA key, envelope makes an encryption pair in software wrapped for a user's public key, and
 * keptKey reads back a private key the library wrote to disk. Each test logs in with verifyPIN
 * before genCSR, importCert, importEncKeyPair, sign or writeFile, and calls release at the end.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.ukey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.brivotia.asn1.x509.X509Name;
import cn.com.brivotia.netcert.framework.crypto.CipherUtil;
import cn.com.brivotia.netcert.framework.crypto.CryptoException;
import cn.com.brivotia.netcert.framework.crypto.HSM;
import cn.com.brivotia.netcert.framework.crypto.SM2Id;
import cn.com.brivotia.netcert.framework.crypto.TestPki;
import cn.com.brivotia.netcert.framework.crypto.WrapedEncKeyByUser;
import cn.com.brivotia.netcert.framework.crypto.impl.SoftCryptoAndStore;
import cn.com.brivotia.netcert.framework.crypto.impl.SoftImpl;
import cn.com.brivotia.netcert.framework.crypto.impl.gm.SM2Impl;
import cn.com.brivotia.netcert.framework.utils.Pkcs10;
import cn.com.brivotia.util.Base64;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.BigIntegers;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * UsbKeySKFImpl on the SKF key stand-in (stubs/native/skf.c). Each test copies the library into
 * its own folder, so it has a key of its own (the stand-in keeps the key in "skfkey" next to it).
 */
public class UsbKeySKFImplTest {
	/**
	 * The PIN the copied key accepts; verifyPIN returns 0 for it until the key is locked, after
	 * which it returns -1 (last test).
	 */
	private static final String PIN = "12345678";

	/**
	 * A new root folder per test, deleted afterwards, so the key files the library writes beside
	 * its copy never carry over.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Path of this test's copy of libskf.so, given to enumDev and to every UsbKeySKFImpl.
	 */
	private String lib;

	@Before
	public void freshKey() throws Exception {
		// The library is read from the first directory listed in jna.library.path.
		String dir = System.getProperty("jna.library.path").split(File.pathSeparator)[0];
		lib = new File(tmp.getRoot(), "libskf.so").getPath();
		// The copy lands in a fresh folder, so it is never an existing file and Files.copy does
		// not fail.
		Files.copy(new File(dir, "libskf.so").toPath(), new File(lib).toPath());
		// Must run before the TestPki and SM2 calls made by the helpers and tests.
		TestPki.installProvider();
	}

	/**
	 * Key labels under the test folder, so the CA keys made by TestPki and SoftImpl differ from
	 * test to test.
	 */
	private String label(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	private X509Certificate cert(String subject, PublicKey key, int sn) throws Exception {
		// The CA key is made before each issue; the serial sn lets enumerated certificates be told
		// apart (the tests pass 1, 2 and 3), and validity runs from now for one TestPki.DAY.
		TestPki.key("SM2", label("ca"));
		return TestPki.cert(subject, key, "CN=CA", label("ca"), "SM2", BigInteger.valueOf(sn), new Date(),
				new Date(System.currentTimeMillis() + TestPki.DAY));
	}

	/** An SM2 encryption pair made by the software engine, wrapped for userKey: { public key, envelope }. */
	private byte[][] envelope(PublicKey userKey) throws Exception {
		SoftImpl hsm = (SoftImpl) HSM.getInst("");
		String ca = label("caenc");
		TestPki.key("SM2", ca);
		// A 16-byte KEK, the SM4 key size, under the CA key; genEncKeyPair returns { public key,
		// private key protected by that KEK }.
		byte[] kek = hsm.genKEK(16, ca, 0, TestPki.PWD, "SM2");
		byte[][] pair = hsm.genEncKeyPair(kek, ca, 0, TestPki.PWD, "SM2", "SM4", "SM2", 256);
		// Rewraps the private half from the KEK to userKey, so only the holder of userKey's
		// private key can open the envelope.
		WrapedEncKeyByUser w = hsm.wrapPrivKeyByUserPubKey(pair[1], kek, "SM4", ca, "SM2", TestPki.PWD, userKey, "SM4");
		// The public key as the 65-byte uncompressed SM2 point (0x04, X, Y), which getSM2Envelope
		// takes in Base64.
		byte[] pub65 = CipherUtil.sm2PublicKeyToByte(CipherUtil.getPublicKey("EC", pair[0]));
		return new byte[][] { pair[0], Base64.decode(w.getSM2Envelope(Base64.encode(pub65), "SM4")) };
	}

	/** The private key d of a key the stand-in keeps in a container. */
	private byte[] keptKey(String container, String which) throws Exception {
		// The library keeps each container's keys as PEM files under
		// skfkey/APP1/containers/<container>/<which>.pem.
		String pem = new String(Files.readAllBytes(new File(tmp.getRoot(), "skfkey/APP1/containers/" + container + "/"
				+ which + ".pem").toPath()), "US-ASCII");
		// Strips the PEM armour lines and all whitespace, leaving the Base64 of the PKCS#8 DER.
		byte[] der = Base64.decode(pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", ""));
		ECPrivateKey k = (ECPrivateKey) KeyFactory.getInstance("EC", new BouncyCastleProvider())
				.generatePrivate(new PKCS8EncodedKeySpec(der));
		// d as exactly 32 unsigned big-endian bytes, padded with leading zeros when shorter, the
		// form passed to SM2Impl.decrypt below.
		return BigIntegers.asUnsignedByteArray(32, k.getS());
	}

	@Test
	public void enrolTwoContainersSignAndImportAnEncryptionPair() throws Exception {
		String[] serials = UsbKeySKFImpl.enumDev(lib);
		// A fresh copy reports exactly one device.
		assertEquals(1, serials.length);
		UsbKeySKFImpl key = new UsbKeySKFImpl(lib, serials[0]);
		assertEquals(0, key.verifyPIN(PIN));

		// genCSR returns { container name, Base64 PKCS#10 request }; every call makes a new
		// container.
		String[] alice = key.genCSR(0, new X509Name("CN=Alice,O=Example,C=CN"));
		// The two containers must get different names, which the sign map holding 2 entries
		// checks.
		Thread.sleep(2);
		String[] bob = key.genCSR(0, new X509Name("CN=Bob,O=Example,C=CN"));
		Pkcs10 aliceCsr = Pkcs10.parseCSR(Base64.decode(alice[1]), true);
		Pkcs10 bobCsr = Pkcs10.parseCSR(Base64.decode(bob[1]), true);
		assertEquals(new X509Name("CN=Alice,O=Example,C=CN"), aliceCsr.getSubject());
		// Each container has a signing key pair of its own.
		assertFalse(aliceCsr.getPublicKey().equals(bobCsr.getPublicKey()));

		X509Certificate aliceSign = cert("CN=Alice,O=Example,C=CN", aliceCsr.getPublicKey(), 1);
		key.importCert(alice[0], aliceSign.getEncoded());
		key.importCert(bob[0], cert("CN=Bob,O=Example,C=CN", bobCsr.getPublicKey(), 2).getEncoded());

		// Wrapped for Alice's signing public key, so only Alice's container can open it.
		byte[][] env = envelope(aliceCsr.getPublicKey());
		X509Certificate aliceEnc = cert("CN=Alice,O=Example,C=CN", CipherUtil.getPublicKey("EC", env[0]), 3);
		key.importEncKeyPair(alice[0], aliceEnc.getEncoded(), env[1]);

		Map<String, X509Certificate> sign = new HashMap<String, X509Certificate>();
		// enumCert accepts the type in upper or lower case ("SIGN", "enc", "ENC").
		for (CertContainer c : key.enumCert("SIGN"))
			sign.put(c.getContainerName(), c.getCert());
		assertEquals(2, sign.size());
		assertEquals(aliceSign, sign.get(alice[0]));
		// Bob's certificate is recognised by its serial, 2.
		assertEquals(BigInteger.valueOf(2), sign.get(bob[0]).getSerialNumber());
		CertContainer[] enc = key.enumCert("enc");
		assertEquals(1, enc.length);
		assertEquals(alice[0], enc[0].getContainerName());
		assertEquals(aliceEnc, enc[0].getCert());

		// the device signs the SM3 digest over Z and the message; software checks it
		byte[] msg = "to be signed".getBytes();
		String id = SM2Id.getSignId("UKEY");
		// e is the SM3 digest over Z (from id and Alice's public key) and msg; sign takes that
		// digest, not the message.
		byte[] e = SoftCryptoAndStore.SM3WithId(msg, id.getBytes(), aliceSign.getPublicKey());
		byte[] sig = key.sign(alice[0], 0, null, e, "SM3withSM2", id);
		assertTrue(SoftCryptoAndStore.verify(msg, sig, aliceSign.getPublicKey(), "SM3withSM2", id));
		// The same signature fails under Bob's key, so the key in Alice's container really signed.
		assertFalse(SoftCryptoAndStore.verify(msg, sig, bobCsr.getPublicKey(), "SM3withSM2", id));
		try {
			key.verify(msg, sig, aliceSign.getPublicKey(), "SM3withSM2", id);
			fail("verify is left to software");
		} catch (CryptoException expected) {
		}
		try {
			key.exportPublicKey(alice[0], "SIGN", "SM3withSM2", 0, null);
			fail("exportPublicKey is not offered");
		} catch (CryptoException expected) {
		}

		// what is encrypted for the encryption certificate opens with the imported key only
		byte[] secret = SM2Impl.encrypt("for Alice".getBytes(), CipherUtil.sm2PublicKeyToByte(aliceEnc.getPublicKey()));
		assertArrayEquals("for Alice".getBytes(), SM2Impl.decrypt(secret, keptKey(alice[0], "enc")));
		// decrypt returns null when the key does not match; the signing key in the same container
		// cannot open it.
		assertNull(SM2Impl.decrypt(secret, keptKey(alice[0], "sign")));

		key.writeFile("note", "a longer first text".getBytes());
		key.writeFile("note", "second".getBytes());
		// The second write replaces the whole file: the longer first text leaves no tail behind.
		assertArrayEquals("second".getBytes(), Files.readAllBytes(new File(tmp.getRoot(), "skfkey/APP1/files/note").toPath()));
		key.release();
	}

	@Test
	public void anEnvelopeOpensOnlyInTheContainerItWasMadeFor() throws Exception {
		UsbKeySKFImpl key = new UsbKeySKFImpl(lib, UsbKeySKFImpl.enumDev(lib)[0]);
		assertEquals(0, key.verifyPIN(PIN));
		String[] alice = key.genCSR(0, new X509Name("CN=Alice"));
		Thread.sleep(2);
		String[] bob = key.genCSR(0, new X509Name("CN=Bob"));
		byte[][] env = envelope(Pkcs10.parseCSR(Base64.decode(alice[1]), true).getPublicKey());
		byte[] cert = cert("CN=Alice", CipherUtil.getPublicKey("EC", env[0]), 1).getEncoded();
		try {
			// Bob's signing key cannot unwrap an envelope made for Alice; the error names the
			// failing SKF call.
			key.importEncKeyPair(bob[0], cert, env[1]);
			fail("Bob's signing key cannot open Alice's envelope");
		} catch (CryptoException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("SKF_ImportECCKeyPair"));
		}
		try {
			key.importEncKeyPair("nosuchcontainer", cert, env[1]);
			fail("no such container");
		} catch (CryptoException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("SKF_OpenContainer"));
		}
		// Neither failed import left an encryption certificate on the key.
		assertEquals(0, key.enumCert("ENC").length);
		key.release();
	}

	@Test
	public void withoutTheRightPinTheKeyAsksForItAndAWrongOneCountsDownToLocked() throws Exception {
		String serial = UsbKeySKFImpl.enumDev(lib)[0];
		UsbKeySKFImpl key = new UsbKeySKFImpl(lib, serial);
		try {
			// Before verifyPIN succeeds, operations throw NeedPinException.
			key.genCSR(0, new X509Name("CN=NoPin"));
			fail("the PIN comes first");
		} catch (NeedPinException expected) {
		}
		// A wrong PIN returns the tries left, 5 on a fresh key.
		assertEquals(5, key.verifyPIN("00000000"));
		try {
			key.writeFile("f", new byte[] { 1 });
			fail("a wrong PIN does not log in");
		} catch (NeedPinException expected) {
		}
		// the count is the key's, seen by every user of it
		UsbKeySKFImpl other = new UsbKeySKFImpl(lib, serial);
		// A second instance on the same serial sees the count already down to 4.
		assertEquals(4, other.verifyPIN("11111111"));
		assertEquals(0, key.verifyPIN(PIN));
		// Logged in now; the count starts again, so the loop's first wrong try returns 5.
		key.writeFile("f", new byte[] { 1 });
		for (int left = 5; left > 0; left--)
			assertEquals(left, other.verifyPIN("bad"));
		assertEquals(-1, other.verifyPIN("bad"));
		// Once locked, even the right PIN returns -1.
		assertEquals(-1, other.verifyPIN(PIN));
		key.release();
		other.release();
	}
}
