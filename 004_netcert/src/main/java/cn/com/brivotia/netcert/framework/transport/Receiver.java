/*
 * A Runnable that ReceiverFactory starts on its own thread and that can later be halted through
 * stop.
 */
package cn.com.brivotia.netcert.framework.transport;

public interface Receiver extends Runnable {

	public void stop();

}
