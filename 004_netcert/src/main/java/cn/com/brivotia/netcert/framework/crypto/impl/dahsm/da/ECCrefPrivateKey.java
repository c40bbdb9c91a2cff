/*
 * Maps a native ECC private key, an int bit count and a 64-byte D, for JNA; genEncoded returns
 * only the last 32 bytes of D.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.dahsm.da;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class ECCrefPrivateKey extends Structure {
	public int bits;
	public byte[] D;

	public ECCrefPrivateKey() {
		D = new byte[64];
	}

	protected List getFieldOrder() {
		return Arrays.asList("bits", "D");
	}

	public byte[] genEncoded() {
		byte[] data = new byte[32];
		System.arraycopy(D, 32, data, 0, 32);
		return data;
	}

	public ECCrefPrivateKey(int bits, byte[] D) {
		this.bits = bits;
		// Requiring exactly 64 bytes keeps the JNA struct layout fixed; the caller's array itself
		// is stored, not a copy.
		if (D.length != 64) {
			throw new IllegalArgumentException("Wrong array size !");
		}
		this.D = D;
	}

	public static class ByReference extends ECCrefPrivateKey implements
			Structure.ByReference {
	}

	public static class ByValue extends ECCrefPrivateKey implements
			Structure.ByValue {
	}
}
