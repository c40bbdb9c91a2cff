/*
 * Mirrors a native ECC public key struct, a bit count with 64-byte x and y buffers, and packs the
 * coordinates into a raw 64-byte form.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.jnSJY42C.jn;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class ECCrefPublicKey extends Structure
{
	public int bits;
	public byte[] x = new byte[64];
	public byte[] y = new byte[64];

	protected List getFieldOrder()
	{
		return Arrays.asList(new String[] { "bits", "x", "y" });
	}

	public byte[] genEncoded()
	{
		// The result is the first 32 bytes of x followed by the first 32 bytes of y; the upper 32
		// bytes of each buffer are dropped.
		byte[] encoded = new byte[64];
		System.arraycopy(this.x, 0, encoded, 0, 32);
		System.arraycopy(this.y, 0, encoded, 32, 32);

		return encoded;
	}

	public static class ByValue extends ECCrefPublicKey implements Structure.ByValue
	{
	}

	public static class ByReference extends ECCrefPublicKey implements Structure.ByReference
	{
	}

	public ECCrefPublicKey(int bits, byte[] x1, byte[] y1)
	{
		this.bits = bits;
		// Both arrays must be 64 bytes long and are kept by reference.
		if (x1.length != this.x.length)
			throw new IllegalArgumentException("Wrong array size !");

		this.x = x1;

		if (y1.length != this.y.length)
			throw new IllegalArgumentException("Wrong array size !");

		this.y = y1;
	}

	public ECCrefPublicKey()
	{
	}
}
