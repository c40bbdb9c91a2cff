/*
 * Maps a native ECC private key as bits plus a 64-byte D buffer, laid out bits first as
 * getFieldOrder gives, not in declaration order; genEncoded returns the last 32 bytes of D.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1308.jn;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class ECCrefPrivateKey extends Structure {
    public byte[] D = new byte[64];
    public int bits;

    public static class ByReference extends ECCrefPrivateKey implements Structure.ByReference {
    }

    public static class ByValue extends ECCrefPrivateKey implements Structure.ByValue {
    }

    protected List getFieldOrder() {
        return Arrays.asList("bits", "D");
    }

    public byte[] genEncoded() {
        byte[] enc = new byte[32];
        System.arraycopy(this.D, 32, enc, 0, 32);
        return enc;
    }

    public ECCrefPrivateKey() {
    }

    public ECCrefPrivateKey(int bits, byte[] key) {
        this.bits = bits;
        // The key must be exactly 64 bytes; it is stored without copying, so later changes by the
        // caller show in this structure.
        if (key.length == this.D.length) {
            this.D = key;
            return;
        }
        throw new IllegalArgumentException("Wrong array size !");
    }
}
