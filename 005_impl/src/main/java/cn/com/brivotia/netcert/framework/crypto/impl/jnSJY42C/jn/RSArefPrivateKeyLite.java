/*
 * Mirrors a native Lite RSA private key struct, a bit count with 256-byte m, e and d buffers and
 * 128-byte prime1, prime2, pexp1, pexp2 and coef buffers, and flattens it into a fixed 1156-byte
 * blob.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.jnSJY42C.jn;

import cn.com.brivotia.netcert.framework.crypto.CipherUtil;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class RSArefPrivateKeyLite extends Structure
{
	public int bits;
	public byte[] m = new byte[256];
	public byte[] e = new byte[256];
	public byte[] d = new byte[256];
	public byte[] prime1 = new byte[128];
	public byte[] prime2 = new byte[128];
	public byte[] pexp1 = new byte[128];
	public byte[] pexp2 = new byte[128];
	public byte[] coef = new byte[128];

	protected List getFieldOrder()
	{
		return Arrays.asList(new String[] { "bits", "m", "e", "d", "prime1", "prime2", "pexp1", "pexp2", "coef" });
	}

	public byte[] genEncoded()
	{
		// The size is 4 + 2*256 + 5*128 = 1156, and the layout never depends on bits: every field
		// is copied at full width, with the first 4 bytes holding bits in whatever byte order
		// CipherUtil.intToBytes produces.
		byte[] encoded = new byte[1156];
		int byteLength = this.bits / 8;
		// offset is the width of each 128-byte field, so prime1 starts at 516, prime2 at 644,
		// pexp1 at 772, pexp2 at 900 and coef at 1028, ending exactly at 1156.
		int offset = 128;

		// Layout: bits, m, d, prime1, prime2, pexp1, pexp2, coef (e is not included)
		System.arraycopy(CipherUtil.intToBytes(this.bits), 0, encoded, 0, 4);
		System.arraycopy(this.m, 0, encoded, 4, 256);
		System.arraycopy(this.d, 0, encoded, 4 + 256, 256);
		System.arraycopy(this.prime1, 0, encoded, 4 + 256 + 256, 128);
		System.arraycopy(this.prime2, 0, encoded, 4 + 256 + 256 + offset, 128);
		System.arraycopy(this.pexp1, 0, encoded, 4 + 256 + 256 + offset * 2, 128);
		System.arraycopy(this.pexp2, 0, encoded, 4 + 256 + 256 + offset * 3, 128);
		System.arraycopy(this.coef, 0, encoded, 4 + 256 + 256 + offset * 4, 128);

		return encoded;
	}

	public static class ByValue extends RSArefPrivateKeyLite implements Structure.ByValue
	{
	}

	public static class ByReference extends RSArefPrivateKeyLite implements Structure.ByReference
	{
	}
}
