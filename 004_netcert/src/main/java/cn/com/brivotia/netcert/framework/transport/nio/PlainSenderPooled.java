/*
 * Client transport that sends each request as an HTTP POST over a socket taken from a
 * ConnectionPool and returns the response data. Only sendAndReceive works; send and receive always
 * throw. The pool is built once in the constructor and released by close().
 */
package cn.com.brivotia.netcert.framework.transport.nio;

import cn.com.brivotia.netcert.framework.log.FileLogger;
import cn.com.brivotia.netcert.framework.transport.ITransport;
import cn.com.brivotia.netcert.framework.transport.TransportException;
import cn.com.brivotia.netcert.framework.transport.chanel.ChannelConf;
import cn.com.brivotia.netcert.framework.transport.chanel.ChannelSecure;
import cn.com.brivotia.netcert.framework.transport.impl.HTTPHandler;

import java.net.InetAddress;

public class PlainSenderPooled implements ITransport {
	private static final FileLogger logger = FileLogger.getLogger(PlainSenderPooled.class);
	protected ConnectionPool cp;

	public PlainSenderPooled(ChannelConf conf, ChannelSecure secure) throws TransportException {
		try {
			createConnectionPool(conf, secure);
		} catch (Exception e) {
			throw new TransportException("create connection pool Error: " + e.getMessage(), e);
		}
	}

	/**
	 * Binds to a local address only when one is configured. Read timeout applies only when
	 * positive, while max connections and connect timeout apply when zero or more. The heartbeat
	 * request, its exact expected reply, the keep-alive bytes, a fixed max idle of 120 and testing
	 * on get are set before init().
	 */
	protected void createConnectionPool(ChannelConf conf, ChannelSecure secure) throws Exception {
		String localIp = conf.getLocalIp();
		String transIp = conf.getTransIp();
		int transPort = conf.getTransPort();

		if (localIp != null) {
			cp = new ConnectionPool(transIp, transPort, InetAddress.getByName(localIp));
		} else {
			cp = new ConnectionPool(transIp, transPort);
		}
		cp.setHeartBeatData("GET /heartbeat HTTP/1.1\r\n\r\n".getBytes(), "HTTP/1.1 200 OK\r\n\r\n".getBytes());
		cp.setKeepAliveData("GET /keepAlive HTTP/1.1\r\n\r\n".getBytes());
		if (conf.getMaxConnection() >= 0) {
			cp.setMaxSize(conf.getMaxConnection());
		}

		if (conf.getTimeout() > 0) {
			cp.setReadTimeout(conf.getTimeout());
		}
		if (conf.getConnectTimeout() >= 0) {
			cp.setConnTimeout(conf.getConnectTimeout());
		}

		cp.setMaxIdle(120);
		cp.setTestWhenGet(true);
		cp.init();
	}

	public void send(byte[] data) throws TransportException {
		throw new TransportException("Client not support this method");
	}

	@Override
	public void error(String errMsg) {
	}

	public byte[] receive() throws TransportException {
		throw new TransportException("Client not support this method");
	}

	/**
	 * The socket is handed back through PooledSocket.close() in the finally block, so a failed
	 * request still returns it; network errors become TransportException after logging.
	 */
	public byte[] sendAndReceive(byte[] data) throws TransportException {
		if (data != null && !data.equals("")) {
			byte[] buffer = null;
			PooledSocket pooledSocket = null;
			try {
				pooledSocket = cp.getConnection();

				HTTPHandler httpHander = new HTTPHandler(pooledSocket.getBackendSocket());
				httpHander.post(null, null, data);
				buffer = httpHander.readResponseData();

				return buffer;
			} catch (Exception e) {
				logger.errlog("Network Error", e);
				throw new TransportException(e);
			} finally {
				if (pooledSocket != null) {
					pooledSocket.close();
				}
			}
		} else {
			logger.errlog("sendAndReceive data is null");
			throw new TransportException("sendAndReceive data is null");
		}
	}

	@Deprecated
	public String getRemoteIp() {
		return null;
	}

	public void close() {
		cp.close();
	}
}
