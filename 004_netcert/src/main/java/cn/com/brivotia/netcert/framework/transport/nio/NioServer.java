/*
 * Plain TCP form of the same accept loop, with no TLS: it accepts on a non-blocking server
 * channel, drops blacklisted peers, records the accept time in clients and registers each channel
 * with one of a fixed set of Reader instances. An idle checker closes channels whose accept time
 * is older than maxIdel seconds. start() must run before the accept thread exists, and stop()
 * closes the selector to end it.
 */
package cn.com.brivotia.netcert.framework.transport.nio;

import cn.com.brivotia.netcert.framework.log.FileLogger;
import cn.com.brivotia.netcert.framework.transport.chanel.HealthChecker;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class NioServer implements Runnable {
	private FileLogger log = FileLogger.getLogger(getClass());

	private java.nio.channels.Selector selector;
	private java.nio.channels.ServerSocketChannel ssc;

	private ScheduledExecutorService checkTh = Executors.newSingleThreadScheduledExecutor();

	private InetSocketAddress listenAddr;
	private HealthChecker blackList;
	ExecutorService threadPool = Executors.newCachedThreadPool();
	Class procClz;
	BusinessHandler bh;

	private int maxIdel = 300;

	Map<SocketChannel, Long> clients = new ConcurrentHashMap<SocketChannel, Long>();

	private int readerLen = 2;
	private Reader[] readers;

	public NioServer(InetSocketAddress listenAddr, int backlog, Class procClz, BusinessHandler bh) throws Exception {
		this.listenAddr = listenAddr;
		this.procClz = procClz;
		this.bh = bh;
		this.selector = java.nio.channels.Selector.open();
		this.ssc = java.nio.channels.ServerSocketChannel.open();
		this.ssc.socket().bind(this.listenAddr, backlog);
		this.ssc.configureBlocking(false);
		// 16 == SelectionKey.OP_ACCEPT
		this.ssc.register(this.selector, 16);
	}

	public NioServer(InetSocketAddress listenAddr, int backlog, Class procClz, BusinessHandler bh, int readerLen)
			throws Exception {
		this(listenAddr, backlog, procClz, bh);
		if (readerLen > 0) {
			this.readerLen = readerLen;
		}
	}

	/**
	 * If any Reader constructor fails, the readers already built are stopped and the exception is
	 * rethrown before the accept thread starts.
	 */
	public void start() throws Exception {
		this.readers = new Reader[readerLen];
		int i = 0;
		try {
			for (; i < readerLen; i++) {
				readers[i] = new Reader(this);
			}
		} catch (Exception e) {
			for (Reader r : readers) {
				if (r != null) {
					r.stop();
				}
			}
			throw e;
		}
		new Thread(this).start();
	}

	public int connectionCount() {
		return clients.size();
	}

	public void run() {
		if (maxIdel > 0) {
			Runnable idleChecker = new Runnable() {
				public void run() {
					Iterator<Map.Entry<SocketChannel, Long>> it = clients.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<SocketChannel, Long> entry = it.next();
						// With maxIdel 300, an entry more than 300000 ms after its accept time is
						// closed and removed here directly, first checked 10 s after run() starts.
						if (System.currentTimeMillis() - entry.getValue() > maxIdel * 1000) {
							SocketChannel key = (SocketChannel) entry.getKey();
							try {
								key.close();
							} catch (IOException ioe) {
							}
							clients.remove(entry.getKey());
						}
					}
				}
			};
			checkTh.scheduleAtFixedRate(idleChecker, 10, maxIdel, TimeUnit.SECONDS);
		}

		while (true) {
			try {
				// Blocks until a key is ready or the selector is closed.
				int selectNum = selector.select();
				if (selectNum > 0) {
					Iterator<SelectionKey> it = selector.selectedKeys().iterator();
					while (it.hasNext()) {
						SelectionKey key = it.next();
						it.remove();
						if ((key.isValid()) && (key.isAcceptable())) {
							SocketChannel sc = ((ServerSocketChannel) key.channel()).accept();

							if (blackList != null && blackList.shouldIgnore(sc.socket().getRemoteSocketAddress())) {
								sc.socket().setSoLinger(true, 0);
								sc.close();
								continue;
							}

							clients.put(sc, System.currentTimeMillis());
							// Same choice as the TLS server: the size after adding this channel,
							// modulo readerLen, so with 2 readers the first client goes to
							// readers[1].
							readers[clients.size() % readerLen].regist(sc);
						}
					}
				}
			} catch (ClosedSelectorException cse) {
				return;
			} catch (Throwable e) {
				log.errlog("Exception when accept connection", e);
			}
		}
	}

	/**
	 * Unlike the TLS server, the clients map is not cleared here.
	 */
	public void stop() throws Exception {
		if (this.ssc != null && this.ssc.isOpen()) {
			this.ssc.close();
		}
		this.selector.close();
		this.threadPool.shutdown();
		this.checkTh.shutdown();
		for (Reader r : readers) {
			r.stop();
		}
	}

	public int getMaxIdel() {
		return maxIdel;
	}

	public void setMaxIdel(int maxIdel) {
		if (maxIdel >= 0) {
			this.maxIdel = maxIdel;
		}
	}

	public void setBlackList(HealthChecker blackList) {
		this.blackList = blackList;
	}
}
