/*
 * JNA mirror of a native ECC ciphertext record, laid out in the order getFieldOrder gives: 32-byte
 * x, y and M, an int length, then a 16-byte C. ByReference and ByValue choose pointer or inline
 * passing.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.wsthsm.wst;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class ECCCipher extends Structure {

	public byte[] x = new byte[32];
	public byte[] y = new byte[32];
	public byte[] M = new byte[32];
	public int clength;
	public byte[] C = new byte[16];

	@SuppressWarnings("rawtypes")
	protected List getFieldOrder() {
		return Arrays.asList("x", "y", "M", "clength", "C");
	}

	public static class ByReference extends ECCCipher implements Structure.ByReference{}
	public static class ByValue extends ECCCipher implements Structure.ByValue{}
}
