/*
 * Stand-in for the GM TLS library's SSLContextImpl (cn.com.brivotia.gm.tls). No package served here
 * speaks GM TLS, so this is a plain stand-in over JSSE: the channels' GM branch gets a working TLS
 * channel, and each side is still authenticated by the GM keys and certificates it was given.
 *
 * How: each context makes a fresh P-256 key for JSSE and a self-signed certificate for it that
 * carries (in the extension BINDING_OID) the sign certificate and the sign key's signature over the
 * fresh public key, made through the sign store's IHSM. The peer accepts such a certificate only
 * when the sign certificate is issued by one of its trust certificates (CipherUtil.certValid) and
 * the signature verifies with the sign certificate's key. Key exchange is JSSE's own (ECDHE); the
 * encryption pair set by setEncStore is kept but not used for it. Engines and sockets speak TLS 1.2,
 * whose message flow GM TLS follows (the server sends the last handshake message).
 */
package cn.com.brivotia.gm.tls;

import cn.com.brivotia.asn1.ASN1EncodableVector;
import cn.com.brivotia.asn1.ASN1InputStream;
import cn.com.brivotia.asn1.ASN1OctetString;
import cn.com.brivotia.asn1.ASN1Sequence;
import cn.com.brivotia.asn1.DEROctetString;
import cn.com.brivotia.asn1.DERSequence;
import cn.com.brivotia.netcert.framework.crypto.CipherUtil;
import cn.com.brivotia.netcert.framework.crypto.IHSM;
import cn.com.brivotia.netcert.framework.crypto.IKeyStore;
import cn.com.brivotia.netcert.framework.crypto.SM2Id;
import cn.com.brivotia.x509.X509V3CertificateGenerator;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.security.auth.x500.X500Principal;

public class SSLContextImpl {
	/** Extension of the fresh certificate: SEQUENCE { OCTET STRING signCert, OCTET STRING signature }. */
	static final String BINDING_OID = "2.25.483234579527384365279978670635407324";
	private static final String ALIAS = "gm";
	static final String[] PROTOCOLS = { "TLSv1.2" };

	private IKeyStore trustStore;
	private IKeyStore signStore;
	private IKeyStore encStore;
	private SSLContext jsse;

	public void setTrustStore(IKeyStore trustStore) {
		this.trustStore = trustStore;
	}

	public void setSignStore(IKeyStore signStore) {
		this.signStore = signStore;
	}

	public void setEncStore(IKeyStore encStore) {
		this.encStore = encStore;
	}

	public SSLEngine createSSLEngine() {
		SSLEngine e = context().createSSLEngine();
		e.setEnabledProtocols(PROTOCOLS);
		return e;
	}

	/** The JSSE context, made on first use, after the stores are set. */
	synchronized SSLContext context() {
		if (jsse == null) {
			try {
				KeyManager[] kms = new KeyManager[0];
				if (signStore != null) {
					kms = new KeyManager[] { boundKeyManager() };
				}
				SSLContext c = SSLContext.getInstance("TLS");
				c.init(kms, new TrustManager[] { new BindingTrustManager() }, null);
				jsse = c;
			} catch (Exception e) {
				throw new IllegalStateException("cannot make the TLS context: " + e.getMessage(), e);
			}
		}
		return jsse;
	}

	private X509ExtendedKeyManager boundKeyManager() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", "SunEC");
		kpg.initialize(new ECGenParameterSpec("secp256r1"));
		KeyPair kp = kpg.generateKeyPair();

		X509Certificate signCert = signStore.getCert();
		PublicKey signPub = signCert.getPublicKey();
		boolean sm2 = "EC".equalsIgnoreCase(signPub.getAlgorithm());
		int keyLen = sm2 ? 256 : ((RSAPublicKey) signPub).getModulus().bitLength();
		byte[] sig = signStore.getHsm().sign(signStore.getKeyIdx(), keyLen, signStore.getPwd(),
				kp.getPublic().getEncoded(), sm2 ? IHSM.SM3withSM2 : IHSM.SHA256withRSA, SM2Id.getSignId("SSL"));

		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DEROctetString(signCert.getEncoded()));
		v.add(new DEROctetString(sig));

		X500Principal name = new X500Principal("CN=" + signCert.getSerialNumber().toString(16));
		X509V3CertificateGenerator g = new X509V3CertificateGenerator();
		g.setSerialNumber(new BigInteger(64, new SecureRandom()));
		g.setIssuerDN(name);
		g.setSubjectDN(name);
		g.setNotBefore(new Date(System.currentTimeMillis() - 60000L));
		g.setNotAfter(signCert.getNotAfter());
		g.setPublicKey(kp.getPublic());
		g.setSignatureAlgorithm("SHA256withECDSA");
		g.addExtension(BINDING_OID, false, new DERSequence(v).getEncoded());
		byte[] der = g.generate(kp.getPrivate(), "SunEC").getEncoded();
		final X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509", "SUN")
				.generateCertificate(new ByteArrayInputStream(der));
		final PrivateKey key = kp.getPrivate();

		return new X509ExtendedKeyManager() {
			public String[] getClientAliases(String keyType, Principal[] issuers) {
				return "EC".equals(keyType) ? new String[] { ALIAS } : null;
			}

			public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
				for (String t : keyTypes) {
					if ("EC".equals(t)) {
						return ALIAS;
					}
				}
				return null;
			}

			public String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine) {
				return chooseClientAlias(keyTypes, issuers, null);
			}

			public String[] getServerAliases(String keyType, Principal[] issuers) {
				return getClientAliases(keyType, issuers);
			}

			public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
				return "EC".equals(keyType) ? ALIAS : null;
			}

			public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
				return chooseServerAlias(keyType, issuers, null);
			}

			public X509Certificate[] getCertificateChain(String alias) {
				return ALIAS.equals(alias) ? new X509Certificate[] { cert } : null;
			}

			public PrivateKey getPrivateKey(String alias) {
				return ALIAS.equals(alias) ? key : null;
			}
		};
	}

	/** Accepts a peer whose certificate is bound, as above, to a sign certificate issued by a trust certificate. */
	private class BindingTrustManager extends X509ExtendedTrustManager {
		private void check(X509Certificate[] chain) throws CertificateException {
			if (chain == null || chain.length == 0) {
				throw new CertificateException("peer sent no certificate");
			}
			byte[] ext = chain[0].getExtensionValue(BINDING_OID);
			if (ext == null) {
				throw new CertificateException("peer certificate is not bound to a sign certificate");
			}
			if (trustStore == null || trustStore.getTrustCerts() == null) {
				throw new CertificateException("no trust certificates set");
			}
			try {
				ASN1OctetString outer = (ASN1OctetString) new ASN1InputStream(ext).readObject();
				ASN1Sequence seq = (ASN1Sequence) new ASN1InputStream(outer.getOctets()).readObject();
				byte[] signCertDer = ((ASN1OctetString) seq.getObjectAt(0)).getOctets();
				byte[] sig = ((ASN1OctetString) seq.getObjectAt(1)).getOctets();
				X509Certificate signCert = (X509Certificate) CertificateFactory.getInstance("X.509", "INFOSEC")
						.generateCertificate(new ByteArrayInputStream(signCertDer));

				boolean issued = false;
				for (X509Certificate t : trustStore.getTrustCerts()) {
					if (t.getSubjectX500Principal().equals(signCert.getIssuerX500Principal())
							&& CipherUtil.certValid(signCert, t) == 0) {
						issued = true;
						break;
					}
				}
				if (!issued) {
					throw new CertificateException("sign certificate " + signCert.getSubjectX500Principal()
							+ " is not issued by a trust certificate");
				}
				PublicKey signPub = signCert.getPublicKey();
				String alg = "EC".equalsIgnoreCase(signPub.getAlgorithm()) ? IHSM.SM3withSM2 : IHSM.SHA256withRSA;
				if (!trustStore.getHsm().verify(chain[0].getPublicKey().getEncoded(), sig, signPub, alg,
						SM2Id.getVerifyId("SSL"))) {
					throw new CertificateException("peer key is not signed by its sign certificate");
				}
			} catch (CertificateException e) {
				throw e;
			} catch (Exception e) {
				throw new CertificateException("cannot check peer certificate: " + e.getMessage(), e);
			}
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			check(chain);
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			check(chain);
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
				throws CertificateException {
			check(chain);
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
				throws CertificateException {
			check(chain);
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
				throws CertificateException {
			check(chain);
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
				throws CertificateException {
			check(chain);
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}
}
