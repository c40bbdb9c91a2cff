/*
 * Maps a native RSA public key for JNA as an int bits and 256-byte m and e, and packs bits and m
 * into a 260-byte array.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.dahsm.da;

import cn.com.brivotia.netcert.framework.crypto.CipherUtil;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class RSArefPublicKeyLite extends Structure
{
  public int bits;
  public byte[] m;
  public byte[] e;

  public RSArefPublicKeyLite()
  {
    this.m = new byte[256];
    this.e = new byte[256];
  }

  protected List getFieldOrder() {
    return Arrays.asList(new String[] { "bits", "m", "e" });
  }

  public byte[] genEncoded() {
    byte[] data = new byte[260];
    byte[] len = CipherUtil.intToBytes(this.bits);
    // The layout is bits in bytes 0..3 and then m in bytes 4..259; e is not included.
    System.arraycopy(len, 0, data, 0, 4);
    System.arraycopy(this.m, 0, data, 4, 256);
    return data;
  }

  public static class ByReference extends RSArefPublicKeyLite implements Structure.ByReference
  {
  }

  public static class ByValue extends RSArefPublicKeyLite implements Structure.ByValue
  {
  }
}
