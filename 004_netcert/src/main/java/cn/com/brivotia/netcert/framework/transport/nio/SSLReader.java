/*
 * Selector loop for SSL server connections. It reads encrypted bytes into a netIn buffer kept on
 * each key, decrypts them with the channel's engine from the parent's engines map, and passes the
 * plaintext to the Receiver in the parent's socketRec map, creating that Receiver on first data. A
 * Receiver with a complete request is handed the channel's engine, so its reply is encrypted, and
 * is submitted to the thread pool. stop closes the selector, which ends the loop.
 */
package cn.com.brivotia.netcert.framework.transport.nio;

import cn.com.brivotia.netcert.framework.log.FileLogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.Status;

class SSLReader implements Runnable {
	private FileLogger log = FileLogger.getLogger(getClass());

	private Selector selector;
	private NioSSLServer parent;
	/**
	 * appIn is shared by all channels and sized from the first engine seen; each channel keeps its
	 * own netIn on its key, so a partial record waits there for the rest.
	 */
	private ByteBuffer appIn = null;

	SSLReader(NioSSLServer parent) throws Exception {
		this.parent = parent;
		selector = Selector.open();
		new Thread(this).start();
	}

	void regist(SocketChannel sc) throws Exception {
		sc.configureBlocking(false);
		sc.register(selector, SelectionKey.OP_READ);
	}

	/**
	 * netLeft must be in read mode; bytes already read during the handshake are decrypted first,
	 * because no further readiness event will report them.
	 */
	void regist(SocketChannel sc, SSLEngine engine, ByteBuffer netLeft, ByteBuffer appLeft) throws Exception {
		_read(sc, engine, netLeft, appLeft);
		regist(sc);
	}

	void stop() throws IOException {
		selector.close();
	}

	/**
	 * Loops until netBuffer is empty. OK passes decrypted bytes on, CLOSED cancels the key and
	 * closes, and BUFFER_UNDERFLOW reads more, returning when the socket has nothing now.
	 * tmplAppIn must be in write mode.
	 */
	private void _read(SocketChannel sc, SSLEngine engine, ByteBuffer netBuffer, ByteBuffer tmplAppIn) throws Exception {
		for (;;) {
			SSLEngineResult unwrapResult = engine.unwrap(netBuffer, tmplAppIn);
			if (unwrapResult.getStatus() == Status.OK) {
				parent.clients.put(sc, System.currentTimeMillis()); // 记录
				tmplAppIn.flip();
				Receiver r1;
				if (parent.socketRec.containsKey(sc)) { // 查找或初始化Receiver
					r1 = parent.socketRec.get(sc);
				} else {
					r1 = (Receiver) parent.procClz.newInstance();
					r1.sc = sc;
					r1.setBusinessHandler(parent.bh);
					parent.socketRec.put(sc, r1); // 该对象可以在读、写线程中共享了
				}

				byte[] stRead = new byte[tmplAppIn.limit()];
				tmplAppIn.get(stRead);
				// After get the buffer holds nothing, and compact puts it back in write mode for
				// the next unwrap.
				tmplAppIn.compact();
				r1.read(stRead);
				if (r1.isReceiveDone()) {
					r1.sslEngine = parent.engines.get(sc);
					parent.threadPool.submit(r1);
				}
			} else if (unwrapResult.getStatus() == Status.CLOSED) {
				sc.keyFor(selector).cancel();
				parent.doSSLClose(sc);
			} else if (unwrapResult.getStatus() == Status.BUFFER_UNDERFLOW) {
				// The partial record moves to the front so the read appends the rest. If no bytes
				// arrive, the buffer is flipped back to read mode with that record kept, and the
				// method returns.
				netBuffer.compact();
				int count = -1;
				try {
					count = sc.read(netBuffer);
					if (count == -1) {
						_closeChannel(sc);
						return;
					}
				} catch (IOException e) {
					_closeChannel(sc);
					return;
				}
				netBuffer.flip();
				if (count == 0) {
					return;
				}
			}
			if (netBuffer.remaining() <= 0) {
				break;
			}
		}
	}

	public void run() {
		for (;;) {
			try {
				if (selector.select(1) > 0) { // 有连接数据到达
					Set<SelectionKey> r = selector.selectedKeys(); // 获取选择器的选中SelectionKey
					for (Iterator<SelectionKey> it = r.iterator(); it.hasNext();) {
						SelectionKey sk = (SelectionKey) it.next();
						it.remove();
						if (sk.isReadable()) { // 判断该SelectionKey是否为可读状态
							SocketChannel sc = (SocketChannel) sk.channel();
							SSLEngine engine = parent.engines.get(sc);
							ByteBuffer netIn = (ByteBuffer) sk.attachment();
							if (netIn == null) {
								netIn = ByteBuffer.allocateDirect(engine.getSession().getPacketBufferSize());
								sk.attach(netIn);
							}
							if (appIn == null) {
								appIn = ByteBuffer.allocateDirect(engine.getSession().getApplicationBufferSize());
							} else {
								appIn.clear(); // clear应用数据缓冲区
							}
							int rdCount = -1;
							try {
								rdCount = sc.read(netIn);
								if (rdCount == -1) {
									_closeChannel(sc);
								}
								netIn.flip();
								_read(sc, engine, netIn, appIn);
								netIn.compact(); // 缓冲区还有数据，切换到写模式，并将后续到达的数据追加到先前可能存在的数据之后
							} catch (IOException e) {
								_closeChannel(sc);
							}
						}
					}
				}
			} catch (ClosedSelectorException close) {
				return;
			} catch (Throwable e) {
				log.errlog("Exception when read data", e);
			}
		}
	}

	private void _closeChannel(SocketChannel sc) {
		try {
			parent.doSSLClose(sc);
		} catch (Throwable t) {
			log.errlog("Error when ssl close", t);
		}
	}
}
