package cn.com.brivotia.netcert.framework.crypto.impl.ukey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.brivotia.asn1.ASN1InputStream;
import cn.com.brivotia.asn1.ASN1Sequence;
import cn.com.brivotia.asn1.pkcs.CertificationRequest;
import cn.com.brivotia.netcert.framework.crypto.CryptoException;
import cn.com.brivotia.netcert.framework.crypto.TestPki;
import cn.com.brivotia.util.Base64;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * USB keys over a CSP: UsbKeyCSPImpl on the enrolment stand-in (stubs/native/cspenroll.c), whose
 * containers live under $CSP_STANDIN_DIR, here a temporary folder. A CA (TestPki) issues the
 * certificates for the requests and the encryption key pair sent in an envelope.
 */
public class UsbKeyCSPImplTest {
	/**
	 * This class-wide folder holds the CA key file and every per-test state folder.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set once before any test; the first issue call creates the key under this label and later
	 * calls reuse it.
	 */
	private static String caLabel;

	interface LibC extends Library {
		int setenv(String name, String value, int overwrite);
	}

	@BeforeClass
	public static void ca() throws Exception {
		caLabel = new File(tmp.getRoot(), "ca").getPath();
		// The provider is registered before any certificate is parsed.
		TestPki.installProvider();
	}

	/** a machine with no containers yet */
	@Before
	public void stateDir() throws Exception {
		// overwrite = 1 replaces the previous test's folder, so each test starts with no
		// containers.
		Native.load("c", LibC.class).setenv("CSP_STANDIN_DIR", tmp.newFolder().getPath(), 1);
	}

	private static PublicKey verifiedRequestKey(String p10, String subject) throws Exception {
		CertificationRequest req = new CertificationRequest(
				(ASN1Sequence) new ASN1InputStream(Base64.decode(p10)).readObject());
		// The request must carry exactly the subject that was asked for.
		assertEquals(subject, req.getCertificationRequestInfo().getSubject().toString());
		// genP10 requests are decoded as RSA keys.
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(req.getCertificationRequestInfo().getSubjectPublicKeyInfo().getEncoded()));
		// SHA1withRSA is checked over the DER of the request info, so a request signed with
		// another algorithm fails here.
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initVerify(key);
		s.update(req.getCertificationRequestInfo().getEncoded());
		assertTrue("request signature", s.verify(req.getSignature().getBytes()));
		return key;
	}

	private static X509Certificate issue(String subject, PublicKey key, int sn) throws Exception {
		// This creates the CA key on the first call and afterwards only reads it back.
		TestPki.key("RSA", caLabel);
		// Certificates are valid from a day before now to a day after.
		return TestPki.cert(subject, key, "CN=CSP Test CA", caLabel, "RSA", BigInteger.valueOf(sn),
				new Date(System.currentTimeMillis() - TestPki.DAY), new Date(System.currentTimeMillis() + TestPki.DAY));
	}

	/** What the CA sends: an AES key under the temporary key (OAEP), the IV, the PKCS#8 key under AES. */
	private static String envelope(String tmpPublicKey, KeyPair encKeys) throws Exception {
		SecureRandom rnd = new SecureRandom();
		// 16 bytes give an AES-128 key and an IV of one AES block.
		byte[] aes = new byte[16], iv = new byte[16];
		rnd.nextBytes(aes);
		rnd.nextBytes(iv);
		Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(tmpPublicKey))));
		Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aes, "AES"), new IvParameterSpec(iv));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The layout is the RSA-encrypted key, then the 16-byte IV, then the ciphertext; the
		// importer must split at these same offsets.
		out.write(rsa.doFinal(aes));
		out.write(iv);
		// The PKCS#8 encoding of the private key is encrypted under AES-CBC with PKCS5 padding.
		out.write(cbc.doFinal(encKeys.getPrivate().getEncoded()));
		return Base64.encode(out.toByteArray());
	}

	private static KeyPair rsaKeys() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		return g.generateKeyPair();
	}

	private static String[] enrol(UsbKeyCSPImpl csp, String subject, int sn) throws Exception {
		// p10[0] is the container name and p10[1] the Base64 request.
		String[] p10 = csp.genP10(1024, subject);
		// The certificate for the verified request key goes into the container that made the
		// request.
		csp.importCert(p10[0], Base64.encode(issue(subject, verifiedRequestKey(p10[1], subject), sn).getEncoded()));
		return p10;
	}

	@Test
	public void enrolsTwoContainersSignsAndImportsAnEncryptionKeyPair() throws Exception {
		String[] providers = UsbKeyCSPImpl.listProvider();
		assertEquals(2, providers.length);
		UsbKeyCSPImpl csp = new UsbKeyCSPImpl(providers[0]);

		String[] alice = csp.genP10(2048, "CN=Alice,O=Example,C=CN");
		String[] bob = csp.genP10(1024, "CN=Bob,O=Example,C=CN");
		// Two genP10 calls yield two distinct containers.
		assertTrue(!alice[0].equals(bob[0]));
		X509Certificate aliceCert = issue("CN=Alice,O=Example,C=CN", verifiedRequestKey(alice[1], "CN=Alice,O=Example,C=CN"), 0x1001);
		X509Certificate bobCert = issue("CN=Bob,O=Example,C=CN", verifiedRequestKey(bob[1], "CN=Bob,O=Example,C=CN"), 0x1002);
		csp.importCert(alice[0], Base64.encode(aliceCert.getEncoded()));
		csp.importCert(bob[0], Base64.encode(bobCert.getEncoded()));

		CspCertInfo[] sign = csp.listCert("SIGN");
		assertEquals(2, sign.length);
		for (CspCertInfo c : sign) {
			assertEquals(providers[0], c.provider);
			// The serial is given as hex without a prefix, so 0x1001 lists as "1001".
			assertEquals(c.container.equals(alice[0]) ? "1001" : "1002", c.sn);
			assertTrue(c.subject, c.subject.startsWith(c.container.equals(alice[0]) ? "CN=Alice" : "CN=Bob"));
			assertEquals("CN=CSP Test CA", c.issuer);
		}
		// Export returns the same Base64 text that was imported.
		assertEquals(Base64.encode(bobCert.getEncoded()), csp.exportCertBase64("SIGN", bob[0]));

		byte[] data = "to be signed, 签名".getBytes("UTF-8");
		Signature v = Signature.getInstance("SHA256withRSA");
		v.initVerify(aliceCert.getPublicKey());
		v.update(data);
		// Signing uses the container name, with 0 and null for the other arguments, and is checked
		// against the certificate's public key.
		assertTrue(v.verify(csp.sign(alice[0], 0, null, data, "SHA256withRSA", null)));

		try {
			// Before the import, asking for ENC fails with this message.
			csp.exportCertBase64("ENC", bob[0]);
			fail();
		} catch (CryptoException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("has no encryption certificate"));
		}
		KeyPair encKeys = rsaKeys();
		X509Certificate encCert = issue("CN=Bob enc,O=Example,C=CN", encKeys.getPublic(), 0x1003);
		// The envelope is sealed to a fresh temporary key from genTmpKeyPair.
		csp.importEncKeyPair(bob[0], Base64.encode(encCert.getEncoded()), envelope(csp.genTmpKeyPair(), encKeys), "1234");
		CspCertInfo[] enc = csp.listCert("ENC");
		// Only bob's container holds an encryption certificate.
		assertEquals(1, enc.length);
		assertEquals(bob[0], enc[0].container);
		assertEquals(Base64.encode(encCert.getEncoded()), csp.exportCertBase64("ENC", bob[0]));
	}

	@Test
	public void listCertSelectsTheKindAndTheProviderOfTheInstance() throws Exception {
		String[] providers = UsbKeyCSPImpl.listProvider();
		UsbKeyCSPImpl first = new UsbKeyCSPImpl(providers[0]), second = new UsbKeyCSPImpl(providers[1]);
		String[] a = enrol(first, "CN=A", 0x2001), b = enrol(second, "CN=B", 0x2002);
		// Lowercase "sign" selects signing certificates, and first sees only its own provider's
		// container.
		assertEquals(1, first.listCert("sign").length);
		assertEquals(a[0], first.listCert("sign")[0].container);
		assertEquals(b[0], second.listCert("SIGN")[0].container);
		assertEquals(0, first.listCert("ENC").length);
		// An unknown kind such as "KEY" gives an empty list rather than an error.
		assertEquals(0, first.listCert("KEY").length);
		try {
			// Any type other than SIGN, null included, asks for the encryption certificate, which
			// is missing here.
			first.exportCertBase64(null, a[0]);
			fail("a type other than SIGN exports the encryption certificate");
		} catch (CryptoException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("has no encryption certificate"));
		}
	}

	@Test
	public void failedCallsGiveTheErrorTextOrLeaveNothingAndTheTemporaryKeyOutlivesAFailedImport() throws Exception {
		UsbKeyCSPImpl csp = new UsbKeyCSPImpl(UsbKeyCSPImpl.listProvider()[0]);
		try {
			// A subject without a name=value pair is rejected with this quoted text.
			csp.genP10(2048, "no subject");
			fail();
		} catch (CryptoException e) {
			assertEquals("invalid subject \"no subject\"", e.getMessage());
		}
		// a has a container but no certificate, while b is fully enrolled.
		String[] a = csp.genP10(1024, "CN=A"), b = enrol(csp, "CN=B", 0x3001);
		try {
			// b's certificate does not match a's key, so the import fails with a non-empty
			// message.
			csp.importCert(a[0], csp.exportCertBase64("SIGN", b[0]));
			fail();
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage(), e.getMessage().length() > 0);
		}
		// Still one signing certificate, so the failed import left nothing in a.
		assertEquals(1, csp.listCert("SIGN").length);

		KeyPair encKeys = rsaKeys();
		String encCert = Base64.encode(issue("CN=B enc", encKeys.getPublic(), 0x3002).getEncoded());
		// One temporary key and envelope serve both import attempts below.
		String env = envelope(csp.genTmpKeyPair(), encKeys);
		try {
			// The signing certificate does not match the key in the envelope, so this fails and
			// adds no ENC entry.
			csp.importEncKeyPair(b[0], csp.exportCertBase64("SIGN", b[0]), env, "");
			fail();
		} catch (IllegalStateException e) {
			assertEquals(0, csp.listCert("ENC").length);
		}
		// The same envelope now succeeds, so the temporary key outlived the failed import.
		csp.importEncKeyPair(b[0], encCert, env, "");
		assertEquals(1, csp.listCert("ENC").length);
	}
}
