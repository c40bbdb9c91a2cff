/*
 * Stores a socket and a channel string, both private, for a Runnable whose `run` body subclasses
 * supply.
 */
package cn.com.brivotia.netcert.communication;

import java.net.Socket;

/**
 *
 * <p>Title: NetCertCA  -- ConnectionHandler </p>
 * <p>Description: 套接字链接处理器的抽象类 </p>
 */

public abstract class ConnectionHandler implements Runnable{

	private Socket socketToHandle = null;
	private String channel = null;

	public ConnectionHandler(Socket aSocketToHandle,String channel) {
		socketToHandle = aSocketToHandle;
		this.channel = channel;
	}


}
