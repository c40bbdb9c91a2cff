/*
 * JNA mapping of a native ECC private key: a bit count followed by a 64-byte scalar D, laid out in
 * that order.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.jnSRJ1401.jn;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class ECCrefPrivateKey extends Structure {

	public int bits;

	public byte[] D = new byte[64];

	@Override
	protected List getFieldOrder() {
		return Arrays.asList("bits", "D");
	}

	/**
	 * Returns only the last 32 bytes of D; the first 32 are dropped.
	 */
	public byte[] genEncoded() {
		byte[] result = new byte[32];
		System.arraycopy(D, 32, result, 0, 32);
		return result;
	}

	public ECCrefPrivateKey() {

	}

	/**
	 * D must be exactly 64 bytes or an IllegalArgumentException is thrown; the caller's array is
	 * kept, not copied.
	 */
	public ECCrefPrivateKey(int bits, byte[] D) {
		this.bits = bits;
		if (D.length != this.D.length) throw new IllegalArgumentException("Wrong array size !");
		this.D = D;
	}

	public static class ByValue extends ECCrefPrivateKey implements
			Structure.ByValue {
	}

	public static class ByReference extends ECCrefPrivateKey implements
			Structure.ByReference {
	}

}
