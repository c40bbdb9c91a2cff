/*
 * Wraps an SM2/ECC signature as a JNA structure of two 32-byte halves, r then s, which native sign
 * and verify calls fill or read. genEncoded turns it into an ASN.1 DER SEQUENCE of two INTEGERs.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.fisher.fm;

import cn.com.brivotia.asn1.DERInteger;
import cn.com.brivotia.asn1.DERSequence;

import com.sun.jna.Structure;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

/**
 * 
 *         <p>
 *         Fisher+ECC签名值封装类。
 */
public class ECCSignature extends Structure {
	/**
	 * lR整数。
	 */
	public byte[] r = new byte[32];
	/**
	 * lS整数。
	 */
	public byte[] s = new byte[32];

	protected List getFieldOrder() {
		return Arrays.asList("r", "s");
	}


	/**
	 * r and s are read with sign 1, so a leading byte of 0x80 or more still gives a positive
	 * integer. If encoding throws an IOException, an empty array is returned instead of an
	 * exception.
	 */
	public byte[] genEncoded() {
		byte[] ret = new byte[64];
		System.arraycopy(r, 0, ret, 0, 32);
		System.arraycopy(s, 0, ret, 32, 32);
		DERSequence seq = new DERSequence(new DERInteger[] { new DERInteger(new BigInteger(1, r)), new DERInteger(new BigInteger(1, s)) });
		try {
			return seq.getEncoded();
		} catch (IOException e) {
			return new byte[0];
		}
	}

	public static class ByReference extends ECCSignature implements Structure.ByReference {

	};

	public static class ByValue extends ECCSignature implements Structure.ByValue {

	};
}
