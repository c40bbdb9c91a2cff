/*
 * JNA mapping of the key-pair envelope passed to SKF_ImportECCKeyPair: header ints, a 64-byte
 * encryptedPri, then an EccPublicKeyStru and an EccCipherStru embedded inline.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.ukey;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * ECC 密钥对的数字信封
 *
 */
public class EnvKeyBlobStru extends Structure {
    public int ver = 1;
    /**
     * Left at 0 unless set; ver and bits default to 1 and 256.
     */
    public int symAlgId;
    public int bits = 256;
    public byte[] encryptedPri = new byte[64];
    public EccPublicKeyStru pk = new EccPublicKeyStru();
    public EccCipherStru kek = new EccCipherStru();
    public EnvKeyBlobStru() {
    }
    @Override
    protected List getFieldOrder(){
        return Arrays.asList("ver","symAlgId","bits","encryptedPri","pk","kek");
    }
    public static class ByValue extends EnvKeyBlobStru implements Structure.ByValue{
    }
    public static class ByReference extends EnvKeyBlobStru implements Structure.ByReference{
    }
}
