/*
 * Stand-in for the GM TLS library's SSLServerSocketFactoryImpl (cn.com.brivotia.gm.tls): server
 * sockets of an SSLContextImpl, which is a plain stand-in over JSSE (see SSLContextImpl).
 */
package cn.com.brivotia.gm.tls;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

public class SSLServerSocketFactoryImpl extends SSLServerSocketFactory {
	private final SSLServerSocketFactory f;

	public SSLServerSocketFactoryImpl(SSLContextImpl ctx) {
		this.f = ctx.context().getServerSocketFactory();
	}

	private static ServerSocket tls12(ServerSocket s) {
		((SSLServerSocket) s).setEnabledProtocols(SSLContextImpl.PROTOCOLS);
		return s;
	}

	public ServerSocket createServerSocket() throws IOException {
		return tls12(f.createServerSocket());
	}

	public ServerSocket createServerSocket(int port) throws IOException {
		return tls12(f.createServerSocket(port));
	}

	public ServerSocket createServerSocket(int port, int backlog) throws IOException {
		return tls12(f.createServerSocket(port, backlog));
	}

	public ServerSocket createServerSocket(int port, int backlog, InetAddress ifAddress) throws IOException {
		return tls12(f.createServerSocket(port, backlog, ifAddress));
	}

	public String[] getDefaultCipherSuites() {
		return f.getDefaultCipherSuites();
	}

	public String[] getSupportedCipherSuites() {
		return f.getSupportedCipherSuites();
	}
}
