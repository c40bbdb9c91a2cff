/*
 * Tests CSR handling. ExportCSR writes software SM2 and RSA requests as PEM files, and Pkcs10
 * parses PKCS#10 and SPKAC requests, checks their signatures and reads extensions from the
 * extension-request attribute. Hand-built requests are assembled with the ASN.1 classes and signed
 * through HSM.sign with keys TestPki made under labels in the temporary folder. The boolean passed
 * to parseCSR decides whether an SM2 signature is checked with an id: a request made without one
 * passes only with false.
 */
package cn.com.brivotia.netcert.framework.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.brivotia.asn1.ASN1EncodableVector;
import cn.com.brivotia.asn1.ASN1InputStream;
import cn.com.brivotia.asn1.ASN1Sequence;
import cn.com.brivotia.asn1.DERBitString;
import cn.com.brivotia.asn1.DERBoolean;
import cn.com.brivotia.asn1.DERIA5String;
import cn.com.brivotia.asn1.DERInteger;
import cn.com.brivotia.asn1.DERObjectIdentifier;
import cn.com.brivotia.asn1.DEROctetString;
import cn.com.brivotia.asn1.DERPrintableString;
import cn.com.brivotia.asn1.DERSequence;
import cn.com.brivotia.asn1.DERSet;
import cn.com.brivotia.asn1.cms.Attribute;
import cn.com.brivotia.asn1.pkcs.CertificationRequest;
import cn.com.brivotia.asn1.pkcs.CertificationRequestInfo;
import cn.com.brivotia.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.brivotia.asn1.x509.AlgorithmIdentifier;
import cn.com.brivotia.asn1.x509.SubjectPublicKeyInfo;
import cn.com.brivotia.asn1.x509.X509Extension;
import cn.com.brivotia.asn1.x509.X509Name;
import cn.com.brivotia.util.Base64;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.PublicKey;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** 003 cn.com.brivotia.netcert.framework.crypto.ExportCSR and 003 Pkcs10. */
public class Pkcs10Test {
	private static final String SUBJECT = "CN=Bob,O=Example,L=Beijing,C=CN";
	/**
	 * OID of the attribute that getCertificateExtension reads its extensions from.
	 */
	private static final String EXT_REQ = "1.3.6.1.4.1.311.2.1.14";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void exportCsrWritesSoftSm2AndRsaCsrsThatParseBackAndVerify() throws Exception {
		String dir = tmp.getRoot().getPath();
		// The third argument names the output files; for example, sm2 yields sm2.csr and sm2.pub
		// in dir. Only this call passes the trailing id.
		ExportCSR.main(new String[] { SUBJECT, "SOFT", "sm2", "256", "SM3withSM2", "11111111", dir, "1234567812345678" });
		ExportCSR.main(new String[] { SUBJECT, "SOFT", "rsa", "2048", "SHA256withRSA", "11111111", dir });

		String pem = new String(Files.readAllBytes(new File(dir, "sm2.csr").toPath()));
		Pkcs10 sm2 = Pkcs10.parseCSR(pem, true);
		assertEquals(new X509Name(SUBJECT), sm2.getSubject());
		// The .pub file holds the same encoded public key that the request carries.
		assertArrayEquals(Files.readAllBytes(new File(dir, "sm2.pub").toPath()), sm2.getPublicKey().getEncoded());
		// No attributes were requested, so the extension table is empty rather than null.
		assertTrue(sm2.getCertificateExtension().isEmpty());
		// the same request under the other header form that decode() accepts
		Pkcs10.parseCSR(pem.replace("NEW CERTIFICATE", "CERTIFICATE"), true);

		Pkcs10 rsa = Pkcs10.parseCSR(new String(Files.readAllBytes(new File(dir, "rsa.csr").toPath())), true);
		assertEquals(new X509Name(SUBJECT), rsa.getSubject());
		// The RSA request is signed with the algorithm given in the arguments.
		assertEquals(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId(),
				rsa.getCsr().getSignatureAlgorithm().getObjectId().getId());
		// The RSA run also leaves a rsa.jks file in dir.
		assertTrue(new File(dir, "rsa.jks").exists());

		// made without an id, the SM2 request verifies only when no id is used
		ExportCSR.main(new String[] { SUBJECT, "SOFT", "noid", "256", "SM3withSM2", "11111111", dir });
		String noId = new String(Files.readAllBytes(new File(dir, "noid.csr").toPath()));
		// Made without an id, the SM2 request verifies with false and fails with true, with the
		// message below.
		assertEquals(new X509Name(SUBJECT), Pkcs10.parseCSR(noId, false).getSubject());
		try {
			Pkcs10.parseCSR(noId, true);
			fail();
		} catch (Exception e) {
			assertEquals("Invalid CSR: verify signature failed.", e.getMessage());
		}
	}

	@Test
	public void mozillaSpkacParsesToItsKeyAndAChangedChallengeFails() throws Exception {
		// Each round runs on its own key: an RSA label and an SM2 label.
		for (String alg : new String[] { "RSA", "SM2" }) {
			String label = new File(tmp.getRoot(), alg).getPath();
			PublicKey pk = TestPki.key(alg, label);
			byte[] spkac = spkac(pk, label, alg, "challenge");
			// An SPKAC carries no subject and no attributes, so the subject is null and the
			// extensions are empty.
			Pkcs10 p = Pkcs10.parseMozillaCSR(Base64.encode(spkac));
			assertArrayEquals(pk.getEncoded(), p.getPublicKey().getEncoded());
			assertNull(p.getSubject());
			assertTrue(p.getCertificateExtension().isEmpty());

			// the signature of one challenge over another
			ASN1Sequence s = (ASN1Sequence) new ASN1InputStream(spkac).readObject();
			ASN1Sequence other = (ASN1Sequence) new ASN1InputStream(spkac(pk, label, alg, "changed!!")).readObject();
			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(other.getObjectAt(0));
			v.add(s.getObjectAt(1));
			v.add(s.getObjectAt(2));
			try {
				Pkcs10.parseMozillaCSR(Base64.encode(new DERSequence(v).getEncoded()));
				fail(alg);
			} catch (Exception e) {
				assertEquals("Invalid CSR: verify signature failed.", e.getMessage());
			}
		}
	}

	/**
	 * Builds an SPKAC: a sequence of the public key info and the challenge as an IA5String, then
	 * the algorithm identifier and the signature as a bit string. The size argument follows the
	 * algorithm, and no id is passed for SM2.
	 */
	private static byte[] spkac(PublicKey pk, String label, String alg, String challenge) throws Exception {
		ASN1EncodableVector pkac = new ASN1EncodableVector();
		pkac.add(new ASN1InputStream(pk.getEncoded()).readObject());
		pkac.add(new DERIA5String(challenge));
		byte[] signed = new DERSequence(pkac).getEncoded();
		boolean rsa = "RSA".equals(alg);
		byte[] sig = HSM.getInst("").sign(label, rsa ? 2048 : 256, TestPki.PWD, signed,
				rsa ? IHSM.SHA256withRSA : IHSM.SM3withSM2, null);
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DERSequence(pkac));
		v.add(new AlgorithmIdentifier(rsa ? PKCSObjectIdentifiers.sha256WithRSAEncryption.getId() : IHSM.SM3withSM2Oid));
		v.add(new DERBitString(sig));
		return new DERSequence(v).getEncoded();
	}

	@Test
	public void certificateExtensionsComeFromTheExtensionRequestAttribute() throws Exception {
		String label = new File(tmp.getRoot(), "ext").getPath();
		PublicKey pk = TestPki.key("SM2", label);
		DERObjectIdentifier keyUsage = new DERObjectIdentifier("2.5.29.15");
		DERObjectIdentifier comment = new DERObjectIdentifier("2.16.840.1.113730.1.13");
		byte[] ku = new DERBitString(new byte[] { (byte) 0xC0 }, 6).getEncoded();

		ASN1EncodableVector exts = new ASN1EncodableVector();
		// This extension sets the critical flag; the next one omits it and comes back
		// non-critical.
		exts.add(new DERSequence(new cn.com.brivotia.asn1.ASN1Encodable[] { keyUsage, new DERBoolean(true), new DEROctetString(ku) }));
		exts.add(new DERSequence(new cn.com.brivotia.asn1.ASN1Encodable[] { comment, new DEROctetString(new DERIA5String("hi").getEncoded()) }));
		exts.add(new DERInteger(7)); // not an extension: passed over
		ASN1EncodableVector attrs = new ASN1EncodableVector();
		// The challenge-password attribute sits beside the extension request. Only the EXT_REQ
		// attribute feeds the extensions, so two come back.
		attrs.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword, new DERSet(new DERPrintableString("pw"))));
		attrs.add(new Attribute(new DERObjectIdentifier(EXT_REQ), new DERSet(new DERSequence(exts))));

		Hashtable<DERObjectIdentifier, X509Extension> got = Pkcs10.parseCSR(csr(label, pk, new DERSet(attrs)), true)
				.getCertificateExtension();
		// Two entries: the DERInteger in the list is skipped rather than rejected.
		assertEquals(2, got.size());
		assertTrue(got.get(keyUsage).isCritical());
		assertArrayEquals(ku, got.get(keyUsage).getValue().getOctets());
		assertFalse(got.get(comment).isCritical());
		assertArrayEquals(new DERIA5String("hi").getEncoded(), got.get(comment).getValue().getOctets());

		// An entry whose first element is not an OID makes getCertificateExtension throw
		// IOException. parseCSR itself still succeeds, so extensions are checked only when they
		// are read.
		ASN1EncodableVector bad = new ASN1EncodableVector();
		bad.add(new DERSequence(new cn.com.brivotia.asn1.ASN1Encodable[] { new DERInteger(1), new DEROctetString(ku) }));
		Pkcs10 p = Pkcs10.parseCSR(csr(label, pk, new DERSet(new Attribute(new DERObjectIdentifier(EXT_REQ),
				new DERSet(new DERSequence(bad))))), true);
		try {
			p.getCertificateExtension();
			fail();
		} catch (IOException e) {
			assertEquals("format error, not a oid", e.getMessage());
		}
	}

	/**
	 * Signs the request info with SM3withSM2 and the id from SM2Id.getSignId("CSR"), so the
	 * request verifies when parseCSR is told to use an id.
	 */
	private static String csr(String label, PublicKey pk, DERSet attributes) throws Exception {
		CertificationRequestInfo info = new CertificationRequestInfo(new X509Name(SUBJECT),
				new SubjectPublicKeyInfo((ASN1Sequence) new ASN1InputStream(pk.getEncoded()).readObject()), attributes);
		byte[] sig = HSM.getInst("").sign(label, 256, TestPki.PWD, info.getDEREncoded(), IHSM.SM3withSM2,
				SM2Id.getSignId("CSR"));
		return Base64.encode(new CertificationRequest(info, new AlgorithmIdentifier(IHSM.SM3withSM2Oid),
				new DERBitString(sig)).getDEREncoded());
	}
}
