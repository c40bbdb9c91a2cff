/*
 * Runs the OCSP servlet from the 007_rads61 webapp in embedded Jetty on a free localhost port,
 * after writing the files it reads. Those files are a self-signed CA1, a CA2 issued by CA1, a
 * responder certificate issued by CA2, and a JKS holding the responder key. One OCSP request for
 * two serials under CA2 is posted. The reply must be signed by the responder key, carry three
 * certificates, and mark each serial revoked with the given reason and time, stamped with current
 * times. A body that is not an OCSP request must get HTTP 500.
 */
package cn.com.brivotia.netcert.rads61.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.brivotia.ocsp.BasicOCSPResp;
import cn.com.brivotia.ocsp.CertificateID;
import cn.com.brivotia.ocsp.OCSPReqGenerator;
import cn.com.brivotia.ocsp.OCSPResp;
import cn.com.brivotia.ocsp.OCSPRespStatus;
import cn.com.brivotia.ocsp.RevokedStatus;
import cn.com.brivotia.ocsp.SingleResp;
import cn.com.brivotia.x509.X509V3CertificateGenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

/**
 * The OCSP servlet deployed from 007's web.xml in Jetty, with its responder files (the fixed names
 * of Service) made in the working directory.
 */
public class ServiceTest {
	private static final String DIR = "D:\\WorkPlace\\demo\\cert\\";

	private static KeyPair rsa(int bits) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(bits);
		return kpg.generateKeyPair();
	}

	/**
	 * Valid from one hour ago to one hour ahead, so it is current while the test runs; the DER
	 * form is written under DIR with the file name given.
	 */
	private static X509Certificate cert(String subject, KeyPair key, String issuer, KeyPair issuerKey, long sn,
			String alg, String file) throws Exception {
		X509V3CertificateGenerator g = new X509V3CertificateGenerator();
		g.setSerialNumber(BigInteger.valueOf(sn));
		g.setIssuerDN(new X500Principal(issuer));
		g.setSubjectDN(new X500Principal(subject));
		g.setNotBefore(new Date(System.currentTimeMillis() - 3600000L));
		g.setNotAfter(new Date(System.currentTimeMillis() + 3600000L));
		g.setPublicKey(key.getPublic());
		g.setSignatureAlgorithm(alg);
		X509Certificate c = g.generate(issuerKey.getPrivate(), "SunRsaSign");
		Files.write(new File(DIR + file).toPath(), c.getEncoded());
		return c;
	}

	/**
	 * Returns the connection without reading it, so the caller chooses whether to check the status
	 * or read the body.
	 */
	private static HttpURLConnection post(int port, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/ocsp").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/ocsp-request");
		try (OutputStream o = c.getOutputStream()) {
			o.write(body);
		}
		return c;
	}

	@Test
	public void answersEverySerialRevokedSignedByTheResponder() throws Exception {
		KeyPair ca1 = rsa(2048), ca2 = rsa(2048), ocsp = rsa(1024);
		X509Certificate ca2Cert = cert("CN=CA2", ca2, "CN=CA1", ca1, 2, "SHA256withRSA", "CA2_DER_.cer");
		// Self-signed: issuer equals subject and it is signed with its own key.
		cert("CN=CA1", ca1, "CN=CA1", ca1, 1, "SHA256withRSA", "CA1_DER_.cer");
		X509Certificate ocspCert = cert("CN=OCSP", ocsp, "CN=CA2", ca2, 3, "SHA1withRSA", "ocsp.cer");
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(null, null);
		// The responder key is stored with its certificate as a one-element chain, under the same
		// password as the store.
		ks.setKeyEntry("ocsp", ocsp.getPrivate(), "12345678".toCharArray(), new Certificate[] { ocspCert });
		try (FileOutputStream o = new FileOutputStream(DIR + "ocsp.jks")) {
			ks.store(o, "12345678".toCharArray());
		}
		new File("D:/test").mkdirs();

		Server server = new Server();
		// No port is set, so Jetty binds a free one, read back later through getLocalPort.
		ServerConnector http = new ServerConnector(server);
		http.setHost("127.0.0.1");
		server.addConnector(http);
		// The webapp directory is resolved relative to the basedir system property.
		server.setHandler(new WebAppContext(System.getProperty("basedir") + "/../007_rads61/src/main/webapp", "/"));
		// Saved before start so the finally block can restore it whatever the servlet does to the
		// default.
		TimeZone tz = TimeZone.getDefault();
		server.start();
		try {
			OCSPReqGenerator gen = new OCSPReqGenerator();
			// Two serials, one small and one wider than a long's lower half, and neither issued
			// here; both must still be reported revoked.
			BigInteger[] serials = { BigInteger.valueOf(0x1001), new BigInteger("123456789abcdef", 16) };
			for (BigInteger sn : serials)
				gen.addRequest(new CertificateID(CertificateID.HASH_SHA1, ca2Cert, sn, "SUN"));
			HttpURLConnection c = post(http.getLocalPort(), gen.generate().getEncoded());
			assertEquals(200, c.getResponseCode());
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			try (InputStream in = c.getInputStream()) {
				for (int n; (n = in.read()) >= 0;)
					b.write(n);
			}

			OCSPResp resp = new OCSPResp(b.toByteArray());
			assertEquals(OCSPRespStatus.SUCCESSFUL, resp.getStatus());
			BasicOCSPResp basic = (BasicOCSPResp) resp.getResponseObject();
			assertTrue(basic.verify(ocspCert.getPublicKey(), "SunRsaSign"));
			// Three, the number of certificates this test writes.
			assertEquals(3, basic.getCerts("SUN").length);
			// Within ten minutes of now; a wrong zone offset of an hour or more would fail here.
			assertTrue(Math.abs(basic.getProducedAt().getTime() - System.currentTimeMillis()) < 600000);
			SingleResp[] single = basic.getResponses();
			assertEquals(serials.length, single.length);
			for (int i = 0; i < serials.length; i++) {
				// Single responses come back in the order the serials were requested.
				assertEquals(serials[i], single[i].getCertID().getSerialNumber());
				RevokedStatus r = (RevokedStatus) single[i].getCertStatus();
				assertEquals(8, r.getRevocationReason());
				assertEquals(1412043000000L, r.getRevocationTime().getTime()); // 2014-09-30 02:10:00 UTC
				// made now, in UTC, and with no next update already past
				assertTrue(Math.abs(single[i].getThisUpdate().getTime() - System.currentTimeMillis()) < 600000);
				// No nextUpdate, so the answer never carries a next-update time already in the
				// past.
				assertNull(single[i].getNextUpdate());
			}

			// The servlet answers a body it cannot parse with HTTP 500 rather than an OCSP error
			// response.
			assertEquals(500, post(http.getLocalPort(), "not a request".getBytes()).getResponseCode());
		} finally {
			server.stop();
			TimeZone.setDefault(tz); // Service sets Asia/Shanghai for the whole JVM
		}
	}
}
