/*
 * Holds the network settings of one channel: target and local address, port, bandwidth, connect
 * and socket timeouts, a connection cap and an optional health checker. transIp, transPort,
 * bandWith and so_timeout are fixed at construction. The local IP, connect timeout, connection cap
 * and health checker can be changed later, and until they are set they stay null or zero.
 */
package cn.com.brivotia.netcert.framework.transport.chanel;

public class ChannelConf {

	private String transIp;

	private String localIp;

	private int transPort;

	private int bandWith;

	private int connectTimeout;

	private int so_timeout;

	private int maxConnection;

	/**
	 * Null until setHealthChecker is called.
	 */
	private HealthChecker healthChecker;

	public ChannelConf(String transIp, int transPort, int bandWith, int connectTimeout, int so_timeout) {
		this.transIp = transIp;
		this.transPort = transPort;
		this.bandWith = bandWith;
		this.connectTimeout = connectTimeout;
		this.so_timeout = so_timeout;
	}

	public String getTransIp() {
		return transIp;
	}

	public int getTransPort() {
		return transPort;
	}

	public int getBandWith() {
		return bandWith;
	}

	/**
	 * Returns so_timeout, which is separate from the value getConnectTimeout returns.
	 */
	public int getTimeout() {
		return so_timeout;
	}

	public HealthChecker getHealthChecker() {
		return healthChecker;
	}

	public void setHealthChecker(HealthChecker healthChecker) {
		this.healthChecker = healthChecker;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public String getLocalIp() {
		return localIp;
	}

	public void setLocalIp(String localIp) {
		this.localIp = localIp;
	}

	public int getMaxConnection() {
		return maxConnection;
	}

	public void setMaxConnection(int maxConnection) {
		this.maxConnection = maxConnection;
	}

}
