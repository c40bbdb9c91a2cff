/*
 * Builds a TLSv1.2 server context that trusts one CA certificate read from a file and takes its
 * own key from a JKS file. It then opens a listening socket and prints the context's provider, the
 * socket class, the default manager algorithms, and the enabled and then supported cipher suites.
 */
package cn.com.brivotia.netcert.framework.transport.Test;

import cn.com.brivotia.jce.provider.InfosecProvider;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

public class ShowCipher {

	public static void main(String[] args) throws Exception {
		// This must come before the next line, since asking for the "INFOSEC" provider by name
		// fails if it is not registered.
		Security.addProvider(new InfosecProvider());
		CertificateFactory cf = CertificateFactory.getInstance("X.509", "INFOSEC");
		Certificate cert = cf.generateCertificate(new FileInputStream("cert/ca.cer"));
		SSLContext context = SSLContext.getInstance("TLSv1.2");
		TrustManagerFactory trustMgr = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		KeyStore jks = KeyStore.getInstance("JKS");
		// Loading with null creates an empty keystore, and setCertificateEntry throws if the store
		// was never loaded.
		jks.load(null,null);
		jks.setCertificateEntry("trust", cert);
		trustMgr.init(jks);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		jks = KeyStore.getInstance("JKS");
		jks.load(new FileInputStream("cert/cassl.jks"), "11111111".toCharArray());
		kmf.init(jks, "11111111".toCharArray());
		// Passing null as the random source lets the context use its default.
		context.init(kmf.getKeyManagers(), trustMgr.getTrustManagers(), null);
		// This binds port 5431 and throws if the port is already in use.
		SSLServerSocket ss = (SSLServerSocket)context.getServerSocketFactory().createServerSocket(5431);
		System.out.println(context.getProvider().getName());
		System.out.println(ss.getClass().getName());
		System.out.println("tmAlg: " + TrustManagerFactory.getDefaultAlgorithm());
		System.out.println("kmAlg: " + KeyManagerFactory.getDefaultAlgorithm());
		System.out.println("====== enabled:");
		// Enabled suites are the subset of the supported suites offered in handshakes by default.
		for(String cs : ss.getEnabledCipherSuites()){
			System.out.println(cs);
		}
		System.out.println("====== supported:");
		for(String cs : ss.getSupportedCipherSuites()){
			System.out.println(cs);
		}
	}

}
