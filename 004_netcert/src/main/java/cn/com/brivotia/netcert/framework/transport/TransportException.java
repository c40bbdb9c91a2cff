package cn.com.brivotia.netcert.framework.transport;

/**
 * Thrown when a channel cannot send or receive a message.
 */
public class TransportException extends Exception {

	public TransportException(String msg) {
		super(msg);
	}

	/**
	 * The message becomes the cause's toString, so the cause's text is kept.
	 */
	public TransportException(Throwable e) {
		super(e);
	}

	public TransportException(String msg, Throwable e) {
		super(msg, e);
	}
}
