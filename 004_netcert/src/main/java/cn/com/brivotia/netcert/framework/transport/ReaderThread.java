/*
 * Each run reads one request from the transport, pairs it with that transport, and offers it to
 * the owning listener's request queue. If the queue rejects it, the peer gets error 500 and the
 * connection is closed; if receiving fails, the peer gets 400.
 */
package cn.com.brivotia.netcert.framework.transport;

import cn.com.brivotia.netcert.framework.Listener;
import cn.com.brivotia.netcert.framework.log.FileLogger;

/**
 * 读取一次请求数据，并放入监听器的请求队列
 * 
 */
public class ReaderThread implements Runnable {

	private static final FileLogger logger = FileLogger.getLogger(ReaderThread.class);

	private ITransport tr;

	private Listener bossListener;

	public ReaderThread(Listener bossListener, ITransport tr) {
		this.bossListener = bossListener;
		this.tr = tr;
	}

	@Override
	public void run() {
		try {
			byte[] bs = tr.receive();

			ReceiveRslt rslt = new ReceiveRslt(tr, bs);
			// offer signals a full queue by returning false, and that case is handled here rather
			// than by waiting.
			if (!bossListener.getRequestQuene().offer(rslt)) {
				logger.errlog("Recieve Request Failed: Listener " + bossListener.getTransPort() + "'s request quene is Full.");
				tr.error("500");
				tr.close();
			}
		} catch (TransportException e) {
           
			// The error code goes out before close so it can still reach the peer on the open
			// connection.
			tr.error("400");
			tr.close();//关闭之前连接
			logger.errlog("can not accept request data",e);
		}
	}
}
