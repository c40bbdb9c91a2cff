/*
 * Maps a native RSA private key with 256-byte m, e and d and 128-byte prime and CRT parts, laid
 * out in getFieldOrder's order; genEncoded flattens it into one fixed 1156-byte array.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1308.jn;

import cn.com.brivotia.netcert.framework.crypto.CipherUtil;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class RSArefPrivateKeyLite extends Structure {
    public int bits;
    public byte[] coef = new byte[128];
    public byte[] d = new byte[256];
    public byte[] e = new byte[256];
    public byte[] m = new byte[256];
    public byte[] pexp1 = new byte[128];
    public byte[] pexp2 = new byte[128];
    public byte[] prime1 = new byte[128];
    public byte[] prime2 = new byte[128];

    public static class ByReference extends RSArefPrivateKeyLite implements Structure.ByReference {
    }

    public static class ByValue extends RSArefPrivateKeyLite implements Structure.ByValue {
    }

    protected List getFieldOrder() {
        return Arrays.asList("bits", "m", "e", "d", "prime1", "prime2", "pexp1", "pexp2", "coef");
    }

    public byte[] genEncoded() {
        byte[] ret = new byte[1156];
        int off = this.bits / 8;
        // Layout: 4 bytes from CipherUtil.intToBytes(bits), m at 4, d at 260, then the five
        // 128-byte fields from 516 in steps of 128, ending at 1028+128=1156; whole buffers are
        // copied whatever bits says.
        System.arraycopy(CipherUtil.intToBytes(this.bits), 0, ret, 0, 4);
        System.arraycopy(this.m, 0, ret, 4, 256);
        System.arraycopy(this.d, 0, ret, 260, 256);
        System.arraycopy(this.prime1, 0, ret, 516, 128);
        System.arraycopy(this.prime2, 0, ret, 644, 128);
        System.arraycopy(this.pexp1, 0, ret, 772, 128);
        System.arraycopy(this.pexp2, 0, ret, 900, 128);
        System.arraycopy(this.coef, 0, ret, 1028, 128);
        return ret;
    }
}
