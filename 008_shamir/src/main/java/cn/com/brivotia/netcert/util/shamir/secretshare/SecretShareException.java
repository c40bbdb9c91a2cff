package cn.com.brivotia.netcert.util.shamir.secretshare;

/**
 * Common base, so callers can catch every share error in one clause.
 */
public class SecretShareException extends Exception {
	/**
	 * Create an Exception signalling some error
	 * 
	 */
	public SecretShareException() {
		super();
	}

	/**
	 * Create an Exception with the supplied String
	 * 
	 * @param s
	 *            String to be returned on toString
	 * @see java.lang.Exception
	 */
	public SecretShareException(String s) {
		super(s);
	}
}
