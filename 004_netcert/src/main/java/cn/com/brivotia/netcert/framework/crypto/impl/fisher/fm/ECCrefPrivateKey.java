/*
 * Carries an ECC private key as a JNA structure laid out as the int bits followed by the 32-byte
 * scalar D. It is filled by SDF_GenerateKeyPair_ECC or passed in to external sign and decrypt
 * calls.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.fisher.fm;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * 
 *         <p>
 *         Fisher+ECC私钥封装类。
 */
public class ECCrefPrivateKey extends Structure {
	/**
	 * 密钥位数。
	 */
	public int bits;
	/**
	 * 私钥数据。
	 */
	public byte[] D = new byte[32];

	@Override
	protected List getFieldOrder() {
		return Arrays.asList("bits", "D");
	}
	
	/**
	 * Returns a fresh 32-byte copy of D alone. bits is not included.
	 */
	public byte[] genEncoded(){
		byte[] ret = new byte[32];
		System.arraycopy(D, 0, ret, 0, 32);
		return ret;
	}

	public ECCrefPrivateKey() {
		super();
	}

	/**
	 * D must be exactly 32 bytes, or an IllegalArgumentException is thrown. The array is stored as
	 * given, so later changes by the caller show through.
	 */
	public ECCrefPrivateKey(int bits, byte[] D) {
		super();
		this.bits = bits;
		if (D.length != this.D.length) {
			throw new IllegalArgumentException("Wrong array size !");
		}
		this.D = D;
	}

	public static class ByReference extends ECCrefPrivateKey implements Structure.ByReference {

	};

	public static class ByValue extends ECCrefPrivateKey implements Structure.ByValue {

	};
}
