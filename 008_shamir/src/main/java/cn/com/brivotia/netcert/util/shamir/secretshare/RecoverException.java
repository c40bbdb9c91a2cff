package cn.com.brivotia.netcert.util.shamir.secretshare;

/**
 * Thrown when the shares cannot be combined back into the secret.
 */
public class RecoverException extends SecretShareException {
	/**
	 * Create an Exception signalling some error during the recover process
	 * 
	 */
	public RecoverException() {
		super();
	}

	/**
	 * Create an Exception with the supplied String
	 * 
	 * @param s
	 *            String to be returned on toString
	 * @see java.lang.Exception
	 */
	public RecoverException(String s) {
		super(s);
	}
}
