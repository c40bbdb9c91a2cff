/*
 * Mirrors a native RSA public key for JNA as a bit count plus 256-byte m and e fields. genEncoded
 * packs the bit count and modulus into 260 bytes.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.wstSHJ0901C.wst;

import cn.com.brivotia.netcert.framework.crypto.CipherUtil;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * RSA简版公钥表示.
 *
 */
public class RSArefPublicKeyLite extends Structure {

    public int bits;
    public byte[] m = new byte[256];
    public byte[] e = new byte[256];

    public byte[] genEncoded() {

        // 260 = 4 bytes of bit count from CipherUtil.intToBytes plus the 256 bytes of m; e is not
        // copied.
        byte[] bytes = new byte[260];

        // 模长度4个字节
        byte[] keyLen = CipherUtil.intToBytes(this.bits);
        System.arraycopy(keyLen, 0, bytes, 0, 4);
        System.arraycopy(this.m, 0, bytes, 4, 256);
        return bytes;
    }

    public static class ByValue extends RSArefPublicKeyLite implements Structure.ByValue {
    }

    public static class ByReference extends RSArefPublicKeyLite implements Structure.ByReference {
    }

    @Override
    protected List getFieldOrder() {

        // Native layout: 4 + 256 + 256 = 516 bytes.
        return Arrays.asList("bits", "m", "e");
    }
}
