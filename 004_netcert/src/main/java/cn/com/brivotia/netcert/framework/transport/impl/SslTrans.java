/*
 * Serves one accepted socket as a server-side transport: receive reads request bytes through an
 * HTTPHandler, and send or error writes a response through a fresh HTTPHandler over the same
 * socket. Failures are logged and rethrown as TransportException, except in error and close, which
 * only log them.
 */
package cn.com.brivotia.netcert.framework.transport.impl;

import cn.com.brivotia.netcert.framework.log.FileLogger;
import cn.com.brivotia.netcert.framework.transport.ITransport;
import cn.com.brivotia.netcert.framework.transport.TransportException;

import java.io.IOException;
import java.net.Socket;

class SslTrans implements ITransport {

	private static final FileLogger logger = FileLogger.getLogger(SslTrans.class);

	private Socket socket;

	private String remoteIp;

	SslTrans(Socket socket) {
		this.socket = socket;
		// The peer address is captured once here, so getRemoteIp still returns it after close.
		this.remoteIp = this.socket.getInetAddress().getHostAddress();
	}

	@Override
	public String getRemoteIp() {
		return this.remoteIp;
	}

	@Override
	public byte[] receive() throws TransportException {
		HTTPHandler h = null;
		try {
			h = new HTTPHandler(socket);
			return h.readRequestData();
		} catch (Exception e) {
			logger.errlog("readRequestData failed  ", e);
			throw new TransportException(e);
		}
	}

	@Override
	public void send(byte[] r) throws TransportException {
		this.send("200", r);
	}

	@Override
	public void error(String errmsg) {
		try {
			// The error text goes out as the status with no body, and a send failure is logged
			// instead of rethrown.
			this.send(errmsg, null);
		} catch (TransportException e) {
			logger.errlog("server send error", e);
		}
	}

	private void send(String status, byte[] protogbuf_b) throws TransportException {
		try {
			HTTPHandler h = new HTTPHandler(socket);
			h.sendResponse(status, protogbuf_b);
		} catch (Exception ne2) {
			logger.errlog("Network Error", ne2);
			throw new TransportException(ne2);
		}
	}

	@Override
	public byte[] sendAndReceive(byte[] r) throws TransportException {
		// Always fails, since this transport only answers requests.
		throw new TransportException("Server NOT support this method");
	}

	@Override
	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			logger.errlog("socket close error", e);
		}
	}
}
