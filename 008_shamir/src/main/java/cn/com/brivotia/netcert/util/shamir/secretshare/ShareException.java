package cn.com.brivotia.netcert.util.shamir.secretshare;

/**
 * Thrown for invalid construction input or a commitment array whose length is not k.
 */
public class ShareException extends SecretShareException {
	/**
	 * Create an Exception signalling some error in a particular share
	 * 
	 */
	public ShareException() {
		super();
	}

	/**
	 * Create an Exception with the supplied string, designating a particular
	 * share that failed
	 * 
	 * @param s
	 *            String to be returned on toString
	 * @see java.lang.Exception
	 */
	public ShareException(String s) {
		super(s);
	}
}
