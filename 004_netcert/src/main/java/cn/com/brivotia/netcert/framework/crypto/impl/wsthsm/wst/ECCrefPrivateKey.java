/*
 * JNA mirror of a native ECC private key, an int bit count followed by the 32-byte scalar D, with
 * a flat 36-byte export of that scalar.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.wsthsm.wst;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class ECCrefPrivateKey extends Structure {

	public int bits;
	public byte[] D = new byte[32];

	public ECCrefPrivateKey() {
		super();
	}

	@SuppressWarnings("rawtypes")
	protected List getFieldOrder() {
		return Arrays.asList("bits", "D");
	}
	
	public byte[] genEncoded() {
		byte[] data = new byte[36];
		
		// Every key gets the same four prefix bytes, and the bits field is not written.
		data[0] = 0;
		data[1] = 0;
		data[2] = 1;
		data[3] = 0;
		System.arraycopy(this.D, 0, data, 4, 32);
		
		return data;
	}

	public ECCrefPrivateKey(int bits, byte[] D) {
		super();
		this.bits = bits;
		// D must be exactly 32 bytes. The caller's array is kept, not copied, so later changes to
		// it show up in the structure.
		if (D.length != this.D.length) {
			throw new IllegalArgumentException("Wrong array size !");
		}
		this.D = D;
	}
	
	public static class ByReference extends ECCrefPrivateKey implements Structure.ByReference {}
	public static class ByValue extends ECCrefPrivateKey implements Structure.ByValue {}
}
