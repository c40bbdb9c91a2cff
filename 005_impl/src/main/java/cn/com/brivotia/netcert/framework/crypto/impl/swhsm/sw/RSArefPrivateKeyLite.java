/*
 * JNA structure for an RSA private key in the Lite layout: a 4-byte bit count, three 256-byte
 * fields and five 128-byte fields, 4 + 768 + 640 = 1412 bytes. These sizes match
 * LiteRSAref_MAX_LEN and LiteRSAref_MAX_PBITS / 8 in SwsdsLibrary.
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

    /**
     * JNA lays the fields out in this order, so the list must match the native struct exactly.
     */
    protected List getFieldOrder() {
        return Arrays.asList(new String[]{"bits", "m", "e", "d", "prime1", "prime2", "pexp1", "pexp2", "coef"});
    }

    public static class ByValue extends RSArefPrivateKeyLite implements
            Structure.ByValue {
    }

    public static class ByReference extends RSArefPrivateKeyLite implements
            Structure.ByReference {
    }

    /**
     * Layout: bits (4 bytes), m, d, prime1, prime2, pexp1, pexp2, coef; the public exponent is not included.
     */
    public byte[] genEncoded() {
        // The size is 4 + 2 * 256 + 5 * 128 = 1156, which is the 1412-byte struct minus the
        // 256-byte e.
        byte[] encoded = new byte[1156];

        int off = this.bits / 8;

        System.arraycopy(CipherUtil.intToBytes(this.bits), 0, encoded, 0, 4);
        // Whole buffers are copied whatever bits says, so a 1024-bit key still takes full 256- and
        // 128-byte slots.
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
