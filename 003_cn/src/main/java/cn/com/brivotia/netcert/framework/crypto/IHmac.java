/*
 * Incremental MAC: feed data through any update overload, then doFinal returns the result.
 */
package cn.com.brivotia.netcert.framework.crypto;

import java.nio.ByteBuffer;

public interface IHmac {

	void update(byte[] inputBuffer);
	
	void update(ByteBuffer inBuf);

	void update(byte[] inputBuffer, int inputOffset, int inputLen);
	
	byte[] doFinal();
}
