/*
 * JNA mapping of a native ECC private key: a bit-length int followed by a 32-byte scalar D, with
 * by-value and by-reference variants for native calls.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.fisher.fm;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class ECCrefPrivateKey extends Structure {
	public int bits;
	public byte[] D = new byte[32];

	public ECCrefPrivateKey() {

	}

	protected List getFieldOrder() {
		return Arrays.asList(new String[] { "bits", "D" });
	}

	/**
	 * Returns a new 32-byte copy of D, without bits, so changes to the result do not reach the
	 * struct.
	 */
	public byte[] genEncoded() {
		byte[] eccD = new byte[32];
		System.arraycopy(D, 0, eccD, 0, 32);
		return eccD;

	}

	/**
	 * D must be exactly 32 bytes, otherwise an IllegalArgumentException is thrown.
	 */
	public ECCrefPrivateKey(int bits, byte[] D) {
		this.bits = bits;
		if (D.length != this.D.length) {
			throw new IllegalArgumentException("Wrong array size !");
		}
		this.D = D;
	}

	public static class ByValue extends ECCrefPrivateKey implements Structure.ByValue {

	}

	public static class ByReference extends ECCrefPrivateKey implements Structure.ByReference {

	}
}
