package cn.com.brivotia.netcert.framework.transport.nio;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Client pool to one host and port. Sockets move between idlePool and inUseRef, and a scheduled
 * task prunes idle ones.
 */
public class ConnectionPool {

	// init size of the connection pool
	protected int initSize;
	// max size of the connection pool
	protected int maxSize = 50;
	// max idle time of a connected socket in the connection pool
	protected int maxIdle = 60;
	// read timeout of a socket in the connection pool
	protected int readTimeout = 10;
	// timeout if connect to remote node
	protected int connTimeout = 0;

	protected String host;
	protected int port;
	protected InetAddress localIp;

	// store a socket which in idle
	protected List<PooledSocket> idlePool = Collections.synchronizedList(new ArrayList<PooledSocket>());
	// store a socket which in use
	protected List<PooledSocket> inUseRef = Collections.synchronizedList(new ArrayList<PooledSocket>());

	// default connection pool do test if got a connection
	protected boolean testWhenGet = true;

	/**
	 * The frames start with a 4-byte big-endian length of 4, the layout
	 * DefaultRawRequestReceiver.parseLen reads. The heartbeat reply is expected to be the bare
	 * 4-byte payload.
	 */
	protected byte[] HB_Data = { 0, 0, 0, 4, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff };
	// this byte[]  USED to test if the Connection is alive.
	protected byte[] HB_expect = { (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff };
	/**
	 * Same framing. The raw receiver sends no reply to this payload.
	 */
	protected byte[] KeepAlive_Data = { 0, 0, 0, 4, (byte) 0xee, (byte) 0xee, (byte) 0xee, (byte) 0xee };

	protected ScheduledExecutorService checkTh;

	public ConnectionPool(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public ConnectionPool(String host, int port, InetAddress localIp) {
		this.host = host;
		this.port = port;
		this.localIp = localIp;
	}

	/**
	 * initSize is half of maxSize, capped at 5: 50 gives 5, 6 gives 3, and 0 or a negative value
	 * gives none. If a create fails, the exception propagates and sockets already created stay
	 * idle.
	 */
	public void init() throws Exception {
		// set init size of the connection pool according to the maxSize
		if ((this.initSize = maxSize / 2) > 5) {
			this.initSize = 5;
		}
		// init N in idle connection pool
		for (int i = 0; i < initSize; i++) {
			PooledSocket ps = this.create();
			idlePool.add(ps);
		}

		// start a timer task on scheduled to test the connection is alive or not every 30 sec
		checkTh = Executors.newSingleThreadScheduledExecutor();
		// The first check runs 30 s after init, then every 30 s.
		checkTh.scheduleAtFixedRate(new checkThread(), 30, 30, TimeUnit.SECONDS);
	}

	protected PooledSocket create() throws Exception {

		Socket socket = new Socket();
		if (localIp != null) {
			// Port 0 lets the system pick the local port, so only the local address is fixed.
			socket.bind(new InetSocketAddress(localIp, 0));
		}
		// Timeouts are in seconds. readTimeout 10 gives 10000 ms, and connTimeout 0 makes connect
		// wait without limit.
		socket.setSoTimeout(readTimeout * 1000);
		socket.connect(new InetSocketAddress(host, port), connTimeout * 1000);

		PooledSocket pooled = new PooledSocket(socket);
		pooled.setParent(this);
		return pooled;
	}

	public void close() {
		for (PooledSocket ps : idlePool) {
			if (ps != null) {
				try {
					ps.socketClose();
				} catch (Exception e) {
				}
			}
		}
		this.idlePool.clear();
		for (PooledSocket ps : inUseRef) {
			if (ps != null) {
				try {
					ps.socketClose();
				} catch (Exception e) {
				}
			}
		}
		this.inUseRef.clear();

		if (checkTh != null) {
			checkTh.shutdownNow();
		}
	}

	/**
	 * Takes the oldest idle socket. With testWhenGet, one that fails the heartbeat is replaced by
	 * a new connection. maxSize <= 0 means no limit, and the cap counts in-use sockets only when
	 * no idle one exists.
	 */
	public synchronized PooledSocket getConnection() throws Exception {

		PooledSocket s;
		// there has valid connection in idlePool
		if (idlePool.size() > 0) {
			s = idlePool.remove(0);
			if (testWhenGet) {
				if (s.isActive(HB_Data, HB_expect) == false) {
					s = this.create();
				}
			}
			inUseRef.add(s);
		} else {
			if (maxSize > 0) {
				if (inUseRef.size() >= maxSize) {
					throw new Exception("Can't get connection: max limit reached");
				}
				s = this.create();
				inUseRef.add(s);
			} else {
				// no limit
				s = this.create();
				inUseRef.add(s);
			}
		}
		return s;
	}

	/**
	 * moves a socket from the in-use list back to the idle pool
	 */
	void free(PooledSocket ps) {
		// The socket returns to the end of the idle list.
		inUseRef.remove(ps);
		idlePool.add(ps);
	}

	public int getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	public int getMaxIdle() {
		return maxIdle;
	}

	public void setMaxIdle(int timeout) {
		this.maxIdle = timeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public int getConnTimeout() {
		return connTimeout;
	}

	public void setConnTimeout(int connTimeout) {
		this.connTimeout = connTimeout;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public InetAddress getLocalIp() {
		return localIp;
	}

	private class checkThread implements Runnable {

		@Override
		public void run() {
			// Locks the synchronized list's own monitor, so other adds and removes wait while the
			// iterator runs.
			synchronized (idlePool) {
				long currentTime = System.currentTimeMillis();
				for (Iterator<PooledSocket> it = idlePool.iterator(); it.hasNext();) {
					PooledSocket ps = it.next();
					// maxIdle is in seconds. A socket idle longer is closed and dropped. Others
					// get a keep-alive, and any that fails it is closed and dropped.
					if (currentTime - ps.getTimeToIdle() > (maxIdle * 1000)) {
						try {
							ps.socketClose();
						} catch (Exception e) {
						}
						it.remove();
					} else {
						try {
							ps.keepAlive(KeepAlive_Data);
						} catch (Exception e) {
							try {
								ps.socketClose();
							} catch (Exception ignore) {
							}
							it.remove();
						}
					}
				}
			}
		}
	}

	public void setHeartBeatData(byte[] hb_send_bytes, byte[] hb_recv_bytes) {
		this.HB_Data = hb_send_bytes;
		this.HB_expect = hb_recv_bytes;
	}

	public void setKeepAliveData(byte[] keepAliveData) {
		this.KeepAlive_Data = keepAliveData;
	}

	public boolean isTestWhenGet() {
		return testWhenGet;
	}

	public void setTestWhenGet(boolean testWhenGet) {
		this.testWhenGet = testWhenGet;
	}
}
