/*
 * Opens client SSL sockets for the connection pool, building a new socket factory on every create
 * call from the channel's security settings. An ALG setting of RSA uses a standard TLS context
 * with a trust store made from the channel's trusted certificates. It adds a JKS client key store
 * when a path for one is configured. Any other ALG value uses the library's own context and adds
 * sign and encryption key stores only when all four key and certificate settings are non-empty.
 * The optional protocol and cipher lists, local bind address and timeouts are applied before
 * connecting.
 */
package cn.com.brivotia.netcert.framework.transport.nio;

import cn.com.brivotia.gm.tls.SSLContextImpl;
import cn.com.brivotia.gm.tls.SSLSocketFactoryImpl;
import cn.com.brivotia.netcert.framework.transport.chanel.ChannelSecure;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SSLConnectionPool extends ConnectionPool {
	private ChannelSecure chSecure;

	/**
	 * Both lists take effect only when non-null and non-empty; otherwise the factory's default
	 * protocols and suites stay enabled.
	 */
	private String[] protocol;
	private String[] cipherSuite;

	public SSLConnectionPool(String host, int port, ChannelSecure chSecure, InetAddress localIp) {
		super(host, port, localIp);
		this.chSecure = chSecure;
	}

	public SSLConnectionPool(String host, int port, ChannelSecure chSecure) {
		super(host, port);
		this.chSecure = chSecure;
	}

	@Override
	protected PooledSocket create() throws Exception {
		SSLSocketFactory sf;
		if ("RSA".equalsIgnoreCase(chSecure.getConf("ALG"))) {
			SSLContext sc = SSLContext.getInstance("TLS");
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			KeyStore trustKs = KeyStore.getInstance("JKS");
			// Loading with null gives an empty in-memory store, filled next with the trusted
			// certificates under aliases trust_0, trust_1 and so on.
			trustKs.load(null, null);
			X509Certificate[] trusts = chSecure.getSSL_TrustStore();
			for (int i = 0; i < trusts.length; i++) {
				trustKs.setCertificateEntry("trust_" + i, trusts[i]);
			}
			tmf.init(trustKs);

			String clientSignKeyStore = chSecure.getConf("SSL_ClientStore");
			// An empty SSL_ClientStore leaves the context without key managers. The path is given
			// without extension because ".jks" is appended, and the same password opens both the
			// store and its keys.
			if (clientSignKeyStore.length() > 0) {
				char[] clientSignKeyStorePass = chSecure.getConf("SSL_ClientStorePass").toCharArray();
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				KeyStore ks = KeyStore.getInstance("JKS");
				ks.load(new FileInputStream(clientSignKeyStore + ".jks"), clientSignKeyStorePass);
				kmf.init(ks, clientSignKeyStorePass);
				sc.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			} else {
				sc.init(null, tmf.getTrustManagers(), null);
			}
			sf = sc.getSocketFactory();
		} else {
			SSLContextImpl sc = new SSLContextImpl();
			sc.setTrustStore(new cn.com.brivotia.netcert.framework.crypto.impl.KeyStore(chSecure.getSSL_TrustStore()));

			String signKeyHsm = chSecure.getConf("SPKM_SignKey_HSM");
			String signKey = chSecure.getConf("SPKM_SignKey");
			String signKeyPass = chSecure.getConf("SPKM_SignKeyPass");
			String signCert = chSecure.getConf("SPKM_SignCert");

			String encKeyHsm = chSecure.getConf("SPKM_EncKey_HSM");
			String encKey = chSecure.getConf("SPKM_EncKey");
			String encKeyPass = chSecure.getConf("SPKM_EncKeyPass");
			String encCert = chSecure.getConf("SPKM_EncCert");

			// If any one of these four settings is empty, neither sign nor encryption store is set
			// on the context.
			if (signKey.length() > 0 && signCert.length() > 0 && encKey.length() > 0 && encCert.length() > 0) {
				// 双向认证
				CertificateFactory cf = CertificateFactory.getInstance("X.509", "INFOSEC");
				X509Certificate signCertObj = (X509Certificate) cf.generateCertificate(new FileInputStream(signCert));
				cn.com.brivotia.netcert.framework.crypto.impl.KeyStore signKs = new cn.com.brivotia.netcert.framework.crypto.impl.KeyStore(
						signKeyHsm, signKey, signKeyPass.toCharArray(), signCertObj);

				X509Certificate encCertObj = (X509Certificate) cf.generateCertificate(new FileInputStream(encCert));
				cn.com.brivotia.netcert.framework.crypto.impl.KeyStore encKs = new cn.com.brivotia.netcert.framework.crypto.impl.KeyStore(
						encKeyHsm, encKey, encKeyPass.toCharArray(), encCertObj);
				
				sc.setSignStore(signKs);
				sc.setEncStore(encKs);
			}
			sf = new SSLSocketFactoryImpl(sc);
		}
		SSLSocket s = (SSLSocket) sf.createSocket();
		if (protocol != null && protocol.length > 0) {
			s.setEnabledProtocols(protocol);
		}
		if (cipherSuite != null && cipherSuite.length > 0) {
			s.setEnabledCipherSuites(cipherSuite);
		}
		if (localIp != null)
			s.bind(new InetSocketAddress(localIp, 0)); // 绑定本地IP
		// 超时时间设置
		s.setSoTimeout(readTimeout * 1000);
		s.connect(new InetSocketAddress(host, port), connTimeout * 1000); // 连接
		PooledSocket ps = new PooledSocket(s);
		ps.setParent(this);
		return ps;
	}

	public String[] getProtocol() {
		return protocol;
	}

	public void setProtocol(String[] protocol) {
		this.protocol = protocol;
	}

	public String[] getCipherSuite() {
		return cipherSuite;
	}

	public void setCipherSuite(String[] cipherSuite) {
		this.cipherSuite = cipherSuite;
	}
}
