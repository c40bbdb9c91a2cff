/*
 * Mirrors a native ECC public key for JNA calls: an int bit count, then 32-byte coordinates x and
 * y. genEncoded joins them into one 64-byte array, with x in bytes 0 to 31 and y in bytes 32 to
 * 63; bits is not included.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.swhsm.sw;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class ECCrefPublicKey extends Structure {

    public int bits;
    public byte[] x = new byte[32];
    public byte[] y = new byte[32];

    public static class ByReference extends ECCrefPublicKey implements Structure.ByReference {
    }

    /**
     * 按值传递内存数据
     */
    public static class ByValue extends ECCrefPublicKey implements Structure.ByValue {
    }

    @Override
    protected List getFieldOrder() {
        // Memory is laid out in this order: a 4-byte bits, then x and y, 68 bytes in all.
        return Arrays.asList("bits", "x", "y");
    }

    public byte[] genEncoded() {
        byte[] data = new byte[64];
        System.arraycopy(x, 0, data, 0, 32);
        System.arraycopy(y, 0, data, 32, 32);
        return data;
    }

    public ECCrefPublicKey() {
    }

    public ECCrefPublicKey(int bits, byte[] x, byte[] y) {
        this.bits = bits;
        // Each coordinate must be exactly 32 bytes. x is checked and stored before y is checked,
        // so a bad y throws after bits and x are already set.
        if(x.length != this.x.length) throw new IllegalArgumentException("Wrong array size !");
        this.x = x;
        if(y.length != this.y.length) throw new IllegalArgumentException("Wrong array size !");
        this.y = y;
    }
}
