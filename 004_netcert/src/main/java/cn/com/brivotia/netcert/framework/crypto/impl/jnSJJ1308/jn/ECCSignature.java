/*
 * Mirrors the native ECC signature structure, two 64-byte buffers r then s, for JNA. genEncoded
 * turns it into a DER SEQUENCE of two INTEGERs.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1308.jn;

import cn.com.brivotia.asn1.DERInteger;
import cn.com.brivotia.asn1.DERSequence;

import com.sun.jna.Structure;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public class ECCSignature extends Structure {
  public byte[] r = new byte[64];
  public byte[] s = new byte[64];

  @Override
  protected List getFieldOrder() {
    return Arrays.asList("r", "s");
  }

  public static class ByValue extends ECCSignature implements Structure.ByValue {
  }

  public static class ByReference extends ECCSignature implements
          Structure.ByReference {
  }

  public byte[] genEncoded() {
    byte[] data = new byte[64];
    byte[] ir = new byte[32];
    byte[] is = new byte[32];
    // Only the trailing 32 bytes of each buffer are read, as unsigned big-endian values; the first
    // 32 bytes are ignored.
    System.arraycopy(r, 32, ir, 0, 32);
    System.arraycopy(s, 32, is, 0, 32);
    DERSequence seq =
            new DERSequence(new DERInteger[] {
                    new DERInteger(new BigInteger(1, ir)),
                    new DERInteger(new BigInteger(1, is)) });
    try {
      return seq.getEncoded();
    } catch (IOException e) {

    }
    // Reached only if DER encoding throws IOException, in which case the caller gets a zero-length
    // array.
    return new byte[0];
  }
}
