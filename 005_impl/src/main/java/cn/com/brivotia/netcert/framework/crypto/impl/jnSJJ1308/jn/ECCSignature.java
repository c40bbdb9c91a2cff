/*
 * Maps a native ECC signature (two 64-byte buffers filled by native signing) as a JNA structure
 * and turns it into a DER SEQUENCE of two INTEGERs, r then s. The field order given to JNA fixes
 * the native memory layout.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1308.jn;

import cn.com.brivotia.asn1.ASN1Encodable;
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

    public static class ByReference extends ECCSignature implements Structure.ByReference {
    }

    public static class ByValue extends ECCSignature implements Structure.ByValue {
    }

    protected List getFieldOrder() {
        return Arrays.asList("r", "s");
    }


    public byte[] genEncoded() {
        byte[] signature = new byte[64];
        byte[] r_temp = new byte[32];
        byte[] s_temp = new byte[32];
        // Only bytes 32 to 63 of each buffer are read, so anything in the first 32 is dropped;
        // signum 1 keeps a leading 0x80 byte from reading as negative.
        System.arraycopy(this.r, 32, r_temp, 0, 32);
        System.arraycopy(this.s, 32, s_temp, 0, 32);
        DERInteger r = new DERInteger(new BigInteger(1, r_temp));
        DERInteger s = new DERInteger(new BigInteger(1, s_temp));
        ASN1Encodable[] signData = new DERInteger[]{r, s};
        DERSequence sd = new DERSequence(signData);
        try {
            return sd.getEncoded();
        } catch (IOException e) {
            return new byte[0];
        }
    }
}
