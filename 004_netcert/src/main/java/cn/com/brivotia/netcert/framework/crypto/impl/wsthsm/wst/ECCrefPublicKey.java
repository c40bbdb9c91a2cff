/*
 * JNA mirror of a native ECC public key, an int bit count followed by 32-byte x and y coordinates
 * in the order getFieldOrder gives, plus a raw 64-byte export.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.wsthsm.wst;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class ECCrefPublicKey extends Structure {

	public int bits;
	public byte[] x = new byte[32];
	public byte[] y = new byte[32];

	public ECCrefPublicKey() {
		super();
	}

	@SuppressWarnings("rawtypes")
	protected List getFieldOrder() {
		return Arrays.asList("bits", "x", "y");
	}
	
	public byte[] genEncoded(){
		// The export is x at bytes 0-31 and y at bytes 32-63, with no prefix, and bits is dropped.
		byte [] data = new byte[64];
		System.arraycopy(this.x, 0, data, 0, 32);
		System.arraycopy(this.y, 0, data, 32, 32);
		
		return data;
	}

	public ECCrefPublicKey(int bits, byte[] x, byte[] y) {
		super();
		this.bits = bits;
		
		// Each coordinate must be exactly 32 bytes. The arrays are stored by reference, so the
		// caller must not reuse them.
		if (x.length != this.x.length) {
			throw new IllegalArgumentException("Wrong array size !");
		}
		this.x = x;
		if (y.length != this.y.length) {
			throw new IllegalArgumentException("Wrong array size !");
		}
		this.y = y;
	}
	
	public static class ByReference extends ECCrefPublicKey implements Structure.ByReference {}
	public static class ByValue extends ECCrefPublicKey implements Structure.ByValue {}
}
