/*
 * Runs one background thread that polls a selector every millisecond for client sockets added
 * through regist. It reads each arrival into a reused 4096-byte buffer and passes a copy to the
 * Receiver attached to that key. It creates that Receiver from the parent's procClz on the first
 * data and submits it to the parent's thread pool once it reports a complete request. The parent's
 * clients map holds each channel's last read time, and stop ends the loop by closing the selector.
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

class Reader implements Runnable {
	private FileLogger log = FileLogger.getLogger(getClass());

	private NioServer parent;
	private Selector selector; 

	Reader(NioServer parent) throws Exception {
		this.parent = parent;
		selector = Selector.open(); // 打开选择器
		// The thread starts only after the selector is assigned, because run uses it at once.
		new Thread(this).start(); // 以读取模块启动线程，不断地对打开的Socket集进行轮询，判断是否有数据到达
	}

	void stop() throws Exception {
		selector.close();
	}

	void regist(SocketChannel sc) throws Exception {
		sc.configureBlocking(false);
		sc.register(selector, SelectionKey.OP_READ);
	}

	private void disconnect(SelectionKey sk) {
		try {
			parent.clients.remove(sk.channel()); // 删除客户端连接时间记录项
			sk.channel().close(); // 关闭连接
		} catch (IOException e) {
			log.errlog("Exception when disconnect", e);
		}
	}

	public void run() {
		ByteBuffer buf = ByteBuffer.allocateDirect(4096);
		for (;;) {
			try {
				if (selector.select(1) > 0) { // 有连接数据到达
					Set<SelectionKey> r = selector.selectedKeys(); // 获取选择器的选中SelectionKey
					for (Iterator<SelectionKey> it = r.iterator(); it.hasNext();) {
						SelectionKey sk = (SelectionKey) it.next();
						// The selector never empties its selected set itself, so without this
						// removal the key would be handled again.
						it.remove();
						if (sk.isReadable()) { // 判断该SelectionKey是否为可读状态
							buf.clear(); // 清空缓冲，重置position、limit、mark
							SocketChannel c = (SocketChannel) sk.channel();
							int rdCount = -1;
							try {
								rdCount = c.read(buf); // 读取数据块
								if (rdCount == -1) { // 对方已关闭连接
									disconnect(sk);
									continue;
								}
							} catch (IOException e) {
								disconnect(sk);
								continue;
							}
							// 更新客户端最近连接的时间
							parent.clients.put(c, System.currentTimeMillis());
							Receiver r1 = (Receiver) sk.attachment();
							if (r1 == null) {
								r1 = (Receiver) parent.procClz.newInstance();
								r1.sc = c;
								r1.setBusinessHandler(parent.bh);
								sk.attach(r1);
							}
							buf.flip();
							// After flip the limit equals the bytes just read, so for a 300-byte
							// arrival only 300 of the 4096 bytes are copied.
							byte[] ba = new byte[buf.limit()];
							buf.get(ba); // buffer到byte[]
							r1.read(ba);
							if (r1.isReceiveDone()) {
								parent.threadPool.submit(r1);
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
}
