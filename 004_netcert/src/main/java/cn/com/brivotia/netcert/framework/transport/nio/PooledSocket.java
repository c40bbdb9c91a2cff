/*
 * Wraps one Socket with its owning ConnectionPool and the time it was created or last returned.
 * close() returns it to the pool, while socketClose() closes the socket itself.
 */
package cn.com.brivotia.netcert.framework.transport.nio;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class PooledSocket {

	private ConnectionPool pool;

	private Socket socket;

	private long timeToIdle = System.currentTimeMillis();

	PooledSocket(Socket socket) {
		this.socket = socket;
	}

	void setParent(ConnectionPool grid) {
		this.pool = grid;
	}

	public Socket getBackendSocket() {
		return socket;
	}

	/**
	 * Returns the socket to the pool instead of closing it, and needs setParent to have been
	 * called first.
	 */
	public void close() {
		pool.free(this);
		timeToIdle = System.currentTimeMillis();
	}

	void socketClose() throws Exception {
		socket.close();
	}

	void keepAlive(byte[] kaData) throws IOException {
		if (kaData != null && kaData.length != 0)
			socket.getOutputStream().write(kaData);
	}

	/**
	 * Writes the heartbeat, then reads until exactly response.length bytes have arrived, so with a
	 * 19-byte reply, reads of 10 and 9 bytes complete it. On a byte mismatch or any exception the
	 * socket is closed and false is returned.
	 */
	boolean isActive(byte[] hb, byte[] response) {

		byte[] receivedBytes = new byte[response.length];

		byte[] buf = new byte[response.length];
		try {
			socket.getOutputStream().write(hb);

			ByteBuffer byteBuffer = ByteBuffer.allocate(receivedBytes.length);

			do {
				int readLength = socket.getInputStream().read(buf);
				byteBuffer.put(buf, 0, readLength);
			} while (byteBuffer.position() < receivedBytes.length);

			byteBuffer.flip();
			byteBuffer.get(receivedBytes);

			if (Arrays.equals(response, receivedBytes)) {
				return true;
			} else {
				socketClose();
				return false;
			}

		} catch (Exception e) {
			try {
				socketClose();
			} catch (Exception ex) {
			}
			return false;
		}

	}

	long getTimeToIdle() {
		return timeToIdle;
	}

}
