/*
 * Mirrors a native ECC private key, an int bit count followed by a 32-byte D, for JNA calls.
 * genEncoded returns a fresh 32-byte copy of D.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.swhsm.sw;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class ECCrefPrivateKey extends Structure {

    public int bits;
    public byte[] D = new byte[32];

    public static class ByReference extends ECCrefPrivateKey implements Structure.ByReference {
    }

    /**
     * 按值传递内存数据
     */
    public static class ByValue extends ECCrefPrivateKey implements Structure.ByValue {
    }

    @Override
    protected List getFieldOrder() {
        return Arrays.asList("bits", "D");
    }

    public byte[] genEncoded() {
        byte[] data = new byte[32];
        System.arraycopy(D, 0, data, 0, 32);
        return data;
    }

    public ECCrefPrivateKey() {
    }

    public ECCrefPrivateKey(int bits, byte[] D) {
        this.bits = bits;
        // This compares against the 32-byte default array, because field initializers run before
        // this body. A null D throws NullPointerException, and an accepted D is stored without
        // copying.
        if(D.length != this.D.length) throw new IllegalArgumentException("Wrong array size !");
        this.D = D;
    }
}
