/*
 * JNA mapping of a native RSA private key of up to 2048 bits. It holds a bit count, three 256-byte
 * big values and five 128-byte CRT values, in the field order the native side expects. genEncoded
 * flattens most of these into one fixed-length byte array.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.jnSRJ1401.jn;

import cn.com.brivotia.netcert.framework.crypto.CipherUtil;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class RSArefPrivateKeyLite extends Structure{

	/**
	 * Array sizes fix the struct's native size, so they must not change; a shorter key still
	 * occupies the full arrays.
	 */
	public int bits;
	public byte[] m = new byte[256];
	public byte[] e = new byte[256];
	public byte[] d = new byte[256];
	public byte[] prime1 = new byte[128];
	public byte[] prime2 = new byte[128];
	public byte[] pexp1 = new byte[128];
	public byte[] pexp2 = new byte[128];
	public byte[] coef = new byte[128];
	@Override
	protected List getFieldOrder() {
		return Arrays.asList("bits", "m", "e", "d", "prime1", "prime2", "pexp1", "pexp2", "coef");
	}
	
	/**
	 * Layout by offset: bits at 0, m at 4, d at 260, then prime1, prime2, pexp1, pexp2 and coef at
	 * 516, 644, 772, 900 and 1028, each 128 bytes. That gives 1028 + 128 = 1156 bytes. e is not
	 * copied, and the length never depends on bits.
	 */
	public byte[] genEncoded(){
		int bytelen = 1156; // bits, m, d and the five 128-byte CRT parts
		byte[] result = new byte[bytelen];
		int byteLen = bits / 8;
		// CipherUtil.intToBytes must return at least 4 bytes, or arraycopy throws.
		System.arraycopy(CipherUtil.intToBytes(bits), 0, result, 0, 4);
		System.arraycopy(m, 0, result, 4, 256);
		System.arraycopy(d, 0, result, 260, 256);
		System.arraycopy(prime1, 0, result, 516, 128);
		System.arraycopy(prime2, 0, result, 644, 128);
		System.arraycopy(pexp1, 0, result, 772, 128);
		System.arraycopy(pexp2, 0, result, 900, 128);
		System.arraycopy(coef, 0, result, 1028, 128);
		return result;
	}
	/**
	 * JNA uses these marker subclasses to pass the struct by value or as a pointer where a
	 * signature asks for it.
	 */
	public static class ByValue extends RSArefPrivateKeyLite implements Structure.ByValue{}
	
	public static class ByReference extends RSArefPrivateKeyLite implements Structure.ByReference{}
	
}
