package cn.com.brivotia.netcert.rads61;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.brivotia.asn1.ASN1InputStream;
import cn.com.brivotia.asn1.ASN1Sequence;
import cn.com.brivotia.asn1.DERBitString;
import cn.com.brivotia.netcert.framework.crypto.CipherUtil;
import cn.com.brivotia.netcert.framework.crypto.HSM;
import cn.com.brivotia.netcert.framework.crypto.impl.SoftCryptoAndStore;
import cn.com.brivotia.netcert.framework.crypto.impl.gm.SM2Impl;
import cn.com.brivotia.netcert.stubs.ca61.CA61Server;
import cn.com.brivotia.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Properties;

/**
 * Test helper: the CA stand-in started in-process on free ports, with an RA operator whose SOFT key
 * (made in the working directory) it certified from the key's .pub file, as its main does.
 */
public class Ca61 {
	public static final String PWD = "11111111";
	/**
	 * Relative to the working directory; keys and CA files made here stay there after the tests.
	 */
	public static final File DIR = new File("ra61");

	public final CA61Server server;
	public final String operatorLabel = new File(DIR, "raoper").getPath();
	public final X509Certificate operatorCert;
	public final int port;

	public Ca61() throws Exception {
		DIR.mkdirs();
		server = new CA61Server(new File(DIR, "ca"), System.out);
		// Makes the operator's SOFT SM2 key under operatorLabel on first use; issueOperator then
		// certifies it from the .pub file and writes the .cer that signed() reads.
		HSM.getInst("").exportPublicKey("SM2", "SIGN", operatorLabel, 256, PWD.toCharArray());
		operatorCert = server.issueOperator(new File(operatorLabel + ".pub"), "CN=raoper,O=RA",
				new File(operatorLabel + ".cer"));
		port = listen("plain");
	}

	public int listen(String channel) throws Exception {
		int p = freePort();
		server.listen(channel, p);
		return p;
	}

	public static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		s.close();
		return s.getLocalPort();
	}

	/** Settings of the RA operator's signed channel, as RADSDemo makes them. */
	public SysProperty signed(int port) throws Exception {
		// The anonymous settings plus the operator's SOFT key (empty HSM name, the key's label as
		// index) and its certificate.
		SysProperty p = anonymous(port);
		p.setHsmName("");
		p.setKeyIdx(operatorLabel);
		p.setPwd(PWD);
		p.setSignAlgName("SM3withSM2");
		// Parsed with the INFOSEC provider, because the JDK's X.509 factory knows no SM2 curve.
		p.setSignCert(CertificateFactory.getInstance("X.509", "INFOSEC").generateCertificate(
				new FileInputStream(operatorLabel + ".cer")));
		return p;
	}

	public static SysProperty anonymous(int port) {
		SysProperty p = new SysProperty();
		p.setTransIP("127.0.0.1");
		p.setTransPort(port);
		p.setTransTimeout(20);
		p.setProtocolName("XML");
		p.setChanelEncryptName("plain");
		p.setCountry("CN");
		return p;
	}

	/** The Base64 public key (DER SubjectPublicKeyInfo) of a user's SOFT SM2 key, made on first use. */
	public static String userKey(String name) throws Exception {
		return Base64.encode(HSM.getInst("").exportPublicKey("SM2", "SIGN", label(name), 256, PWD.toCharArray())
				.getEncoded());
	}

	public static String label(String name) {
		return new File(DIR, name).getPath();
	}

	public static Properties request(String dn) {
		Properties p = new Properties();
		p.setProperty("TEMPLATENAME", "user");
		p.setProperty("SUBJECTDN", dn);
		// Must be numeric for the RA; the CA refuses 0.
		p.setProperty("VALIDITYLEN", "30");
		// Derived from the DN, so a test can predict it and the same DN always gives the same
		// UUID.
		p.setProperty("UUID", "uuid-" + dn.hashCode());
		return p;
	}

	public static X509Certificate cert(String b64) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509", "INFOSEC")
				.generateCertificate(new ByteArrayInputStream(Base64.decode(b64)));
	}

	/**
	 * Checks CERT and ENCCERT of a reply: issued by the CA to subject, CERT for the key sent; and
	 * that encPriv (the 64-byte encryption private key, 32 zero bytes and d) is the key of ENCCERT.
	 */
	public void assertIssued(Properties r, String subject, String userKey, byte[] encPriv) throws Exception {
		X509Certificate cert = cert(r.getProperty("CERT")), enc = cert(r.getProperty("ENCCERT"));
		for (X509Certificate c : new X509Certificate[] { cert, enc }) {
			assertEquals(subject, c.getSubjectX500Principal().getName());
			assertEquals(server.getCaCert().getSubjectX500Principal(), c.getIssuerX500Principal());
			// certValid gives 0 for a certificate that verifies under the CA certificate.
			assertEquals(0, CipherUtil.certValid(c, server.getCaCert()));
		}
		// A null userKey skips the check of the key in CERT.
		if (userKey != null)
			assertEquals(userKey, Base64.encode(cert.getPublicKey().getEncoded()));
		assertKeyOf(enc, encPriv);
	}

	public static void assertKeyOf(X509Certificate c, byte[] priv) throws Exception {
		assertEquals(64, priv.length);
		// The key is 64 bytes: 32 zero bytes, then d. It is proved by signing an SM3 hash with d
		// and verifying it with the certificate's public key.
		assertTrue(Arrays.equals(new byte[32], Arrays.copyOf(priv, 32)));
		byte[] e = CipherUtil.hash("SM3", "to be signed".getBytes());
		byte[] sig = SM2Impl.signHash(e, Arrays.copyOfRange(priv, 32, 64));
		assertTrue("the private key is the key of " + c.getSubjectX500Principal(),
				SM2Impl.verifyHash(e, sig, CipherUtil.sm2PublicKeyToByte(c.getPublicKey())));
	}

	/** Opens the ENCPRIVATEKEY envelope of downCert_2 with the user's SOFT private key. */
	public static byte[] openEnvelope(String envelope, String user) throws Exception {
		ASN1Sequence env = (ASN1Sequence) new ASN1InputStream(Base64.decode(envelope)).readObject();
		// Element 1 of the envelope is the SM2-encrypted session key; element 3 is a bit string
		// with the SM4-encrypted private key.
		byte[] session = SoftCryptoAndStore.asymDec(env.getObjectAt(1).getDERObject().getEncoded(), label(user), "SM2",
				PWD.toCharArray());
		return SoftCryptoAndStore.symDec("SM4", session, null, ((DERBitString) env.getObjectAt(3)).getBytes());
	}
}
