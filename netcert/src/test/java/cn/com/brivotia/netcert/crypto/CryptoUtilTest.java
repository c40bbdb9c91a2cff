/*
 * Checks CryptoUtil's key, certificate and chain conversions against material built with the
 * INFOSEC provider, and runs CryptoUtil's main in a child JVM. The helpers rsa and cert make keys
 * and certificates, chain encodes certificates as a PKCS#7 cert path, and unsigned strips sign
 * bytes for the raw-component constructors. Wrong input must fail with CryptoException codes 16,
 * 17 or 23, or with a message about PKCS#7 signed-data.
 */
package cn.com.brivotia.netcert.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.brivotia.asn1.ASN1InputStream;
import cn.com.brivotia.asn1.ASN1Sequence;
import cn.com.brivotia.asn1.DEROctetString;
import cn.com.brivotia.asn1.pkcs.ContentInfo;
import cn.com.brivotia.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.brivotia.asn1.pkcs.RSAPrivateKeyStructure;
import cn.com.brivotia.asn1.x509.X509Name;
import cn.com.brivotia.jce.provider.InfosecProvider;
import cn.com.brivotia.x509.X509V3CertificateGenerator;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CryptoUtilTest {

	static {
		// Registers the provider once per JVM; the null check stops a second class from adding it
		// again.
		if (Security.getProvider("INFOSEC") == null)
			Security.addProvider(new InfosecProvider());
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static KeyPair rsa() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "INFOSEC");
		g.initialize(1024);
		return g.generateKeyPair();
	}

	/** An SHA1withRSA certificate for key, issued by issuer with issuerKey. */
	static X509Certificate cert(String subject, PublicKey key, String issuer, PrivateKey issuerKey) throws Exception {
		X509V3CertificateGenerator g = new X509V3CertificateGenerator();
		// nanoTime gives each certificate made in one run its own serial.
		g.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		g.setIssuerDN(new X509Name(issuer));
		g.setSubjectDN(new X509Name(subject));
		// Starting an hour back makes the certificate valid as soon as it is made.
		g.setNotBefore(new Date(System.currentTimeMillis() - 3600000L));
		// The L suffix makes the product a long: 365 times 86400000 is 31,536,000,000, which would
		// overflow an int.
		g.setNotAfter(new Date(System.currentTimeMillis() + 365 * 86400000L));
		g.setPublicKey(key);
		g.setSignatureAlgorithm("SHA1withRSA");
		return g.generate(issuerKey, "INFOSEC");
	}

	/** A certificates-only PKCS#7 of the RA certificate and its CA (the JDK's PKCS7 cert path encoding). */
	static byte[] chain(X509Certificate... certs) throws Exception {
		return CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(certs)).getEncoded("PKCS7");
	}

	@Test
	public void keyConversions() throws Exception {
		KeyPair kp = rsa();
		RSAPublicKey pub = (RSAPublicKey) kp.getPublic();
		RSAPrivateCrtKey pri = (RSAPrivateCrtKey) kp.getPrivate();

		byte[] p8 = CryptoUtil.getPrivateKeyInfo(pri);
		assertArrayEquals(pri.getEncoded(), CryptoUtil.getPrivateKey("RSA", p8).getEncoded());
		// getPrivateKey on a key object gives an RSAPrivateKey sequence, which is parsed here to
		// compare the private exponent.
		RSAPrivateKeyStructure p1 = new RSAPrivateKeyStructure(
				(ASN1Sequence) new ASN1InputStream(CryptoUtil.getPrivateKey(pri)).readObject());
		assertEquals(pri.getPrivateExponent(), p1.getPrivateExponent());

		byte[] pubP1 = CryptoUtil.getPublicKey(pub);
		assertEquals(pub, CryptoUtil.getPublicKey("RSA", pubP1));
		File f = tmp.newFile("ra.pub");
		Files.write(f.toPath(), pubP1);
		assertEquals(pub, CryptoUtil.getPublicKey(f.getPath()));
		// unsigned magnitudes: the modulus' top byte is 0x80 or above
		byte[] n = unsigned(pub.getModulus());
		// A 1024-bit modulus gives 129 bytes from toByteArray, a zero sign byte followed by 128
		// bytes, and unsigned passes on only the 128.
		assertTrue((n[0] & 0x80) != 0);
		assertEquals(pub, CryptoUtil.getPublicKey(n, unsigned(pub.getPublicExponent())));

		PrivateKey crt = CryptoUtil.getPrivateKey(n, unsigned(pub.getPublicExponent()),
				unsigned(pri.getPrivateExponent()), unsigned(pri.getPrimeP()), unsigned(pri.getPrimeQ()),
				unsigned(pri.getPrimeExponentP()), unsigned(pri.getPrimeExponentQ()), unsigned(pri.getCrtCoefficient()));
		assertArrayEquals(pri.getEncoded(), crt.getEncoded());

		try {
			// Swapped encodings are refused with their own codes: public bytes read as a private
			// key give 16, and private bytes read as a public key give 17.
			CryptoUtil.getPrivateKey("RSA", pubP1);
			fail();
		} catch (CryptoException e) {
			assertEquals(16, e.getCode());
		}
		try {
			CryptoUtil.getPublicKey("RSA", p8);
			fail();
		} catch (CryptoException e) {
			assertEquals(17, e.getCode());
		}
	}

	@Test
	public void certificatesAndChain() throws Exception {
		KeyPair ca = rsa(), ra = rsa();
		X509Certificate caCert = cert("CN=CA,O=Example,C=CN", ca.getPublic(), "CN=CA,O=Example,C=CN", ca.getPrivate());
		X509Certificate raCert = cert("CN=RA,O=Example,C=CN", ra.getPublic(), "CN=CA,O=Example,C=CN", ca.getPrivate());

		X509Certificate x = CryptoUtil.getX509Certificate(raCert.getEncoded());
		assertArrayEquals(raCert.getEncoded(), x.getEncoded());
		assertEquals(ra.getPublic(), x.getPublicKey());
		try {
			// A public key encoding is not a certificate, so parsing it gives code 23.
			CryptoUtil.getX509Certificate(ra.getPublic().getEncoded());
			fail();
		} catch (CryptoException e) {
			assertEquals(23, e.getCode());
		}

		Certificate[] chain = CryptoUtil.getCertChain(chain(raCert, caCert));
		assertEquals(2, chain.length);
		assertTrue(chain instanceof X509Certificate[]);
		// The order of the chain is not asserted, only that each entry is one of the two
		// certificates.
		for (Certificate c : chain)
			assertTrue(Arrays.equals(c.getEncoded(), raCert.getEncoded()) || Arrays.equals(c.getEncoded(), caCert.getEncoded()));
		// An empty cert path gives an empty array rather than an error.
		assertEquals(0, CryptoUtil.getCertChain(chain()).length);

		try {
			CryptoUtil.getCertChain(data());
			fail();
		} catch (CryptoException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Not a valid PKCS#7 signed-data object"));
		}
	}

	/** main reads C:\Program Files\CAServer\cert_old\certchainsample.p7b, here a file of that name in its working directory. */
	@Test
	public void mainReadsTheSampleChain() throws Exception {
		KeyPair ca = rsa();
		X509Certificate caCert = cert("CN=CA", ca.getPublic(), "CN=CA", ca.getPrivate());
		File dir = tmp.newFolder();
		// Where backslash is not a path separator, the whole string is a single file name inside
		// dir, which main then finds in its working directory.
		Files.write(new File(dir, "C:\\Program Files\\CAServer\\cert_old\\certchainsample.p7b").toPath(), chain(caCert));
		assertEquals("", runMain(dir));
		Files.write(new File(dir, "C:\\Program Files\\CAServer\\cert_old\\certchainsample.p7b").toPath(), data());
		String out = runMain(dir);
		// main prints the exception instead of exiting with an error, since runMain also asserts
		// exit status 0 here.
		assertTrue(out, out.contains("CryptoException: Not a valid PKCS#7 signed-data object"));
	}

	private static String runMain(File dir) throws Exception {
		// Starts the same java binary with this JVM's class path and with dir as the working
		// directory, merging stderr into the output that is read.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), CryptoUtil.class.getName()).directory(dir)
				.redirectErrorStream(true).start();
		String out = SoftHsmToken.read(p.getInputStream());
		assertEquals(0, p.waitFor());
		return out;
	}

	/** A PKCS#7 ContentInfo of type data. */
	private static byte[] data() throws Exception {
		return new ContentInfo(PKCSObjectIdentifiers.data, new DEROctetString(new byte[3])).getDEREncoded();
	}

	static byte[] unsigned(BigInteger b) {
		byte[] a = b.toByteArray();
		// Only a leading zero byte is dropped; zero itself encodes as one zero byte and so becomes
		// an empty array.
		return a[0] == 0 ? Arrays.copyOfRange(a, 1, a.length) : a;
	}
}
