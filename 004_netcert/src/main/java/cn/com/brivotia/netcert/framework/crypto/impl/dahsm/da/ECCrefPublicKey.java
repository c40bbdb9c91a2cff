/*
 * Maps a native ECC public key as bits, x and y, with x and y 64 bytes each, and flattens the last
 * 32 bytes of x and then of y into one 64-byte array.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.dahsm.da;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class ECCrefPublicKey extends Structure {
	public int bits;
	public byte[] x;
	public byte[] y;

	public ECCrefPublicKey() {
		x = new byte[64];
		y = new byte[64];
	}

	protected List getFieldOrder() {
		return Arrays.asList("bits", "x", "y");
	}

	public byte[] genEncoded() {
		byte[] data = new byte[64];
		// x bytes 32..63 go to 0..31 and y bytes 32..63 go to 32..63; bits is not written.
		System.arraycopy(x, 32, data, 0, 32);
		System.arraycopy(y, 32, data, 32, 32);
		return data;
	}

	public ECCrefPublicKey(int bits, byte[] x, byte[] y) {
		this();
		this.bits = bits;
		// Comparing with the 64-byte arrays that this() made keeps the native struct size fixed.
		if (x.length != this.x.length) {
			throw new IllegalArgumentException("Wrong array size !");
		}
		this.x = x;
		if (y.length != this.y.length) {
			throw new IllegalArgumentException("Wrong array size !");
		}
		this.y = y;
	}

	public static class ByReference extends ECCrefPublicKey implements
			Structure.ByReference {
	}

	public static class ByValue extends ECCrefPublicKey implements
			Structure.ByValue {
	}
}
