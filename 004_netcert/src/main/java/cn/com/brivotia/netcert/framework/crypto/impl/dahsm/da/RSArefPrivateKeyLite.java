/*
 * Maps a native RSA private key for JNA as an int bits, 256-byte m, e and d, and five 128-byte
 * fields from prime1 to coef, and packs all of them except e into a 1156-byte array.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.dahsm.da;

import cn.com.brivotia.netcert.framework.crypto.CipherUtil;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class RSArefPrivateKeyLite extends Structure {
	public int bits;
	public byte[] m;
	public byte[] e;
	public byte[] d;
	public byte[] prime1;
	public byte[] prime2;
	public byte[] pexp1;
	public byte[] pexp2;
	public byte[] coef;

	public RSArefPrivateKeyLite() {
		m = new byte[256];
		e = new byte[256];
		d = new byte[256];
		prime1 = new byte[128];
		prime2 = new byte[128];
		pexp1 = new byte[128];
		pexp2 = new byte[128];
		coef = new byte[128];
	}

	protected List getFieldOrder() {
		return Arrays.asList("bits", "m", "e", "d", "prime1", "prime2", "pexp1",
				"pexp2", "coef");
	}

	public byte[] genEncoded() {
		// The size is 4 for bits, 256 each for m and d, and 5 × 128: m starts at 4, d at 260,
		// prime1 at 516, prime2 at 644, pexp1 at 772, pexp2 at 900, and coef runs from 1028 to
		// 1155.
		byte[] data = new byte[1156];
		int k = this.bits / 8;
		// Only the first 4 bytes of this result are copied.
		byte[] len = CipherUtil.intToBytes(this.bits);

		System.arraycopy(len, 0, data, 0, 4);
		System.arraycopy(m, 0, data, 4, 256);
		System.arraycopy(d, 0, data, 260, 256);
		System.arraycopy(prime1, 0, data, 516, 128);
		System.arraycopy(prime2, 0, data, 644, 128);
		System.arraycopy(pexp1, 0, data, 772, 128);
		System.arraycopy(pexp2, 0, data, 900, 128);
		System.arraycopy(coef, 0, data, 1028, 128);

		return data;
	}

	public static class ByReference extends RSArefPrivateKeyLite implements
			Structure.ByReference {
	}

	public static class ByValue extends RSArefPrivateKeyLite implements
			Structure.ByValue {
	}
}
