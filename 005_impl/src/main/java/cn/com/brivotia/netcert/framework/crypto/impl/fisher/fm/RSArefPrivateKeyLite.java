/*
 * JNA mapping of a native RSA private key with a 256-byte modulus and exponents and 128-byte CRT
 * parts, which fits keys of up to 2048 bits. Native key generation fills it and genEncoded
 * serializes it.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.fisher.fm;

import cn.com.brivotia.netcert.framework.crypto.CipherUtil;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class RSArefPrivateKeyLite extends Structure {
	public int bits;
	public byte[] m = new byte[256];
	public byte[] e = new byte[256];
	public byte[] d = new byte[256];
	public byte[] prime1 = new byte[128];
	public byte[] prime2 = new byte[128];
	public byte[] pexp1 = new byte[128];
	public byte[] pexp2 = new byte[128];
	public byte[] coef = new byte[128];

	protected List getFieldOrder() {
		return Arrays.asList(new String[] { "bits", "m", "e", "d", "prime1", "prime2", "pexp1", "pexp2", "coef" });
	}

	/**
	 * Builds a 1156-byte array: the 4 bytes CipherUtil.intToBytes gives for bits, then m and d
	 * (256 bytes each), then prime1, prime2, pexp1, pexp2 and coef (128 bytes each). Each offset
	 * is the sum of the widths before it; for example, prime1 starts at 4 + 256 + 256 = 516 and
	 * coef at 1028.
	 */
	public byte[] genEncoded() {
		byte[] key = new byte[4 + 256 + 256 + 128 + 128 + 128 + 128 + 128];

		int off = bits / 8;
		System.arraycopy(CipherUtil.intToBytes(bits), 0, key, 0, 4);
		System.arraycopy(m, 0, key, 4, 256);
		System.arraycopy(d, 0, key, 4 + 256, 256);
		System.arraycopy(prime1, 0, key, 4 + 256 + 256, 128);
		System.arraycopy(prime2, 0, key, 4 + 256 + 256 + 128, 128);
		System.arraycopy(pexp1, 0, key, 4 + 256 + 256 + 128 + 128, 128);
		System.arraycopy(pexp2, 0, key, 4 + 256 + 256 + 128 + 128 + 128, 128);
		System.arraycopy(coef, 0, key, 4 + 256 + 256 + 128 + 128 + 128 + 128, 128);
		return key;
	}

	public static class ByValue extends RSArefPrivateKeyLite implements Structure.ByValue {

	}

	public static class ByReference extends RSArefPrivateKeyLite implements Structure.ByReference {

	}
}
