/*
 * Mirrors a native RSA private key for JNA calls: bits, then m, e and d of 256 bytes each (enough
 * for 2048 bits), then five 128-byte prime-related arrays. genEncoded flattens the structure into
 * a single 1156-byte array.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.swhsm.sw;

import cn.com.brivotia.netcert.framework.crypto.CipherUtil;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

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

    public RSArefPrivateKeyLite() {
    }

    public static class ByReference extends RSArefPrivateKeyLite implements Structure.ByReference {
    }

    /**
     * 按值传递内存数据
     */
    public static class ByValue extends RSArefPrivateKeyLite implements Structure.ByValue {
    }

    @Override
    protected List getFieldOrder() {
        return Arrays.asList("bits", "m", "e", "d", "prime1", "prime2", "pexp1", "pexp2", "coef");
    }

    public byte[] genEncoded() {
        // The layout is: the first four bytes of CipherUtil.intToBytes(bits) at 0, then m at 4, d
        // at 260, prime1 at 516, prime2 at 644, pexp1 at 772, pexp2 at 900 and coef at 1028. That
        // gives 4 + 2·256 + 5·128 = 1156 bytes.
        byte[] data = new byte[1156];
        int k = this.bits / 8;
        byte[] len = CipherUtil.intToBytes(this.bits);
        System.arraycopy(len, 0, data, 0 , 4);
        System.arraycopy(this.m, 0, data, 4, 256);
        System.arraycopy(this.d, 0, data, 260, 256);
        System.arraycopy(this.prime1, 0, data, 516, 128);
        System.arraycopy(this.prime2, 0, data, 644, 128);
        System.arraycopy(this.pexp1, 0, data, 772, 128);
        System.arraycopy(this.pexp2, 0, data, 900, 128);
        System.arraycopy(this.coef, 0, data, 1028, 128);
        return data;
    }
}
