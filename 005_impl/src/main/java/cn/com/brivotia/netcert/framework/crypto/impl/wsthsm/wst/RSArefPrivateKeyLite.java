/*
 * JNA mapping of an RSA private key with 256-byte m, e and d and 128-byte prime, exponent and
 * coefficient arrays; it is passed to SDF_GenerateKeyPair_RSA and flattened by genEncoded.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.wsthsm.wst;

import cn.com.brivotia.netcert.framework.crypto.CipherUtil;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class RSArefPrivateKeyLite extends Structure
{

	public int bits;
	public byte m[] = new byte[256];
	public byte e[] = new byte[256];
	public byte d[] = new byte[256];
	public byte prime1[] = new byte[128];
	public byte prime2[] = new byte[128];
	public byte pexp1[] = new byte[128];
	public byte pexp2[] = new byte[128];
	public byte coef[] = new byte[128];

	protected List getFieldOrder()
	{
		return Arrays.asList(new String[] { "bits", "m", "e", "d", "prime1", "prime2", "pexp1", "pexp2", "coef" });
	}

	public byte[] genEncoded()
	{
		// 1156 = 4 (bits) + 256 (m) + 256 (d) + 5 × 128, with fields at offsets 0, 4, 260, 516,
		// 644, 772, 900 and 1028.
		byte[] dest = new byte[1156];
		int intbits = (bits/8);

		// CipherUtil.intToBytes must return at least 4 bytes, or arraycopy throws.
		System.arraycopy(CipherUtil.intToBytes(bits), 0, dest, 0, 4);
		System.arraycopy(m, 0, dest, 4, 256);
		System.arraycopy(d, 0, dest, 260, 256);
		System.arraycopy(this.prime1, 0, dest, 516, 128);
		System.arraycopy(this.prime2, 0, dest, 644, 128);
		System.arraycopy(this.pexp1, 0, dest, 772, 128);
		System.arraycopy(this.pexp2, 0, dest, 900, 128);
		System.arraycopy(this.coef, 0, dest, 1028, 128);
		return dest;
	}

	public static class ByValue extends RSArefPrivateKeyLite implements Structure.ByValue
	{

	}

	public static class ByReference extends RSArefPrivateKeyLite implements Structure.ByReference
	{

	}
}
