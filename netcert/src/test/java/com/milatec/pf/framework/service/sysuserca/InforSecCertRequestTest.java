/*
 * Drives the plug-in's createCA, updateCA and deleteCA against a CA server running on a thread in
 * this JVM. The records are then read back through CertManager to check status, serial, reference
 * and authorisation codes and revocation reason. Class setup writes a PKCS#7 chain holding the TLS
 * certificate and gives the CA that same certificate, so the plug-in's key store, chain file and
 * the CA agree. Errors are expected on the "error" log4j logger, captured per test, and the size
 * of the CA's output shows whether a request was sent.
 */
package com.milatec.pf.framework.service.sysuserca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.brivotia.netcert.framework.FwPki;
import cn.com.brivotia.netcert.framework.crypto.TestPki;
import cn.com.brivotia.netcert.framework.utils.PKCS7CertChianGenerator;
import cn.com.brivotia.netcert.rads.CertManager;
import cn.com.brivotia.netcert.stubs.ca24.CA24Server;

import com.milatec.pf.util.XMLData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * InforSecCertRequest set up as the host does (mode 0, the RA's JKS key store and chain file)
 * against the 2.4 CA stand-in in-process. Its settings are applied once per JVM, so every plug-in
 * here is set up alike.
 */
public class InforSecCertRequestTest {
	private static CA24Server ca;
	/**
	 * Grows with each request the CA handles; comparing sizes shows whether a call reached it.
	 */
	private static final ByteArrayOutputStream caLog = new ByteArrayOutputStream();
	private static File chain;
	private final StringWriter logged = new StringWriter();
	private final WriterAppender appender = new WriterAppender(new SimpleLayout(), logged);

	@BeforeClass
	public static void start() throws Exception {
		FwPki.make();
		// A new temporary directory holds both the chain file and the CA's data, so no records
		// from earlier runs exist.
		File dir = Files.createTempDirectory("host24").toFile();
		chain = new File(dir, "ra.p7b");
		Files.write(chain.toPath(), new PKCS7CertChianGenerator().genP7CertChain(new Certificate[] { FwPki.rsaTls }));
		// The CA knows only the EE_SIGN template and the TLS certificate; the plug-in asks for
		// EE_SIGN and uses that certificate's key store, so the two must stay in step.
		ca = new CA24Server(new File(dir, "ca"), Arrays.asList("EE_SIGN"), Arrays.asList(FwPki.rsaTls), 0, null, null,
				new PrintStream(caLog, true));
		Thread t = new Thread(ca);
		// A daemon thread, so the CA cannot keep the JVM alive if shutDown is never reached.
		t.setDaemon(true);
		t.start();
	}

	@AfterClass
	public static void stop() {
		ca.shutDown();
	}

	@Before
	public void attach() {
		Logger.getLogger("error").addAppender(appender);
	}

	@After
	public void detach() {
		Logger.getLogger("error").removeAppender(appender);
	}

	/**
	 * Mode 0 with the JKS key store and the chain file written at class setup; the store and key
	 * passwords are both the shared test password.
	 */
	private static InforSecCertRequest plugin() {
		InforSecCertRequest p = new InforSecCertRequest();
		p.setServerIp("127.0.0.1");
		p.setServerPort(ca.getPort());
		p.setTemplate("EE_SIGN");
		p.setBaseDN("O=Host,C=CN");
		p.setLimitMonth(12);
		p.setMode(0);
		p.setRaKeystoreName(FwPki.rsaTlsJks.getPath());
		p.setStorePassword(FwPki.PASS);
		p.setKeyPassword(FwPki.PASS);
		p.setCertChainFile(chain.getPath());
		return p;
	}

	private static XMLData user(String... nameValues) {
		XMLData d = new XMLData();
		for (int i = 0; i < nameValues.length; i += 2)
			d.put(nameValues[i], nameValues[i + 1]);
		return d;
	}

	/**
	 * Exactly one record per DN and template is expected, so a duplicate or a missing record fails
	 * here.
	 */
	private static Properties record(String dn) throws Exception {
		Properties q = new Properties();
		q.setProperty("DN", dn);
		q.setProperty("TEMPLATE", "EE_SIGN");
		Properties[] found = CertManager.getInstance().SearchCert(q);
		assertEquals(1, found.length);
		return found[0];
	}

	@Test
	public void createUpdateAndDeleteChangeTheCARecord() throws Exception {
		// The code is given with spaces around it to show it is trimmed: the DN becomes cn=h1
		// followed by the base DN.
		Map r = plugin().createCA(user("user_code", " h1 ", "user_name", "Alice", "email", "alice@example.com"));
		assertEquals(UserCertBO.RESULT_OK, r.get(UserCertBO.RESULT_CODE));
		assertEquals("cn=h1,O=Host,C=CN", r.get(UserCertBO.CERT_DN));
		long notAfter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").parse((String) r.get(UserCertBO.CERT_NOTAFTER))
				.getTime();
		// A limit of 12 months is expected to give 360 days of validity (12 × 30), within one
		// minute of now.
		assertTrue(Math.abs(notAfter - System.currentTimeMillis() - 360 * TestPki.DAY) < 60000);
		Properties kept = record("cn=h1,O=Host,C=CN");
		// After create the record waits for download and holds the serial the call returned.
		assertEquals(CA24Server.WAITING, kept.getProperty("CERTSTATUS"));
		assertEquals(r.get(UserCertBO.CERT_SN), kept.getProperty("SN"));
		Properties q = new Properties();
		q.setProperty("DN", "cn=h1,O=Host,C=CN");
		q.setProperty("TEMPLATE", "EE_SIGN");
		assertEquals("alice@example.com", CertManager.getInstance().getCertAdditionalInfo(q).getProperty("USEREMAIL"));
		assertEquals(r.get(UserCertBO.CERT_REFNO), CertManager.getInstance().get2Code(q).getProperty("REFNO"));

		Map u = plugin().updateCA(user("user_code", "h1"));
		assertEquals(UserCertBO.RESULT_OK, u.get(UserCertBO.RESULT_CODE));
		// An update issues new codes: the reference number differs from the one create gave, no
		// serial comes back, and the new authorisation code is the one the CA stores.
		assertFalse(r.get(UserCertBO.CERT_REFNO).equals(u.get(UserCertBO.CERT_REFNO)));
		assertNull(u.get(UserCertBO.CERT_SN));
		assertEquals(u.get(UserCertBO.CERT_AUTHCODE), CertManager.getInstance().get2Code(q).getProperty("AUTHCODE"));

		assertEquals(UserCertBO.RESULT_OK, plugin().deleteCA(user("user_code", "h1")).get(UserCertBO.RESULT_CODE));
		kept = record("cn=h1,O=Host,C=CN");
		assertEquals(CA24Server.REVOKED, kept.getProperty("CERTSTATUS"));
		// Delete revokes rather than removes: the record stays, with revoked status and reason 9.
		assertEquals("9", kept.getProperty("REVOKEREASON"));
		assertEquals("", logged.toString());
	}

	@Test
	public void refusalsAndMissingCodeGiveTheErrorResult() throws Exception {
		assertEquals(UserCertBO.RESULT_OK, plugin().createCA(user("user_code", "h2")).get(UserCertBO.RESULT_CODE));
		assertEquals(UserCertBO.RESULT_ERROR, plugin().createCA(user("user_code", "h2")).get(UserCertBO.RESULT_CODE));
		// The second create for the same DN fails at the CA, and the logged message carries the
		// CA's reason after the fixed prefix.
		assertTrue(logged.toString(), logged.toString().contains("申请CA证书失败！错误原因：DN cn=h2,O=Host,C=CN"));
		// Update and delete for a code with no certificate also fail at the CA and log its
		// refusal.
		assertEquals(UserCertBO.RESULT_ERROR, plugin().updateCA(user("user_code", "h9")).get(UserCertBO.RESULT_CODE));
		assertTrue(logged.toString(), logged.toString().contains("变更CA证书失败！错误原因：no certificate"));
		assertEquals(UserCertBO.RESULT_ERROR, plugin().deleteCA(user("user_code", "h9")).get(UserCertBO.RESULT_CODE));
		assertTrue(logged.toString(), logged.toString().contains("作废CA证书失败！错误原因：no certificate"));

		int requests = caLog.size();
		assertEquals(UserCertBO.RESULT_ERROR, plugin().createCA(user("user_name", "x")).get(UserCertBO.RESULT_CODE));
		assertEquals(UserCertBO.RESULT_ERROR, plugin().updateCA(user("user_name", "x")).get(UserCertBO.RESULT_CODE));
		assertEquals(UserCertBO.RESULT_ERROR, plugin().deleteCA(user("user_name", "x")).get(UserCertBO.RESULT_CODE));
		// An unchanged CA log shows that each of the three calls rejects a record without
		// user_code before sending any request.
		assertEquals(requests, caLog.size());
	}
}
