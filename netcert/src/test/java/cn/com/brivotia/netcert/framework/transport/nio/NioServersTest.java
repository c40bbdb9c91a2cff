/*
 * Starts NioServer or NioSSLServer on a loopback port with either the HTTP or the raw request
 * receiver, then sends two requests through a pooled sender or a connection pool. The answers are
 * checked, and so is the shared seen list, which shows both requests came from one client address
 * and so over one reused connection. FwPki.make runs once before all tests, ahead of the FwPki
 * getters they call. stop closes client fields before stopping servers and skips any field left
 * null. The last test checks that a HealthChecker black list refuses one local address while
 * another is served.
 */
package cn.com.brivotia.netcert.framework.transport.nio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.brivotia.netcert.framework.FwPki;
import cn.com.brivotia.netcert.framework.transport.ITransport;
import cn.com.brivotia.netcert.framework.transport.TransportException;
import cn.com.brivotia.netcert.framework.transport.chanel.ChannelConf;
import cn.com.brivotia.netcert.framework.transport.chanel.ChannelSecure;
import cn.com.brivotia.netcert.framework.transport.chanel.HealthChecker;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * NioServer and NioSSLServer, answered by a BusinessHandler the test hands in, reached by the
 * pooled senders (HTTP receiver) and by their connection pools (raw receiver).
 */
public class NioServersTest {
	/**
	 * Each test fills only the fields it uses; stop releases whichever are non-null.
	 */
	private NioServer plain;
	private NioSSLServer ssl;
	private ITransport sender;
	private ConnectionPool pool;

	/** Where each request came from. */
	private final List<SocketAddress> seen = Collections.synchronizedList(new ArrayList<SocketAddress>());

	/** HTTP: answers "echo:" + body, padded with '.' to the length a "size" header asks for. */
	private final BusinessHandler http = new BusinessHandler() {
		public byte[] handle(SocketAddress from, Object request) {
			seen.add(from);
			HttpRequest r = (HttpRequest) request;
			StringBuilder b = new StringBuilder("echo:").append(new String(r.getBody()));
			// An empty size header counts as 0, so no padding is added. With size 40000 and body
			// "long", "echo:long" (9 characters) gets 39991 dots.
			int size = Integer.parseInt(r.getHeader("size").isEmpty() ? "0" : r.getHeader("size"));
			while (b.length() < size)
				b.append('.');
			return new HttpResponse(200, b.toString().getBytes()).encode();
		}
	};

	/** Raw: answers the bytes reversed, framed with the same 4-byte length. */
	private final BusinessHandler raw = new BusinessHandler() {
		public byte[] handle(SocketAddress from, Object request) {
			seen.add(from);
			byte[] in = (byte[]) request;
			byte[] out = new byte[4 + in.length];
			// Big-endian 4-byte length prefix, the framing rawCall reads with readInt; length 5
			// gives the bytes 0, 0, 0, 5.
			out[0] = (byte) (in.length >>> 24);
			out[1] = (byte) (in.length >>> 16);
			out[2] = (byte) (in.length >>> 8);
			out[3] = (byte) in.length;
			// Copies the payload back to front, so "hello" comes back as "olleh".
			for (int i = 0; i < in.length; i++)
				out[4 + i] = in[in.length - 1 - i];
			return out;
		}
	};

	/**
	 * The caller's choice of protocol for NioSSLServer with ALG=RSA. Under TLS 1.3 its accept-time
	 * handshake drops application data that arrives in the same read as the client's Finished.
	 */
	private static final String[] TLS12 = { "TLSv1.2" };

	@BeforeClass
	public static void pki() throws Exception {
		FwPki.make();
	}

	@After
	public void stop() throws Exception {
		if (sender != null)
			sender.close();
		if (pool != null)
			pool.close();
		if (plain != null)
			plain.stop();
		if (ssl != null)
			ssl.stop();
	}

	/**
	 * Loopback address with a port from FwPki.freePort, which the server binds when started.
	 */
	private InetSocketAddress listen() throws Exception {
		return new InetSocketAddress("127.0.0.1", FwPki.freePort());
	}

	/**
	 * Writes one length-prefixed message on a pooled socket and reads one length-prefixed reply.
	 * msg.length() counts characters, which matches the byte count for the single-byte text used
	 * here. ps.close() runs even when the read fails.
	 */
	private static byte[] rawCall(ConnectionPool cp, String msg) throws Exception {
		PooledSocket ps = cp.getConnection();
		try {
			Socket s = ps.getBackendSocket();
			DataOutputStream o = new DataOutputStream(s.getOutputStream());
			o.writeInt(msg.length());
			o.write(msg.getBytes());
			o.flush();
			DataInputStream in = new DataInputStream(s.getInputStream());
			// readInt gives the reply length, and readFully blocks until that many bytes have
			// arrived.
			byte[] b = new byte[in.readInt()];
			in.readFully(b);
			return b;
		} finally {
			ps.close();
		}
	}

	@Test
	public void nioServerAnswersPlainSenderPooledAndKeepsItsConnection() throws Exception {
		InetSocketAddress at = listen();
		plain = new NioServer(at, 50, DefaultHttpRequestReceiver.class, http);
		plain.start();
		sender = new PlainSenderPooled(FwPki.conf(at.getPort()), new ChannelSecure("plain_pool"));
		assertEquals("echo:first", new String(sender.sendAndReceive("first".getBytes())));
		// the second request goes over the same connection, after the /heartbeat check
		assertEquals("echo:second", new String(sender.sendAndReceive("second".getBytes())));
		// Two handled requests from the same client address, and one connection on the server: the
		// pooled sender reused its socket.
		assertEquals(2, seen.size());
		assertEquals(seen.get(0), seen.get(1));
		assertEquals(1, plain.connectionCount());
	}

	@Test
	public void nioServerWithRawReceiver() throws Exception {
		InetSocketAddress at = listen();
		plain = new NioServer(at, 50, DefaultRawRequestReceiver.class, raw);
		plain.start();
		pool = new ConnectionPool("127.0.0.1", at.getPort());
		pool.setMaxSize(2);
		pool.init();
		assertEquals("olleh", new String(rawCall(pool, "hello")));
		// reused after the raw heartbeat, which the receiver answers itself
		assertEquals("dlrow", new String(rawCall(pool, "world")));
		assertEquals(seen.get(0), seen.get(1));
	}

	@Test
	public void nioSslServerWithRsaAnswersSslSenderPooled() throws Exception {
		InetSocketAddress at = listen();
		ssl = new NioSSLServer(at, 50, FwPki.rsaServer("ssl_pool"), DefaultHttpRequestReceiver.class, http);
		// the server runs the handshake for TLS 1.2 (see rsaServerOnTls12)
		ssl.setProtocol(TLS12);
		ssl.start();
		sender = new SslSenderPooled(FwPki.conf(at.getPort()), FwPki.rsaClient("ssl_pool"));
		assertEquals("echo:first", new String(sender.sendAndReceive("first".getBytes())));
		assertEquals("echo:second", new String(sender.sendAndReceive("second".getBytes())));
		assertEquals(seen.get(0), seen.get(1));
	}

	@Test
	public void nioSslServerRepliesLongerThanOneTlsRecord() throws Exception {
		InetSocketAddress at = listen();
		ssl = new NioSSLServer(at, 50, FwPki.rsaServer("ssl_pool"), DefaultHttpRequestReceiver.class, http);
		// the server runs the handshake for TLS 1.2 (see rsaServerOnTls12)
		ssl.setProtocol(TLS12);
		ssl.start();
		pool = new SSLConnectionPool("127.0.0.1", at.getPort(), FwPki.rsaClient("ssl_pool"));
		pool.setMaxSize(0);
		pool.init();
		// Uses a pooled socket directly with HTTPHandler, so the test can set the size header
		// itself.
		PooledSocket ps = pool.getConnection();
		try {
			java.util.Properties h = new java.util.Properties();
			// 40000 bytes is more than the 16384-byte plaintext limit of one TLS record, so the
			// reply spans several records.
			h.setProperty("size", "40000");
			cn.com.brivotia.netcert.framework.transport.impl.HTTPHandler hh =
					new cn.com.brivotia.netcert.framework.transport.impl.HTTPHandler(ps.getBackendSocket());
			hh.post(null, h, "long".getBytes());
			byte[] reply = hh.readResponseData();
			assertEquals(40000, reply.length);
			assertTrue(new String(reply).startsWith("echo:long...."));
		} finally {
			ps.close();
		}
	}

	@Test
	public void nioSslServerInGmModeWithRawReceiver() throws Exception {
		InetSocketAddress at = listen();
		// Unlike the RSA tests, this one leaves the server's protocol unrestricted.
		ssl = new NioSSLServer(at, 50, FwPki.gmServer("ssl_pool"), DefaultRawRequestReceiver.class, raw);
		ssl.start();
		pool = new SSLConnectionPool("127.0.0.1", at.getPort(), FwPki.gmClient("ssl_pool"));
		pool.setMaxSize(0);
		pool.init();
		assertEquals("olleh", new String(rawCall(pool, "hello")));
		assertEquals("dlrow", new String(rawCall(pool, "world")));
		assertEquals(seen.get(0), seen.get(1));
	}

	@Test
	public void healthCheckerDropsOnlyTheBlackListedAddress() throws Exception {
		InetSocketAddress at = listen();
		plain = new NioServer(at, 50, DefaultHttpRequestReceiver.class, http);
		HealthChecker hc = new HealthChecker(HealthChecker.IgnoreType.IP);
		hc.addIgnoreIP("127.0.0.1");
		plain.setBlackList(hc);
		plain.start();
		sender = new PlainSenderPooled(FwPki.conf(at.getPort()), new ChannelSecure("plain_pool"));
		try {
			// The refusal surfaces as a TransportException, and the handler never runs, so seen
			// stays empty.
			sender.sendAndReceive("first".getBytes());
			fail("a black-listed address was served");
		} catch (TransportException e) {
			assertTrue(seen.isEmpty());
		}
		ChannelConf other = FwPki.conf(at.getPort());
		other.setLocalIp("127.0.0.2");
		ITransport s2 = new PlainSenderPooled(other, new ChannelSecure("plain_pool"));
		try {
			assertEquals("echo:second", new String(s2.sendAndReceive("second".getBytes())));
		} finally {
			s2.close();
		}
		// seen holds only the second request, and it came from 127.0.0.2.
		assertEquals(Arrays.asList("127.0.0.2"),
				Arrays.asList(((InetSocketAddress) seen.get(0)).getAddress().getHostAddress()));
	}
}
