/*
 * Mirrors a native RSA private key for JNA as an int bit count followed by fixed-size modulus,
 * exponent, prime and related arrays, laid out in getFieldOrder's sequence. genEncoded packs them
 * into one flat 1156-byte buffer.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.wstSHJ0901C.wst;

import cn.com.brivotia.netcert.framework.crypto.CipherUtil;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * RSA简版私钥表示.
 *
 */
public class RSArefPrivateKeyLite extends Structure {

    public int bits;
    public byte[] m = new byte[256];
    public byte[] e = new byte[256];
    public byte[] d = new byte[256];
    public byte[] prime1 = new byte[128];
    public byte[] prime2 = new byte[128];
    public byte[] pexp1 = new byte[128];
    public byte[] pexp2 = new byte[128];
    public byte[] coef = new byte[128];

    public byte[] genEncoded() {

        // 1156 = 4 + 2 × 256 + 5 × 128. The bit count sits at 0, m at 4, d at 260, prime1 at 516,
        // prime2 at 644, pexp1 at 772, pexp2 at 900, and coef at 1028 through 1155; e has no slot.
        byte[] bytes = new byte[1156];
        // 模长度
        int modulusLen = this.bits / 8;

        // 模长度占4个字节，后面是m,d,prime1,prime2,pexp1,pexp2,coef
        byte[] keyLen = CipherUtil.intToBytes(this.bits);
        // Only the first four bytes returned by CipherUtil.intToBytes are copied.
        System.arraycopy(keyLen, 0, bytes, 0, 4);
        System.arraycopy(this.m, 0, bytes, 4, 256);
        System.arraycopy(this.d, 0, bytes, 260, 256);

        System.arraycopy(this.prime1, 0, bytes, 516, 128);
        System.arraycopy(this.prime2, 0, bytes, 644, 128);
        System.arraycopy(this.pexp1, 0, bytes, 772, 128);
        System.arraycopy(this.pexp2, 0, bytes, 900, 128);
        System.arraycopy(this.coef, 0, bytes, 1028, 128);
        return bytes;
    }

    public static class ByValue extends RSArefPrivateKeyLite implements Structure.ByValue {
    }

    public static class ByReference extends RSArefPrivateKeyLite implements Structure.ByReference {
    }

    @Override
    protected List getFieldOrder() {

        // JNA lays the fields out in this order: 4 + 3 × 256 + 5 × 128 = 1412 bytes, including e.
        return Arrays.asList("bits", "m", "e", "d", "prime1", "prime2", "pexp1", "pexp2", "coef");
    }
}
