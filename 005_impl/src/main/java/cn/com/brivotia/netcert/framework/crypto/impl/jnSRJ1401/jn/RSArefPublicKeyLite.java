/*
 * JNA mapping of a native RSA public key: a bit count and 256-byte modulus and exponent arrays, in
 * that order.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.jnSRJ1401.jn;

import cn.com.brivotia.netcert.framework.crypto.CipherUtil;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class RSArefPublicKeyLite extends Structure {

	public int bits;
	public byte[] m = new byte[256];
	public byte[] e = new byte[256];
	@Override
	protected List getFieldOrder() {
		return Arrays.asList("bits", "m", "e");
	}
	
	/**
	 * Output is 4 + 256 = 260 bytes: bits then m. e is left out, and the length is fixed whatever
	 * bits holds.
	 */
	public byte[] genEncoded(){
		byte[] result = new byte[260];												// bits, m
		System.arraycopy(CipherUtil.intToBytes(bits), 0, result, 0, 4); 
		System.arraycopy(this.m, 0, result, 4, 256);
		return result;
	}
	
	public static class ByValue extends RSArefPublicKeyLite implements Structure.ByValue{}
	
	public static class ByReference extends RSArefPublicKeyLite implements Structure.ByReference{}

}
