/*
 * Holds an SM2 ciphertext as fixed 32-byte x, y and M plus a variable part C of length cLen. parse
 * and getEncode convert it to and from the flat layout x || y || M || 4-byte little-endian cLen ||
 * C. With cLen 16 the encoding is 32*3 + 4 + 16 = 116 bytes.
 */
package cn.com.brivotia.netcert.framework.crypto;

public class SM2Cipher {
	public byte[] x = new byte[32];
	public byte[] y = new byte[32];
	public byte[] M = new byte[32];
	public int cLen;
	public byte[] C = new byte[0];
	
	public static SM2Cipher parse(byte[] encode) {
		SM2Cipher ci = new SM2Cipher();
		
		System.arraycopy(encode, 0, ci.x, 0, ci.x.length);
		System.arraycopy(encode, ci.x.length, ci.y, 0, ci.y.length);
		System.arraycopy(encode, ci.x.length + ci.y.length, ci.M, 0, ci.M.length);
		
		byte[] lb = new byte[4];
		System.arraycopy(encode, ci.x.length + ci.y.length + ci.M.length, lb, 0, 4);
		int n0 = (int)(lb[0] & 0xFF);
		int n1 = (int)((lb[1] & 0xFF) << 8);
		int n2 = (int)((lb[2] & 0xFF) << 16);
		int n3 = (int)((lb[3] & 0xFF) << 24);
		// Decodes the length little-endian, matching CipherUtil.intToBytes in getEncode. C is
		// sized from this value, so encode must hold at least 100 + cLen bytes or arraycopy
		// throws.
		ci.cLen = n0 + n1 + n2 + n3;
		
		ci.C = new byte[ci.cLen];
		System.arraycopy(encode, ci.x.length + ci.y.length + ci.M.length + 4, ci.C, 0, ci.cLen);
		
		return ci;
	}
	
	public byte[] getEncode() {
		byte[] b = new byte[x.length + y.length + M.length + 4 + cLen];
		
		System.arraycopy(x, 0, b, 0, x.length);
		System.arraycopy(y, 0, b, x.length, y.length);
		System.arraycopy(M, 0, b, x.length + y.length, M.length);
		
		byte[] lb = CipherUtil.intToBytes(cLen);
		System.arraycopy(lb, 0, b, x.length + y.length + M.length, lb.length);
		
		// C must hold at least cLen bytes; only the first cLen are written.
		System.arraycopy(C, 0, b, x.length + y.length + M.length + lb.length, cLen);
		
		return b;
	}
	
}
