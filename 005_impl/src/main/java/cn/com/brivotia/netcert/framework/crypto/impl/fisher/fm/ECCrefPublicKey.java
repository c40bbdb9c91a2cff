/*
 * JNA mapping of a native ECC public key: a bit-length int and 32-byte x and y coordinates. Native
 * calls export it or take it as input, and genEncoded flattens it.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.fisher.fm;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class ECCrefPublicKey extends Structure {
	public int bits;
	public byte[] x = new byte[32];
	public byte[] y = new byte[32];

	public ECCrefPublicKey() {
	}

	protected List getFieldOrder() {
		return Arrays.asList(new String[] { "bits", "x", "y" });
	}

	/**
	 * Concatenates x then y into a new 64-byte array, with x at bytes 0 to 31 and y at 32 to 63;
	 * bits is left out.
	 */
	public byte[] genEncoded() {
		byte[] point = new byte[64];
		System.arraycopy(x, 0, point, 0, 32);
		System.arraycopy(y, 0, point, 32, 32);
		return point;
	}

	/**
	 * Each coordinate must be exactly 32 bytes or an IllegalArgumentException is thrown; the
	 * arrays are stored as given.
	 */
	public ECCrefPublicKey(int bits, byte[] x, byte[] y) {
		this.bits = bits;
		if (x.length != this.x.length) {
			throw new IllegalArgumentException("Wrong array size !");
		}
		this.x = x;
		if (y.length != this.y.length) {
			throw new IllegalArgumentException("Wrong array size !");
		}
		this.y = y;
	}

	public static class ByValue extends ECCrefPublicKey implements Structure.ByValue {

	}

	public static class ByReference extends ECCrefPublicKey implements Structure.ByReference {

	}
}
