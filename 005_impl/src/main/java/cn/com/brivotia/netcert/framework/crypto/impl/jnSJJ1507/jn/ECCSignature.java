/*
 * JNA mapping of a native ECC signature with two 64-byte fields, r then s, in the order
 * getFieldOrder gives. Native calls such as SDF_InternalSign_ECC fill it. genEncoded turns it into
 * a DER byte array, or an empty array if encoding throws IOException.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1507.jn;

import cn.com.brivotia.asn1.DERInteger;
import cn.com.brivotia.asn1.DERSequence;

import com.sun.jna.Structure;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public class ECCSignature extends Structure {

	// 椭圆曲线签名值R,S
    public byte[] r = new byte[64];
    public byte[] s = new byte[64];

    public ECCSignature() {
        super();
    }

    protected List getFieldOrder() {
        return Arrays.asList("r", "s");
    }

    public static class ByReference extends ECCSignature implements Structure.ByReference {

    }

    public static class ByValue extends ECCSignature implements Structure.ByValue {

    }

	// 取R、S的后32字节，编码为DER SEQUENCE
	public byte[] genEncoded() {
		byte[] output = new byte[64];
		byte[] r = new byte[32];
		byte[] s = new byte[32];
		System.arraycopy(this.r, 32, r, 0, 32);
		System.arraycopy(this.s, 32, s, 0, 32);
		// Signum 1 reads each 32-byte half as unsigned, so a set top bit never gives a negative
		// INTEGER; the DER length varies with leading zero bytes.
		DERSequence seq = new DERSequence(
				new DERInteger[] { new DERInteger(new BigInteger(1,
						r)), new DERInteger(new BigInteger(
						1,s)) });
		try {
			output = seq.getEncoded();
		} catch(IOException e) {
			output = new byte[0];
		}
		
		return output;

	}

}
