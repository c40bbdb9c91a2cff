/*
 * Mirrors a native ECC private key for JNA as an int bit count followed by a 64-byte D field.
 * genEncoded exports the last 32 bytes of D behind four fixed prefix bytes.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.wstSHJ0901C.wst;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * ECC私钥结构
 *
 */
public class ECCrefPrivateKey extends Structure {

    public int bits;
    public byte[] D = new byte[64];

    public ECCrefPrivateKey() {

        super();
    }

    /**
     * 将d加上前缀之后返回.
     *
     * @return byte[]
     */
    public byte[] genEncoded() {

        byte[] bytes = new byte[36];
        bytes[0] = 0x00;
        bytes[1] = 0x00;
        bytes[2] = 0x01;
        bytes[3] = 0x00;

        // Bytes 32–63 of D land at offsets 4–35 and fill the 36-byte result; bits is not written.
        System.arraycopy(D, 32, bytes, 4, 32);

        return bytes;
    }

    public ECCrefPrivateKey(int bits, byte[] D) {

        this.bits = bits;

        // Only an array of exactly 64 bytes is accepted, and it is stored by reference, so later
        // writes to the caller's array show up in this key.
        if (D.length != this.D.length) {

            throw new IllegalArgumentException("Wrong array size !");
        } else {
            this.D = D;
        }
    }

    public static class ByValue extends ECCrefPrivateKey implements Structure.ByValue {
    }

    public static class ByReference extends ECCrefPrivateKey implements Structure.ByReference {
    }

    @Override
    protected List getFieldOrder() {

        return Arrays.asList("bits", "D");
    }
}
