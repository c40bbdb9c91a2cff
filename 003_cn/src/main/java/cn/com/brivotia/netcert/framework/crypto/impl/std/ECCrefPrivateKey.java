/*
 * JNA mapping of a native private key structure, an int bit length followed by a 64-byte field D,
 * with a helper that extracts 32 bytes of D.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.std;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class ECCrefPrivateKey extends Structure {
    public int bits;
    public byte[] D = new byte[64];
    public ECCrefPrivateKey(){
    }
    @Override
    protected List getFieldOrder(){
        return Arrays.asList("bits","D");
    }
    public static class ByValue extends ECCrefPrivateKey implements Structure.ByValue{
    }
    public static class ByReference extends ECCrefPrivateKey implements Structure.ByReference{
    }
    public byte[] genEncoded(){
        byte[] encoded = new byte[32];
        // Keeps bytes 32–63 of D at offsets 0–31, so the leading 32 bytes are dropped.
        System.arraycopy(D,32,encoded,0,32);
        return encoded;
    }
    public ECCrefPrivateKey(int bits,byte[] D){
        this.bits = bits;
        // Rejects any D that is not exactly 64 bytes; the caller's array itself is stored, not a
        // copy.
        if(D.length!=this.D.length){
            throw new IllegalArgumentException("Wrong array size !");
        }
        this.D = D;
    }
}
