/*
 * JNA mapping of a native ECC public key: an int bit count, then 64-byte x and y buffers. Export
 * and key-generation calls fill it. genEncoded packs the coordinates into a 64-byte x-then-y form,
 * and the three-argument constructor builds one from Java arrays for calls that take a public key.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.wstSHJ0901C.wst;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * ECC 公钥结构
 */
public class ECCrefPublicKey extends Structure {
    public int bits;
    public byte[] x = new byte[64];
    public byte[] y = new byte[64];
    @SuppressWarnings("rawtypes")
    @Override
    protected List getFieldOrder() {
        return Arrays.asList("bits", "x", "y");
    }

    public static class ByReference extends ECCrefPublicKey implements Structure.ByReference {}
    public static class ByValue extends ECCrefPublicKey implements Structure.ByValue {}

    public byte[] genEncoded() {
        byte[] byteArray = new byte[64];
        int start = 32;
        // x bytes 32..63 go to output 0..31 and y bytes 32..63 go to output 32..63. No
        // point-format prefix is added and bits is not checked.
        System.arraycopy(x, start, byteArray, 0, 32);
        System.arraycopy(y, start, byteArray, 32, 32);
        return byteArray;
    }
    
    public ECCrefPublicKey() {
        
    }
    
    public ECCrefPublicKey(int bits, byte[] x, byte[] y) {
        this.bits = bits;
        // Each coordinate array must be exactly 64 bytes. The arrays are kept by reference, not
        // copied.
        if (x.length != this.x.length) {
            throw new IllegalArgumentException("Wrong array size !");
        }
        this.x = x;
        if (y.length != this.y.length) {
            throw new IllegalArgumentException("Wrong array size !");
        }
        this.y = y;
    }
}
