/*
 * Base for per-connection request handling: subclasses gather incoming chunks in read, signal a
 * full request with isReceiveDone, and build the reply in proc, which run calls on a pool thread
 * before writing the result to the channel. With an SSL engine set, the reply is cut into slices
 * no larger than the application buffer, and each slice is wrapped and written fully; without one
 * the plain bytes are written. A null reply sends nothing.
 */
package cn.com.brivotia.netcert.framework.transport.nio;

import cn.com.brivotia.netcert.framework.log.FileLogger;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLEngine;

/** 数据接受、数据处理逻辑接口 */
public abstract class Receiver implements Runnable {
	private FileLogger log = FileLogger.getLogger(getClass());
	SocketChannel sc;
	SSLEngine sslEngine = null;
	private ByteBuffer appOut, netOut;

	public abstract void read(byte[] stRead);

	public abstract boolean isReceiveDone();

	public abstract byte[] proc();

	public void run() {
		byte[] stWrite = proc();
		try {
			if (stWrite != null) {

				if (sslEngine != null) {
					if (appOut == null) {
						appOut = ByteBuffer.allocate(sslEngine.getSession().getApplicationBufferSize()); // 应用层原始数据，SSL加密前放在appOut
					} else {
						appOut.clear();
					}

					if (netOut == null) {
						netOut = ByteBuffer.allocate(sslEngine.getSession().getPacketBufferSize());
					} else {
						netOut.clear(); // netOut为加密的数据，数据会放在netOut
					}

					int iStart = 0;
					for (;;) {
						int len = stWrite.length - iStart;
						if (len == 0) {
							break;
						}
						appOut.clear();
						// With a 16384-byte application buffer, a 40000-byte reply goes out as
						// slices of 16384, 16384 and 7232 bytes.
						if (len > appOut.capacity()) {
							appOut.put(stWrite, iStart, appOut.capacity());
							iStart += appOut.capacity();
						} else {
							appOut.put(stWrite, iStart, stWrite.length - iStart);
							iStart = stWrite.length;
						}
						appOut.flip();

						// One wrap makes one record of at most 16384 bytes, so a slice may take
						// two; netOut is emptied before each.
						while (appOut.hasRemaining()) {
							netOut.clear();
							sslEngine.wrap(appOut, netOut);
							netOut.flip();
							while (netOut.hasRemaining()) {
								sc.write(netOut);
							}
						}
					}

				} else {
					ByteBuffer out = ByteBuffer.wrap(stWrite);
					while (out.hasRemaining()) {
						sc.write(out); // 数据发送
					}
				}
			}
		} catch (Throwable e) {
			log.errlog("Exception when write data", e);
		}
	}

	public abstract void setBusinessHandler(BusinessHandler bh);
}
