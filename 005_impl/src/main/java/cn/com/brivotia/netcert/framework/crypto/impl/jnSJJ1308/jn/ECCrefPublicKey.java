/*
 * Maps a native ECC public key as bits plus 64-byte x and y buffers; genEncoded packs the last 32
 * bytes of each into one 64-byte block.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1308.jn;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class ECCrefPublicKey extends Structure {
    public int bits;
    public byte[] x = new byte[64];
    public byte[] y = new byte[64];

    public static class ByReference extends ECCrefPublicKey implements Structure.ByReference {
    }

    public static class ByValue extends ECCrefPublicKey implements Structure.ByValue {
    }

    protected List getFieldOrder() {
        return Arrays.asList("bits", "x", "y");
    }

    public byte[] genEncoded() {
        byte[] ret = new byte[64];
        // x fills bytes 0 to 31 of the result and y fills bytes 32 to 63.
        System.arraycopy(this.x, 32, ret, 0, 32);
        System.arraycopy(this.y, 32, ret, 32, 32);
        return ret;
    }

    public ECCrefPublicKey() {
    }

    /**
     * Both arrays must be exactly 64 bytes, x checked first, else IllegalArgumentException;
     * accepted arrays are stored without copying.
     */
    public ECCrefPublicKey(int bits, byte[] x, byte[] y) {
        this.bits = bits;
        if (x.length == this.x.length) {
            this.x = x;
            if (y.length == this.y.length) {
                this.y = y;
                return;
            }
            throw new IllegalArgumentException("Wrong array size !");
        }
        throw new IllegalArgumentException("Wrong array size !");
    }
}
