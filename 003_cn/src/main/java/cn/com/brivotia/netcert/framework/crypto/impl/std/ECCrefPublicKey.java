/*
 * JNA mapping of a native public key structure (an int bit length, then 64-byte x and y), with a
 * helper that packs both coordinates into one raw array.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.std;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class ECCrefPublicKey extends Structure {
    public int bits;
    public byte[] x = new byte[64];
    public byte[] y = new byte[64];
    public ECCrefPublicKey(){
    }
    @Override
    protected List getFieldOrder(){
        return Arrays.asList("bits","x","y");
    }
    public static class ByValue extends ECCrefPublicKey implements Structure.ByValue{
    }
    public static class ByReference extends ECCrefPublicKey implements Structure.ByReference{
    }
    public byte[] genEncoded(){
        byte[] encoded = new byte[64];
        // The result is 64 bytes: bytes 32–63 of x at offsets 0–31, then bytes 32–63 of y at
        // 32–63, with no leading point-format byte.
        System.arraycopy(x,32,encoded,0,32);
        System.arraycopy(y,32,encoded,32,32);
        return encoded;
    }
    public ECCrefPublicKey(int bits,byte[] x,byte[] y){
        this.bits = bits;
        // Each coordinate must be exactly 64 bytes, and the caller's arrays are kept by reference.
        if(x.length!=this.x.length){
            throw new IllegalArgumentException("Wrong array size !");
        }
        this.x = x;
        if(y.length!=this.y.length){
            throw new IllegalArgumentException("Wrong array size !");
        }
        this.y = y;
    }
}
