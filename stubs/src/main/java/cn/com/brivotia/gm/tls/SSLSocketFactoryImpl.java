/*
 * Stand-in for the GM TLS library's SSLSocketFactoryImpl (cn.com.brivotia.gm.tls): client sockets
 * of an SSLContextImpl, which is a plain stand-in over JSSE (see SSLContextImpl).
 */
package cn.com.brivotia.gm.tls;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SSLSocketFactoryImpl extends SSLSocketFactory {
	private final SSLSocketFactory f;

	public SSLSocketFactoryImpl(SSLContextImpl ctx) {
		this.f = ctx.context().getSocketFactory();
	}

	private static Socket tls12(Socket s) {
		((SSLSocket) s).setEnabledProtocols(SSLContextImpl.PROTOCOLS);
		return s;
	}

	public Socket createSocket() throws IOException {
		return tls12(f.createSocket());
	}

	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return tls12(f.createSocket(s, host, port, autoClose));
	}

	public Socket createSocket(String host, int port) throws IOException {
		return tls12(f.createSocket(host, port));
	}

	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return tls12(f.createSocket(host, port, localHost, localPort));
	}

	public Socket createSocket(InetAddress host, int port) throws IOException {
		return tls12(f.createSocket(host, port));
	}

	public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException {
		return tls12(f.createSocket(host, port, localHost, localPort));
	}

	public String[] getDefaultCipherSuites() {
		return f.getDefaultCipherSuites();
	}

	public String[] getSupportedCipherSuites() {
		return f.getSupportedCipherSuites();
	}
}
