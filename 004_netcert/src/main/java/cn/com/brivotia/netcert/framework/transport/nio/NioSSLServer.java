/*
 * Accepts TCP connections on a non-blocking server channel, runs a TLS handshake on each one with
 * either a JSSE context (ALG "RSA") or an SSLContextImpl (any other ALG), then hands the connected
 * channel to one of a fixed array of SSLReader instances. Construction binds the port and builds
 * the context, setters adjust handshake options, and start() must run before the accept thread
 * exists. The maps clients, engines and socketRec are shared by channel between the accept loop,
 * the idle checker and doSSLClose, which removes a channel from all three. Handshakes run on the
 * accept thread, one connection at a time.
 */
package cn.com.brivotia.netcert.framework.transport.nio;

import cn.com.brivotia.gm.tls.SSLContextImpl;
import cn.com.brivotia.netcert.framework.log.FileLogger;
import cn.com.brivotia.netcert.framework.transport.chanel.ChannelSecure;
import cn.com.brivotia.netcert.framework.transport.chanel.HealthChecker;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

public class NioSSLServer implements Runnable {
	private final FileLogger log = FileLogger.getLogger(getClass());

	private java.nio.channels.Selector selector;
	private java.nio.channels.ServerSocketChannel ssc;

	/**
	 * Runs only the idle checker scheduled in run(), and is shut down by stop().
	 */
	private ScheduledExecutorService checkTh = Executors.newSingleThreadScheduledExecutor();

	private InetSocketAddress listenAddr;
	private HealthChecker blackList;
	ExecutorService threadPool = Executors.newCachedThreadPool();
	Class procClz;
	BusinessHandler bh;
	private String alg;
	private SSLContext rsaCtx;
	private SSLContextImpl gmCtx;

	/**
	 * Holds the state of the last handshake only: it is reset at every accept and set by doUnwrap
	 * when bytes are still buffered after the handshake completes.
	 */
	private boolean hasAppDataWhenHSFinish = false;

	private boolean clientAuth = false;
	private String[] protocol = null;
	private String[] cipherSuite = null;

	/**
	 * Idle limit in seconds, also used as the idle check period; 0 means no idle checker is
	 * scheduled.
	 */
	private int maxIdel = 300;

	/**
	 * Maps each handshaken channel to its accept time in milliseconds; its size also picks the
	 * reader and gives connectionCount.
	 */
	Map<SocketChannel, Long> clients = new ConcurrentHashMap<SocketChannel, Long>();
	/**
	 * Filled when a handshake reaches NOT_HANDSHAKING; doSSLClose needs the entry to drive the TLS
	 * close, and socketRec is only emptied in this class.
	 */
	Map<SocketChannel, SSLEngine> engines = new ConcurrentHashMap<SocketChannel, SSLEngine>();
	Map<SocketChannel, Receiver> socketRec = new ConcurrentHashMap<SocketChannel, Receiver>();

	private int readerLen = 2;
	private SSLReader[] readers;

	public NioSSLServer(InetSocketAddress listenAddr, int backlog, ChannelSecure secure, Class procClz,
			BusinessHandler bh) throws Exception {
		this.listenAddr = listenAddr;
		this.procClz = procClz;
		this.bh = bh;
		this.selector = java.nio.channels.Selector.open();
		this.ssc = java.nio.channels.ServerSocketChannel.open();
		this.ssc.socket().bind(this.listenAddr, backlog);
		this.ssc.configureBlocking(false);
		// 16 == SelectionKey.OP_ACCEPT
		this.ssc.register(this.selector, 16);

		// equalsIgnoreCase is false for a null ALG, so a missing value selects the SSLContextImpl
		// branch, and the accept loop makes the same check per connection.
		alg = secure.getConf("ALG");
		if ("RSA".equalsIgnoreCase(alg)) {
			rsaCtx = SSLContext.getInstance("TLS");
			TrustManagerFactory trustManagerFactory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// The trust store lives only in memory, with each configured certificate stored under
			// the alias "trust_" plus its index, for example trust_0 and trust_1 for two
			// certificates.
			KeyStore trustKeyStore = KeyStore.getInstance("JKS");
			trustKeyStore.load(null, null);
			X509Certificate[] ssl_TrustStore = secure.getSSL_TrustStore();
			for (int i = 0; i < ssl_TrustStore.length; i++) {
				trustKeyStore.setCertificateEntry("trust_" + i, ssl_TrustStore[i]);
			}
			trustManagerFactory.init(trustKeyStore);

			KeyManagerFactory keyManagerFactory = KeyManagerFactory
					.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// One password opens the JKS file named by SSL_ServerStore and also unlocks its
			// private key.
			KeyStore serverKeyStore = KeyStore.getInstance("JKS");
			serverKeyStore.load(new FileInputStream(secure.getConf("SSL_ServerStore")),
					secure.getConf("SSL_ServerStorePass").toCharArray());
			keyManagerFactory.init(serverKeyStore, secure.getConf("SSL_ServerStorePass").toCharArray());

			// A null SecureRandom makes the context use its default source.
			rsaCtx.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
		} else {
			// Builds a trust store from the same certificates as the RSA branch, plus two separate
			// key stores, sign and enc, each from its own config values and a certificate file
			// parsed by the "INFOSEC" provider.
			gmCtx = new SSLContextImpl();
			cn.com.brivotia.netcert.framework.crypto.impl.KeyStore trustStore = new cn.com.brivotia.netcert.framework.crypto.impl.KeyStore(
					secure.getSSL_TrustStore());
			gmCtx.setTrustStore(trustStore);

			String signHsm = secure.getConf("SPKM_SignKey_HSM");
			String signKey = secure.getConf("SPKM_SignKey");
			String signKeyPass = secure.getConf("SPKM_SignKeyPass");
			String signCertPath = secure.getConf("SPKM_SignCert");

			String encHsm = secure.getConf("SPKM_EncKey_HSM");
			String encKey = secure.getConf("SPKM_EncKey");
			String encKeyPass = secure.getConf("SPKM_EncKeyPass");
			String encCertPath = secure.getConf("SPKM_EncCert");

			CertificateFactory certFactory = CertificateFactory.getInstance("X.509", "INFOSEC");
			X509Certificate signCert = (X509Certificate) certFactory.generateCertificate(new FileInputStream(signCertPath));
			cn.com.brivotia.netcert.framework.crypto.impl.KeyStore signStore = new cn.com.brivotia.netcert.framework.crypto.impl.KeyStore(
					signHsm, signKey, signKeyPass.toCharArray(), signCert);

			X509Certificate encCert = (X509Certificate) certFactory.generateCertificate(new FileInputStream(encCertPath));
			cn.com.brivotia.netcert.framework.crypto.impl.KeyStore encStore = new cn.com.brivotia.netcert.framework.crypto.impl.KeyStore(
					encHsm, encKey, encKeyPass.toCharArray(), encCert);

			gmCtx.setSignStore(signStore);
			gmCtx.setEncStore(encStore);
		}
	}

	public NioSSLServer(InetSocketAddress listenAddr, int backlog, ChannelSecure secure, Class procClz,
			BusinessHandler bh, int readerLen) throws Exception {
		this(listenAddr, backlog, secure, procClz, bh);
		// A non-positive count keeps the default of 2 readers.
		if (readerLen > 0) {
			this.readerLen = readerLen;
		}
	}

	/**
	 * Readers are created before the accept thread starts because run() indexes into the readers
	 * array for every accepted channel.
	 */
	public void start() throws Exception {
		this.readers = new SSLReader[readerLen];
		for (int i = 0; i < readerLen; i++) {
			readers[i] = new SSLReader(this);
		}
		new Thread(this).start();
	}

	public int connectionCount() {
		return clients.size();
	}

	public void run() {
		// The first check runs after 10 s, then every maxIdel seconds; with maxIdel 300, a channel
		// whose accept time is more than 300000 ms old is closed through doSSLClose, which also
		// removes its entry.
		if (maxIdel > 0) {
			Runnable idleChecker = new Runnable() {
				public void run() {
					Iterator<Map.Entry<SocketChannel, Long>> it = clients.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<SocketChannel, Long> entry = it.next();
						if (System.currentTimeMillis() - entry.getValue() > maxIdel * 1000) {
							SocketChannel key = (SocketChannel) entry.getKey();
							try {
								doSSLClose(key);
							} catch (IOException e) {
							}
						}
					}
				}
			};
			checkTh.scheduleAtFixedRate(idleChecker, 10, maxIdel, TimeUnit.SECONDS);
		}

		while (true)
			try {
				// Waits at most 1 ms, so the loop polls instead of blocking.
				int selectNum = selector.select(1);
				if (selectNum > 0) {
					Iterator<SelectionKey> it = selector.selectedKeys().iterator();
					while (it.hasNext()) {
						SelectionKey key = it.next();
						it.remove();
						if (key.isAcceptable()) {
							// Cleared before each handshake so the reader choice below sees only
							// this connection's result.
							hasAppDataWhenHSFinish = false;
							SocketChannel sc = ((ServerSocketChannel) key.channel()).accept();

							// Linger 0 makes close() reset the connection at once instead of a
							// normal shutdown, and no engine or map entry is created.
							if (blackList != null && blackList.shouldIgnore(sc.socket().getRemoteSocketAddress())) {
								sc.socket().setSoLinger(true, 0);
								sc.close();
								continue;
							}

							SSLEngine engine;
							if ("RSA".equalsIgnoreCase(alg)) {
								engine = rsaCtx.createSSLEngine();
							} else {
								engine = gmCtx.createSSLEngine();
							}

							// Buffers are sized from the new engine's session; the zero-length
							// buffer is the application source for wraps that produce only
							// handshake records.
							int applicationBufferSize = engine.getSession().getApplicationBufferSize();
							int packetBufferSize = engine.getSession().getPacketBufferSize();
							ByteBuffer netIn = ByteBuffer.allocate(packetBufferSize);
							ByteBuffer netOut = ByteBuffer.allocate(packetBufferSize);
							ByteBuffer appIn = ByteBuffer.allocate(applicationBufferSize);
							ByteBuffer emptyBuffer = ByteBuffer.allocate(0);
							try {
								// Any handshake failure closes the channel and skips it, so it
								// never enters clients or engines.
								doHandShake(sc, engine, netIn, appIn, emptyBuffer, netOut);
							} catch (Exception e) {
								log.errlog("Exception when handshake", e);
								try {
									sc.close();
								} catch (Exception e1) {
								}
								continue;
							}
							clients.put(sc, System.currentTimeMillis());
							try {
								// application data read together with the last handshake record goes to the reader
								if (!hasAppDataWhenHSFinish) {
									// The index uses the size after this channel was added: with
									// readerLen 2, the third client makes size 3 and goes to
									// readers[1].
									readers[clients.size() % readerLen].regist(sc);
								} else {
									readers[clients.size() % readerLen].regist(sc, engine, netIn, appIn);
								}
							} catch (Exception e) {
								log.errlog("Exception when regist to Reader", e);
								try {
									doSSLClose(sc);
								} catch (Exception e1) {
								}
							}
						}
					}
				}
			} catch (ClosedSelectorException e) {
				// stop() closes the selector, which ends this thread here.
				return;
			} catch (Throwable e) {
				// Other errors are logged and the loop keeps accepting.
				log.errlog("Exception when accept connection", e);
			}
	}

	/**
	 * Sets server mode, client auth, protocols and cipher suites from the current fields, so
	 * setter changes apply only to later connections, then steps the engine by its status until
	 * NOT_HANDSHAKING. netIn and netOut are reused across steps and owned by this connection.
	 */
	private void doHandShake(SocketChannel socketChannel, SSLEngine engine, ByteBuffer netIn, ByteBuffer appIn,
			ByteBuffer emptyBuffer, ByteBuffer netOut) throws IOException {
		boolean handshakeDone = false;
		engine.setUseClientMode(false);
		engine.setNeedClientAuth(isClientAuth());
		if (protocol != null && protocol.length > 0) {
			engine.setEnabledProtocols(protocol);
		}
		if (cipherSuite != null && cipherSuite.length > 0) {
			engine.setEnabledCipherSuites(cipherSuite);
		}
		engine.beginHandshake();
		HandshakeStatus handshakeStatus = engine.getHandshakeStatus();
		while (!handshakeDone) {
			switch (handshakeStatus) {
			case NEED_TASK:
				handshakeStatus = doTask(engine);
				break;
			case NEED_UNWRAP:
				// The accepted channel is still in blocking mode here, so read waits for the
				// client's next record.
				if (socketChannel.read(netIn) < 0) {
					throw new SSLException("end of stream during handshake");
				}
				netIn.flip();
				handshakeStatus = doUnwrap(engine, netIn, appIn);
				break;
			case NEED_WRAP:
				handshakeStatus = doWrap(engine, emptyBuffer, netOut);
				// netOut was flipped by doWrap; clearing it after the write readies it for the
				// next wrap.
				socketChannel.write(netOut);
				netOut.clear();
				break;

			case NOT_HANDSHAKING:
				// The engine is stored only once the handshake is complete.
				engines.put(socketChannel, engine);
				handshakeDone = true;
				break;
			}
		}
	}

	/**
	 * Runs every delegated task on the calling thread until none remain, then returns the engine's
	 * new status.
	 */
	private HandshakeStatus doTask(SSLEngine engine) {
		Runnable runnable;
		while ((runnable = engine.getDelegatedTask()) != null) {
			runnable.run();
		}
		return engine.getHandshakeStatus();
	}

	/**
	 * Unwraps as long as the engine wants more input and bytes remain, since one read can hold
	 * several handshake records. On exit netIn is either cleared, or left flipped with the
	 * leftover bytes when the handshake has ended.
	 */
	private HandshakeStatus doUnwrap(SSLEngine engine, ByteBuffer netIn, ByteBuffer appOut) throws SSLException {
		HandshakeStatus handshakeStatus;
		do {
			SSLEngineResult result = engine.unwrap(netIn, appOut);
			// A record split across two reads is kept and completed by the next read;
			// BUFFER_OVERFLOW and CLOSED abort the handshake here.
			if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
				netIn.compact();
				return engine.getHandshakeStatus();
			}
			if (result.getStatus() != SSLEngineResult.Status.OK) {
				throw new SSLException("error when unwrap: " + result.getStatus());
			}
			handshakeStatus = doTask(engine);
		} while (handshakeStatus == HandshakeStatus.NEED_UNWRAP && netIn.remaining() > 0);

		// Leftover bytes after the handshake are application data; netIn keeps them in read mode
		// so they can be passed to the reader instead of being cleared.
		if (handshakeStatus == HandshakeStatus.NOT_HANDSHAKING && netIn.remaining() > 0) {
			hasAppDataWhenHSFinish = true;
		} else {
			netIn.clear();
		}

		return handshakeStatus;
	}

	/**
	 * Produces the next handshake record into netOut, runs any delegated tasks, and flips netOut
	 * so the caller can write it; appIn is the empty buffer and only handshake bytes come out.
	 */
	private HandshakeStatus doWrap(SSLEngine engine, ByteBuffer appIn, ByteBuffer netOut) throws SSLException {
		engine.wrap(appIn, netOut);
		HandshakeStatus handshakeStatus = doTask(engine);
		netOut.flip();
		return handshakeStatus;
	}

	/**
	 * Drives any handshake still in progress to NOT_HANDSHAKING with the same wrap, unwrap and
	 * task steps, then closes the channel. With no engine registered, only the map entries are
	 * removed, and an exception on the way skips those removals.
	 */
	void doSSLClose(SocketChannel socketChannel) throws IOException {
		SSLEngine engine = engines.get(socketChannel);
		if (engine != null) {
			boolean closeDone = true;
			int applicationBufferSize = engine.getSession().getApplicationBufferSize();
			int packetBufferSize = engine.getSession().getPacketBufferSize();
			ByteBuffer netIn = ByteBuffer.allocate(packetBufferSize);
			ByteBuffer netOut = ByteBuffer.allocate(packetBufferSize);
			ByteBuffer appIn = ByteBuffer.allocate(applicationBufferSize);
			ByteBuffer emptyBuffer = ByteBuffer.allocate(0);
			HandshakeStatus handshakeStatus = engine.getHandshakeStatus();
			// Blocking mode makes reads wait for the peer's records while the close loop runs.
			socketChannel.configureBlocking(true);
			while (closeDone) {
				switch (handshakeStatus) {
				case NEED_TASK:
					handshakeStatus = doTask(engine);
					break;
				case NEED_UNWRAP:
					if (socketChannel.read(netIn) < 0) {
						throw new SSLException("end of stream during close");
					}
					netIn.flip();
					handshakeStatus = doUnwrap(engine, netIn, appIn);
					break;
				case NEED_WRAP:
					handshakeStatus = doWrap(engine, emptyBuffer, netOut);
					socketChannel.write(netOut);
					netOut.clear();
					break;

				case NOT_HANDSHAKING:
					closeDone = false;
					socketChannel.close();
					break;
				}
			}
		}

		clients.remove(socketChannel);
		engines.remove(socketChannel);
		socketRec.remove(socketChannel);
	}

	/**
	 * Closing the selector ends the accept loop; readers must exist, which needs start() to have
	 * run, and all channel maps are then emptied.
	 */
	public void stop() throws Exception {
		if (this.ssc != null && this.ssc.isOpen()) {
			this.ssc.close();
		}
		this.selector.close();
		this.threadPool.shutdown();
		this.checkTh.shutdown();
		for (SSLReader r : readers) {
			r.stop();
		}
		clients.clear();
		engines.clear();
		socketRec.clear();
	}

	public int getMaxIdel() {
		return maxIdel;
	}

	/**
	 * Negative values are ignored; since run() reads this value once to schedule the checker,
	 * changes after start() do not alter the check period.
	 */
	public void setMaxIdel(int maxIdel) {
		if (maxIdel >= 0) {
			this.maxIdel = maxIdel;
		}
	}

	public boolean isClientAuth() {
		return clientAuth;
	}

	public void setClientAuth(boolean clientAuth) {
		this.clientAuth = clientAuth;
	}

	public String[] getProtocol() {
		return protocol;
	}

	public void setProtocol(String[] protocol) {
		this.protocol = protocol;
	}

	public String[] getCipherSuite() {
		return cipherSuite;
	}

	public void setCipherSuite(String[] cipherSuite) {
		this.cipherSuite = cipherSuite;
	}

	public void setBlackList(HealthChecker blackList) {
		this.blackList = blackList;
	}
}
