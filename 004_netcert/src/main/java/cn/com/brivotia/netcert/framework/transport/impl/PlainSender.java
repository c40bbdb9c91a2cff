/*
 * Client side of the plain channel. Each sendAndReceive opens a fresh TCP connection, posts the
 * message through HTTPHandler, reads back the response body and closes the socket. Only this one
 * exchange is supported: receive and send throw, while error and close do nothing because no
 * connection outlives a call. Any failure, including a non-200 reply, is logged and rethrown as a
 * TransportException.
 */
package cn.com.brivotia.netcert.framework.transport.impl;

import cn.com.brivotia.netcert.framework.log.FileLogger;
import cn.com.brivotia.netcert.framework.transport.ITransport;
import cn.com.brivotia.netcert.framework.transport.TransportException;
import cn.com.brivotia.netcert.framework.transport.chanel.ChannelConf;
import cn.com.brivotia.netcert.framework.transport.chanel.ChannelSecure;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 明文发起工作类
 *
 */
public class PlainSender implements ITransport {
	
	private static final FileLogger logger = FileLogger.getLogger(PlainSender.class);
	private String host;
	private String localIp;
	private int serverPort;
	/**
	 * Both timeouts are kept in seconds and converted to milliseconds on each call.
	 */
	private int connectTimeout;
	private int responseTimeout;
	
	public PlainSender(ChannelConf conf, ChannelSecure secure) throws TransportException {
		
		this.localIp=conf.getLocalIp();
		this.host = conf.getTransIp();
		this.serverPort = conf.getTransPort();
		this.connectTimeout = conf.getConnectTimeout();
		this.responseTimeout = conf.getTimeout();
		
	}
	
	public void error(String status) {

	}

	public void close() {

	}

	public byte[] receive() throws TransportException {
		throw new TransportException("Client not support this method");
	}

	public void send(byte[] msg) throws TransportException {
		throw new TransportException("Client not support this method");
	}

	public byte[] sendAndReceive(byte[] msg) throws TransportException {
	
		if((msg == null)||msg.equals("")){
			logger.errlog("sendAndReceive data is null");
			throw new TransportException("sendAndReceive data is null");
		}
		
		Socket socket = null;
		
		try {
			socket = new Socket();
			//绑定指定的本地IP
			if(localIp!=null){
				// Port 0 lets the system pick a free local port, so only the source address is
				// fixed.
				socket.bind(new InetSocketAddress(localIp,0));
			}
			// This bounds each blocking read of the response, not the connect, which gets its own
			// timeout on the next line.
			socket.setSoTimeout(this.responseTimeout * 1000);
			socket.connect(new InetSocketAddress(InetAddress.getByName(host),this.serverPort),this.connectTimeout*1000);
			
			//发送请求并获取返回
			HTTPHandler handler = new HTTPHandler(socket);
			
			// A null method and null headers yield "POST / HTTP/1.1" with only a Content-Length
			// header.
			handler.post(null,null,msg);
			
			return handler.readResponseData();
	    
		} catch (Exception e) {
			logger.errlog("Network Error",e);
			throw new TransportException(e);
		}finally{
			// Runs after both success and failure, so no connection is kept between calls.
			if(socket!=null){
				try {
					socket.close();
				} catch (IOException e) {
					logger.errlog("socket close error",e);
				}
			}
		}
	}
	
	public String getRemoteIp() {
		return this.host;
	}

}
