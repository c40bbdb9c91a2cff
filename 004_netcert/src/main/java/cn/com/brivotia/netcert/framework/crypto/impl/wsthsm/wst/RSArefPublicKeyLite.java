/*
 * JNA mirror of a native Lite RSA public key, an int bit count with 256-byte modulus and exponent
 * arrays, plus an export of bits and modulus only.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.wsthsm.wst;

import cn.com.brivotia.netcert.framework.crypto.CipherUtil;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class RSArefPublicKeyLite extends Structure {
	public int bits;
	public byte[] m = new byte[MyNativeLibrary.LiteRSAref_MAX_LEN];
	public byte[] e = new byte[MyNativeLibrary.LiteRSAref_MAX_LEN];

	@SuppressWarnings("rawtypes")
	protected List getFieldOrder() {
		return Arrays.asList("bits", "m", "e");
	}
	
	public byte[] genEncoded() {
		int offset = 0;
		// bits and modulus only
		byte[] data = new byte[4 + MyNativeLibrary.LiteRSAref_MAX_LEN];
		
		// The result is 4 + 256 = 260 bytes: bits at 0-3, then the modulus at 4-259, with e left
		// out.
		byte[] len = CipherUtil.intToBytes(bits);
		System.arraycopy(len, 0, data, offset, 4);
		offset += 4;
		
		System.arraycopy(m, 0, data, offset, MyNativeLibrary.LiteRSAref_MAX_LEN);
		
		return data;
	}
	
	public static class ByReference extends RSArefPublicKeyLite implements Structure.ByReference {}
	public static class ByValue extends RSArefPublicKeyLite implements Structure.ByValue {}
}
