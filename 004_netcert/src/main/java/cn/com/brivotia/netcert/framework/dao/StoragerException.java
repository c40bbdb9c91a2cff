/*
 * Checked exception for storage failures; StoragerWraper wraps any throwable from a proxied call
 * in one.
 */
package cn.com.brivotia.netcert.framework.dao;

public class StoragerException extends Exception {
	public StoragerException(Throwable e) {
		super(e);
	}

	public StoragerException(String msg) {
		super(msg);
	}

	public StoragerException(String msg, Throwable e) {
		super(msg, e);
	}
}
