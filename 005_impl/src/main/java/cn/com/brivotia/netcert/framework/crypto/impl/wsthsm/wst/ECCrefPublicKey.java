/*
 * JNA mapping of an ECC public key: a bit count plus 32-byte x and y coordinates. It is passed to
 * the export, generation, hash and external verify or encrypt calls, and genEncoded gives the raw
 * coordinates.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.wsthsm.wst;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * ECC公钥
 *
 */
public class ECCrefPublicKey extends Structure {

	public int bits;
	public byte x[] = new byte[32];
	public byte y[] = new byte[32];

	public ECCrefPublicKey() {

	}

	protected List getFieldOrder() {
		return Arrays.asList(new String[]{"bits", "x", "y"});
	}

	public byte[] genEncoded() {
		// Output is 64 bytes, with x at offsets 0-31 and y at 32-63; bits is left out.
		byte[] dest = new byte[64];
		System.arraycopy(x, 0, dest, 0, 32);
		System.arraycopy(y, 0, dest, 32, 32);
		return dest;
	}

	public ECCrefPublicKey(int bits, byte x[], byte y[]) {
		this.bits = bits;
		// Each coordinate must be exactly 32 bytes, or IllegalArgumentException is thrown.
		if (x.length != this.x.length) {
			throw new IllegalArgumentException("Wrong array size !");
		} else {
			this.x = x;
			if (y.length != this.y.length) {
				throw new IllegalArgumentException("Wrong array size !");
			} else {
				this.y = y;
			}
			return;
		}
	}

	public static class ByValue extends ECCrefPublicKey implements Structure.ByValue {

	}

	public static class ByReference extends ECCrefPublicKey implements Structure.ByReference {

	}
}
