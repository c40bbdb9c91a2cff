/*
 * JNA mapping of a native RSA public key structure: an int bits field, then 256-byte arrays m and
 * e, in that native order.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.std;

import cn.com.brivotia.netcert.framework.crypto.CipherUtil;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class RSArefPublicKeyLite extends Structure {
    public int bits;
    public byte[] m =new byte[256];
    public byte[] e =new byte[256];
    @Override
    protected List getFieldOrder(){
        return Arrays.asList("bits","m","e");
    }
    public static class ByValue extends RSArefPublicKeyLite implements Structure.ByValue{
    }
    public static class ByReference extends RSArefPublicKeyLite implements Structure.ByReference{
    }

    public byte[] genEncoded(){
        // The output is 260 bytes: the 4 bytes from CipherUtil.intToBytes(bits), then all of m; e
        // is left out entirely.
        byte[] encoded = new byte[4+256];
        byte[] bits = CipherUtil.intToBytes(this.bits);
        System.arraycopy(bits,0,encoded,0,4);
        System.arraycopy(m,0,encoded,4,256);
        return encoded;
    }
}
