/*
 * key makes or reads a public key under a label. cert and crl fill an ASN.1 to-be-signed structure
 * and hand it to signed, which signs its DER with the issuer's label and wraps it with the
 * algorithm and signature. cert then decodes the result through the INFOSEC provider, while crl
 * returns bytes for parseCrl. The static block registers the provider before any of these run.
 */
package cn.com.brivotia.netcert.framework.crypto;

import cn.com.brivotia.asn1.ASN1EncodableVector;
import cn.com.brivotia.asn1.ASN1InputStream;
import cn.com.brivotia.asn1.ASN1Sequence;
import cn.com.brivotia.asn1.DEREncodable;
import cn.com.brivotia.asn1.DERBitString;
import cn.com.brivotia.asn1.DERInteger;
import cn.com.brivotia.asn1.DERSequence;
import cn.com.brivotia.asn1.x509.AlgorithmIdentifier;
import cn.com.brivotia.asn1.x509.CRLReason;
import cn.com.brivotia.asn1.x509.SubjectPublicKeyInfo;
import cn.com.brivotia.asn1.x509.Time;
import cn.com.brivotia.asn1.x509.V2TBSCertListGenerator;
import cn.com.brivotia.asn1.x509.V3TBSCertificateGenerator;
import cn.com.brivotia.asn1.x509.X509Name;
import cn.com.brivotia.jce.provider.InfosecProvider;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Test helper: a small CA over the software IHSM. Keys live in files named by label (SoftImpl's
 * key files); certificates and CRLs are signed by HSM.getInst("") the way a CA using this code
 * signs them, and read back through the INFOSEC provider.
 */
public class TestPki {
	/**
	 * This password protects every key made here, and tests use it for device keys too.
	 */
	public static final char[] PWD = "11111111".toCharArray();
	/**
	 * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
	 */
	public static final long DAY = 24L * 3600 * 1000;

	static {
		installProvider();
	}

	/** What the programs do first: register the INFOSEC provider. */
	public static void installProvider() {
		// The check avoids a second registration when tests call this after the static block
		// already has.
		if (Security.getProvider("INFOSEC") == null)
			Security.addProvider(new InfosecProvider());
	}

	/** SM2 (label as given) or RSA-2048 public key of a software key, made on first use. */
	public static PublicKey key(String alg, String label) throws Exception {
		// Keys are made for SIGN use, with 2048 bits for "RSA" and 256 for any other algorithm.
		return HSM.getInst("").exportPublicKey(alg, "SIGN", label, "RSA".equals(alg) ? 2048 : 256, PWD);
	}

	public static X509Certificate cert(String subject, PublicKey subjectKey, String issuer, String issuerLabel,
			String issuerAlg, BigInteger sn, Date from, Date to) throws Exception {
		// One identifier goes both into the tbs signature field and into the outer algorithm
		// field, so the two match.
		AlgorithmIdentifier sigAlg = sigAlg(issuerAlg);
		V3TBSCertificateGenerator g = new V3TBSCertificateGenerator();
		g.setSerialNumber(new DERInteger(sn));
		g.setSignature(sigAlg);
		g.setIssuer(new X509Name(issuer));
		g.setSubject(new X509Name(subject));
		g.setStartDate(new Time(from));
		g.setEndDate(new Time(to));
		// The key's encoded SubjectPublicKeyInfo is re-read as a sequence, so it is copied into
		// the certificate unchanged.
		g.setSubjectPublicKeyInfo(new SubjectPublicKeyInfo(
				(ASN1Sequence) new ASN1InputStream(subjectKey.getEncoded()).readObject()));
		byte[] der = signed(g.generateTBSCertificate(), sigAlg, issuerLabel, issuerAlg);
		// Parsing the signed DER through the provider makes a malformed encoding fail here.
		return (X509Certificate) CertificateFactory.getInstance("X.509", "INFOSEC")
				.generateCertificate(new ByteArrayInputStream(der));
	}

	public static byte[] crl(String issuer, String issuerLabel, String issuerAlg, Date next, BigInteger... revoked)
			throws Exception {
		AlgorithmIdentifier sigAlg = sigAlg(issuerAlg);
		V2TBSCertListGenerator g = new V2TBSCertListGenerator();
		g.setSignature(sigAlg);
		g.setIssuer(new X509Name(issuer));
		// thisUpdate is a day back, so the list is already in force when checked.
		g.setThisUpdate(new Time(new Date(System.currentTimeMillis() - DAY)));
		g.setNextUpdate(new Time(next));
		// Each serial gets a revocation date a day back and reason keyCompromise; no serials gives
		// a list with no entries.
		for (BigInteger sn : revoked)
			g.addCRLEntry(new DERInteger(sn), new Time(new Date(System.currentTimeMillis() - DAY)),
					CRLReason.keyCompromise);
		return signed(g.generateTBSCertList(), sigAlg, issuerLabel, issuerAlg);
	}

	public static X509CRL parseCrl(byte[] der) throws Exception {
		return (X509CRL) CertificateFactory.getInstance("X.509", "INFOSEC").generateCRL(new ByteArrayInputStream(der));
	}

	private static AlgorithmIdentifier sigAlg(String alg) {
		// "RSA" maps to sha256WithRSAEncryption; every other value maps to SM3withSM2.
		return new AlgorithmIdentifier("RSA".equals(alg) ? "1.2.840.113549.1.1.11" : IHSM.SM3withSM2Oid);
	}

	private static byte[] signed(DEREncodable tbs, AlgorithmIdentifier sigAlg, String label, String alg) throws Exception {
		// Only the DER of the to-be-signed part is signed.
		byte[] data = tbs.getDERObject().getEncoded();
		// RSA takes no id, while SM2 signs with the configured signing id for "CA", which any
		// verifier must also use.
		byte[] sig = "RSA".equals(alg)
				? HSM.getInst("").sign(label, 2048, PWD, data, IHSM.SHA256withRSA, null)
				: HSM.getInst("").sign(label, 256, PWD, data, IHSM.SM3withSM2, SM2Id.getSignId("CA"));
		// The result is the X.509 outer form: SEQUENCE of the tbs, the signature algorithm, and
		// the signature as a BIT STRING.
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(tbs);
		v.add(sigAlg);
		v.add(new DERBitString(sig));
		return new DERSequence(v).getEncoded();
	}
}
