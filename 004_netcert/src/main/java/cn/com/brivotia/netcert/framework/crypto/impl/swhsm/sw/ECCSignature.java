/*
 * Mirrors a native ECC signature as two 32-byte values, r and s, which JNA fills in place.
 * genEncoded turns them into a DER SEQUENCE of two INTEGERs.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.swhsm.sw;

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

    public static class ByReference extends ECCSignature implements Structure.ByReference {
    }

    /**
     * 按值传递内存数据
     */
    public static class ByValue extends ECCSignature implements Structure.ByValue {
    }

    /**
     * JNA lays out native memory in this order, so every name must match a field, and the order
     * must match the native struct.
     */
    @Override
    protected List getFieldOrder() {
        return Arrays.asList("r", "s");
    }

    public byte[] genEncoded() {
        byte[] data = new byte[64];
        System.arraycopy(r, 0, data, 0, 32);
        System.arraycopy(s, 0, data, 32, 32);
        // r and s are read with signum 1, so a top byte of 0x80 or more still gives a positive
        // INTEGER. If encoding throws, the method returns an empty array.
        DERSequence seq = new DERSequence(new DERInteger[]{new DERInteger(new BigInteger(1, r)), new DERInteger(new BigInteger(1, s))});
        try{
            return seq.getEncoded();
        }catch(IOException ignored){
        }
        return new byte[0];
    }
}
