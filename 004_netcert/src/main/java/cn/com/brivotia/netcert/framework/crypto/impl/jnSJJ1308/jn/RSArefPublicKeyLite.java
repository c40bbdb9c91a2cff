/*
 * Mirrors the native RSA public key structure (bit count, 256-byte m and e) for JNA and encodes it
 * for export.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1308.jn;

import cn.com.brivotia.netcert.framework.crypto.CipherUtil;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class RSArefPublicKeyLite extends Structure {
  public int bits;
  public byte[] m = new byte[256]; /* modules n */
  public byte[] e = new byte[256]; /* public exponent e */

  @Override
  protected List getFieldOrder() {
    return Arrays.asList(new String[] { "bits", "m", "e" });
  }

  public static class ByValue extends RSArefPublicKeyLite implements
          Structure.ByValue {
  }

  public static class ByReference extends RSArefPublicKeyLite implements
          Structure.ByReference {
  }

  public byte[] genEncoded() {
    // 260 = the first 4 bytes of CipherUtil.intToBytes(bits) plus the 256-byte m; e is left out of
    // the encoding.
    byte[] data = new byte[260];
    byte[] len = CipherUtil.intToBytes(bits);
    System.arraycopy(len, 0, data, 0, 4);
    System.arraycopy(m, 0, data, 4, 256);
    return data;
  }

}
