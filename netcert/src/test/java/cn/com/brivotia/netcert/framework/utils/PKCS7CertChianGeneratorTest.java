/*
 * Uses TestPki to build a two-certificate RSA chain: a self-signed CN=CA certificate and a user
 * certificate naming CN=CA as issuer. The chain is encoded with genP7CertChain and parsed back
 * with the JDK's X.509 CertificateFactory, once as a certificate collection and once as a PKCS7
 * CertPath. Both readings must return the two certificates byte for byte, in the order they were
 * passed in.
 */
package cn.com.brivotia.netcert.framework.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cn.com.brivotia.netcert.framework.crypto.TestPki;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PKCS7CertChianGeneratorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theChainParsesWithTheJdkCertificateFactoryInOrder() throws Exception {
		long now = System.currentTimeMillis();
		// Validity runs from a day before now to a day after, so both certificates are current
		// when parsed.
		Date from = new Date(now - TestPki.DAY), to = new Date(now + TestPki.DAY);
		// RSA keys: the JDK's factory knows no SM2 curve
		String ca = new File(tmp.getRoot(), "ca").getPath(), userKey = new File(tmp.getRoot(), "user").getPath();
		// Serials 1 and 10 keep the certificates distinct; both calls pass the same ca key path as
		// the issuer's.
		X509Certificate caCert = TestPki.cert("CN=CA", TestPki.key("RSA", ca), "CN=CA", ca, "RSA", BigInteger.ONE, from, to);
		X509Certificate user = TestPki.cert("CN=user", TestPki.key("RSA", userKey), "CN=CA", ca, "RSA", BigInteger.TEN, from, to);
		// Leaf first, then its issuer; the loop below expects this order after encoding and
		// parsing.
		X509Certificate[] chain = { user, caCert };

		byte[] p7 = new PKCS7CertChianGenerator().genP7CertChain(chain);
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		// generateCertificates reads every certificate in the PKCS#7 bytes; copying them to a list
		// allows indexed comparison.
		List<Certificate> got = new ArrayList<Certificate>(cf.generateCertificates(new ByteArrayInputStream(p7)));
		assertEquals(2, got.size());
		CertPath path = cf.generateCertPath(new ByteArrayInputStream(p7), "PKCS7");
		assertEquals(2, path.getCertificates().size());
		for (int i = 0; i < chain.length; i++) {
			assertArrayEquals(chain[i].getEncoded(), got.get(i).getEncoded());
			assertArrayEquals(chain[i].getEncoded(), path.getCertificates().get(i).getEncoded());
		}
	}
}
