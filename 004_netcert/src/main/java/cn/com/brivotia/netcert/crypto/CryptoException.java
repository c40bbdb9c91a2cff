/*
 * Checked exception for cryptographic failures with a short error code, which stays 0 when only a
 * message is given.
 */
package cn.com.brivotia.netcert.crypto;

/**
 * 密码操作异常，带错误码
 */
public class CryptoException extends Exception {

	private short code = 0;

	public CryptoException(short code, String msg) {
		super(msg);
		this.code = code;
	}

	public CryptoException(String msg) {
		super(msg);
	}

	public short getCode() {
		return code;
	}
}
