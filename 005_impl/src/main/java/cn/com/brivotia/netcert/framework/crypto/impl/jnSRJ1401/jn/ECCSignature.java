/*
 * JNA mapping of a native ECC signature, held as two 64-byte fields r and s that a signing call
 * fills. genEncoded turns it into a DER SEQUENCE of two INTEGERs.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.jnSRJ1401.jn;

import cn.com.brivotia.asn1.DERInteger;
import cn.com.brivotia.asn1.DERSequence;

import com.sun.jna.Structure;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public class ECCSignature extends Structure {

	public byte[] r = new byte[64];
	public byte[] s = new byte[64];
	
	@Override
	protected List getFieldOrder() {
		return Arrays.asList("r", "s");
	}

	
	/**
	 * Only bytes 32..63 of each field are read. They are read as unsigned, so a set top bit never
	 * gives a negative INTEGER. An encoding failure returns an empty array, not null.
	 */
	public byte[] genEncoded() {
		byte[] result = new byte[64];
		byte[] macR = new byte[32];
		byte[] macS = new byte[32];
		System.arraycopy(r, 32, macR, 0, 32);
		System.arraycopy(s, 32, macS, 0, 32);
		DERSequence signSeq = new DERSequence(new DERInteger[] {
			new DERInteger(new BigInteger(1,macR)),
			new DERInteger(new BigInteger(1,macS))
		});
		try {
			result = signSeq.getEncoded();
		} catch (IOException e) {
			result = new byte[0];
		}
		return result;
	}
	
	public static class ByValue extends ECCSignature implements Structure.ByValue{}
	
	public static class ByReference extends ECCSignature implements Structure.ByReference{}
	
}
