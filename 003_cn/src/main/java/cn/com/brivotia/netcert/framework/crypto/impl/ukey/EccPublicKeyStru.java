/*
 * JNA mapping of the public key structure that SKF_GenECCKeyPair fills, with a helper that builds
 * an uncompressed point encoding.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.ukey;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * ECC 公钥, 统一使用256位密钥长度
 *
 */
public class EccPublicKeyStru extends Structure {
    public int bitLen;
    public byte[] x = new byte[64];
    public byte[] y = new byte[64];
    public EccPublicKeyStru() {
    }
    @Override
    protected List getFieldOrder(){
        return Arrays.asList("bitLen","x","y");
    }

    public byte[] genEncoded(){
        byte[] encoded = new byte[65];
        // 0x04 is the SEC 1 uncompressed-point prefix; bytes 32–63 of x and of y then fill offsets
        // 1–32 and 33–64, giving 65 bytes.
        encoded[0] = 0x04;
        System.arraycopy(x,32,encoded,1,32);
        System.arraycopy(y,32,encoded,33,32);
        return encoded;
    }

    public static class ByValue extends EccPublicKeyStru implements Structure.ByValue{
    }
    public static class ByReference extends EccPublicKeyStru implements Structure.ByReference{
    }
}
