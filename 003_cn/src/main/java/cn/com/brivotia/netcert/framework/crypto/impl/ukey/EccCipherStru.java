/*
 * JNA mapping of a native structure with 64-byte x and y, a 32-byte hash, an int len and a 16-byte
 * c, in getFieldOrder order; EnvKeyBlobStru embeds it inline as kek.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.ukey;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class EccCipherStru extends Structure {
    public byte[] x = new byte[64];
    public byte[] y = new byte[64];
    public byte[] hash = new byte[32];
    public int len;
    public byte[] c = new byte[16];
    public EccCipherStru() {
    }
    @Override
    protected List getFieldOrder(){
        return Arrays.asList("x","y","hash","len","c");
    }
    public static class ByValue extends EccCipherStru implements Structure.ByValue{
    }
    public static class ByReference extends EccCipherStru implements Structure.ByReference{
    }
}
