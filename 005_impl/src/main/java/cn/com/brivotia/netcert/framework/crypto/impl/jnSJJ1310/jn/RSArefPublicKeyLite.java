/*
 * JNA mapping of the native RSA public key record: a bit count, then a 256-byte modulus m and a
 * 256-byte exponent e, in that order.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1310.jn;

import cn.com.brivotia.netcert.framework.crypto.CipherUtil;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class RSArefPublicKeyLite extends Structure
{
    public int bits;
    public byte[] m = new byte[128 * 2];
    public byte[] e = new byte[128 * 2];


    @Override
    protected List getFieldOrder()
    {
        return Arrays.asList("bits", "m", "e");
    }

    public byte[] genEncoded() {
        // 260 bytes: the 4-byte bits value, then m from offset 4; e is left out of this encoding.
        byte[] encoded = new byte[4 + 128 * 2] ;
        System.arraycopy(CipherUtil.intToBytes(bits), 0, encoded, 0, 4);
        System.arraycopy(m, 0, encoded, 4, 128 * 2);
        return encoded;
    }


    public static class ByValue extends RSArefPublicKeyLite implements Structure.ByValue
    {
    }

    public static class ByReference extends RSArefPublicKeyLite implements Structure.ByReference
    {
    }
}
