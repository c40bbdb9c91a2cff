/*
 * Holds an RSA private key in the native struct layout, with bits, the 256-byte m, e and d, and
 * five 128-byte fields from prime1 to coef, and flattens it into one byte array.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.dahsm.da;

import static cn.com.brivotia.netcert.framework.crypto.impl.dahsm.da.MyNativeLibrary.RSAref_MAX_LEN;
import static cn.com.brivotia.netcert.framework.crypto.impl.dahsm.da.MyNativeLibrary.RSAref_MAX_PLEN;

import cn.com.brivotia.netcert.framework.crypto.CipherUtil;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * RSAref的私钥结构体
 * 
 */
public class RSArefPrivateKeyLite extends Structure {

	public int bits;			// RSA密钥对的模长

	public byte[] m = new byte[RSAref_MAX_LEN];	// RSA密钥对的公钥m

	public byte[] e = new byte[RSAref_MAX_LEN];	// RSA密钥对的公钥e

	public byte[] d = new byte[RSAref_MAX_LEN];	// RSA密钥对的私钥d

	public byte[] prime1 = new byte[RSAref_MAX_PLEN];	// 素数p

	public byte[] prime2 = new byte[RSAref_MAX_PLEN];	// 素数q

	public byte[] pexp1 = new byte[RSAref_MAX_PLEN];	// 素数p的指数形式

	public byte[] pexp2 = new byte[RSAref_MAX_PLEN];	// 素数q的指数形式

	public byte[] coef = new byte[RSAref_MAX_PLEN];	// 系数
	


	/**
	 * JNA maps the fields in this order, so it must match the native struct byte for byte.
	 */
	protected List getFieldOrder() {
		return Arrays.asList(new String[] {"bits", "m", "e", "d", "prime1", "prime2", "pexp1", "pexp2", "coef"});
	}

	/**
	 * 按 bits、m、d、prime1、prime2、pexp1、pexp2、coef 的顺序拼接编码（不含e）
	 */
	public byte[] genEncoded() {
			// With RSAref_MAX_LEN at 256 and RSAref_MAX_PLEN at 128, this is 4 + 512 + 640 = 1156
			// bytes, and e has no slot.
			byte[] encoded =new byte[4 + RSAref_MAX_LEN * 2 + RSAref_MAX_PLEN * 5];
			int len = bits/8;
			//RSA模数
			System.arraycopy(CipherUtil.intToBytes(bits), 0, encoded, 0, 4);
			// Each field is copied at full width whatever bits is. m sits at offset 4, d at 260
			// and prime1 at 516, and each later 128-byte field starts 128 further on, with coef
			// ending at 1156.
			System.arraycopy(m, 0, encoded, 4, RSAref_MAX_LEN);
			System.arraycopy(d, 0, encoded, 4+RSAref_MAX_LEN, RSAref_MAX_LEN);
			System.arraycopy(prime1, 0, encoded,4+2*RSAref_MAX_LEN, RSAref_MAX_PLEN);
			System.arraycopy(prime2, 0, encoded, 4+2*RSAref_MAX_LEN+RSAref_MAX_PLEN, RSAref_MAX_PLEN);
			System.arraycopy(pexp1, 0, encoded, 4+2*RSAref_MAX_LEN+RSAref_MAX_PLEN*2, RSAref_MAX_PLEN);
			System.arraycopy(pexp2, 0, encoded, 4+2*RSAref_MAX_LEN+RSAref_MAX_PLEN*3, RSAref_MAX_PLEN);
			System.arraycopy(coef, 0, encoded, 4+2*RSAref_MAX_LEN+RSAref_MAX_PLEN*4, RSAref_MAX_PLEN);
			return encoded;
		}
	public static class ByValue extends RSArefPrivateKeyLite implements Structure.ByValue {}
	
	public static class ByReference extends RSArefPrivateKeyLite implements Structure.ByReference {}

}
