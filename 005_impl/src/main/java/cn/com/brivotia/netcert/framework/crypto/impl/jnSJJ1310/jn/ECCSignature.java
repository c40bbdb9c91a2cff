/*
 * JNA mapping of the native ECC signature record that SDF_InternalSign_ECC fills; genEncoded turns
 * the filled r and s into a DER SEQUENCE of two INTEGERs.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1310.jn;

import cn.com.brivotia.asn1.DERInteger;
import cn.com.brivotia.asn1.DERSequence;

import com.sun.jna.Structure;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public class ECCSignature extends Structure
{
    /**
     * Each half is 64 bytes, but genEncoded only reads bytes 32 to 63 of it.
     */
    public byte[] r = new byte[256 / 8 * 2];
    public byte[] s = new byte[256 / 8 * 2];


    @Override
    protected List getFieldOrder()
    {
        return Arrays.asList("r", "s");
    }


    public byte[] genEncoded()
    {
        byte[] encoded = new byte[256 / 8 * 2] ;
        byte[] encodedR = new byte[256 / 8] ;
        byte[] encodedS = new byte[256 / 8] ;
        // Both values are taken from offset 32, so a 256-bit value must be right-aligned in its
        // 64-byte array.
        System.arraycopy(r, 256 / 8, encodedR, 0, 256 / 8);
        System.arraycopy(s, 256 / 8, encodedS, 0, 256 / 8);
        // Signum 1 keeps a set top bit from turning a value negative in the DER INTEGER.
        DERSequence sign = new DERSequence(new DERInteger[]{
                new DERInteger(new BigInteger(1, encodedR)),
                new DERInteger(new BigInteger(1, encodedS))
        });

        try {
            encoded = sign.getEncoded();
        }
        catch (IOException e)
        {
            // A failed encoding gives an empty array rather than an exception, so callers should
            // check the length.
            encoded = new byte[0];
        }

        return encoded;
    }


    public static class ByValue extends ECCSignature implements Structure.ByValue
    {
    }

    public static class ByReference extends ECCSignature implements Structure.ByReference
    {
    }

}
