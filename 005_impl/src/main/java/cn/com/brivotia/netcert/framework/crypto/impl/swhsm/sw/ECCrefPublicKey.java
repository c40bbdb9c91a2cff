/*
 * JNA structure for an ECC public key: a 4-byte bit count followed by the 32-byte coordinates x
 * and y, 4 + 32 + 32 = 68 bytes of fields. genEncoded flattens the coordinates for Java callers.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.swhsm.sw;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class ECCrefPublicKey extends Structure {

    public int bits;

    public byte[] x = new byte[32];

    public byte[] y = new byte[32];

    public ECCrefPublicKey() {
    }

    protected List getFieldOrder() {
        return Arrays.asList(new String[]{"bits", "x", "y"});
    }

    public static class ByValue extends ECCrefPublicKey implements
            Structure.ByValue {
    }

    public static class ByReference extends ECCrefPublicKey implements
            Structure.ByReference {
    }

    /**
     * The result is x followed by y, 64 bytes in all, with bits left out.
     */
    public byte[] genEncoded() {
        byte[] encoded = new byte[64];
        System.arraycopy(this.x, 0, encoded, 0, 32);
        System.arraycopy(this.y, 0, encoded, 32, 32);
        return encoded;
    }

    public ECCrefPublicKey(int bits, byte[] x, byte[] y) {
        this.bits = bits;

        // Each coordinate must be exactly 32 bytes or the native layout would shift; the arrays
        // are stored as given, not copied.
        if (x.length != this.x.length)
            throw new IllegalArgumentException("Wrong array size !");
        this.x = x;

        if (y.length != this.y.length)
            throw new IllegalArgumentException("Wrong array size !");
        this.y = y;
    }
}
