/*
 * Packs a certificate array into a DER-encoded PKCS#7 ContentInfo of type signedData that carries
 * only certificates. The SignedData has version 1, empty digest-algorithm and signer sets, and an
 * inner data ContentInfo with no content. Each certificate is decoded from its encoding into an
 * ASN.1 object so it can be placed in the certificate set.
 */
package cn.com.brivotia.netcert.framework.utils;

import cn.com.brivotia.asn1.DERConstructedSequence;
import cn.com.brivotia.asn1.DERConstructedSet;
import cn.com.brivotia.asn1.DERInputStream;
import cn.com.brivotia.asn1.DERInteger;
import cn.com.brivotia.asn1.DERObjectIdentifier;
import cn.com.brivotia.asn1.DEROutputStream;
import cn.com.brivotia.asn1.DERTaggedObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

public class PKCS7CertChianGenerator {

	/**
	 * Standard PKCS#7 object identifiers for the data and signedData content types.
	 */
	private final String ID_PKCS7_DATA = "1.2.840.113549.1.7.1";
	private final String ID_PKCS7_SIGNED_DATA = "1.2.840.113549.1.7.2";

	public byte[] genP7CertChain(Certificate[] cert) throws Exception {

		try {
			DERConstructedSet v1 = new DERConstructedSet();
			/**
			 * ContentInfo ::= SEQUENCE { contentType ContentType, content [0]
			 * EXPLICIT ANY DEFINED BY contentType OPTIONAL }
			 */
			DERConstructedSequence contentInfo = new DERConstructedSequence();

			/**
			 * contentType ID-PKCS7-DATA
			 */
			contentInfo.addObject(new DERObjectIdentifier(ID_PKCS7_DATA));

			DERConstructedSet encodedCerts = new DERConstructedSet();
			// Certificates keep the array's order; an empty array gives an empty certificate set.
			for (int i = 0; i < cert.length; i++) {
				DERInputStream inStream = new DERInputStream(
						new ByteArrayInputStream(cert[i].getEncoded()));
				encodedCerts.addObject(inStream.readObject());
			}

			/**
			 * SignedData ::= SEQUENCE { version Version,
			 */
			DERConstructedSequence signedData = new DERConstructedSequence();
			signedData.addObject(new DERInteger(1));

			/**
			 * digestAlgorithms DigestAlgorithmIdentifiers; DigestAlgorithmIdentifiers ::=
			 * SET OF DigestAlgorithmIdentifier;
			 */
			signedData.addObject(v1);

			signedData.addObject(contentInfo);

			// An implicit [0] tag replaces the SET tag, as the certificates field of SignedData is
			// defined.
			signedData.addObject(new DERTaggedObject(false, 0, encodedCerts));

			/**
			 * signerInfos SignerInfos } SignerInfos ::= SET OF SignerInfo
			 */
			signedData.addObject(new DERConstructedSet());

			DERConstructedSequence contentInfo2 = new DERConstructedSequence();

			contentInfo2.addObject(new DERObjectIdentifier(ID_PKCS7_SIGNED_DATA));
			// The outer content is wrapped in an explicit [0] tag, unlike the certificates.
			contentInfo2.addObject(new DERTaggedObject(0, signedData));

			ByteArrayOutputStream p7CertChainBos = new ByteArrayOutputStream();
			DEROutputStream derout2 = new DEROutputStream(p7CertChainBos);
			derout2.writeObject(contentInfo2);
			derout2.close();
			return p7CertChainBos.toByteArray();
		} catch (IOException ex) {
			throw ex;
		} catch (CertificateEncodingException ex) {
			throw ex;
		}
	}

}
