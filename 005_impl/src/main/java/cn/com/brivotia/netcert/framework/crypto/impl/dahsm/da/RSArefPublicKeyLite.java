/*
 * Holds an RSA public key as bits, a 256-byte m and a 256-byte e in native struct order, and
 * flattens bits and m into a 260-byte array.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.dahsm.da;

import static cn.com.brivotia.netcert.framework.crypto.impl.dahsm.da.MyNativeLibrary.RSAref_MAX_LEN;

import cn.com.brivotia.netcert.framework.crypto.CipherUtil;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * RSAref的公钥结构体
 * 
 */
public class RSArefPublicKeyLite extends Structure {

	public int bits;			// RSA密钥对的模长

	public byte[] m = new byte[RSAref_MAX_LEN];	// RSA密钥对的公钥m

	public byte[] e = new byte[RSAref_MAX_LEN];	// RSA密钥对的公钥e

	protected List getFieldOrder() {
		return Arrays.asList(new String[] {"bits", "m", "e"});
	}


	public RSArefPublicKeyLite(){}

	/**
	 * 按 bits、m 的顺序拼接编码（不含e）
	 */
	public byte[] genEncoded() {
		byte[] encoded =new byte[4 + RSAref_MAX_LEN];
		
		// The first four bytes of CipherUtil.intToBytes(bits) come first, then all 256 bytes of m
		// whatever bits is; e is left out.
		System.arraycopy(CipherUtil.intToBytes(bits), 0, encoded, 0, 4);
		System.arraycopy(m, 0, encoded, 4, RSAref_MAX_LEN);
		return encoded;
	}
	public static class ByValue extends RSArefPublicKeyLite implements Structure.ByValue {}
	
	public static class ByReference extends RSArefPublicKeyLite implements Structure.ByReference {}
}
