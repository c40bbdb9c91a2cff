/*
 * TLS accept loop. The constructor builds an SSLServerSocket in one of two ways, chosen by the ALG
 * setting, and run accepts connections as PlainReciver does, handing each SslTrans to a
 * ReaderThread on the shared pool. With ALG "RSA" it uses the JDK TLS context, trusting the
 * configured certificates and presenting the key from a JKS file. Any other ALG value uses
 * SSLContextImpl with a trust store plus separate signing and encryption key stores, each built
 * from a certificate file and key settings. Clients are not asked for certificates in either case.
 */
package cn.com.brivotia.netcert.framework.transport.impl;

import cn.com.brivotia.gm.tls.SSLContextImpl;
import cn.com.brivotia.gm.tls.SSLServerSocketFactoryImpl;
import cn.com.brivotia.netcert.framework.Listener;
import cn.com.brivotia.netcert.framework.log.FileLogger;
import cn.com.brivotia.netcert.framework.transport.ReaderThread;
import cn.com.brivotia.netcert.framework.transport.Receiver;
import cn.com.brivotia.netcert.framework.transport.ReceiverFactory;
import cn.com.brivotia.netcert.framework.transport.chanel.ChannelConf;
import cn.com.brivotia.netcert.framework.transport.chanel.ChannelSecure;
import cn.com.brivotia.netcert.framework.transport.chanel.HealthChecker;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * SSL接收工作类
 *
 */
public class SslReciver implements Receiver {
	
	private static final FileLogger logger = FileLogger.getLogger(SslReciver.class);
	private SSLServerSocket	server = null;
	private int timeout;
	private Listener bossListener;
	private HealthChecker hc;
	
	public SslReciver(Listener bossListener, ChannelSecure channelSecure, ChannelConf channelConf) throws Exception{

		// Needs the INFOSEC provider to be registered, or getInstance throws; this factory parses
		// the signing and encryption certificate files in the non-RSA branch.
		CertificateFactory factory = CertificateFactory.getInstance("X.509","INFOSEC");

        X509Certificate[] sslTrustStore = channelSecure.getSSL_TrustStore();
        // The literal is compared first, so any ALG other than exactly "RSA", null included, takes
        // the other branch.
        if("RSA".equals(channelSecure.getConf("ALG"))){
            SSLContext ctx=SSLContext.getInstance("TLS");
            TrustManagerFactory trustfact=TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            KeyStore trustStore=KeyStore.getInstance("JKS");
            // load(null, null) sets up an empty key store, and entries cannot be added before it.
            // Certificates are stored as trust_0, trust_1 and so on, in array order.
            trustStore.load(null,null);
            for(int i=0;i<sslTrustStore.length;i++){
                trustStore.setCertificateEntry("trust_"+i, sslTrustStore[i]);            
            }
            trustfact.init(trustStore);
            KeyManagerFactory keyfact=KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            KeyStore serverKey=KeyStore.getInstance("JKS");
            // The same SSL_ServerStorePass both opens the JKS file and unlocks its private key, so
            // the two must share one password.
            serverKey.load(new FileInputStream(channelSecure.getConf("SSL_ServerStore")),
                    channelSecure.getConf("SSL_ServerStorePass").toCharArray());
            keyfact.init(serverKey,channelSecure.getConf("SSL_ServerStorePass").toCharArray());
            // Passing null for the SecureRandom makes the context use its default source.
            ctx.init(keyfact.getKeyManagers(),trustfact.getTrustManagers(),null);
            
		    server = (SSLServerSocket)ctx.getServerSocketFactory()
                .createServerSocket(channelConf.getTransPort(),
                        channelConf.getBandWith(),
                        InetAddress.getByName(channelConf.getTransIp()));
        }else{
            //国密
            cn.com.brivotia.netcert.framework.crypto.impl.KeyStore trustKeyStore=new cn.com.brivotia.netcert.framework.crypto.impl.KeyStore(sslTrustStore);
            // Two key stores are built, one for signing and one for encryption, each from its own
            // certificate file and its SPKM_ key settings.
            X509Certificate signCert = (X509Certificate)factory.generateCertificate(new FileInputStream(channelSecure.getConf("SPKM_SignCert")));
            cn.com.brivotia.netcert.framework.crypto.impl.KeyStore signKeyStore=new cn.com.brivotia.netcert.framework.crypto.impl.KeyStore(
                    channelSecure.getConf("SPKM_SignKey_HSM"),
                    channelSecure.getConf("SPKM_SignKey"),
                    channelSecure.getConf("SPKM_SignKeyPass").toCharArray(),
                    signCert);
            X509Certificate encCert = (X509Certificate)factory.generateCertificate(new FileInputStream(channelSecure.getConf("SPKM_EncCert")));
            cn.com.brivotia.netcert.framework.crypto.impl.KeyStore encKeyStore=new cn.com.brivotia.netcert.framework.crypto.impl.KeyStore(
                    channelSecure.getConf("SPKM_EncKey_HSM"),
                    channelSecure.getConf("SPKM_EncKey"), 
                    channelSecure.getConf("SPKM_EncKeyPass").toCharArray(),
                    encCert);
            
            // The trust, signing and encryption stores all go into the one context that the socket
            // factory below uses.
            SSLContextImpl ctx=new SSLContextImpl();
            ctx.setTrustStore(trustKeyStore);
            ctx.setSignStore(signKeyStore);
            ctx.setEncStore(encKeyStore);
            
		    server = (SSLServerSocket)((SSLServerSocketFactory)new SSLServerSocketFactoryImpl(ctx))
                .createServerSocket(
                        channelConf.getTransPort(),
                        channelConf.getBandWith(),
                        InetAddress.getByName(channelConf.getTransIp()));
        }
        //设置用不需要校验客户端证书
        server.setUseClientMode(false);
        // Clients may connect without a certificate, and the socket handshakes in server mode.
        server.setNeedClientAuth(false);
		
		this.timeout=channelConf.getTimeout();
		this.hc = channelConf.getHealthChecker();
		this.bossListener=bossListener;
	}

	/**
	 * Closing the server socket unblocks accept, so run can end.
	 */
	public void stop(){
		try {
			server.close();
		} catch (Exception e) {}
	}
	
	public void run() {
		while(true){
			try{
				SSLSocket client = (SSLSocket) server.accept();

				if(hc!=null){
					if(hc.shouldIgnore(client.getRemoteSocketAddress())){
						client.close();
						continue;
					}
				}
				// The same seconds-to-milliseconds conversion as PlainReciver, bounding reads on
				// the accepted socket.
				client.setSoTimeout(timeout*1000);
				
				SslTrans sslTrans = new SslTrans(client);
				
				//放上线程池
				ReaderThread reader = new ReaderThread(bossListener, sslTrans);
				ReceiverFactory.readerPool.submit(reader);
				
			} catch (SocketException e) {
				// As in PlainReciver, a server socket closed by stop() ends the accept loop.
				if(server.isClosed()){
					break;
				}
				continue;
			}catch (Throwable e) {
				logger.errlog("socket error:", e);
				continue;
			}
		}
	}
}
