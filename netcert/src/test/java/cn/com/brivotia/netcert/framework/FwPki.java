/*
 * Builds the keys and certificates that the framework's channel tests share, and hands out channel
 * objects already configured to use them. make() must run before any factory method, since those
 * read the static fields it fills. It is synchronized and guarded by a flag, so repeated or
 * concurrent calls build one set. Key labels are file paths in a temporary folder, and a shutdown
 * hook empties that folder on exit. The GM TLS and SM2 signing factories rest on the SM2 CA chain;
 * the RSA TLS factories use a self-signed JKS entry.
 */
package cn.com.brivotia.netcert.framework;

import cn.com.brivotia.netcert.framework.crypto.TestPki;
import cn.com.brivotia.netcert.framework.transport.chanel.ChannelConf;
import cn.com.brivotia.netcert.framework.transport.chanel.ChannelSecure;
import cn.com.brivotia.netcert.framework.transport.chanel.ChannelSign;
import cn.com.brivotia.x509.X509V3CertificateGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

/**
 * Test helper for the framework's channels: an SM2 CA with a server sign and encryption pair (GM
 * SSL and SM2 message signing), an RSA sign pair, and a JKS store for RSA TLS. Software keys live
 * in a folder of their own; everything is made once per JVM.
 */
public class FwPki {
	/**
	 * The store and key password as a String, for configuration values that take text.
	 */
	public static final String PASS = new String(TestPki.PWD);
	/**
	 * Certificates run from a day before make() to a year after, so they are already valid when
	 * the tests start.
	 */
	private static final long YEAR = 365 * TestPki.DAY;

	public static File dir;
	/**
	 * Each label is a path inside dir, used as the key's location by TestPki.key, ChannelSign and
	 * the SPKM key settings.
	 */
	public static String caLabel, signLabel, encLabel, rsaLabel;
	public static X509Certificate ca, sign, enc, rsaSign, rsaTls;
	public static File caFile, signFile, encFile, rsaTlsFile, rsaTlsJks;

	/**
	 * Set to true only as the last step of make().
	 */
	private static boolean made;

	public static synchronized void make() throws Exception {
		if (made)
			return;
		dir = Files.createTempDirectory("fw-pki").toFile();
		// The hook deletes the files directly in dir and then dir itself; it does not descend into
		// subfolders.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			for (File f : dir.listFiles())
				f.delete();
			dir.delete();
		}));
		Date from = new Date(System.currentTimeMillis() - TestPki.DAY), to = new Date(System.currentTimeMillis() + YEAR);
		caLabel = label("ca");
		signLabel = label("sign");
		encLabel = label("enc");
		rsaLabel = label("rsa");
		// The CA is self-signed: its subject and issuer names match and its own label signs it.
		// The sign and enc certificates name the CA as issuer and are signed with caLabel, so a
		// client trusting ca.cer accepts them.
		ca = TestPki.cert("CN=FW Test CA", TestPki.key("SM2", caLabel), "CN=FW Test CA", caLabel, "SM2",
				BigInteger.ONE, from, to);
		sign = TestPki.cert("CN=fw server sign", TestPki.key("SM2", signLabel), "CN=FW Test CA", caLabel, "SM2",
				BigInteger.valueOf(0x51), from, to);
		enc = TestPki.cert("CN=fw server enc", TestPki.key("SM2", encLabel), "CN=FW Test CA", caLabel, "SM2",
				BigInteger.valueOf(0x52), from, to);
		// The RSA sign certificate is self-signed with its own key. Serials 1 and 0x51 to 0x54 are
		// distinct across all five certificates.
		rsaSign = TestPki.cert("CN=fw rsa sign", TestPki.key("RSA", rsaLabel), "CN=fw rsa sign", rsaLabel, "RSA",
				BigInteger.valueOf(0x53), from, to);
		caFile = write("ca.cer", ca);
		signFile = write("sign.cer", sign);
		encFile = write("enc.cer", enc);

		// The key pair is made here with SunRsaSign because TestPki.key returns only the public
		// key, and the JKS entry below needs the private key.
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		X500Principal name = new X500Principal("CN=127.0.0.1");
		X509V3CertificateGenerator g = new X509V3CertificateGenerator();
		g.setSerialNumber(BigInteger.valueOf(0x54));
		g.setIssuerDN(name);
		g.setSubjectDN(name);
		g.setNotBefore(from);
		g.setNotAfter(to);
		g.setPublicKey(kp.getPublic());
		g.setSignatureAlgorithm("SHA256withRSA");
		rsaTls = g.generate(kp.getPrivate(), "SunRsaSign");
		rsaTlsFile = write("rsatls.cer", rsaTls);
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(null, null);
		// The alias is "server", and the entry password equals the store password. Only one
		// password, SSL_ServerStorePass, is set in rsaServer.
		ks.setKeyEntry("server", kp.getPrivate(), TestPki.PWD, new Certificate[] { rsaTls });
		rsaTlsJks = new File(dir, "rsatls.jks");
		try (FileOutputStream o = new FileOutputStream(rsaTlsJks)) {
			ks.store(o, TestPki.PWD);
		}
		// Because this comes last, an exception earlier leaves made false, and the next call
		// starts over in a new folder.
		made = true;
	}

	private static String label(String name) {
		return new File(dir, name).getPath();
	}

	private static File write(String name, Certificate c) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), c.getEncoded());
		return f;
	}

	/** Server side of RSA TLS: the JKS store and, as trust, its own certificate. */
	public static ChannelSecure rsaServer(String channel) {
		ChannelSecure s = new ChannelSecure(channel);
		s.setConf(ChannelSecure.SSL_TrustStore, rsaTlsFile.getPath());
		s.setConf(ChannelSecure.SSL_ServerStore, rsaTlsJks.getPath());
		s.setConf(ChannelSecure.SSL_ServerStorePass, PASS);
		return s;
	}

	/** Client side of RSA TLS: trusts the server's certificate. */
	public static ChannelSecure rsaClient(String channel) {
		ChannelSecure s = new ChannelSecure(channel);
		s.setConf(ChannelSecure.SSL_TrustStore, rsaTlsFile.getPath());
		return s;
	}

	/** Server side of GM TLS: the SM2 sign and encryption pairs, trusting the CA. */
	public static ChannelSecure gmServer(String channel) {
		// Starts from the client setup, so the server trusts the same CA file. It then adds the
		// sign and enc pairs, each with an HSM setting, a key label, a password and a certificate
		// file.
		ChannelSecure s = gmClient(channel);
		s.setConf(ChannelSecure.SPKM_SignKey_HSM, "");
		s.setConf(ChannelSecure.SPKM_SignKey, signLabel);
		s.setConf(ChannelSecure.SPKM_SignKeyPass, PASS);
		s.setConf(ChannelSecure.SPKM_SignCert, signFile.getPath());
		s.setConf(ChannelSecure.SPKM_EncKey_HSM, "");
		s.setConf(ChannelSecure.SPKM_EncKey, encLabel);
		s.setConf(ChannelSecure.SPKM_EncKeyPass, PASS);
		s.setConf(ChannelSecure.SPKM_EncCert, encFile.getPath());
		return s;
	}

	/** Client side of GM TLS: trusts the CA. */
	public static ChannelSecure gmClient(String channel) {
		ChannelSecure s = new ChannelSecure(channel);
		s.setConf(ChannelSecure.SSL_TrustStore, caFile.getPath());
		return s;
	}

	public static ChannelSign sm2Sign() {
		// Signs with the SM2 server sign key using SM3withSM2, and carries the matching
		// certificate.
		return new ChannelSign("", signLabel, TestPki.PWD, "SM3withSM2", sign);
	}

	public static ChannelSign rsaSign() {
		// The RSA counterpart, with SHA256withRSA and the self-signed rsaSign certificate.
		return new ChannelSign("", rsaLabel, TestPki.PWD, "SHA256withRSA", rsaSign);
	}

	public static ChannelConf conf(int port) {
		// Targets loopback at the given port, the same host as the TLS certificate's CN.
		return new ChannelConf("127.0.0.1", port, 50, 5, 10);
	}

	public static int freePort() throws Exception {
		// Binding port 0 lets the system choose a port. The socket is closed before returning, so
		// the port is known to be free at that moment and is left unbound.
		try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			return s.getLocalPort();
		}
	}
}
