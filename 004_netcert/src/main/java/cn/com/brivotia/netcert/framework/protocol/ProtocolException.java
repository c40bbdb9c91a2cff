package cn.com.brivotia.netcert.framework.protocol;

/**
 * Thrown when a message cannot be built or parsed by a protocol.
 */
public class ProtocolException extends Exception {

	public ProtocolException(String msg) {
		super(msg);
	}

	/**
	 * The message becomes the cause's toString, so the cause's text is kept.
	 */
	public ProtocolException(Throwable e) {
		super(e);
	}
}
