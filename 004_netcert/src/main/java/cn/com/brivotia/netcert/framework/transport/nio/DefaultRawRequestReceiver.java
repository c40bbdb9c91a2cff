/*
 * Assembles one length-prefixed message: a 4-byte big-endian length, then that many payload bytes,
 * which may arrive split over any number of read calls. proc answers the fixed heartbeat payload
 * with hbData, returns null for the keepalive payload, and passes any other payload to the
 * BusinessHandler. It resets all state afterwards for the next message.
 */
package cn.com.brivotia.netcert.framework.transport.nio;

import java.util.Arrays;

public class DefaultRawRequestReceiver extends Receiver {

	/**
	 * hearbeatData.
	 */
	protected byte[] hbData = new byte[] { (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff };
	/**
	 * keepalive data.
	 */
	protected byte[] keepAliveData = new byte[] { (byte) 0xee, (byte) 0xee, (byte) 0xee, (byte) 0xee };

	protected byte[] data = null;
	protected byte[] len = new byte[4];

	private BusinessHandler bh;
	private int readCnt = 0;
	private int dataLen = 0;

	@Override
	public void read(byte[] tmpBuf) {

		int readLen = tmpBuf.length;
		// receive the 4 bytes head and alloc byte-array for data.
		if (data == null) {
			// This chunk does not complete the prefix, so all of it goes into len and readCnt
			// counts prefix bytes.
			if (readLen < len.length - readCnt) {
				System.arraycopy(tmpBuf, 0, len, readCnt, tmpBuf.length);
				readCnt += readLen;
			} else {
				int head_len = len.length - readCnt;
				System.arraycopy(tmpBuf, 0, len, readCnt, head_len);
				int dlen = parseLen();
				if (dlen < 0) {
					throw new IllegalArgumentException("invalid data length: " + dlen);
				}
				dataLen = dlen;
				readCnt = 0;
				//already receive some packet by now
				int remain = readLen - head_len;
				// data starts only as large as the payload bytes already at hand, and bytes beyond
				// the declared length are not kept.
				int cpLen = Math.min(Math.max(remain, 0), dlen);
				data = new byte[cpLen];
				if (cpLen > 0) {
					System.arraycopy(tmpBuf, head_len, data, 0, cpLen);
					readCnt = cpLen;
				}
			}
		} else {
			int cpLen = Math.min(readLen, dataLen - readCnt);
			ensureCapacity(readCnt + cpLen);
			System.arraycopy(tmpBuf, 0, data, readCnt, cpLen);
			readCnt += cpLen;
		}
	}

	private void ensureCapacity(int needed) {
		if (needed > data.length) {
			// Grows by at least doubling but never past dataLen: with dataLen 100, data.length 8
			// and needed 58, the new length is min(100, max(58, 16)) = 58.
			int newLen = Math.min(dataLen, Math.max(needed, data.length * 2));
			data = Arrays.copyOf(data, newLen);
		}
	}

	@Override
	public boolean isReceiveDone() {
		return data != null && readCnt == dataLen;
	}

	@Override
	public byte[] proc() {
		// hear beat
		if (Arrays.equals(hbData, data)) {
			this.reset();
			return this.heartBeatReturn();
		}
		if (Arrays.equals(keepAliveData, data)) {
			this.reset();
			return null;
		}

		byte[] b = new byte[data.length];
		System.arraycopy(data, 0, b, 0, data.length);

		this.reset();
		return bh.handle(sc.socket().getRemoteSocketAddress(), b);
	}

	private void reset() {
		data = null;
		readCnt = 0;
		dataLen = 0;
		for(int i = 0; i < len.length; i++) {
			len[i] = 0;
		}
	}

	protected int parseLen() {
		// The bytes 00 00 01 00 give 256, while a first byte of 0x80 or more gives a negative
		// value, which read rejects.
		return (len[0] & 0xff) << 24 | (len[1] & 0xff) << 16 | (len[2] & 0xff) << 8 | len[3] & 0xff;
	}

	/**
	 * the reply sent back for a heartbeat request
	 */
	protected byte[] heartBeatReturn() {
		return hbData;
	}
	
	@Override
	public void setBusinessHandler(BusinessHandler bh) {
		this.bh = bh;
	}
}
