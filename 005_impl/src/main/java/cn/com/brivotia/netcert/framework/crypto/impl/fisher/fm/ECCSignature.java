/*
 * Holds an ECC signature as two 32-byte halves, r and s, which native sign calls fill or which are
 * set before a verify call. genEncoded turns them into a DER SEQUENCE of two INTEGERs.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.fisher.fm;

import cn.com.brivotia.asn1.ASN1Encodable;
import cn.com.brivotia.asn1.DERInteger;
import cn.com.brivotia.asn1.DERSequence;

import com.sun.jna.Structure;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public class ECCSignature extends Structure {
	public byte[] r = new byte[32];
	public byte[] s = new byte[32];

	protected List getFieldOrder() {
		return Arrays.asList(new String[] { "r", "s" });
	}
	
	/**
	 * Each half is read as an unsigned big-endian value (signum 1), so a high first byte never
	 * makes it negative. For example, r = 0x80 followed by 31 zero bytes encodes as a 33-byte
	 * INTEGER with a leading zero. An IOException yields an empty array instead of an exception.
	 */
	public byte[] genEncoded() {
		byte[] sig = new byte[64];
		System.arraycopy(r, 0, sig, 0, 32);
		System.arraycopy(s, 0, sig, 32, 32);

		DERInteger r1 = new DERInteger(new BigInteger(1, r));
		DERInteger s1 = new DERInteger(new BigInteger(1, s));
		DERSequence seq = new DERSequence((ASN1Encodable[]) new DERInteger[] { r1, s1 });
		try {
			sig = seq.getEncoded();
		} catch (IOException e) {
			sig = new byte[0];
		}
		return sig;
	}

	

	public static class ByValue extends ECCSignature implements Structure.ByValue {

	}

	public static class ByReference extends ECCSignature implements Structure.ByReference {

	}
}
