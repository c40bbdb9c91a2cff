/*
 * JNA mapping of the native RSA private key record, a bit count followed by the modulus, exponents
 * and CRT parts, with a flat byte layout built by genEncoded.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1310.jn;

import cn.com.brivotia.netcert.framework.crypto.CipherUtil;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class RSArefPrivateKeyLite extends Structure
{

    public int bits;

    /**
     * m, e and d are 256 bytes each, RSAref_MAX_LEN for 2048-bit keys; the five CRT fields are 128
     * bytes each, RSAref_MAX_PLEN.
     */
    public byte[] m = new byte[128 * 2];

    public byte[] e = new byte[128 * 2];

    public byte[] d = new byte[128 * 2];

    public byte[] prime1 = new byte[128];

    public byte[] prime2 = new byte[128];

    public byte[] pexp1 = new byte[128];

    public byte[] pexp2 = new byte[128];

    public byte[] coef = new byte[128];



    @Override
    protected List getFieldOrder()
    {
        return Arrays.asList("bits", "m", "e", "d", "prime1", "prime2", "pexp1", "pexp2", "coef");
    }

    public byte[] genEncoded() {
        // 4 + 512 + 640 = 1156 bytes: bits, m and d, then the five 128-byte CRT fields; e is not
        // part of this layout.
        int len = 4 + 128 * 2 * 2 + 5 * 128;
        byte[] encoded = new byte[len] ;

        int byteLen = bits / 8;

        // CipherUtil.intToBytes must yield at least 4 bytes; coef starts at 1028 and ends at 1156,
        // which fills the array exactly.
        System.arraycopy(CipherUtil.intToBytes(bits), 0, encoded, 0, 4);
        System.arraycopy(m, 0, encoded, 4, 128 * 2);
        System.arraycopy(d, 0, encoded, 4 + 128 * 2, 128 * 2);
        System.arraycopy(prime1, 0, encoded, 4 + 128 * 2 * 2, 128);
        System.arraycopy(prime2, 0, encoded, 4 + 128 * 2 * 2 + 128, 128);
        System.arraycopy(pexp1, 0, encoded, 4 + 128 * 2 * 2 + 128 * 2, 128);
        System.arraycopy(pexp2, 0, encoded, 4 + 128 * 2 * 2 + 128 * 3, 128);
        System.arraycopy(coef, 0, encoded, 4 + 128 * 2 * 2 + 128 * 4, 128);

        return encoded;
    }


    public static class ByValue extends RSArefPrivateKeyLite implements Structure.ByValue
    {
    }

    public static class ByReference extends RSArefPrivateKeyLite implements Structure.ByReference
    {
    }

}
