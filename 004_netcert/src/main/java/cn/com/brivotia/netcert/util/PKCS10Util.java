/*
 * Extracts the public key bytes from a DER-encoded PKCS#10 certification request. It parses the
 * outer ASN.1 sequence, wraps it as a CertificationRequest, then walks to the request info and its
 * subject public key info. Each missing level is reported as an IOException with its own message
 * instead of a NullPointerException.
 */
package cn.com.brivotia.netcert.util;

import cn.com.brivotia.asn1.ASN1Sequence;
import cn.com.brivotia.asn1.DERInputStream;
import cn.com.brivotia.asn1.pkcs.CertificationRequest;
import cn.com.brivotia.asn1.pkcs.CertificationRequestInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class PKCS10Util {
	public static byte[] getPublicKey(byte[] p10data) throws IOException {
        ByteArrayInputStream bis = new ByteArrayInputStream(p10data);
        DERInputStream din = new DERInputStream(bis);
        // Closing a ByteArrayInputStream has no effect, so the DER stream can still read from it
        // afterwards.
        bis.close();
        ASN1Sequence derRep = null;
        // The cast expects a sequence at the top level; other input ends in a ClassCastException
        // rather than an IOException.
        derRep = (ASN1Sequence) din.readObject();
        CertificationRequest c1 = new CertificationRequest(derRep);
        CertificationRequestInfo cinfo = c1.getCertificationRequestInfo();
        if(cinfo == null)
            throw new IOException("Certification RequestInfo is NULL in the PKCS10");
        if(cinfo.getSubjectPublicKeyInfo() == null)
            throw new IOException("Subject PublicKey Info is NULL in the Certification RequestInfo of the PKCS10");
        if(cinfo.getSubjectPublicKeyInfo().getPublicKeyData() == null)
            throw new IOException("PublicKey Data is NULL in the Certification RequestInfo of the PKCS10");
        // Returns the raw key data as stored in the request, not a full encoded
        // SubjectPublicKeyInfo structure.
        return cinfo.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
	}
}
