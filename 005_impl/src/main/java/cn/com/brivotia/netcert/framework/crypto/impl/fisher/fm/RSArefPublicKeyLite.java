/*
 * JNA mapping of a native RSA public key: a bit length, a 256-byte modulus m and a 256-byte
 * exponent e, filled by native export or key-generation calls.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.fisher.fm;

import cn.com.brivotia.netcert.framework.crypto.CipherUtil;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class RSArefPublicKeyLite extends Structure {
	public int bits;
	public byte[] m = new byte[256];
	public byte[] e = new byte[256];

	protected List getFieldOrder() {
		return Arrays.asList(new String[] { "bits", "m", "e" });
	}

	/**
	 * Returns 260 bytes: the 4 bytes CipherUtil.intToBytes gives for bits, followed by all 256
	 * bytes of m.
	 */
	public byte[] genEncoded() {
		byte[] key = new byte[4 + 256];
		System.arraycopy(CipherUtil.intToBytes(bits), 0, key, 0, 4);
		System.arraycopy(m, 0, key, 4, 256);
		return key;
	}

	public static class ByValue extends RSArefPublicKeyLite implements Structure.ByValue {

	}

	public static class ByReference extends RSArefPublicKeyLite implements Structure.ByReference {

	}
}
