/*
 * JNA mapping of the signature structure that SKF_ECCSignData fills, with r and s as 64-byte
 * fields, plus a helper that converts it to a DER SEQUENCE of two INTEGERs.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.ukey;

import cn.com.brivotia.asn1.DERInteger;
import cn.com.brivotia.asn1.DERSequence;

import com.sun.jna.Structure;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public class ECCSignatureStru extends Structure {
    public byte[] r = new byte[64];
    public byte[] s = new byte[64];
    public ECCSignatureStru() {
    }
    @Override
    protected List getFieldOrder(){
        return Arrays.asList("r","s");
    }
    public static class ByValue extends ECCSignatureStru implements Structure.ByValue{
    }
    public static class ByReference extends ECCSignatureStru implements Structure.ByReference{
    }
    public byte[] genEncoded(){
        byte[] encoded;
        byte[] r = new byte[32];
        byte[] s = new byte[32];
        // Only bytes 32–63 of each field are kept and read as unsigned big-endian numbers, so a
        // high first byte still yields a positive INTEGER.
        System.arraycopy(this.r,32,r,0,32);
        System.arraycopy(this.s,32,s,0,32);
        DERSequence aSequence = new DERSequence(new DERInteger[] {
                new DERInteger(new BigInteger(1,r)),
                new DERInteger(new BigInteger(1,s))
        });
        try {
            encoded = aSequence.getEncoded();
        } catch (IOException e) {
            // An encoding failure returns an empty array instead of throwing.
            encoded = new byte[0];
        }
        return encoded;
    }
}
