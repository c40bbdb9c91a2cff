/*
 * JNA mapping of the native ECC private key record, a bit count followed by a 64-byte scalar D,
 * with a way to take out its low half.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1310.jn;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class ECCrefPrivateKey extends Structure
{
    public int bits;
    public byte[] D = new byte[512 / 8];

    public ECCrefPrivateKey()
    {

    }

    @Override
    protected List getFieldOrder()
    {
        return Arrays.asList("bits", "D");
    }

    public byte[] genEncoded()
    {
        byte[] encoded = new byte[MyNativeLibrary.ECCref_MAX_LEN / 2] ;
        // ECCref_MAX_LEN is 64, so this copies D[32..63], the right-aligned 256-bit part, into a
        // 32-byte result.
        System.arraycopy(D, MyNativeLibrary.ECCref_MAX_LEN / 2, encoded, 0, MyNativeLibrary.ECCref_MAX_LEN / 2);
        return encoded;
    }

    public ECCrefPrivateKey(int bits, byte[] D)
    {
        this.bits = bits;
        // D must be exactly 64 bytes; the caller's array is stored, not copied, so later changes
        // to it show up here.
        if (D.length != this.D.length)
        {
            throw new IllegalArgumentException("Wrong array size !");
        }
        this.D = D;
    }


    public static class ByValue extends ECCrefPrivateKey implements Structure.ByValue
    {
    }

    public static class ByReference extends ECCrefPrivateKey implements Structure.ByReference
    {

    }
}
