/*
 * JNA structure for an ECC private key: a 4-byte bit count followed by the 32-byte scalar D, 36
 * bytes of fields in all.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.swhsm.sw;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class ECCrefPrivateKey extends Structure {

    public int bits;

    public byte[] D = new byte[32];

    public ECCrefPrivateKey() {
    }

    protected List getFieldOrder() {
        return Arrays.asList(new String[]{"bits", "D"});
    }

    public static class ByValue extends ECCrefPrivateKey implements
            Structure.ByValue {
    }

    public static class ByReference extends ECCrefPrivateKey implements
            Structure.ByReference {
    }

    /**
     * Returns a new 32-byte copy of D; bits is left out.
     */
    public byte[] genEncoded() {
        byte[] encoded = new byte[32];
        System.arraycopy(this.D, 0, encoded, 0, 32);
        return encoded;
    }

    public ECCrefPrivateKey(int bits, byte[] d) {
        this.bits = bits;
        // Keeps D at 32 bytes so the native layout stays the same; the caller's array itself is
        // stored, not copied.
        if (d.length != this.D.length)
            throw new IllegalArgumentException("Wrong array size !");
        this.D = d;
    }
}
