/*
 * Server-side wrapper for one accepted plain socket. receive reads one HTTP request body, send
 * answers with status 200, and error answers with a chosen status and an empty body. Each call
 * builds a new HTTPHandler over the same socket, so no state is kept between calls beyond the
 * socket itself; sendAndReceive is refused.
 */
package cn.com.brivotia.netcert.framework.transport.impl;

import cn.com.brivotia.netcert.framework.log.FileLogger;
import cn.com.brivotia.netcert.framework.transport.ITransport;
import cn.com.brivotia.netcert.framework.transport.TransportException;

import java.io.IOException;
import java.net.Socket;

/**
 * 明文连接工作类
 *
 */
class PlainTrans implements ITransport {
	
	private static final FileLogger logger = FileLogger.getLogger(PlainTrans.class);
	private Socket 			socket;
	private String 				remoteIp;

	PlainTrans(Socket socket) {
		this.socket = socket;
		// Read once at construction, right after accept has connected the socket.
		this.remoteIp = this.socket.getInetAddress().getHostAddress();
	}

	public String getRemoteIp() {
		return remoteIp;
	}

	public byte[] receive() throws TransportException {
	    HTTPHandler handler = null;
	    try {
	    	handler = new HTTPHandler(socket);
			return handler.readRequestData();
		} catch (Exception e) {
			logger.errlog("readRequestData failed ", e);
			throw new TransportException(e);
		}
	}

	public void send(byte[] msg) throws TransportException {
		send("200", msg);
	}
	
	/**
	 * Failures are only logged here, so an error reply that cannot be sent does not reach the
	 * caller as an exception.
	 */
	public void error(String status) {
        try {
			send(status, null);
		} catch (TransportException e) {
			logger.errlog("server send error", e);
		}
    }

	private void send(String status, byte[] msg) throws TransportException{
		try{
			HTTPHandler handler = new HTTPHandler(socket);
		    handler.sendResponse(status, msg);
	    } catch(Exception e){
	    	logger.errlog("Network Error",e);
	    	throw new TransportException(e);
	    }
	}
	
	public byte[] sendAndReceive(byte[] msg) throws TransportException {
		throw new TransportException("Server NOT support this method");
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			logger.errlog("socket close error",e);
		}
	}

}
