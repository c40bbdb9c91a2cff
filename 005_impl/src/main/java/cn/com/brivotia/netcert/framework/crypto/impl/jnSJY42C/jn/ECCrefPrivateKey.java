/*
 * Mirrors a native ECC private key struct, an int bit count followed by a 64-byte buffer, and
 * extracts the 32-byte key value.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.jnSJY42C.jn;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class ECCrefPrivateKey extends Structure
{
	public int bits;
	public byte[] D = new byte[64];

	protected List getFieldOrder()
	{
		return Arrays.asList(new String[] { "bits", "D" });
	}

	public byte[] genEncoded()
	{
		byte[] encoded = new byte[32];
		// Only the first 32 bytes of D are copied; the rest of the buffer is ignored.
		System.arraycopy(this.D, 0, encoded, 0, 32);

		return encoded;
	}

	public static class ByValue extends ECCrefPrivateKey implements Structure.ByValue
	{
	}

	public static class ByReference extends ECCrefPrivateKey implements Structure.ByReference
	{
	}

	public ECCrefPrivateKey(int bits, byte[] key)
	{
		this.bits = bits;
		// The key must be exactly 64 bytes and is stored by reference, not copied.
		if (key.length != this.D.length)
			throw new IllegalArgumentException("Wrong array size !");

		this.D = key;
	}

	public ECCrefPrivateKey()
	{
	}
}
