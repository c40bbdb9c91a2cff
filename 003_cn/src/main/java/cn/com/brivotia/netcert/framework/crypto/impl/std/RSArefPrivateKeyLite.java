/*
 * JNA mapping of a native RSA private key structure with fixed-size byte fields, plus a helper
 * that writes it into one flat 1156-byte array.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.std;

import cn.com.brivotia.netcert.framework.crypto.CipherUtil;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class RSArefPrivateKeyLite extends Structure {
    public int bits;
    public byte[] m =new byte[256];
    public byte[] e =new byte[256];
    public byte[] d =new byte[256];
    public byte[] prime1 =new byte[128];
    public byte[] prime2 =new byte[128];
    public byte[] pexp1 =new byte[128];
    public byte[] pexp2 =new byte[128];
    public byte[] coef =new byte[128];
    @Override
    protected List getFieldOrder(){
        // This list fixes the native memory layout, so reordering or resizing any field shifts
        // every later offset.
        return Arrays.asList("bits","m","e","d","prime1","prime2","pexp1","pexp2","coef");
    }
    public static class ByValue extends RSArefPrivateKeyLite implements Structure.ByValue{
    }
    public static class ByReference extends RSArefPrivateKeyLite implements Structure.ByReference{
    }

    public byte[] genEncoded(){
        // 1156 = 4 (bits) + 256 (m) + 256 (d) + 5 × 128 (prime1, prime2, pexp1, pexp2, coef); e is
        // not written, so d follows m directly at offset 260.
        byte[] encoded = new byte[1156];
        int keylenlite = bits/8;
        byte[] bytes = CipherUtil.intToBytes(bits);
        System.arraycopy(bytes,0,encoded,0,4);
        System.arraycopy(m,0,encoded,4,256);
        System.arraycopy(d,0,encoded,260,256);
        System.arraycopy(prime1,0,encoded,516,128);
        System.arraycopy(prime2,0,encoded,644,128);
        System.arraycopy(pexp1,0,encoded,772,128);
        System.arraycopy(pexp2,0,encoded,900,128);
        System.arraycopy(coef,0,encoded,1028,128);
        return encoded;
    }
}
