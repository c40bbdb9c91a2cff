/*
 * JNA mapping of a native ECC public key: a bit count and two 64-byte coordinates. genEncoded
 * packs the coordinates into a 64-byte x-then-y form.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.jnSRJ1401.jn;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class ECCrefPublicKey extends Structure {

	public int bits;
	public byte[] x = new byte[64];
	public byte[] y = new byte[64];

	@Override
	protected List getFieldOrder() {
		return Arrays.asList("bits", "x", "y");
	}

	
	/**
	 * Copies bytes 32..63 of x into result 0..31 and bytes 32..63 of y into result 32..63; bits is
	 * not part of the output.
	 */
	public byte[] genEncoded() {
		byte[] result = new byte[64];
		System.arraycopy(x, 32, result, 0, 32);
		System.arraycopy(y, 32, result, 32, 32);
		return result;
	}
	
	public ECCrefPublicKey() {

	}

	/**
	 * Both arrays must be 64 bytes. x is checked and stored before y is checked, so a bad y throws
	 * after bits and x are already set.
	 */
	public ECCrefPublicKey(int bits, byte[] x, byte[] y) {
		this.bits = bits;
		if (x.length != this.x.length) throw new IllegalArgumentException("Wrong array size !");
		this.x = x;
		if (y.length != this.y.length) throw new IllegalArgumentException("Wrong array size !");
		this.y = y;
	}

	public static class ByValue extends ECCrefPublicKey implements
			Structure.ByValue {
	}

	public static class ByReference extends ECCrefPublicKey implements
			Structure.ByReference {
	}

}
