/*
 * Checks HmacSHA1 against known test values and HmacSM3 against Bouncy Castle's HMac over SM3.
 * Data is fed through each update overload, and doFinal is called twice on one object to show the
 * state resets for the next message.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.hmac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cn.com.brivotia.netcert.framework.crypto.IHmac;
import cn.com.brivotia.util.encoders.Hex;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Test;

public class HmacTest {

	private static String hex(byte[] b) {
		return new String(Hex.encode(b));
	}

	@Test
	public void hmacSha1GivesTheRfc2202ValuesAndCanBeReused() throws Exception {
		IHmac mac = new HmacSHA1("Jefe".getBytes());
		mac.update("what do ya ".getBytes());
		// Together the byte[] and ByteBuffer updates give the whole message.
		mac.update(ByteBuffer.wrap("want for nothing?".getBytes()));
		assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79", hex(mac.doFinal()));
		// Offset 1 and length 28 skip the leading x and give the same message, so an equal result
		// shows doFinal reset the state.
		mac.update("xwhat do ya want for nothing?".getBytes(), 1, 28);
		assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79", hex(mac.doFinal()));

		// The 80-byte key is longer than SHA-1's 64-byte block, so it must be hashed first.
		byte[] longKey = new byte[80];
		Arrays.fill(longKey, (byte) 0xaa);
		mac = new HmacSHA1(longKey);
		mac.update("Test Using Larger Than Block-Size Key - Hash Key First".getBytes());
		assertEquals("aa4ae5e15272d00e95705637ce8a3b55ed402112", hex(mac.doFinal()));
	}

	@Test
	public void hmacSm3MatchesBouncyCastleForShortAndLongKeysAndAfterReuse() {
		byte[] data = "the quick brown fox jumps over the lazy dog".getBytes();
		// The lengths sit below, at, one past, and over twice the 64-byte SM3 block, covering both
		// padded and hashed keys.
		for (int len : new int[] { 3, 64, 65, 131 }) {
			byte[] key = new byte[len];
			for (int i = 0; i < len; i++)
				key[i] = (byte) (i * 7 + 1);
			HMac bc = new HMac(new SM3Digest());
			bc.init(new KeyParameter(key));
			bc.update(data, 0, data.length);
			byte[] expected = new byte[32];
			bc.doFinal(expected, 0);

			IHmac mac = new HmacSM3(key);
			// The message is split as bytes 0–10, 10–15 and 15–end across the three overloads.
			mac.update(data, 0, 10);
			mac.update(ByteBuffer.wrap(data, 10, 5));
			mac.update(Arrays.copyOfRange(data, 15, data.length));
			assertArrayEquals("key " + len, expected, mac.doFinal());
			mac.update(data);
			assertArrayEquals("reused, key " + len, expected, mac.doFinal());
		}
	}
}
