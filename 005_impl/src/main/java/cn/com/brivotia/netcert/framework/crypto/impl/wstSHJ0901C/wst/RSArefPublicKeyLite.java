/*
 * JNA mapping of an RSA public key: an int bit count followed by 256-byte m and e fields, filled
 * by the RSA export and key-generation calls. genEncoded produces a 260-byte form holding bits and
 * the modulus.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.wstSHJ0901C.wst;

import cn.com.brivotia.netcert.framework.crypto.CipherUtil;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class RSArefPublicKeyLite extends Structure
{
    public int bits;
    public byte[] m = new byte[256];
    public byte[] e = new byte[256];
    @SuppressWarnings("rawtypes")
	@Override
    protected List getFieldOrder()
    {
        return Arrays.asList("bits", "m", "e");
    }
    public static class ByReference extends RSArefPublicKeyLite implements Structure.ByReference {}
    public static class ByValue extends RSArefPublicKeyLite implements Structure.ByValue { }
    
    /**
     * Layout: bits (4) | m; e is not included.
     */
    public byte[] genEncoded() {
        // 4 bytes of bits plus all 256 bytes of m, whatever the key size, so a 1024-bit key still
        // yields 260 bytes.
        byte[] encoded = new byte[260];
        byte[] bits111 = CipherUtil.intToBytes(bits);
        System.arraycopy(bits111, 0, encoded, 0, 4);
        System.arraycopy(this.m, 0, encoded, 4, 256);
        
        return encoded;
    }
}
