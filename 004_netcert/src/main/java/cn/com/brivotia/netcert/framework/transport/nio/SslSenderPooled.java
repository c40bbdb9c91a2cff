/*
 * Supplies the pooled sender with an SSL connection pool. The pool is built from the channel's
 * remote address, optional local IP and security settings. Heartbeat, keep-alive, size and timeout
 * settings are applied before init is called last.
 */
package cn.com.brivotia.netcert.framework.transport.nio;

import cn.com.brivotia.netcert.framework.log.FileLogger;
import cn.com.brivotia.netcert.framework.transport.TransportException;
import cn.com.brivotia.netcert.framework.transport.chanel.ChannelConf;
import cn.com.brivotia.netcert.framework.transport.chanel.ChannelSecure;

import java.net.InetAddress;

public class SslSenderPooled extends PlainSenderPooled {
	private final static FileLogger logger = FileLogger.getLogger(SslSenderPooled.class);

	private String host;
	private String localIp;
	private int serverPort;

	public SslSenderPooled(ChannelConf conf, ChannelSecure chSecure) throws TransportException {
		super(conf, chSecure);
	}

	@Override
	protected void createConnectionPool(ChannelConf conf, ChannelSecure chSecure) throws Exception {
		String localIp = conf.getLocalIp(); // 本地IP地址
		String host = conf.getTransIp(); // 远程主机IP地址
		int port = conf.getTransPort(); // 远程主机端口号
		if (localIp != null) { // 创建连接池ConnectionPool对象
			cp = new SSLConnectionPool(host, port, chSecure, InetAddress.getByName(localIp)); // 构造连接池对象
		} else {
			cp = new SSLConnectionPool(host, port, chSecure);
		}
		
		cp.setHeartBeatData("GET /heartbeat HTTP/1.1\r\n\r\n".getBytes(), "HTTP/1.1 200 OK\r\n\r\n".getBytes()); // setHeartBeatData()用于指定心跳逻辑中的检测数据及验收数据
		cp.setKeepAliveData("GET /keepAlive HTTP/1.1\r\n\r\n".getBytes()); // 设置保持连接数据
		// A negative maximum keeps the pool's default size, while zero is passed through.
		if(conf.getMaxConnection() >= 0)
			cp.setMaxSize(conf.getMaxConnection());

		// Only a positive read timeout replaces the default, whereas a connect timeout of zero is
		// still applied.
		if (conf.getTimeout() > 0) { // 设置读超时时间，即Socket的SO_TIMEOUT参数
			cp.setReadTimeout(conf.getTimeout());
		}
		if (conf.getConnectTimeout() >= 0) { // 设置连接超时时间
			cp.setConnTimeout(conf.getConnectTimeout());
		}
		cp.setMaxIdle(120); // 设置连接池中Socket连接的闲置超时时间
		cp.setTestWhenGet(true); // 获取连接时进行检测
		cp.init(); // 初始化连接池
	}
}
