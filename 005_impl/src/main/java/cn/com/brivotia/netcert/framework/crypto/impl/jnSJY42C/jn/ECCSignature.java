/*
 * Maps a native ECC signature struct, two 64-byte fields r and s, through JNA and turns it into a
 * DER SEQUENCE of two INTEGERs for use outside native code.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.jnSJY42C.jn;

import cn.com.brivotia.asn1.ASN1Encodable;
import cn.com.brivotia.asn1.DERInteger;
import cn.com.brivotia.asn1.DERSequence;

import com.sun.jna.Structure;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public class ECCSignature extends Structure
{
	public byte[] r = new byte[64];
	public byte[] s = new byte[64];

	/**
	 * JNA lays out native memory in this order, so it must list every public field in the order
	 * the native struct uses.
	 */
	protected List getFieldOrder()
	{
		return Arrays.asList(new String[] { "r", "s" });
	}

	public byte[] genEncoded()
	{
		byte[] rs = new byte[64];
		byte[] r0 = new byte[32];
		byte[] s0 = new byte[32];
		System.arraycopy(this.r, 0, r0, 0, 32);
		System.arraycopy(this.s, 0, s0, 0, 32);

		// Only the first 32 bytes of r and s are read, as unsigned big-endian values, so a leading
		// byte of 0x80 or more still gives a positive INTEGER.
		DERInteger i_r = new DERInteger(new BigInteger(1, r0));
		DERInteger i_s = new DERInteger(new BigInteger(1, s0));
		DERSequence der = new DERSequence((ASN1Encodable[]) new DERInteger[] { i_r, i_s });
		try
		{
			rs = der.getEncoded();
		}
		catch (IOException e)
		{
			// An encoding failure returns an empty array instead of throwing, so callers must
			// check the length.
			rs = new byte[0];
		}

		return rs;
	}

	public static class ByValue extends ECCSignature implements Structure.ByValue
	{
	}

	public static class ByReference extends ECCSignature implements Structure.ByReference
	{
	}
}
