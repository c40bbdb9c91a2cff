/*
 * Parses, checks and builds PKCS#10 certificate requests. parseCSR decodes DER bytes, rebuilds the
 * public key through a JCE KeyFactory and, unless told not to, re-encodes the request info and
 * checks its signature through an HSM instance. parseMozillaCSR does the same for a three-part
 * signed public-key-and-challenge structure. The resulting object keeps the parsed request,
 * subject and key, and getCertificateExtension reads extensions back out of the request
 * attributes. genCSR goes the other way: it exports a signing public key from a given HSM, signs
 * the DER request info there and returns the result as PEM text.
 */
package cn.com.brivotia.netcert.framework.utils;

import cn.com.brivotia.asn1.ASN1InputStream;
import cn.com.brivotia.asn1.ASN1Sequence;
import cn.com.brivotia.asn1.ASN1Set;
import cn.com.brivotia.asn1.DERBitString;
import cn.com.brivotia.asn1.DERBoolean;
import cn.com.brivotia.asn1.DERObject;
import cn.com.brivotia.asn1.DERObjectIdentifier;
import cn.com.brivotia.asn1.DEROctetString;
import cn.com.brivotia.asn1.DEROutputStream;
import cn.com.brivotia.asn1.DERSequence;
import cn.com.brivotia.asn1.cms.Attribute;
import cn.com.brivotia.asn1.pkcs.CertificationRequest;
import cn.com.brivotia.asn1.pkcs.CertificationRequestInfo;
import cn.com.brivotia.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.brivotia.asn1.x509.AlgorithmIdentifier;
import cn.com.brivotia.asn1.x509.SubjectPublicKeyInfo;
import cn.com.brivotia.asn1.x509.X509Extension;
import cn.com.brivotia.asn1.x509.X509Name;
import cn.com.brivotia.netcert.framework.crypto.HSM;
import cn.com.brivotia.netcert.framework.crypto.IHSM;
import cn.com.brivotia.netcert.framework.crypto.SM2Id;
import cn.com.brivotia.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Pkcs10类用于pkcs10请求的验证
 */
public class Pkcs10 {
	/**
	 * 证书扩展项OID
	 */
	private static final String CERTIFICATE_EXT_OID = "1.3.6.1.4.1.311.2.1.14";

	/**
	 * 证书请求begin
	 */
	private static final String CERTIFICATE_REQ_BEGIN = "-----BEGIN NEW CERTIFICATE REQUEST-----";
	
	/**
	 * 证书请求end
	 */
	private static final String CERTIFICATE_REQ_END = "-----END NEW CERTIFICATE REQUEST-----";
	
	/**
	 * PKCS10验证对象
	 */
	private CertificationRequest csr;

	/**
	 * 证书请求的subject
	 */
	private X509Name subject;

	/**
	 * 证书请求中间的公钥
	 */
	private PublicKey pk;
	
	/**
	 * 根据字节流验证PKCS10（验证签名），并生成Pkcs10对象
	 */
	public static Pkcs10 parseCSR(byte[] p10data) throws Exception {
		// This is the verifying form; it gives the same result as the two-argument version called
		// with true.
		return parseCSR(p10data, true);
	}
	
	/**
	 * 根据字节流验证PKCS10，并生成Pkcs10对象
	 * 
	 * @param p10data
	 *            PKCS10字节流
	 * @param verifySignature
	 *            是否验证签名
	 * @return Pkcs10对象
	 * @throws Exception
	 */
	public static Pkcs10 parseCSR(byte[] p10data, boolean verifySignature) throws Exception {
		ByteArrayInputStream bis = new ByteArrayInputStream(p10data);
		ASN1InputStream din = new ASN1InputStream(bis);
		// Closing a ByteArrayInputStream has no effect, so the ASN.1 stream can still read from it
		// afterwards.
		bis.close();

		ASN1Sequence derRep = null;
		
		// Only the first DER object is read, and bytes after it are not looked at; a top object
		// that is not a sequence fails with ClassCastException.
		derRep = (ASN1Sequence) din.readObject();
		CertificationRequest c1 = new CertificationRequest(derRep);
		
		CertificationRequestInfo cinfo = c1.getCertificationRequestInfo();
		SubjectPublicKeyInfo kinfo = cinfo.getSubjectPublicKeyInfo();
		// The key is rebuilt before the verify branch, so an unsupported key algorithm throws even
		// when verifySignature is false.
		PublicKey pk = genPublicKey(kinfo);
		if (verifySignature) { // pkcs10 verify
			byte[] sign = c1.getSignature().getBytes();
			String alg = c1.getSignatureAlgorithm().getObjectId().getId();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DEROutputStream dout = new DEROutputStream(baos);

			// The signature covers the DER encoding of the request info, so that part is
			// re-encoded here and passed to the HSM as the signed data.
			dout.writeObject(cinfo.getDERObject());
			dout.close();
			byte[] data = baos.toByteArray();
			baos.close();
			IHSM hsm = HSM.getInst("");
			// The signature algorithm OID from the request is passed on as it is, together with
			// the id that SM2Id gives for CSR.
			if (hsm.verify(data, sign, pk, alg, SM2Id.getVerifyId("CSR"))) {
				Pkcs10 p10 = new Pkcs10();
				p10.csr = c1;
				p10.pk = pk;
				p10.subject = cinfo.getSubject();
				return p10;
			} else {
				throw new Exception("Invalid CSR: verify signature failed.");
			}
		} else {
			// Without verification the same object is built, and the signature bytes are never
			// read.
			Pkcs10 p10 = new Pkcs10();
			p10.csr = c1;
			p10.pk = pk;
			p10.subject = cinfo.getSubject();
			return p10;
		}
	}
	
	/**
	 * Expects a sequence of exactly three parts: the signed part, the signature algorithm and the
	 * signature bits. The signed part must itself have two members, the first being the public key
	 * info. The returned object carries only the key, so getSubject and getCsr give null and
	 * getCertificateExtension gives an empty table.
	 */
	public static Pkcs10 parseMozillaCSR(byte[] p10data) throws Exception {
        byte[] bytePK = null;

        ASN1InputStream in = new ASN1InputStream(new ByteArrayInputStream(
                p10data));

        DERObject derObj = in.readObject();
        ASN1Sequence spkac = (ASN1Sequence) derObj;
        if (spkac.size() != 3) {
            throw new IllegalArgumentException("invalid SPKAC (size):"
                    + spkac.size());
        }

        ASN1Sequence pkac = (ASN1Sequence) spkac.getObjectAt(0);
        if (pkac.size() != 2) {
            throw new IllegalArgumentException("invalid PKAC (len): "
                    + pkac.size());
        }

        SubjectPublicKeyInfo pubkeyinfo = new SubjectPublicKeyInfo(
                (ASN1Sequence) pkac.getObjectAt(0));
        PublicKey pk = genPublicKey(pubkeyinfo);
        DERSequence algSeq = (DERSequence) spkac.getObjectAt(1);
        String alg = AlgorithmIdentifier.getInstance(algSeq).getObjectId()
                .getId();
        byte[] sign = ((DERBitString) spkac.getObjectAt(2)).getBytes();
        IHSM hsm = HSM.getInst("");
        // Verification covers the encoding of the two-member signed part and, unlike parseCSR,
        // passes no SM2 id.
        if (hsm.verify(pkac.getEncoded(), sign, pk, alg, null)) {
            Pkcs10 p10 = new Pkcs10();
            p10.pk = pk;
            return p10;
        } else {
            throw new Exception("Invalid CSR: verify signature failed.");
        }
    }

	/**
	 * 得到证书请求中的公钥
	 * 
	 * @return 公钥
	 */
	public PublicKey getPublicKey() {
		return pk;
	}

	/**
	 * 得到证书请求中的subject名称
	 * 
	 * @return
	 */
	public X509Name getSubject() {
		return subject;
	}

	/**
	 * 得到证书扩展项
	 * 
	 * @return 证书扩展项得到Hashtable
	 * @throws IOException
	 */
	public Hashtable<DERObjectIdentifier, X509Extension> getCertificateExtension()
			throws IOException {
		Hashtable<DERObjectIdentifier, X509Extension> ht = new Hashtable<DERObjectIdentifier, X509Extension>();
		// Requests from parseMozillaCSR have no csr, and a request without attributes has nothing
		// to read; both cases give an empty table.
		if (csr == null) {
			return ht;
		}
		ASN1Set derset = csr.getCertificationRequestInfo().getAttributes();
		if (derset == null)
			return ht;
		int size = derset.size();
		for (int i = 0; i < size; i++) {
			Attribute a = Attribute.getInstance(derset.getObjectAt(i));
			// Only attributes with the extension-request OID are read, and of each only its first
			// value, which must be a sequence of extensions.
			if (a.getAttrType().getId().equals(CERTIFICATE_EXT_OID)) {
				ASN1Sequence extensions = (ASN1Sequence) a.getAttrValues()
						.getObjectAt(0);
				Enumeration e = extensions.getObjects();
				while (e.hasMoreElements()) {
					Object object = e.nextElement();
					// Entries that are not sequences are skipped without error.
					if (object instanceof ASN1Sequence) {
						ASN1Sequence s = (ASN1Sequence) object;

						boolean isCritical = false;
						DEROctetString value = null;
						DERObjectIdentifier oid = null;
						int extsize = s.size();
						// An extension is an OID, an optional critical flag, then an octet-string
						// value, so it must have two or three members; the OID is checked before
						// the size.
						if (s.getObjectAt(0) instanceof DERObjectIdentifier) {
							oid = (DERObjectIdentifier) s.getObjectAt(0);
						} else {
							throw new IOException("format error, not a oid");
						}
						if (extsize != 3 && extsize != 2) {
							throw new IOException(
									"format error, not an Extension");
						} else {
							// With two members the critical flag is absent and defaults to false.
							if (extsize == 2) {
								isCritical = false;
								if (!(s.getObjectAt(1) instanceof DEROctetString)) {
									throw new IOException(
											"format error, not a DEROctetString");
								}
								value = (DEROctetString) s.getObjectAt(1);
							} else if (extsize == 3) {
								if (!(s.getObjectAt(1) instanceof DERBoolean)) {
									throw new IOException(
											"format error, not a DERBoolean");
								}
								isCritical = ((DERBoolean) s.getObjectAt(1))
										.isTrue();
								if (!(s.getObjectAt(2) instanceof DEROctetString)) {
									throw new IOException(
											"format error, not a DEROctetString");
								}
								value = (DEROctetString) s.getObjectAt(2);
							}
						}
						X509Extension item = new X509Extension(isCritical,
								value);
						if (oid != null && item != null) {
							// A repeated OID overwrites the earlier entry, so the last one wins.
							ht.put(oid, item);
						}
					}
				}
			}
		}
		return ht;
	}

	/**
	 * 产生证书请求
	 * 
	 * @param dn
	 *            X509Name实例
	 * @param keyIdx
	 *            密钥别名
	 * @param keyLen
	 *            密钥长度 ：RSA长度，SM2忽略
	 * @param signAlg
	 *            签名算法 支持：SHA1withRSA,SHA256withRSA 或 Com.Sansec.Jce.SM3withSM2
	 * @param pwd
	 *            密钥密码
	 * @param hsm
	 *            HSM 加密机实例
	 * @param sm2Id
	 * 			  SM2SignId
	 * @return PEM格式证书请求
	 * @throws Exception
	 *             Exception
	 */
	public static String genCSR(X509Name dn, String keyIdx, int keyLen,
			String signAlg, char[] pwd, IHSM hsm,String sm2Id) throws Exception {
		// The key type is chosen from the algorithm name. Any name containing rsa, in any case,
		// must be SHA1withRSA or SHA256withRSA, and every other name is handled as SM2 with a
		// fixed signature OID.
		String signAlgOid = null;
		String pubAlg = null;
		if (signAlg.toLowerCase().indexOf("rsa") > -1) {
			pubAlg = "RSA";
			if (signAlg.equalsIgnoreCase("SHA1withRSA")) {
				signAlgOid = PKCSObjectIdentifiers.sha1WithRSAEncryption
						.getId();
			} else if (signAlg.equalsIgnoreCase("SHA256withRSA")) {
				signAlgOid = PKCSObjectIdentifiers.sha256WithRSAEncryption
						.getId();
			} else {
				throw new Exception(signAlg + " NOT support.");
			}
		} else {
			pubAlg = "SM2";
			signAlgOid = "1.2.156.10197.1.501";
		}
		
		// The public key of the key under keyIdx is exported with usage SIGN, and its X.509
		// encoding is re-read as SubjectPublicKeyInfo for the request.
		PublicKey pk = hsm.exportPublicKey(pubAlg, "SIGN", keyIdx, keyLen, pwd);
		SubjectPublicKeyInfo spi = new SubjectPublicKeyInfo(
				(ASN1Sequence) new ASN1InputStream(new ByteArrayInputStream(
						pk.getEncoded())).readObject());
		// No attributes are added to the request.
		CertificationRequestInfo reqinfo = new CertificationRequestInfo(dn, spi,
				null);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DEROutputStream dout = new DEROutputStream(baos);

		dout.writeObject(reqinfo.getDERObject());
		dout.close();
		byte[] data = baos.toByteArray();
		baos.close();
		
		// The HSM signs the DER request info with the private key under keyIdx; signAlg is passed
		// by name, while the request records signAlgOid.
		byte[] sig = hsm.sign(keyIdx, keyLen, pwd, data, signAlg,sm2Id);

		DERBitString dersig = new DERBitString(sig);
		CertificationRequest cr = new CertificationRequest(reqinfo,
				new AlgorithmIdentifier(signAlgOid), dersig);

		baos = new ByteArrayOutputStream();
		dout = new DEROutputStream(baos);
		dout.writeObject(cr.getDERObject());
		dout.close();
		byte[] p10data = baos.toByteArray();
		baos.close();

		String csr = Base64.encode(p10data);
		final String lineSeparator = System.getProperty("line.separator");
		StringBuffer sb = new StringBuffer();
		sb.append(CERTIFICATE_REQ_BEGIN).append(lineSeparator);
		// A line separator is inserted after every 64th character of the encoded text, then one
		// more before the end marker. For example, a 100-character body gives a line of 64, a line
		// of 36, then the end line.
		for (int i = 0; i < csr.length(); i++) {
			sb.append(csr.charAt(i));
			if ((i + 1) % 64 == 0) {
				sb.append(lineSeparator);
			}
		}
		sb.append(lineSeparator).append(CERTIFICATE_REQ_END);
		return sb.toString();
	}

	/**
	 * Chooses the KeyFactory from the key algorithm OID: EC for id-ecPublicKey and RSA for
	 * rsaEncryption, both from one named provider; any other OID throws NoSuchAlgorithmException.
	 * The whole SubjectPublicKeyInfo encoding serves as the X.509 key spec.
	 */
	private static PublicKey genPublicKey(SubjectPublicKeyInfo kinfo)
			throws Exception {
		String pubkeyalg = kinfo.getAlgorithmId().getObjectId().getId();

		KeyFactory kf = null;

		X509EncodedKeySpec eks = new X509EncodedKeySpec(kinfo.getEncoded());
		// id-ecPublicKey
		if (pubkeyalg.equalsIgnoreCase("1.2.840.10045.2.1")) {
			kf = KeyFactory.getInstance("EC", "INFOSEC");

		} else if (pubkeyalg
				.equalsIgnoreCase(PKCSObjectIdentifiers.rsaEncryption.getId())) {
			kf = KeyFactory.getInstance("RSA", "INFOSEC");

		} else {
			throw new NoSuchAlgorithmException("Public Key getAlgorithmId not support ("
					+ pubkeyalg + ").");
		}
		return kf.generatePublic(eks);
	}

	/**
	 * @return the csr
	 */
	public CertificationRequest getCsr() {
		return csr;
	}
}
