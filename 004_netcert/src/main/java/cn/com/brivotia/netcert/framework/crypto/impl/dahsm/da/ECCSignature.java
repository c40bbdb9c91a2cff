/*
 * Holds a native ECC signature as r then s, 64 bytes each, for JNA to fill, and re-encodes it as a
 * DER SEQUENCE of two INTEGERs.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.dahsm.da;

import cn.com.brivotia.asn1.DERInteger;
import cn.com.brivotia.asn1.DERSequence;

import com.sun.jna.Structure;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public class ECCSignature extends Structure {
	public byte[] r;
	public byte[] s;

	public ECCSignature() {
		r = new byte[64];
		s = new byte[64];
	}

	protected List getFieldOrder() {
		return Arrays.asList("r", "s");
	}

	public byte[] genEncoded() {
		byte[] data = new byte[64];
		byte[] ir = new byte[32];
		byte[] is = new byte[32];
		// Bytes 0..31 of r and s are ignored; only the last 32 bytes of each are read, as unsigned
		// magnitudes.
		System.arraycopy(r, 32, ir, 0, 32);
		System.arraycopy(s, 32, is, 0, 32);

		DERInteger[] dEints = new DERInteger[2];
		DERSequence seq = null;
		dEints[0] = new DERInteger(new BigInteger(1, ir));
		dEints[1] = new DERInteger(new BigInteger(1, is));
		seq = new DERSequence(dEints);

		try {
			return seq.getEncoded();
		} catch (IOException localIOException) {
			// An encoding failure returns a zero-length array, not an exception.
			return new byte[0];
		}
	}

	public static class ByReference extends ECCSignature implements
			Structure.ByReference {
	}

	public static class ByValue extends ECCSignature implements
			Structure.ByValue {
	}
}
