/*
 * Accept loop for unencrypted connections. It binds a ServerSocket to the configured IP and port,
 * with getBandWith as the backlog, and accepts clients until stop closes the socket. Each accepted
 * socket passes the optional HealthChecker, gets a read timeout, and is wrapped in a PlainTrans. A
 * ReaderThread then serves it on the shared ReceiverFactory.readerPool, so the accept thread never
 * reads a request itself.
 */
package cn.com.brivotia.netcert.framework.transport.impl;

import cn.com.brivotia.netcert.framework.Listener;
import cn.com.brivotia.netcert.framework.log.FileLogger;
import cn.com.brivotia.netcert.framework.transport.ReaderThread;
import cn.com.brivotia.netcert.framework.transport.Receiver;
import cn.com.brivotia.netcert.framework.transport.ReceiverFactory;
import cn.com.brivotia.netcert.framework.transport.chanel.ChannelConf;
import cn.com.brivotia.netcert.framework.transport.chanel.ChannelSecure;
import cn.com.brivotia.netcert.framework.transport.chanel.HealthChecker;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * 明文接收工作类
 *
 */
public class PlainReciver implements Receiver {
	
	private static final FileLogger logger = FileLogger.getLogger(PlainReciver.class);
	private ServerSocket ss;
	/**
	 * Read timeout in seconds, applied to each accepted client socket.
	 */
	private int timeout;
	private Listener bossListener;
	private HealthChecker hc;
	
	public PlainReciver(Listener bossListener, ChannelSecure channelSecure, ChannelConf channelConf) throws Exception{
		ss = new ServerSocket(channelConf.getTransPort(),
				channelConf.getBandWith(),
				InetAddress.getByName(channelConf.getTransIp()));
		this.timeout = channelConf.getTimeout();
		this.hc = channelConf.getHealthChecker();
		this.bossListener=bossListener;
	}
	
	/**
	 * Closing the server socket makes the blocked accept throw, and run exits once it sees
	 * isClosed.
	 */
	public void stop() {
		try {
			ss.close();
		} catch (Exception e) {}
	}

	public void run() {
		while(true){
			try{
				Socket client = ss.accept();
				if(hc!=null){
					// Rejected addresses are closed at once, with no HTTP reply.
					if(hc.shouldIgnore(client.getRemoteSocketAddress())){
						client.close();
						continue;
					}
				}
				
				// Seconds become milliseconds, so 30 becomes 30000; zero lets reads block without
				// limit.
				client.setSoTimeout(timeout*1000);
				
				PlainTrans plainTrans = new PlainTrans(client);
				
				//放上线程池
				ReaderThread reader = new ReaderThread(bossListener, plainTrans);
				ReceiverFactory.readerPool.submit(reader);
				
			} catch (SocketException e) {
				// A closed server socket ends the loop; any other SocketException is
				// dropped and the loop keeps accepting.
				if(ss.isClosed()){
					break;
				}
				continue;
			}catch (Throwable e) {
				logger.errlog("socket error:", e);
				continue;
			}
		}
	}
}
