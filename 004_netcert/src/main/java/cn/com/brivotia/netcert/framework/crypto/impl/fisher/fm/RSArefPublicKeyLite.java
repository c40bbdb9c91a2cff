/*
 * Maps the native RSA public key struct through JNA as the int bits followed by 256-byte m and e.
 * It is filled by SDF export and key-pair generation calls.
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

	@Override
	protected List getFieldOrder() {
		return Arrays.asList(new String[] { "bits", "m", "e" });
	}
	
	/**
	 * Builds a 260-byte array with the first 4 bytes of the converted bits at offset 0 and the
	 * full 256-byte m from offset 4.
	 */
	public byte[] genEncoded(){
		// bits | m (e is not included)
		byte[] ret = new byte[256 + 4];
		byte[] la = CipherUtil.intToBytes(this.bits);
		System.arraycopy(la, 0, ret, 0, 4);
		System.arraycopy(this.m, 0, ret, 4, 256);
		return ret;
	}

	public static class ByReference extends RSArefPublicKeyLite implements Structure.ByReference {

	};

	public static class ByValue extends RSArefPublicKeyLite implements Structure.ByValue {

	};
}
