/*
 * Mirrors a native Lite RSA public key struct, a bit count with 256-byte m and e buffers, and
 * packs it into a 260-byte blob.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.jnSJY42C.jn;

import cn.com.brivotia.netcert.framework.crypto.CipherUtil;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class RSArefPublicKeyLite extends Structure
{
	public int bits;
	public byte[] m = new byte[256];
	public byte[] e = new byte[256];

	protected List getFieldOrder()
	{
		return Arrays.asList(new String[] { "bits", "m", "e" });
	}

	public byte[] genEncoded()
	{
		// 260 is the 4 bytes of bits from CipherUtil.intToBytes plus the full 256-byte m; e is
		// left out, so the exponent cannot be recovered from the blob.
		byte[] encoded = new byte[260];
		System.arraycopy(CipherUtil.intToBytes(this.bits), 0, encoded, 0, 4);
		System.arraycopy(this.m, 0, encoded, 4, 256);

		return encoded;
	}

	public static class ByValue extends RSArefPublicKeyLite implements Structure.ByValue
	{
	}

	public static class ByReference extends RSArefPublicKeyLite implements Structure.ByReference
	{
	}
}
