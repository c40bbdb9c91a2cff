/*
 * Starts a Listener with an Echo ProcessorManager on a free port and sends it requests from a
 * Client over the plain, pooled and SSL channels, using RSA and GM transport keys. Echo builds
 * each reply from the request's entries, so a test can check both the data and the signature.
 * Reply signatures are verified against the certificate carried in the reply, with the CA verify
 * id. Further tests cover a client-signed request checked by Echo, unknown channel or protocol
 * names, and a business failure reported as HTTP 503.
 */
package cn.com.brivotia.netcert.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.brivotia.netcert.framework.crypto.HSM;
import cn.com.brivotia.netcert.framework.crypto.SM2Id;
import cn.com.brivotia.netcert.framework.protocol.ProtocolException;
import cn.com.brivotia.netcert.framework.transport.TransportException;
import cn.com.brivotia.netcert.framework.transport.chanel.ChannelSecure;
import cn.com.brivotia.netcert.framework.transport.chanel.ChannelSign;

import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.TreeSet;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Client.sendRequest to a Listener over each channel of trans.xml, the test playing the caller that
 * hands the Listener its ProcessorManager.
 */
public class ClientListenerTest {
	/**
	 * Set by serve so that stop shuts down the listener each test started; it stays null in tests
	 * that never call serve.
	 */
	private Listener listener;

	@BeforeClass
	public static void pki() throws Exception {
		FwPki.make();
	}

	@After
	public void stop() {
		if (listener != null) {
			listener.readyToStop();
			listener.stop();
		}
	}

	/**
	 * Answers from the request: each entry comes back upper-cased, and one item per entry gives its
	 * name and length. A request signed by the client is checked against the client certificate
	 * known by its ID; a FAIL entry makes the business fail.
	 */
	static class Echo implements ProcessorManager {
		X509Certificate clientCert;

		public Object dispatch(Object obj) {
			Request req = (Request) obj;
			// Any non-empty FAIL value throws, and the client sees this as a transport failure.
			if (req.getValue("FAIL").length() > 0)
				throw new IllegalStateException("business failed");
			Response resp = new Response(req);
			resp.setHeader("VERSION", "1.0");
			resp.setHeader("TYPE", req.getHeader("TYPE"));
			resp.setHeader("ERRORNUM", "0");
			Properties p = new Properties();
			// Sorting the names fixes the item order, so cn comes before note whatever order the
			// Properties hold.
			TreeSet<String> names = new TreeSet<String>(req.getReqData().stringPropertyNames());
			Properties[] items = new Properties[names.size()];
			int i = 0;
			for (String n : names) {
				p.setProperty(n, req.getValue(n).toUpperCase());
				items[i] = new Properties();
				items[i].setProperty("NAME", n);
				// LENGTH is taken from the original value: 5 for alice, and 22 for the note, which
				// is ten characters, a line break and eleven characters.
				items[i++].setProperty("LENGTH", String.valueOf(req.getValue(n).length()));
			}
			// Only requests with an ID header are checked: the ID must equal the certificate
			// serial in lower-case hex and the signature must verify with the CLIENT id, so
			// clientCert must be set.
			if (req.getHeader("ID").length() > 0) {
				try {
					boolean ok = clientCert.getSerialNumber().toString(16).equals(req.getHeader("ID"))
							&& HSM.getInst("").verify(req.getSignSource(), req.getSignature(),
									clientCert.getPublicKey(), req.getSignAlg(), SM2Id.getVerifyId("CLIENT"));
					p.setProperty("CLIENT_SIGNATURE", ok ? "valid" : "invalid");
				} catch (Exception e) {
					// dispatch declares no checked exception, so failures from verify are wrapped.
					throw new IllegalStateException(e);
				}
			}
			resp.setP(p);
			resp.setItemData(items);
			return resp;
		}
	}

	private Client serve(String channel, ChannelSecure server, ChannelSecure client, ChannelSign serverSign,
			ChannelSign clientSign, ProcessorManager pm) throws Exception {
		// One port serves both sides, and the listener is made before the client.
		int port = FwPki.freePort();
		listener = new Listener(channel, "XML", serverSign, server, FwPki.conf(port), pm);
		return new Client(channel, clientSign, client, "XML", FwPki.conf(port));
	}

	private static Request request(String type) {
		Request r = new Request(type);
		r.setHeader("VERSION", "1.0");
		r.setValue("cn", "alice");
		// a value holding line breaks, as a PEM text or an address does
		r.setValue("note", "first line\nsecond line");
		return r;
	}

	private static boolean verified(Response r) throws Exception {
		// Uses the public key of the certificate carried in the reply, with the CA verify id.
		return HSM.getInst("").verify(r.getSignSource(), r.getSignature(), r.getSignCert().getPublicKey(),
				r.getSignAlg(), SM2Id.getVerifyId("CA"));
	}

	/** Two requests over one channel; each reply is answered from its entries and its signature holds. */
	private void signedRoundTrips(Client c, String alg) throws Exception {
		// Two request types over one client check that the channel serves more than one request.
		for (String type : new String[] { "QUERY", "RENEW" }) {
			Response r = c.sendRequest(request(type));
			assertEquals(type, r.getHeader("TYPE"));
			assertEquals("ALICE", r.getP().getProperty("cn"));
			assertEquals("FIRST LINE\nSECOND LINE", r.getP().getProperty("note"));
			Properties[] items = r.getItemData();
			assertEquals(2, items.length);
			assertEquals("cn", items[0].getProperty("NAME"));
			assertEquals("5", items[0].getProperty("LENGTH"));
			assertEquals("note", items[1].getProperty("NAME"));
			assertEquals("22", items[1].getProperty("LENGTH"));
			assertEquals(alg, r.getSignAlg());
			assertTrue("signature of the " + type + " reply", verified(r));
		}
	}

	@Test
	public void plainRequestIsAnsweredFromItsEntriesAndItsSignatureChecked() throws Exception {
		Echo pm = new Echo();
		pm.clientCert = FwPki.sign;
		// Only the client signs here, so Echo checks the client's signature and the unsigned reply
		// has an empty sign algorithm.
		Client c = serve("plain", new ChannelSecure("plain"), new ChannelSecure("plain"), null, FwPki.sm2Sign(), pm);
		Response r = c.sendRequest(request("QUERY"));
		assertEquals("QUERY", r.getHeader("TYPE"));
		assertEquals("0", r.getHeader("ERRORNUM"));
		assertEquals("ALICE", r.getP().getProperty("cn"));
		assertEquals("valid", r.getP().getProperty("CLIENT_SIGNATURE"));
		assertEquals(2, r.getItemData().length);
		assertEquals("", r.getSignAlg());
	}

	@Test
	public void sm2SignedReplyPassesTheClientsCheckAndAChangedOneFails() throws Exception {
		Client c = serve("plain", new ChannelSecure("plain"), new ChannelSecure("plain"), FwPki.sm2Sign(), null,
				new Echo());
		signedRoundTrips(c, "SM3withSM2");

		Response r = c.sendRequest(request("QUERY"));
		assertTrue(verified(r));
		// Editing one letter of ALICE in the signed text afterwards must make the same signature
		// fail.
		String changed = new String(r.getSignSource(), "UTF-8").replace("ALICE", "ALICF");
		assertFalse(HSM.getInst("").verify(changed.getBytes("UTF-8"), r.getSignature(),
				r.getSignCert().getPublicKey(), r.getSignAlg(), SM2Id.getVerifyId("CA")));
	}

	@Test
	public void rsaSignedReplyOverPlainPool() throws Exception {
		signedRoundTrips(serve("plain_pool", new ChannelSecure("plain_pool"), new ChannelSecure("plain_pool"),
				FwPki.rsaSign(), null, new Echo()), "SHA256withRSA");
	}

	@Test
	public void sslWithRsa() throws Exception {
		// SSL with RSA keys on the channel, while the message itself is signed with SM2.
		signedRoundTrips(serve("ssl", FwPki.rsaServer("ssl"), FwPki.rsaClient("ssl"), FwPki.sm2Sign(), null,
				new Echo()), "SM3withSM2");
	}

	@Test
	public void sslPoolWithRsa() throws Exception {
		signedRoundTrips(serve("ssl_pool", FwPki.rsaServer("ssl_pool"), FwPki.rsaClient("ssl_pool"),
				FwPki.rsaSign(), null, new Echo()), "SHA256withRSA");
	}

	@Test
	public void sslInGmMode() throws Exception {
		signedRoundTrips(serve("ssl", FwPki.gmServer("ssl"), FwPki.gmClient("ssl"), FwPki.sm2Sign(), null,
				new Echo()), "SM3withSM2");
	}

	@Test
	public void unknownChannelAndProtocolAreRefused() throws Exception {
		try {
			// Port 1 is never reached, because the unknown channel is refused when the Client is
			// built.
			new Client("nosuch", null, new ChannelSecure("nosuch"), "XML", FwPki.conf(1));
			fail("unknown sender accepted");
		} catch (TransportException e) {
			assertTrue(e.getMessage().contains("nosuch"));
		}
		try {
			new Listener("nosuch", "XML", null, new ChannelSecure("nosuch"), FwPki.conf(FwPki.freePort()), new Echo());
			fail("unknown receiver accepted");
		} catch (TransportException e) {
			assertTrue(e.getMessage().contains("nosuch"));
		}
		try {
			// An unknown protocol is accepted when the Client is built and refused only at
			// sendRequest.
			new Client("plain", null, new ChannelSecure("plain"), "JSON", FwPki.conf(1)).sendRequest(request("QUERY"));
			fail("unknown protocol accepted");
		} catch (ProtocolException e) {
			assertTrue(e.getMessage().contains("JSON"));
		}
	}

	@Test
	public void failuresOnTheServerComeBackAsHttpStatus() throws Exception {
		Client c = serve("plain", new ChannelSecure("plain"), new ChannelSecure("plain"), null, null, new Echo());
		Request bad = request("QUERY");
		bad.setValue("FAIL", "yes");
		try {
			c.sendRequest(bad);
			fail("business exception not reported");
		} catch (TransportException e) {
			// The business exception reaches the client as an HTTP 503 status in the
			// TransportException message.
			assertTrue(e.getMessage(), e.getMessage().contains("HTTP/1.1 503"));
		}
		// the listener keeps serving after a failed request
		assertEquals("ALICE", c.sendRequest(request("QUERY")).getP().getProperty("cn"));
	}
}
