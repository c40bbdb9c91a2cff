/*
 * Holds an ECC signature as two fixed 32-byte halves, r then s, in the layout the native sign and
 * verify calls use, and converts it to DER for Java callers.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.wsthsm.wst;

import cn.com.brivotia.asn1.DERInteger;
import cn.com.brivotia.asn1.DERSequence;

import com.sun.jna.Structure;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

/**
 * 签名结构
 *
 */
public class ECCSignature extends Structure {

	public byte r[] = new byte[32];
	public byte s[] = new byte[32];

	protected List getFieldOrder() {
		return Arrays.asList(new String[]{"r", "s"});
	}

	public byte[] genEncoded() {
		byte[] dest = new byte[64];
		byte[] destSm21 = new byte[32];
		System.arraycopy(r, 0, destSm21, 0, 32);
		byte[] destSm22 = new byte[32];
		System.arraycopy(s, 0, destSm22, 0, 32);

		// Both halves are read as unsigned big-endian numbers (signum 1), so a first byte of 0x80
		// still yields a positive INTEGER in the SEQUENCE.
		DERSequence asn1Dig = new DERSequence(new DERInteger[]{new DERInteger(new BigInteger(1, destSm21)),
				new DERInteger(new BigInteger(1, destSm22))});
		try {
			return asn1Dig.getEncoded();
		} catch (IOException ex) {
			return new byte[0];
		}
	}

	public static class ByValue extends ECCSignature implements Structure.ByValue {

	}

	public static class ByReference extends ECCSignature implements Structure.ByReference {

	}
}
