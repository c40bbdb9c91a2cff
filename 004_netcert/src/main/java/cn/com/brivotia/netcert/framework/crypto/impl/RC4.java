package cn.com.brivotia.netcert.framework.crypto.impl;

/**
 * The ARC4 stream cipher; encrypt and decrypt are the same operation.
 */
public class RC4 {
	private final int[] s = new int[256];
	/**
	 * i and j carry over between calls, so successive calls continue one keystream; decrypting
	 * needs a fresh instance with the same key.
	 */
	private int i = 0;
	private int j = 0;

	public RC4(byte[] key) {
		for (int k = 0; k < 256; k++)
			s[k] = k;
		for (int k = 0, m = 0; k < 256; k++) {
			// An empty key throws ArithmeticException here.
			m = (m + s[k] + (key[k % key.length] & 0xff)) & 0xff;
			swap(k, m);
		}
	}

	/** Encrypts the data in place. */
	public void encrypt(byte[] data) {
		for (int k = 0; k < data.length; k++) {
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			swap(i, j);
			data[k] ^= s[(s[i] + s[j]) & 0xff];
		}
	}

	private void swap(int a, int b) {
		int t = s[a];
		s[a] = s[b];
		s[b] = t;
	}
}
