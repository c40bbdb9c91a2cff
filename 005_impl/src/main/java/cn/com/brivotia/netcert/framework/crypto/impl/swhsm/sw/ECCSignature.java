/*
 * Holds an ECC signature as two 32-byte halves that JNA lays out as 64 bytes of native memory,
 * filled in by the signing calls of SwsdsLibrary. genEncoded turns them into DER bytes for Java
 * callers.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.swhsm.sw;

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

    /**
     * JNA places r before s in native memory in this order; swapping the names would swap the
     * halves read back.
     */
    protected List getFieldOrder() {
        return Arrays.asList(new String[]{"r", "s"});
    }

    public static class ByReference extends ECCSignature implements
            Structure.ByReference {
    }

    public static class ByValue extends ECCSignature implements
            Structure.ByValue {
    }

    /**
     * DER-encodes the signature as a SEQUENCE of the two INTEGERs r and s.
     */
    public byte[] genEncoded() {
        byte[] encoded = new byte[64];
        System.arraycopy(this.r, 0, encoded, 0, 32);
        System.arraycopy(this.s, 0, encoded, 32, 32);

        // BigInteger with signum 1 reads each array as an unsigned big-endian magnitude, so a set
        // top bit never gives a negative INTEGER.
        DERSequence seq = new DERSequence((ASN1Encodable[]) new DERInteger[]{new DERInteger(new BigInteger(1, this.r)),
                new DERInteger(new BigInteger(1, this.s))});

        try {
            return seq.getEncoded();
        } catch (IOException e) {
        }
        // Reached only when getEncoded throws IOException, so the caller gets an empty array, not
        // an exception.
        return new byte[0];
    }
}
