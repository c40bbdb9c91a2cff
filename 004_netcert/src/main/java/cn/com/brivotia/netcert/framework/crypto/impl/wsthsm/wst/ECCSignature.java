/*
 * JNA mirror of a native ECC signature holding two 32-byte halves, r and s, with a converter that
 * turns them into a DER SEQUENCE of two INTEGERs.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.wsthsm.wst;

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

	@SuppressWarnings("rawtypes")
	protected List getFieldOrder() {
		return Arrays.asList("r", "s");
	}
	
	public byte[] genEncoded() {
		byte[] data = new byte[64];
		byte[] ir = new byte[32];
		System.arraycopy(this.r, 0, ir, 0, 32);
		byte[] is = new byte[32];
		System.arraycopy(this.s, 0, is, 0, 32);

		// BigInteger(1, ...) reads each half as an unsigned big-endian magnitude, so a leading
		// byte such as 0x80 still gives a positive INTEGER.
		DERSequence seq = new DERSequence(new DERInteger[]{new DERInteger(new BigInteger(1,ir)), new DERInteger(new BigInteger(1,is))});
		try {
			return seq.getEncoded();
		} catch (IOException e) {
			// ignore
		}
		
		// An encoding failure returns an empty array instead of throwing, so callers must check
		// the length.
		return new byte[0];
	}

	public static class ByReference extends ECCSignature implements Structure.ByReference{}
	public static class ByValue extends ECCSignature implements Structure.ByValue{}
}
