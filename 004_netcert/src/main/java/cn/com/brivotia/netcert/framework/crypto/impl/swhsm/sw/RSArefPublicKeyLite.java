/*
 * Mirrors a native RSA public key of bits plus 256-byte m and e for JNA calls. genEncoded returns
 * 260 bytes: the first four bytes of CipherUtil.intToBytes(bits), followed by m.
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

    public RSArefPublicKeyLite() {
    }

    public static class ByReference extends RSArefPublicKeyLite implements Structure.ByReference {
    }

    /**
     * 按值传递内存数据
     */
    public static class ByValue extends RSArefPublicKeyLite implements Structure.ByValue {
    }

    @Override
    protected List getFieldOrder() {
        return Arrays.asList("bits", "m", "e");
    }

    public byte[] genEncoded() {
        // All 256 bytes of m are copied whatever bits holds, so the result is 260 bytes for every
        // key size.
        byte[] data = new byte[260];
        byte[] len = CipherUtil.intToBytes(this.bits);
        System.arraycopy(len, 0, data, 0 , 4);
        System.arraycopy(this.m, 0, data, 4, 256);
        return data;
    }
}
