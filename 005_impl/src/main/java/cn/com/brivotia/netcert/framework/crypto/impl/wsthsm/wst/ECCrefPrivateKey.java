/*
 * JNA mapping of an ECC private key, a bit count plus a 32-byte scalar D, passed to ECC key
 * generation and external sign or decrypt calls.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.wsthsm.wst;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class ECCrefPrivateKey extends Structure {

	public int bits;
	public byte[] D = new byte[32];

	public ECCrefPrivateKey() {
	}

	protected List getFieldOrder() {
		return Arrays.asList(new String[]{"bits", "D"});
	}

	public byte[] genEncoded() {
		// Returns a fresh 32-byte copy of D only; bits is not part of the output.
		byte[] dest = new byte[32];
		System.arraycopy(D, 0, dest, 0, 32);
		return dest;
	}

	public ECCrefPrivateKey(int bits, byte D[]) {
		this.bits = bits;
		// Only a 32-byte D is accepted, and the caller's array itself then becomes the field.
		if (D.length != this.D.length) {
			throw new IllegalArgumentException("Wrong array size !");
		} else {
			this.D = D;
			return;
		}
	}

	public static class ByValue extends ECCrefPrivateKey implements Structure.ByValue {

	}

	public static class ByReference extends ECCrefPrivateKey implements Structure.ByReference {

	}
}
