/*
 * Part of the stand-in for the CA that the RA client 6.1 (007 rads61) talks to; see CA61Server.
 * This class is the CA's key work: its own SM2 key (a SOFT key through HSM.getInst("")), the
 * certificates it issues with it, and the encryption key pairs it makes for users and wraps for
 * their public keys with the product's own IHSM calls (genKEK, genEncKeyPair,
 * wrapPrivKeyByUserPubKey, WrapedEncKeyByUser.getSM2Envelope).
 * The CA stand-in of the 2.4 protocol (stubs.ca24.CA24Server) issues its certificates with it too.
 */
package cn.com.brivotia.netcert.stubs.ca61;

import cn.com.brivotia.asn1.ASN1EncodableVector;
import cn.com.brivotia.asn1.ASN1InputStream;
import cn.com.brivotia.asn1.ASN1Sequence;
import cn.com.brivotia.asn1.DERBitString;
import cn.com.brivotia.asn1.DERInteger;
import cn.com.brivotia.asn1.DEROctetString;
import cn.com.brivotia.asn1.DERSequence;
import cn.com.brivotia.asn1.pkcs.CertificationRequest;
import cn.com.brivotia.asn1.x509.AlgorithmIdentifier;
import cn.com.brivotia.asn1.x509.BasicConstraints;
import cn.com.brivotia.asn1.x509.KeyUsage;
import cn.com.brivotia.asn1.x509.SubjectPublicKeyInfo;
import cn.com.brivotia.asn1.x509.Time;
import cn.com.brivotia.asn1.x509.V3TBSCertificateGenerator;
import cn.com.brivotia.asn1.x509.X509Extension;
import cn.com.brivotia.asn1.x509.X509Extensions;
import cn.com.brivotia.asn1.x509.X509Name;
import cn.com.brivotia.jce.provider.InfosecProvider;
import cn.com.brivotia.netcert.framework.crypto.CipherUtil;
import cn.com.brivotia.netcert.framework.crypto.HSM;
import cn.com.brivotia.netcert.framework.crypto.IHSM;
import cn.com.brivotia.netcert.framework.crypto.SM2Id;
import cn.com.brivotia.netcert.framework.crypto.WrapedEncKeyByUser;
import cn.com.brivotia.netcert.framework.transport.chanel.ChannelSign;
import cn.com.brivotia.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.Vector;

public class SoftCA {
	public static final long DAY = 24L * 3600 * 1000;
	/** The symmetric algorithm the CA wraps keys with (the one the software IHSM offers). */
	static final String KEK_ALG = "SM4";
	static final String RSA_OID = "1.2.840.113549.1.1.1";

	private final IHSM hsm;
	private final char[] pwd;
	/** The CA's signing key; also signs the replies (ChannelSign). */
	public final String caLabel;
	/** The key under which the CA keeps the encryption private keys it made (their KEK). */
	private final String kekLabel;
	/** The key of the CA's encryption certificate, for the GM TLS channel. */
	final String tlsEncLabel;
	private final X509Name name;
	public final X509Certificate caCert;
	final File caCertFile, tlsEncCertFile;
	private final SecureRandom random = new SecureRandom();

	/** A kept encryption pair: the public key, and the private key wrapped under kek (itself under kekLabel). */
	static final class EncPair {
		final byte[] publicKey, wrappedPrivateKey, kek;

		EncPair(byte[] publicKey, byte[] wrappedPrivateKey, byte[] kek) {
			this.publicKey = publicKey;
			this.wrappedPrivateKey = wrappedPrivateKey;
			this.kek = kek;
		}
	}

	/**
	 * Keys live in dir (made on first use, kept across runs); the CA certificate is issued to
	 * itself anew and written to dir/ca.cer.
	 */
	public SoftCA(File dir, String name, char[] pwd) throws Exception {
		if (Security.getProvider("INFOSEC") == null)
			Security.addProvider(new InfosecProvider());
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IllegalStateException("cannot make " + dir);
		this.hsm = HSM.getInst("");
		this.pwd = pwd;
		caLabel = new File(dir, "ca").getPath();
		kekLabel = new File(dir, "cakek").getPath();
		tlsEncLabel = new File(dir, "caenc").getPath();
		// the software IHSM makes a key the first time its public key is asked for
		PublicKey caKey = hsm.exportPublicKey("SM2", "SIGN", caLabel, 256, pwd);
		hsm.exportPublicKey("SM2", "ENC", kekLabel, 256, pwd);
		PublicKey tlsEnc = hsm.exportPublicKey("SM2", "ENC", tlsEncLabel, 256, pwd);
		long now = System.currentTimeMillis();
		this.name = name(name);
		caCert = issue(this.name, this.name, caKey, new Date(now - DAY), new Date(now + 3650 * DAY),
				KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature, true);
		caCertFile = write(new File(dir, "ca.cer"), caCert);
		tlsEncCertFile = write(new File(dir, "caenc.cer"), issue(name("CN=TLS encryption," + name), tlsEnc,
				new Date(now - DAY), new Date(now + 3650 * DAY), KeyUsage.keyEncipherment | KeyUsage.dataEncipherment));
	}

	/**
	 * A distinguished name read as RFC 2253 writes it (most significant part last), so that a
	 * certificate's X500Principal name reads as the text it was issued for.
	 */
	public static X509Name name(String dn) {
		return new X509Name(true, dn);
	}

	/** The CA's key for signing replies. */
	ChannelSign channelSign() {
		return new ChannelSign("", caLabel, pwd, IHSM.SM3withSM2, caCert);
	}

	public char[] pwd() {
		return pwd;
	}

	public X509Certificate issue(X509Name subject, PublicKey key, Date from, Date to, int keyUsage) throws Exception {
		return issue(subject, name, key, from, to, keyUsage, false);
	}

	private X509Certificate issue(X509Name subject, X509Name issuer, PublicKey key, Date from, Date to, int keyUsage,
			boolean ca) throws Exception {
		AlgorithmIdentifier sigAlg = new AlgorithmIdentifier(IHSM.SM3withSM2Oid);
		V3TBSCertificateGenerator g = new V3TBSCertificateGenerator();
		g.setSerialNumber(new DERInteger(new BigInteger(63, random).add(BigInteger.ONE)));
		g.setSignature(sigAlg);
		g.setIssuer(issuer);
		g.setSubject(subject);
		g.setStartDate(new Time(from));
		g.setEndDate(new Time(to));
		g.setSubjectPublicKeyInfo(new SubjectPublicKeyInfo(
				(ASN1Sequence) new ASN1InputStream(key.getEncoded()).readObject()));
		Vector<Object> oids = new Vector<Object>(), values = new Vector<Object>();
		oids.add(X509Extensions.KeyUsage);
		values.add(new X509Extension(true, new DEROctetString(new KeyUsage(keyUsage))));
		if (ca) {
			oids.add(X509Extensions.BasicConstraints);
			values.add(new X509Extension(true, new DEROctetString(new BasicConstraints(true))));
		}
		g.setExtensions(new X509Extensions(oids, values));
		byte[] tbs = g.generateTBSCertificate().getEncoded();
		byte[] sig = hsm.sign(caLabel, 256, pwd, tbs, IHSM.SM3withSM2, SM2Id.getSignId("CA"));
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(g.generateTBSCertificate());
		v.add(sigAlg);
		v.add(new DERBitString(sig));
		byte[] der = new DERSequence(v).getEncoded();
		return (X509Certificate) CertificateFactory.getInstance("X.509", "INFOSEC")
				.generateCertificate(new ByteArrayInputStream(der));
	}

	/**
	 * Makes a user's encryption pair: a new KEK under the CA's KEK key, and an SM2 pair whose
	 * private key comes back wrapped under that KEK.
	 */
	EncPair newEncPair() throws Exception {
		byte[] kek = hsm.genKEK(16, kekLabel, 0, pwd, "SM2");
		byte[][] pair = hsm.genEncKeyPair(kek, kekLabel, 0, pwd, "SM2", KEK_ALG, "SM2", 256);
		return new EncPair(pair[0], pair[1], kek);
	}

	PublicKey publicKey(EncPair p) throws Exception {
		return CipherUtil.getPublicKey("EC", p.publicKey);
	}

	/**
	 * The encryption private key of p wrapped for userKey, as the SM2 envelope SEQUENCE { symAlg,
	 * SM2 cipher of the session key, public key (04||X||Y), encrypted private key }, Base64.
	 */
	String envelope(EncPair p, PublicKey userKey, String symAlg) throws Exception {
		WrapedEncKeyByUser w = hsm.wrapPrivKeyByUserPubKey(p.wrappedPrivateKey, p.kek, KEK_ALG, kekLabel, "SM2", pwd,
				userKey, symAlg);
		return w.getSM2Envelope(Base64.encode(CipherUtil.sm2PublicKeyToByte(publicKey(p))), symAlg);
	}

	/**
	 * An SM2 public key sent Base64 (or read from a file), as a DER SubjectPublicKeyInfo or as a
	 * PKCS#10 request, whose signature must then verify with the key it carries.
	 */
	public PublicKey userKey(byte[] der) throws Exception {
		return requestKey(der, false);
	}

	/**
	 * As userKey; with rsa, an RSA key (OID rsaEncryption) is taken too, and any other key is read
	 * as an EC key without the SM2 check.
	 */
	public PublicKey requestKey(byte[] der, boolean rsa) throws Exception {
		ASN1Sequence seq = (ASN1Sequence) new ASN1InputStream(der).readObject();
		if (seq.getObjectAt(0) instanceof ASN1Sequence && seq.size() == 2)
			return key(new SubjectPublicKeyInfo(seq), rsa);
		CertificationRequest csr = new CertificationRequest(seq);
		PublicKey k = key(csr.getCertificationRequestInfo().getSubjectPublicKeyInfo(), rsa);
		byte[] info = csr.getCertificationRequestInfo().getEncoded();
		byte[] sig = csr.getSignature().getBytes();
		String alg = csr.getSignatureAlgorithm().getObjectId().getId();
		// a request may be signed with the default SM2 ID or with none
		if (!hsm.verify(info, sig, k, alg, SM2Id.getVerifyId("CSR")) && !hsm.verify(info, sig, k, alg, null))
			throw new IllegalArgumentException("the signature of the PKCS#10 request does not verify");
		return k;
	}

	private static PublicKey key(SubjectPublicKeyInfo spki, boolean rsa) throws Exception {
		String oid = spki.getAlgorithmId().getObjectId().getId();
		if (rsa && RSA_OID.equals(oid))
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(spki.getEncoded()));
		if (!rsa && !IHSM.SM2PublickOid.equals(oid))
			throw new IllegalArgumentException("not an SM2 public key");
		return CipherUtil.getPublicKey("EC", spki.getEncoded());
	}

	public static File write(File f, X509Certificate c) throws Exception {
		File dir = f.getAbsoluteFile().getParentFile();
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IllegalStateException("cannot make " + dir);
		Files.write(f.toPath(), c.getEncoded());
		return f;
	}
}
