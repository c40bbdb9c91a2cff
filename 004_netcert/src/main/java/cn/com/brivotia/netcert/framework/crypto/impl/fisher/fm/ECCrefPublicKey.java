/*
 * Carries an ECC public key as a JNA structure laid out as the int bits, then the 32-byte x and y
 * coordinates. Native export, generate, hash-init and external verify/encrypt calls fill or read
 * it.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.fisher.fm;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * 
 *         <p>
 *         Fisher+ECC公钥封装类。
 */
public class ECCrefPublicKey extends Structure {
	/**
	 * 密钥位数。
	 */
	public int bits;
	/**
	 * 椭圆曲线公钥导出点（坐标）x值。
	 */
	public byte[] x = new byte[32];
	/**
	 * 椭圆曲线公钥导出点（坐标）y值。
	 */
	public byte[] y = new byte[32];

	@Override
	protected List getFieldOrder() {
		return Arrays.asList("bits", "x", "y");
	}
	
	/**
	 * Concatenates x and y into a new 64-byte array, x at offset 0 and y at offset 32. bits is
	 * dropped.
	 */
	public byte[] genEncoded(){
		byte[] ret = new byte[64];
		System.arraycopy(x, 0, ret, 0, 32);
		System.arraycopy(y, 0, ret, 32, 32);
		return ret;
	}

	public ECCrefPublicKey() {
		super();
	}

	/**
	 * x and y must each be exactly 32 bytes, or an IllegalArgumentException is thrown. The
	 * caller's arrays are stored as given.
	 */
	public ECCrefPublicKey(int bits, byte[] x, byte[] y) {
		super();
		this.bits = bits;
		if (x.length != this.x.length) {
			throw new IllegalArgumentException("Wrong array size !");
		}
		this.x = x;

		if (y.length != this.y.length) {
			throw new IllegalArgumentException("Wrong array size !");
		}
		this.y = y;
	}
	
	public static class ByReference extends ECCrefPublicKey implements Structure.ByReference {

	};

	public static class ByValue extends ECCrefPublicKey implements Structure.ByValue {

	};
}
