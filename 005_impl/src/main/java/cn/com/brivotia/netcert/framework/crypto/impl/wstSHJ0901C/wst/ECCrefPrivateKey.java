/*
 * JNA mapping of a native ECC private key: an int bit count followed by a 64-byte D buffer, in
 * that order. Native key generation fills it. genEncoded extracts the scalar, and the two-argument
 * constructor builds one from Java data for calls that take a private key.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.wstSHJ0901C.wst;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * ECC 私钥结构
 */
public class ECCrefPrivateKey extends Structure
{
    public int bits;
    public byte[] D = new byte[64];
    public ECCrefPrivateKey() {
        
    }
    /**
     * Provides field order for subclasses.
     * 
     * @see com.sun.jna.Structure#getFieldOrder()
     */
    @SuppressWarnings("rawtypes")
	@Override
    protected List getFieldOrder()
    {
        return Arrays.asList("bits", "D");
    }

    public static class ByReference extends ECCrefPrivateKey implements Structure.ByReference {}
    public static class ByValue extends ECCrefPrivateKey implements Structure.ByValue {}
    
    /**
     * 返回内部的真正32个字节的密钥D
     */
    public byte[] genEncoded() {
        byte[] encoded = new byte[32];
        // Copies D from offset 32, so the result depends only on the second half of the buffer.
        // bits is not consulted.
        System.arraycopy(D, 32, encoded, 0, 32);
        return encoded;
    }
    
    public ECCrefPrivateKey(int bits, byte[] D) {
        this.bits = bits;
        // D must be exactly 64 bytes to match the fixed layout. The array is stored by reference,
        // so later changes to the caller's array show up here. A null D throws
        // NullPointerException after bits has already been set.
        if (D.length != this.D.length) {
            throw new IllegalArgumentException("Wrong array size !");
        }
        this.D = D;
    }
}
