/*
 * Mirrors the native RSA private key structure for JNA: a bit count, 256-byte m, e and d arrays,
 * and five 128-byte prime, exponent and coefficient fields. genEncoded flattens it into a
 * fixed-size blob.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1308.jn;

import cn.com.brivotia.netcert.framework.crypto.CipherUtil;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class RSArefPrivateKeyLite extends Structure {
  public int bits;
  public byte[] m = new byte[256]; /* modules n */
  public byte[] e = new byte[256]; /* public exponent e */
  public byte[] d = new byte[256]; /* private exponent d */
  public byte[] prime1 = new byte[128]; /* prime p */
  public byte[] prime2 = new byte[128]; /* prime q */
  public byte[] pexp1 = new byte[128]; /* prime exponent p */
  public byte[] pexp2 = new byte[128]; /* prime exponent q */
  public byte[] coef = new byte[128]; /* coefficient */

  @Override
  protected List getFieldOrder() {
    // JNA lays out native memory in this order, so the list must follow the native structure's
    // field order.
    return Arrays.asList(new String[] { "bits", "m", "e", "d", "prime1",
            "prime2", "pexp1", "pexp2", "coef" });
  }

  public static class ByValue extends RSArefPrivateKeyLite implements
          Structure.ByValue {
  }

  public static class ByReference extends RSArefPrivateKeyLite implements
          Structure.ByReference {
  }

  public byte[] genEncoded() {
    // 1156 = 4 + 2*256 + 5*128: the first 4 bytes of CipherUtil.intToBytes(bits) go at 0, m at 4,
    // d at 260, prime1 at 516, prime2 at 644, pexp1 at 772, pexp2 at 900 and coef at 1028; e is
    // not written.
    byte[] data = new byte[1156];
    int k = bits / 8;
    byte[] len = CipherUtil.intToBytes(bits);
    System.arraycopy(len, 0, data, 0, 4);
    System.arraycopy(m, 0, data, 4, 256);
    System.arraycopy(d, 0, data, 4 + 256, 256);
    System.arraycopy(prime1, 0, data, 4 + 256 * 2, 128);
    System.arraycopy(prime2, 0, data, 4 + 256 * 2 + 128, 128);
    System.arraycopy(pexp1, 0, data, 4 + 256 * 2 + 128 * 2, 128);
    System.arraycopy(pexp2, 0, data, 4 + 256 * 2 + 128 * 3, 128);
    System.arraycopy(coef, 0, data, 4 + 256 * 2 + 128 * 4, 128);
    return data;
  }

}
