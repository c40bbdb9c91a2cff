/*
 * JNA mapping of an RSA private key in a fixed layout: an int bit count, 256-byte m, e and d
 * fields, and 128-byte prime and CRT fields, in the field order listed. Native key generation
 * fills it. genEncoded flattens every field except e into one 1156-byte array.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.wstSHJ0901C.wst;

import cn.com.brivotia.netcert.framework.crypto.CipherUtil;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class RSArefPrivateKeyLite extends Structure
{
    public int bits;
    /**
     * The sizes match LiteRSAref_MAX_LEN (256) and half of it (128). JNA needs these fixed lengths
     * to compute the native struct size.
     */
    public byte[] m = new byte[256];
    public byte[] e = new byte[256];
    public byte[] d = new byte[256];
    public byte[] prime1 = new byte[128];
    public byte[] prime2 = new byte[128];
    public byte[] pexp1 = new byte[128];
    public byte[] pexp2 = new byte[128];
    public byte[] coef = new byte[128];

    
    /**
     * Provides field order for subclasses.
     * 
     * @see com.sun.jna.Structure#getFieldOrder()
     */
    @SuppressWarnings("rawtypes")
	@Override
    protected List getFieldOrder()
    {
        return Arrays.asList("bits", "m", "e", "d", "prime1", "prime2", "pexp1", "pexp2", "coef");
    }
    
    public static class ByReference extends RSArefPrivateKeyLite implements Structure.ByReference {}
    public static class ByValue extends RSArefPrivateKeyLite implements Structure.ByValue { }
    
    /**
     * Layout: bits (4) | m | d | prime1 | prime2 | pexp1 | pexp2 | coef; e is not included.
     */
    public byte[] genEncoded() {
        // 4 + 256 (m) + 256 (d) + 5 × 128 = 1156 bytes. The size is fixed and does not depend on
        // bits.
        byte[] encoded = new byte[1156];
        int k = bits / 8;
        
        // Only the first 4 bytes returned by CipherUtil.intToBytes are copied, and a shorter array
        // would make arraycopy throw.
        byte[] bits111 = CipherUtil.intToBytes(bits);
        System.arraycopy(bits111, 0, encoded, 0, 4);
        // The offsets follow a running total: 4, 260, 516, 644, 772, 900, 1028, ending at 1156.
        System.arraycopy(this.m, 0, encoded, 4, 256);
        System.arraycopy(this.d, 0, encoded, 260, 256);
        System.arraycopy(this.prime1, 0, encoded, 516, 128);
        System.arraycopy(this.prime2, 0, encoded, 644, 128);
        System.arraycopy(this.pexp1, 0, encoded, 772, 128);
        System.arraycopy(this.pexp2, 0, encoded, 900, 128);
        System.arraycopy(this.coef, 0, encoded, 1028, 128);
        
        return encoded;
    }
}
