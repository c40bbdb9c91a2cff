/*
 * Mirrors the native ECC private key structure, a bit count and a 64-byte D buffer, for JNA;
 * genEncoded returns D's trailing 32 bytes.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1308.jn;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class ECCrefPrivateKey extends Structure {
  public int bits;
  public byte[] D = new byte[64];

  public ECCrefPrivateKey() {
  }

  @Override
  protected List getFieldOrder() {
    return Arrays.asList(new String[] { "bits", "D" });
  }

  public static class ByValue extends ECCrefPrivateKey implements
          Structure.ByValue {
  }

  public static class ByReference extends ECCrefPrivateKey implements
          Structure.ByReference {
  }

  public byte[] genEncoded() {
    byte[] data = new byte[32];
    System.arraycopy(D, 32, data, 0, 32);
    return data;
  }

  public ECCrefPrivateKey(int bits, byte[] D) {
    this.bits = bits;
    // Rejects any D that is not exactly 64 bytes; an accepted array is stored by reference, not
    // copied.
    if (D.length != this.D.length) {
      throw new IllegalArgumentException("Wrong array size !");
    }
    this.D = D;
  }
}
