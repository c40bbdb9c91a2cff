/*
 * Callback that turns a peer's received request into reply bytes.
 */
package cn.com.brivotia.netcert.framework.transport.nio;

import java.net.SocketAddress;

public interface BusinessHandler {
	byte[] handle(SocketAddress remoteAddress, Object request);
}
