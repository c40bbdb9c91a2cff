/*
 * Checks the SysProperty channel options that SenderCreator honours, by driving NullOp over each
 * one against a CA61Server. The ssl and plain_pool channels each get their own listener port
 * through ca.listen and must carry a full requestAndDown. A socket that accepts but never answers
 * shows that maxConnection caps the requests in flight. Further tests cover caResponseCert, which
 * rejects replies signed by another CA, and the debug writer's log of every setting with the
 * password masked.
 */
package cn.com.brivotia.netcert.rads61.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.brivotia.netcert.framework.transport.TransportException;
import cn.com.brivotia.netcert.rads61.Ca61;
import cn.com.brivotia.netcert.rads61.NullOp;
import cn.com.brivotia.netcert.rads61.SysProperty;
import cn.com.brivotia.netcert.rads61.exception.RAException;
import cn.com.brivotia.netcert.rads61.resource.RAErrorNumRes;
import cn.com.brivotia.netcert.stubs.ca61.CA61Server;

import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The SenderCreator options, through NullOp (its caller), against the CA stand-in. */
public class SenderCreatorTest {
	private static Ca61 ca;

	@BeforeClass
	public static void start() throws Exception {
		ca = new Ca61();
	}

	@AfterClass
	public static void stop() {
		ca.server.stop();
	}

	/**
	 * Issues a new request each time, so the same subject can be reused across channels.
	 */
	private static void requestAndDown(NullOp op, String name) throws Exception {
		Properties rs = Ca61.request("CN=" + name);
		rs.setProperty("PUBLICKEY", Ca61.userKey(name));
		Properties r = op.requestAndDown(rs, null);
		ca.assertIssued(r, "CN=" + name, rs.getProperty("PUBLICKEY"),
				Ca61.openEnvelope(r.getProperty("ENCPRIVATEKEY"), name));
	}

	/** ssl (GM mode: the trust store is the SM2 CA certificate) and plain_pool with a connection limit. */
	@Test
	public void sslAndPlainPoolChannelsCarryTheRequests() throws Exception {
		// ca.listen opens a separate port whose server speaks this channel.
		SysProperty ssl = Ca61.anonymous(ca.listen("ssl"));
		ssl.setChanelEncryptName("SSL");
		// The CA certificate file acts as the trust store for the CA's SM2 server certificate.
		ssl.setSSL_TrustStore(ca.server.getCaCertFile().getPath());
		NullOp op = new NullOp(ssl);
		assertEquals("0", op.nullOp().getHeader("ERRORNUM"));
		requestAndDown(op, "judy");

		SysProperty pool = Ca61.anonymous(ca.listen("plain_pool"));
		pool.setChanelEncryptName("plain_pool");
		pool.setMaxConnection(2);
		op = new NullOp(pool);
		// Three calls in a row under a limit of two show that each finished call gives its
		// connection back.
		for (int i = 0; i < 3; i++)
			assertEquals("0", op.nullOp().getHeader("ERRORNUM"));
		requestAndDown(op, "judy");

		// Fails in the NullOp constructor, before any connection, so the port does not matter; the
		// lowercase name is still treated as SSL, since a trust store is demanded.
		SysProperty noTrust = Ca61.anonymous(ca.port);
		noTrust.setChanelEncryptName("ssl");
		try {
			new NullOp(noTrust);
			fail();
		} catch (RAException e) {
			assertEquals(RAErrorNumRes.SYSPROPERTY_CHANNELSECURE_SSL_TRUSTSTORE_NULL, e.getErrorNum());
		}
	}

	/**
	 * With maxConnection 1 a second request made while the first waits on a CA that does not answer
	 * fails at once: plain waits 500 ms for a permit, then CLIENT_BUSY; plain_pool has no connection
	 * to give.
	 */
	@Test
	public void maxConnectionLimitsRequestsInFlight() throws Exception {
		// Accepts connections but never reads or replies, so a request sent here hangs until its
		// socket is closed or it times out.
		final ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		// Keeps accepted sockets open so the first request keeps waiting; CopyOnWriteArrayList
		// because the acceptor thread adds while the test thread iterates.
		final List<Socket> held = new CopyOnWriteArrayList<Socket>();
		// Two counts, one for each channel tried below.
		final CountDownLatch accepted = new CountDownLatch(2);
		Thread acceptor = new Thread() {
			public void run() {
				try {
					// Ends when silent.close() in the finally makes accept throw; that exception
					// is expected and dropped.
					while (true) {
						held.add(silent.accept());
						accepted.countDown();
					}
				} catch (Exception e) {
				}
			}
		};
		acceptor.start();
		try {
			for (String channel : new String[] { "plain", "plain_pool" }) {
				SysProperty sp = Ca61.anonymous(silent.getLocalPort());
				sp.setChanelEncryptName(channel);
				sp.setMaxConnection(1);
				sp.setTransTimeout(5);
				final NullOp op = new NullOp(sp);
				// A one-element array lets the anonymous thread hand its exception back to the
				// test thread.
				final Exception[] first = new Exception[1];
				Thread t = new Thread() {
					public void run() {
						try {
							op.nullOp();
						} catch (Exception e) {
							first[0] = e;
						}
					}
				};
				// Waits until the acceptor has counted the first request's connection, so that
				// request surely holds the single permit or pooled connection before the second
				// call.
				long n = accepted.getCount();
				t.start();
				while (accepted.getCount() == n)
					Thread.sleep(10);
				try {
					op.nullOp();
					fail(channel + ": a second request went out");
				} catch (RAException e) {
					assertEquals("plain", channel);
					assertEquals(RAErrorNumRes.CLIENT_BUSY, e.getErrorNum());
				} catch (TransportException e) {
					assertEquals("plain_pool", channel);
					assertTrue(e.getMessage(), e.getMessage().contains("max limit reached"));
				}
				// Closing the held sockets makes the first request end with a TransportException,
				// checked after join.
				for (Socket s : held)
					s.close();
				t.join();
				assertTrue(String.valueOf(first[0]), first[0] instanceof TransportException);
			}
		} finally {
			silent.close();
		}
	}

	@Test
	public void caResponseCertAcceptsOnlyRepliesSignedByThatCertificate() throws Exception {
		SysProperty sp = Ca61.anonymous(ca.port);
		// Replies are verified against this certificate, so the CA's own certificate lets requests
		// through.
		sp.setCaResponseCert(ca.server.getCaCert());
		NullOp op = new NullOp(sp);
		assertEquals("0", op.nullOp().getHeader("ERRORNUM"));
		requestAndDown(op, "kim");

		// A certificate from a different CA must fail verification of the very first reply.
		sp.setCaResponseCert(new CA61Server(new File(Ca61.DIR, "otherca"), System.out).getCaCert());
		try {
			new NullOp(sp).nullOp();
			fail();
		} catch (RAException e) {
			assertEquals(RAErrorNumRes.VERIFY_CA_RESPONSE_CERT_ERROR, e.getErrorNum());
		}
	}

	@Test
	public void debugWriterLogsEverySettingButThePassword() throws Exception {
		StringWriter w = new StringWriter();
		// Signed settings, so keyIdx and pwd have values to log.
		SysProperty sp = ca.signed(ca.port);
		sp.setPwd("Secret-Pass-42");
		sp.setDebugWriter(w);
		NullOp op = new NullOp(sp);
		assertEquals("0", op.nullOp().getHeader("ERRORNUM"));
		String log = w.toString();
		// Every declared field must appear as its own "name:" line, so a new SysProperty field
		// must also be logged.
		for (Field f : SysProperty.class.getDeclaredFields())
			assertTrue(f.getName(), log.contains("\r\n" + f.getName() + ":"));
		assertTrue(log.contains("isAnonymous:true"));
		assertTrue(log.contains("transIP:127.0.0.1\r\n"));
		assertTrue(log.contains("transPort:" + ca.port + "\r\n"));
		assertTrue(log.contains("keyIdx:" + ca.operatorLabel + "\r\n"));
		// Masked as six asterisks, whatever the password's length.
		assertTrue(log.contains("pwd:******\r\n"));
		assertFalse(log.contains("Secret-Pass-42"));
		assertTrue(log.contains("ready to send request ==> Null"));
		assertTrue(log.contains("<== get response"));
		assertTrue(log.contains("end request"));
	}
}
