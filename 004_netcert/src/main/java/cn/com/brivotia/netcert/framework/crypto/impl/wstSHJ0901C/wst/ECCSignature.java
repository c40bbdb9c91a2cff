/*
 * Maps a native ECC signature for JNA as two 64-byte fields, r then s, in the order getFieldOrder
 * gives. genEncoded turns them into a DER SEQUENCE of two INTEGERs, and ByValue and ByReference
 * choose how JNA passes the structure.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.wstSHJ0901C.wst;

import cn.com.brivotia.asn1.DERInteger;
import cn.com.brivotia.asn1.DERSequence;

import com.sun.jna.Structure;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

/**
 * ECC签名结构
 *
 */
public class ECCSignature extends Structure {

    public byte[] r = new byte[64];
    public byte[] s = new byte[64];

    /**
     * 将r,s进行DER编码.
     *
     * @return byte[]
     */
    public byte[] genEncoded() {

        byte[] bytes = new byte[64];
        byte[] r = new byte[32];
        // Only bytes 32–63 of each field are read, so each value must sit right-aligned in its
        // 64-byte field.
        System.arraycopy(this.r, 32, r, 0, 32);
        byte[] s = new byte[32];
        System.arraycopy(this.s, 32, s, 0, 32);

        // BigInteger with signum 1 reads the bytes as unsigned big-endian, so a leading 0x80 byte
        // still gives a positive integer.
        DERSequence derSequence = new DERSequence(new DERInteger[]{new DERInteger(new BigInteger(1, r)), new DERInteger(
                new BigInteger(1, s))});
        try {
            return derSequence.getEncoded();
        } catch (IOException e) {
            // A failed encoding returns an empty array rather than throwing, so callers must check
            // the length.
            return new byte[0];
        }
    }

    public static class ByValue extends ECCSignature implements Structure.ByValue {
    }

    public static class ByReference extends ECCSignature implements Structure.ByReference {
    }

    @Override
    protected List getFieldOrder() {

        return Arrays.asList("r", "s");
    }
}
