package cn.com.brivotia.netcert.util.shamir.secretshare;

/**
 * Thrown when add gets a share with a different number, different parameters, or failed
 * verification.
 */
public class ShareAddException extends SecretShareException {
	/**
	 * Create an Exception signalling some error during the add process
	 * 
	 */
	public ShareAddException() {
		super();
	}

	/**
	 * Create an Exception with the supplied String
	 * 
	 * @param s
	 *            String to be returned on toString
	 * @see java.lang.Exception
	 */
	public ShareAddException(String s) {
		super(s);
	}
}
