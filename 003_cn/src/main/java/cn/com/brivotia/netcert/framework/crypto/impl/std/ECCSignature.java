/*
 * JNA mapping of a native signature structure holding two 64-byte fields, r then s, with a helper
 * that turns it into a DER-encoded ASN.1 SEQUENCE of two INTEGERs.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.std;

import cn.com.brivotia.asn1.DERInteger;
import cn.com.brivotia.asn1.DERSequence;

import com.sun.jna.Structure;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

/**
 * 签名, R,S固定使用64个字节
 *
 */
public class ECCSignature extends Structure {
    public byte[] r = new byte[64];
    public byte[] s = new byte[64];
    public ECCSignature() {
    }
    @Override
    protected List getFieldOrder(){
        return Arrays.asList("r","s");
    }
    public static class ByValue extends ECCSignature implements Structure.ByValue{
    }
    public static class ByReference extends ECCSignature implements Structure.ByReference{
    }
    public byte[] genEncoded(){
        byte[] encoded = new byte[64];
        byte[] r = new byte[32];
        byte[] s = new byte[32];
        // Only bytes 32–63 of each 64-byte field are used, and the leading 32 bytes are dropped;
        // BigInteger with signum 1 reads them as unsigned.
        System.arraycopy(this.r,32,r,0,32);
        System.arraycopy(this.s,32,s,0,32);
        DERSequence aSequence = new DERSequence(new DERInteger[] {
                new DERInteger(new BigInteger(1,r)),
                new DERInteger(new BigInteger(1,s))
        });
        try {
            encoded = aSequence.getEncoded();
        } catch (IOException e) {
            // If encoding fails, callers get an empty array instead of an exception, so they must
            // check for zero length.
            encoded = new byte[0];
        }
        return encoded;
    }
}
