/*
 * Maps the native RSA private key struct through JNA: bits, then 256-byte m, e and d, then five
 * 128-byte CRT parts. SDF_GenerateKeyPair_RSA fills it, and genEncoded flattens it into a fixed
 * byte layout.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.fisher.fm;

import cn.com.brivotia.netcert.framework.crypto.CipherUtil;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class RSArefPrivateKeyLite extends Structure {
	public int bits;
	public byte[] m = new byte[256];
	public byte[] e = new byte[256];
	public byte[] d = new byte[256];
	public byte[] prime1 = new byte[128];
	public byte[] prime2 = new byte[128];
	public byte[] pexp1 = new byte[128];
	public byte[] pexp2 = new byte[128];
	public byte[] coef = new byte[128];

	@Override
	protected List getFieldOrder() {
		// This order sets the native memory layout and must match the C struct exactly.
		return Arrays.asList(new String[] { "bits", "m", "e", "d", "prime1", "prime2", "pexp1", "pexp2", "coef" });
	}
	
	/**
	 * The buffer is 4 + 256 + 256 + 5 × 128 = 1156 bytes. The parts sit at these offsets: bits at
	 * 0, m at 4, d at 260, prime1 at 516, prime2 at 644, pexp1 at 772, pexp2 at 900, and coef at
	 * 1028, ending at 1156. Each part is copied at full width whatever bits holds.
	 */
	public byte[] genEncoded(){
		// bits | m | d | prime1 | prime2 | pexp1 | pexp2 | coef (e is not included)
		byte[] ret = new byte[4 + 256 + 256 + 128 + 128 + 128 + 128 + 128];
		int l = this.bits / 8;
		
		// Only the first 4 bytes of this conversion are copied, so the result must be at least 4
		// bytes long.
		byte[] la = CipherUtil.intToBytes(this.bits);
		
		System.arraycopy(la, 0, ret, 0, 4);
		System.arraycopy(this.m, 0, ret, 4, 256);
		System.arraycopy(this.d, 0, ret, 4 + 256, 256);
		System.arraycopy(this.prime1, 0, ret, 4 + 256 + 256, 128);
		System.arraycopy(this.prime2, 0, ret, 4 + 256 + 256 + 128, 128);
		System.arraycopy(this.pexp1, 0, ret, 4 + 256 + 256 + 128 + 128, 128);
		System.arraycopy(this.pexp2, 0, ret, 4 + 256 + 256 + 128 + 128 + 128, 128);

		System.arraycopy(this.coef, 0, ret, 4 + 256 + 256 + 128 + 128 + 128 + 128, 128);
		return ret;
	}

	public static class ByReference extends RSArefPrivateKeyLite implements Structure.ByReference {

	}

	public static class ByValue extends RSArefPrivateKeyLite implements Structure.ByValue {

	}
}
