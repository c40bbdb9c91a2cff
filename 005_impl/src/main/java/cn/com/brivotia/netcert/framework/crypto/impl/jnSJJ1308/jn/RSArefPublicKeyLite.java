/*
 * Maps a native RSA public key as bits plus 256-byte m and e buffers, with m before e in native
 * memory.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1308.jn;

import cn.com.brivotia.netcert.framework.crypto.CipherUtil;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class RSArefPublicKeyLite extends Structure {
    public int bits;
    public byte[] e = new byte[256];
    public byte[] m = new byte[256];

    public static class ByReference extends RSArefPublicKeyLite implements Structure.ByReference {
    }

    public static class ByValue extends RSArefPublicKeyLite implements Structure.ByValue {
    }

    protected List getFieldOrder() {
        return Arrays.asList("bits", "m", "e");
    }

    public byte[] genEncoded() {
        // 260 bytes: 4 from CipherUtil.intToBytes(bits), then the whole 256-byte m at offset 4,
        // regardless of bits.
        byte[] ret = new byte[260];
        System.arraycopy(CipherUtil.intToBytes(this.bits), 0, ret, 0, 4);
        System.arraycopy(this.m, 0, ret, 4, 256);
        return ret;
    }
}
