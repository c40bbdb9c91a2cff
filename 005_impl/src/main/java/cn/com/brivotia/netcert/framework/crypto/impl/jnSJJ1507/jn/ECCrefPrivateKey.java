/*
 * JNA mapping of a native ECC private key: a 4-byte bits count, then the 64-byte scalar D.
 * genEncoded returns a new 32-byte copy of D's trailing half.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1507.jn;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class ECCrefPrivateKey extends Structure {

	// 椭圆曲线私钥
	public int bits;
	public byte[] D = new byte[64];

	public ECCrefPrivateKey() {
		super();
	}

	protected List getFieldOrder() {
		return Arrays.asList("bits", "D");
	}

	public static class ByReference extends ECCrefPrivateKey implements Structure.ByReference {

	}

	public static class ByValue extends ECCrefPrivateKey implements Structure.ByValue {

	}

	public byte[] genEncoded() {
		byte[] output = new byte[32];
		System.arraycopy(this.D, 32, output, 0, 32);
		return output;

	}

	public ECCrefPrivateKey(int bits, byte[] D) {
		super();
		this.bits = bits;
		// D must be exactly 64 bytes to keep the native layout; the caller's array is then held by
		// reference, so later changes to it show here.
		if (D.length != this.D.length)
			throw new IllegalArgumentException("Wrong array size !");
		this.D = D;
	}

}
