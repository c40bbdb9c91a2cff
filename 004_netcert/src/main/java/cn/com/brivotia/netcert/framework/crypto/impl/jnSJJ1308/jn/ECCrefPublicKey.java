/*
 * Mirrors the native ECC public key structure, a bit count and 64-byte x and y buffers, for JNA.
 * genEncoded packs the trailing 32 bytes of x and of y into a 64-byte x||y value.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1308.jn;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class ECCrefPublicKey extends Structure {
  public int bits;
  public byte[] x = new byte[64];
  public byte[] y = new byte[64];

  public ECCrefPublicKey() {
  }

  @Override
  protected List getFieldOrder() {
    return Arrays.asList("bits", "x", "y");
  }

  public static class ByReference extends ECCrefPublicKey implements
          Structure.ByReference {
  }

  public static class ByValue extends ECCrefPublicKey implements
          Structure.ByValue {
  }

  public byte[] genEncoded() {
    byte[] data = new byte[64];
    System.arraycopy(x, 32, data, 0, 32);
    System.arraycopy(y, 32, data, 32, 32);
    return data;
  }

  public ECCrefPublicKey(int bits, byte[] x, byte[] y) {
    this.bits = bits;
    // Each array must be exactly 64 bytes; x is checked and stored before y is checked, and the
    // caller's arrays are kept rather than copied.
    if (x.length != this.x.length) {
      throw new IllegalArgumentException("Wrong array size !");
    }
    this.x = x;
    if (y.length != this.y.length) {
      throw new IllegalArgumentException("Wrong array size !");
    }
    this.y = y;
  }
}
