/*
 * TLS client counterpart of PlainSender. The constructor builds one SSLSocketFactory, and each
 * sendAndReceive opens a new TLS connection from it, posts the message through HTTPHandler, reads
 * the response body and closes the socket. With ALG "RSA" the factory comes from a JDK TLS context
 * that trusts only the configured certificates and offers no client key. Otherwise it comes from
 * SSLSocketFactoryImpl over an SSLContextImpl that holds only the trust store. Only sendAndReceive
 * does work: receive and send throw, and error and close do nothing.
 */
package cn.com.brivotia.netcert.framework.transport.impl;

import cn.com.brivotia.gm.tls.SSLContextImpl;
import cn.com.brivotia.gm.tls.SSLSocketFactoryImpl;
import cn.com.brivotia.netcert.framework.log.FileLogger;
import cn.com.brivotia.netcert.framework.transport.ITransport;
import cn.com.brivotia.netcert.framework.transport.TransportException;
import cn.com.brivotia.netcert.framework.transport.chanel.ChannelConf;
import cn.com.brivotia.netcert.framework.transport.chanel.ChannelSecure;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * SSL发起工作类
 *
 */
public class SslSender implements ITransport {
	
	private static final FileLogger logger = FileLogger.getLogger(SslSender.class);
	private String host;
	private String localIp;
	private int serverPort;
	private int connectTimeout;
	private int responseTimeout;
	/**
	 * Built once and shared by every sendAndReceive call.
	 */
	private SSLSocketFactory fac;
	
	public SslSender(ChannelConf conf,ChannelSecure secure) throws TransportException {
		try {
			
			this.localIp=conf.getLocalIp();
			this.host = conf.getTransIp();
			this.serverPort = conf.getTransPort();
			this.connectTimeout = conf.getConnectTimeout();
			this.responseTimeout = conf.getTimeout();
			
			if("RSA".equals(secure.getConf("ALG"))){
				SSLContext ctx=SSLContext.getInstance("TLS");
				TrustManagerFactory tma=TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				KeyStore store=KeyStore.getInstance("JKS");
				store.load(null,null);
				X509Certificate[] sslTrustStore = secure.getSSL_TrustStore();
				for(int i=0;i<sslTrustStore.length;i++){
				    store.setCertificateEntry("trust_"+i, sslTrustStore[i]);            
				}
				tma.init(store);
				// A null key manager array means the client presents no certificate.
				ctx.init(null,tma.getTrustManagers(),null);
				fac=ctx.getSocketFactory();
			}else{
			    X509Certificate[] sslTrustStore = secure.getSSL_TrustStore();
                cn.com.brivotia.netcert.framework.crypto.impl.KeyStore store=new cn.com.brivotia.netcert.framework.crypto.impl.KeyStore(sslTrustStore);
                SSLContextImpl ctx=new SSLContextImpl();
			    ctx.setTrustStore(store);
			    
				fac=new SSLSocketFactoryImpl(ctx);
			}
			
		} catch (Exception e) {
			// Setup failures in either branch are logged and wrapped, so construction fails rather
			// than the first send.
			logger.errlog("Network Error",e);
			throw new TransportException(e);
		}
		
	}
	
	public void error(String status) {

	}

	public void close() {

	}

	public byte[] receive() throws TransportException {
		throw new TransportException("Client not support this method");
	}

	public void send(byte[] msg) throws TransportException {
		throw new TransportException("Client not support this method");
	}

	public byte[] sendAndReceive(byte[] msg) throws TransportException {
	
		if((msg == null)||msg.equals("")){
			logger.errlog("request data is null");
			throw new TransportException("request data is null");
		}
		
		SSLSocket socket = null;
		
		try {
			
			// createSocket() with no arguments returns an unconnected socket, so the local bind
			// and timeouts can be set before connect.
			socket = (SSLSocket)fac.createSocket();
			//绑定指定的本地IP
			if(localIp!=null){
				socket.bind(new InetSocketAddress(localIp,0));
			}
			//ssl客户端要设置成客户端模式
			socket.setUseClientMode(true);
			// Read timeout in seconds for the response; connect has its own timeout on the next
			// line, and both are converted to milliseconds.
			socket.setSoTimeout(this.responseTimeout * 1000);
			socket.connect(new InetSocketAddress(InetAddress.getByName(host),this.serverPort),this.connectTimeout*1000);
			
			HTTPHandler handler = new HTTPHandler(socket);
			
			// No handshake is started explicitly; with a JDK SSLSocket it starts on this first
			// write, so handshake errors surface here as exceptions.
			handler.post(null,null,msg);
			
			return handler.readResponseData();
	    
		} catch (Exception e) {
			logger.errlog("Network Error",e);
			throw new TransportException(e);
		}finally{
			// Closed on every path, so no connection outlives the call.
			if(socket!=null){
				try {
					socket.close();
				} catch (IOException e) {
					logger.errlog("socket close error",e);
				}
			}
		}
		
	}
	
	public String getRemoteIp() {
		return this.host;
	}

}
