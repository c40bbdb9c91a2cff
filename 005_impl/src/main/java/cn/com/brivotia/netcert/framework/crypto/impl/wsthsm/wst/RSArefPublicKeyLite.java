/*
 * JNA mapping of an RSA public key with a bit count and 256-byte m and e arrays, passed to the RSA
 * export and key generation calls.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.wsthsm.wst;

import cn.com.brivotia.netcert.framework.crypto.CipherUtil;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class RSArefPublicKeyLite extends Structure
{

	public int bits;
	public byte m[] = new byte[256];
	public byte e[] = new byte[256];

	protected List getFieldOrder()
	{
		return Arrays.asList(new String[] { "bits", "m", "e" });
	}

	public byte[] genEncoded()
	{
		// 260 bytes: the first 4 bytes of intToBytes(bits) followed by all 256 bytes of m.
		byte[] dest = new byte[260];
		System.arraycopy(CipherUtil.intToBytes(bits), 0, dest, 0, 4);
		System.arraycopy(m, 0, dest, 4, 256);
		return dest;
	}

	public static class ByValue extends RSArefPublicKeyLite implements Structure.ByValue
	{

	}

	public static class ByReference extends RSArefPublicKeyLite implements Structure.ByReference
	{

	}
}
