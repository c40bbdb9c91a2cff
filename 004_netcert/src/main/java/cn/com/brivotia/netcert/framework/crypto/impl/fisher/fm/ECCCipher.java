/*
 * Holds an ECC encryption result as a JNA structure that native SDF calls fill or read, such as
 * SDF_ExternalEncrypt_ECC and SDF_InternalDecrypt_ECC. Its memory layout is x, y and M (32 bytes
 * each), then the int clength, then C. C is sized from ECCref_MAX_CIPHER_LEN: 136/2 is 68, which
 * rounds to 68 and doubles back to 136 bytes.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.fisher.fm;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * 
 *         <p>
 *         Fisher+ECC加密结果封装类。
 */
public class ECCCipher extends Structure {
	/**
	 * 加密结果向量X分量。
	 */
	public byte[] x = new byte[32];
	/**
	 * 加密结果向量Y分量。
	 */
	public byte[] y = new byte[32];
	/**
	 * ECC加密HASH。
	 */
	public byte[] M = new byte[32];
	/**
	 * 加密结果密文C长度。
	 */
	public int clength;
	/**
	 * ECC Cipher Value。
	 */
	public byte[] C = new byte[Math.round((float)MyNativeLibrary.ECCref_MAX_CIPHER_LEN/(float)2)*2];

	/**
	 * JNA lays the native struct out in this order, so it must match the C definition field for
	 * field.
	 */
	@Override
	protected List getFieldOrder() {
		return Arrays.asList("x", "y", "M", "clength", "C");
	}

	public ECCCipher() {
		super();
	}

	/**
	 * Each array must be exactly as long as the default it replaces (32 bytes for x, y and M, 136
	 * for C), or an IllegalArgumentException is thrown. The caller's arrays are stored as given.
	 */
	public ECCCipher(int clength, byte[] x, byte[] y, byte[] C, byte[] M) {
		super();
		this.clength = clength;
		if (x.length != this.x.length) {
			throw new IllegalArgumentException("Wrong array size !");
		}
		this.x = x;
		if (y.length != this.y.length) {
			throw new IllegalArgumentException("Wrong array size !");
		}
		this.y = y;
		if (C.length != this.C.length) {
			throw new IllegalArgumentException("Wrong array size !");
		}
		this.C = C;
		
		if (M.length != this.M.length) {
			throw new IllegalArgumentException("Wrong array size !");
		}
		this.M = M;
	}

	/**
	 * ByReference makes JNA pass the structure as a pointer, and ByValue passes it as an inline
	 * struct.
	 */
	public static class ByReference extends ECCCipher implements Structure.ByReference {

	};

	public static class ByValue extends ECCCipher implements Structure.ByValue {

	};
}
