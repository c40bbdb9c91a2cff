/*
 * JNA mapping of a native ECC public key laid out as bits, then 64-byte x, then 64-byte y.
 * genEncoded joins the trailing 32 bytes of x (output bytes 0-31) and of y (bytes 32-63).
 */
package cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1507.jn;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class ECCrefPublicKey extends Structure {
	// 椭圆曲线公钥
	public int bits;
	public byte[] x = new byte[64];
	public byte[] y = new byte[64];

	public ECCrefPublicKey() {
		super();
	}

	protected List getFieldOrder() {
		return Arrays.asList("bits", "x", "y");
	}

	public static class ByReference extends ECCrefPublicKey implements Structure.ByReference {

	}

	public static class ByValue extends ECCrefPublicKey implements Structure.ByValue {

	}

	public byte[] genEncoded() {
		byte[] output = new byte[64];
		System.arraycopy(this.x, 32, output, 0, 32);
		System.arraycopy(this.y, 32, output, 32, 32);
		return output;

	}

	public ECCrefPublicKey(int bits, byte[] x, byte[] y) {
		super();
		this.bits = bits;
		// Both coordinates must be exactly 64 bytes to match the native layout; accepted arrays
		// are kept by reference, not copied.
		if (x.length != this.x.length)
			throw new IllegalArgumentException("Wrong array size !");
		this.x = x;

		if (y.length != this.y.length)
			throw new IllegalArgumentException("Wrong array size !");
		this.y = y;
	}

}
