/*
 * JNA structure for an RSA public key: a 4-byte bit count, then a 256-byte modulus and a 256-byte
 * exponent, 516 bytes in all.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.swhsm.sw;

import cn.com.brivotia.netcert.framework.crypto.CipherUtil;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class RSArefPublicKeyLite extends Structure {

    public int bits;

    public byte[] m = new byte[256];

    public byte[] e = new byte[256];

    protected List getFieldOrder() {
        return Arrays.asList(new String[]{"bits", "m", "e"});
    }

    public static class ByValue extends RSArefPublicKeyLite implements
            Structure.ByValue {
    }

    public static class ByReference extends RSArefPublicKeyLite implements
            Structure.ByReference {
    }

    public byte[] genEncoded() {
        // The result is the 4-byte bits followed by the whole 256-byte m, 260 bytes; e is not
        // included, so the exponent cannot be recovered from this output.
        byte[] encoded = new byte[260];
        System.arraycopy(CipherUtil.intToBytes(this.bits), 0, encoded, 0, 4);
        System.arraycopy(this.m, 0, encoded, 4, 256);
        return encoded;
    }
}
