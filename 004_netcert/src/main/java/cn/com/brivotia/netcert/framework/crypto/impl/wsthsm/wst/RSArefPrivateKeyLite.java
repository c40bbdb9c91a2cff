/*
 * JNA mirror of a native Lite RSA private key record whose field sizes come from the
 * MyNativeLibrary constants: 256 bytes each for m, e and d, and 128 bytes for each CRT part.
 * genEncoded flattens it into a single array.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.wsthsm.wst;

import cn.com.brivotia.netcert.framework.crypto.CipherUtil;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class RSArefPrivateKeyLite extends Structure {

	public int bits;
	public byte[] m = new byte[MyNativeLibrary.LiteRSAref_MAX_LEN];
	public byte[] e = new byte[MyNativeLibrary.LiteRSAref_MAX_LEN];
	public byte[] d = new byte[MyNativeLibrary.LiteRSAref_MAX_LEN];
	public byte[] prime1 = new byte[MyNativeLibrary.LiteRSAref_MAX_PBITS / 8];
	public byte[] prime2 = new byte[MyNativeLibrary.LiteRSAref_MAX_PBITS / 8];
	public byte[] pexp1 = new byte[MyNativeLibrary.LiteRSAref_MAX_PBITS / 8];
	public byte[] pexp2 = new byte[MyNativeLibrary.LiteRSAref_MAX_PBITS / 8];
	public byte[] coef = new byte[MyNativeLibrary.LiteRSAref_MAX_PBITS / 8];

	@SuppressWarnings("rawtypes")
	protected List getFieldOrder() {
		return Arrays.asList("bits", "m", "e", "d", "prime1", "prime2", "pexp1", "pexp2", "coef");
	}
	
	public byte[] genEncoded() {
		int offset = 0;
		
		// bits, m, d, prime1, prime2, pexp1, pexp2, coef (e is not included)
		byte[] data = new byte[4 + 2 * MyNativeLibrary.LiteRSAref_MAX_LEN + 5 * (MyNativeLibrary.LiteRSAref_MAX_PBITS / 8)];
		
		// The buffer is 4 + 2*256 + 5*128 = 1156 bytes. bits fills bytes 0-3, m 4-259, d 260-515,
		// prime1 516-643, prime2 644-771, pexp1 772-899, pexp2 900-1027 and coef 1028-1155.
		int k = bits / 8;
		byte[] len = CipherUtil.intToBytes(bits);
		// Only the first four bytes of CipherUtil.intToBytes(bits) are copied.
		System.arraycopy(len, 0, data, offset, 4);
		offset += 4;
		
		System.arraycopy(m, 0, data, offset, MyNativeLibrary.LiteRSAref_MAX_LEN);
		offset += MyNativeLibrary.LiteRSAref_MAX_LEN;
		
		System.arraycopy(d, 0, data, offset, MyNativeLibrary.LiteRSAref_MAX_LEN);
		offset += MyNativeLibrary.LiteRSAref_MAX_LEN;
		
		System.arraycopy(prime1, 0, data, offset, MyNativeLibrary.LiteRSAref_MAX_PBITS / 8);
		offset += MyNativeLibrary.LiteRSAref_MAX_PBITS / 8;
		
		System.arraycopy(prime2, 0, data, offset, MyNativeLibrary.LiteRSAref_MAX_PBITS / 8);
		offset += MyNativeLibrary.LiteRSAref_MAX_PBITS / 8;
		
		System.arraycopy(pexp1, 0, data, offset, MyNativeLibrary.LiteRSAref_MAX_PBITS / 8);
		offset += MyNativeLibrary.LiteRSAref_MAX_PBITS / 8;
		
		System.arraycopy(pexp2, 0, data, offset, MyNativeLibrary.LiteRSAref_MAX_PBITS / 8);
		offset += MyNativeLibrary.LiteRSAref_MAX_PBITS / 8;
		
		System.arraycopy(coef, 0, data, offset, MyNativeLibrary.LiteRSAref_MAX_PBITS / 8);
		
		return data;
	}

	
	public static class ByReference extends RSArefPrivateKeyLite implements Structure.ByReference {}
	public static class ByValue extends RSArefPrivateKeyLite implements Structure.ByValue {}
}
