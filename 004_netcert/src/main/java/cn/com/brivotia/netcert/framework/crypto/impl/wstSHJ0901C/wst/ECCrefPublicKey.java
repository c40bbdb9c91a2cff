/*
 * Mirrors a native ECC public key for JNA as an int bit count and 64-byte x and y fields.
 * genEncoded joins the last 32 bytes of each coordinate into one 64-byte x-then-y value, leaving
 * bits out.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.wstSHJ0901C.wst;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * ECC公钥结构
 *
 */
public class ECCrefPublicKey extends Structure {

    public int bits;
    public byte[] x = new byte[64];
    public byte[] y = new byte[64];

    public ECCrefPublicKey() {

        super();
    }

    /**
     * 将xy坐标拼接成64字节之后返回.
     *
     * @return byte[]
     */
    public byte[] genEncoded() {

        byte[] bytes = new byte[64];

        // x[32..63] fills result bytes 0–31 and y[32..63] fills bytes 32–63; bytes 0–31 of each
        // field are ignored.
        System.arraycopy(x, 32, bytes, 0, 32);
        System.arraycopy(y, 32, bytes, 32, 32);

        return bytes;
    }

    public ECCrefPublicKey(int bits, byte[] x, byte[] y) {

        this.bits = bits;

        // x is checked before y, so a bad x throws before y is looked at. Both must be exactly 64
        // bytes and are kept by reference, not copied.
        if (x.length != this.x.length) {

            throw new IllegalArgumentException("Wrong array size !");
        } else {
            this.x = x;
        }

        if (y.length != this.y.length) {

            throw new IllegalArgumentException("Wrong array size !");
        } else {
            this.y = y;
        }
    }

    public static class ByValue extends ECCrefPublicKey implements Structure.ByValue {
    }

    public static class ByReference extends ECCrefPublicKey implements Structure.ByReference {
    }

    @Override
    protected List getFieldOrder() {

        // JNA lays the fields out in this order: 4 + 64 + 64 = 132 bytes.
        return Arrays.asList("bits", "x", "y");
    }
}
