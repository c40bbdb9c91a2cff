/*
 * JNA mapping of the native ECC public key record: a bit count, then x and y as 64-byte arrays,
 * which genEncoded joins into one 64-byte string of x followed by y.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1310.jn;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class ECCrefPublicKey extends Structure
{
    public int bits;
    public byte[] x = new byte[512 / 8];
    public byte[] y = new byte[512 / 8];

    public ECCrefPublicKey()
    {

    }

    @Override
    protected List getFieldOrder()
    {
        return Arrays.asList("bits", "x", "y");
    }

    public byte[] genEncoded()
    {
        byte[] encoded = new byte[MyNativeLibrary.ECCref_MAX_LEN] ;
        // With ECCref_MAX_LEN 64, bytes 32..63 of x land at 0..31 and bytes 32..63 of y at 32..63,
        // so each coordinate must be right-aligned in its array.
        System.arraycopy(x, MyNativeLibrary.ECCref_MAX_LEN / 2, encoded, 0, MyNativeLibrary.ECCref_MAX_LEN / 2);
        System.arraycopy(y, MyNativeLibrary.ECCref_MAX_LEN / 2, encoded, MyNativeLibrary.ECCref_MAX_LEN / 2, MyNativeLibrary.ECCref_MAX_LEN / 2);
        return encoded;
    }


    public ECCrefPublicKey(int bits, byte[] x, byte[] y)
    {
        this.bits = bits;

        // Both arrays must be exactly 64 bytes to match the native layout; they are stored as
        // given, without copying.
        if (x.length != this.x.length)
        {
            throw new IllegalArgumentException("Wrong array size !");
        }

        this.x = x;

        if (y.length != this.y.length)
        {
            throw new IllegalArgumentException("Wrong array size !");
        }
        this.y = y;
    }

    public static class ByValue extends ECCrefPublicKey implements Structure.ByValue
    {
    }

    public static class ByReference extends ECCrefPublicKey implements Structure.ByReference
    {
    }
}
