package cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1308.jn;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * JNA mirror of the native ECC ciphertext struct (GM/T 0018 ECCCipher); array sizes fix the native
 * layout, so they must match the library's struct exactly. x and y are 64 bytes each, as in the
 * ECCrefPublicKey of this package.
 */
public class ECCCipher extends Structure {
	/**
	 * Layout: 64 + 64 + 32 + 4 + 136 = 300 bytes, with clength at offset 160, a multiple of 4, so
	 * no padding is inserted.
	 */
	public byte[] x = new byte[64];
	public byte[] y = new byte[64];
	public byte[] M = new byte[32];
	public int clength;
	public byte[] C = new byte[136];

	public ECCCipher() {
	}

	/**
	 * JNA lays out native memory in this order, so it must follow the native struct field order,
	 * not Java declaration order.
	 */
	protected List getFieldOrder() {
		return Arrays.asList(new String[] { "x", "y", "M", "clength", "C" });
	}

	/**
	 * Arrays are stored by reference, not copied; each must have the same length as the default so
	 * the native layout stays fixed.
	 */
	public ECCCipher(int clength, byte[] x, byte[] y, byte[] C, byte[] M) {
		this.clength = clength;
		// A null array fails here with NullPointerException.
		if (x.length != this.x.length) {
			throw new IllegalArgumentException("Wrong array size !");
		}
		this.x = x;
		if (y.length != this.y.length) {
			throw new IllegalArgumentException("Wrong array size !");
		}
		this.y = y;
		if (C.length != this.C.length) {
			throw new IllegalArgumentException("Wrong array size !");
		}
		this.C = C;
		if (M.length != this.M.length) {
			throw new IllegalArgumentException("Wrong array size !");
		}
		this.M = M;
	}

	/**
	 * ByValue passes the struct itself in native calls; ByReference passes a pointer to it.
	 */
	public static class ByValue extends ECCCipher implements Structure.ByValue {

	}

	public static class ByReference extends ECCCipher implements Structure.ByReference {

	}
}
