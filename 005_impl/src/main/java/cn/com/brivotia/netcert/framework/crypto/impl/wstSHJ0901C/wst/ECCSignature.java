/*
 * JNA mapping of a native ECC signature: a 64-byte r buffer followed by a 64-byte s buffer, in the
 * order getFieldOrder gives, filled in by the native signing calls. genEncoded builds a DER
 * SEQUENCE of two INTEGERs from the last 32 bytes of each buffer.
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
 * ECC 签名值数据结构
 */
public class ECCSignature extends Structure
{
    public byte[] r = new byte[64];
    public byte[] s = new byte[64];

    /**
     * Provides field order for subclasses.
     * 
     * @see com.sun.jna.Structure#getFieldOrder()
     */
    @SuppressWarnings("rawtypes")
	@Override
    protected List getFieldOrder()
    {
        return Arrays.asList("r", "s");
    }
    
    public static class ByReference extends ECCSignature implements Structure.ByReference {}
    public static class ByValue extends ECCSignature implements Structure.ByValue {}
    
    public byte[] genEncoded() {
        
        byte[] encoded = new byte[64];
        //ASN1 encode
        byte[] r = new byte[32];
        // Only bytes 32..63 of each 64-byte field are used. The first 32 bytes are ignored.
        System.arraycopy(this.r, 32, r, 0, 32);
        byte[] s = new byte[32];
        System.arraycopy(this.s, 32, s, 0, 32);

        // Signum 1 reads the bytes as unsigned, so a first byte of 0x80 or more still gives a
        // positive value.
        DERInteger dr = new DERInteger(new BigInteger(1, r));
        DERInteger ds = new DERInteger(new BigInteger(1, s));
        DERSequence ds2 = new DERSequence(new DERInteger[]{dr, ds});
        try
        {
            encoded = ds2.getEncoded();
            return encoded;
        }
        catch (IOException e)
        {
            // When encoding fails, an empty array is returned instead of an exception, so callers
            // must check for length 0.
            return new byte[0];
        }
    }
}
