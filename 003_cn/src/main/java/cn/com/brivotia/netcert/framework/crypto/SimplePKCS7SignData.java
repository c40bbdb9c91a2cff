/*
 * Reads and writes PKCS#7 signed-data with at most one signer. The byte-array constructor parses
 * the structure and keeps the optional embedded content, the certificates and the signer's
 * signature. It builds a signAlg name such as SHA256withRSA from the two OID maps and picks the
 * signing certificate by issuer and serial; verify then checks the signature through the HSM. The
 * second constructor takes those parts directly, so getEncoded can assemble them into DER with the
 * first certificate as the signer.
 */
package cn.com.brivotia.netcert.framework.crypto;

import cn.com.brivotia.asn1.ASN1InputStream;
import cn.com.brivotia.asn1.ASN1Sequence;
import cn.com.brivotia.asn1.ASN1Set;
import cn.com.brivotia.asn1.DERConstructedSequence;
import cn.com.brivotia.asn1.DERConstructedSet;
import cn.com.brivotia.asn1.DERInputStream;
import cn.com.brivotia.asn1.DERInteger;
import cn.com.brivotia.asn1.DERObject;
import cn.com.brivotia.asn1.DERObjectIdentifier;
import cn.com.brivotia.asn1.DEROctetString;
import cn.com.brivotia.asn1.DEROutputStream;
import cn.com.brivotia.asn1.DERTaggedObject;
import cn.com.brivotia.asn1.pkcs.ContentInfo;
import cn.com.brivotia.asn1.pkcs.IssuerAndSerialNumber;
import cn.com.brivotia.asn1.pkcs.SignedData;
import cn.com.brivotia.asn1.pkcs.SignerInfo;
import cn.com.brivotia.asn1.x509.AlgorithmIdentifier;
import cn.com.brivotia.asn1.x509.X509CertificateStructure;
import cn.com.brivotia.asn1.x509.X509Name;
import cn.com.brivotia.jce.X509Principal;
import cn.com.brivotia.jce.provider.X509CertificateObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

public class SimplePKCS7SignData {
    private static final String ID_PKCS7_DATA = "1.2.840.113549.1.7.1";
    private static final String ID_PKCS7_SIGNED_DATA = "1.2.840.113549.1.7.2";
    private byte[] plain; //its value may be null.
    private X509Certificate[] certs;
    private X509Certificate signCert;
    private String signAlg;
    private byte[] sign;
    /**
     * Both maps hold the same eleven pairs in opposite directions; a name added to one has to be
     * added to the other for parsing and encoding to agree.
     */
    private static HashMap<String, String> algNameToOid = new HashMap<String, String>();
    private static HashMap<String, String> oidToAlgName = new HashMap<String, String>();
    static {
        algNameToOid.put("MD5", "1.2.840.113549.2.5");
        algNameToOid.put("MD2", "1.2.840.113549.2.2");
        algNameToOid.put("SHA1", "1.3.14.3.2.26");
        algNameToOid.put("SHA224", "2.16.840.1.101.3.4.2.4");
        algNameToOid.put("SHA256", "2.16.840.1.101.3.4.2.1");
        algNameToOid.put("SHA384", "2.16.840.1.101.3.4.2.2");
        algNameToOid.put("SHA512", "2.16.840.1.101.3.4.2.3");
        algNameToOid.put("SM3", "1.2.156.10197.1.401");
        algNameToOid.put("RSA", "1.2.840.113549.1.1.1");
        algNameToOid.put("DSA", "1.2.840.10040.4.1");
        algNameToOid.put("SM2", "1.2.156.10197.1.301.1");

        oidToAlgName.put("1.2.840.113549.2.5", "MD5");
        oidToAlgName.put("1.2.840.113549.2.2", "MD2");
        oidToAlgName.put("1.3.14.3.2.26", "SHA1");
        oidToAlgName.put("2.16.840.1.101.3.4.2.4", "SHA224");
        oidToAlgName.put("2.16.840.1.101.3.4.2.1", "SHA256");
        oidToAlgName.put("2.16.840.1.101.3.4.2.2", "SHA384");
        oidToAlgName.put("2.16.840.1.101.3.4.2.3", "SHA512");
        oidToAlgName.put("1.2.156.10197.1.401", "SM3");
        oidToAlgName.put("1.2.840.113549.1.1.1", "RSA");
        oidToAlgName.put("1.2.840.10040.4.1", "DSA");
        oidToAlgName.put("1.2.156.10197.1.301.1", "SM2");
    }

    /**
     * Decoding failures and structural mismatches are reported as SecurityException. The outer
     * type must be signed-data, an inner content info, when present, must be data, and there must
     * be exactly one SignerInfo.
     */
    public SimplePKCS7SignData(byte[] pkcs7) throws Exception {
        ASN1InputStream ais = new ASN1InputStream(new ByteArrayInputStream(pkcs7));
        DERObject o = null;
        try{
            o = ais.readObject();
        }catch (IOException e){
            throw new SecurityException("can't decode PKCS7SignedData object");
        }

        if(!(o instanceof ASN1Sequence)) {
            throw new SecurityException("Not a valid PKCS#7 object - not a sequence");
        }

        ContentInfo ci = ContentInfo.getInstance(o);
        if (!ci.getContentType().getId().equals(ID_PKCS7_SIGNED_DATA)) {
            throw new SecurityException("Not a valid PKCS#7 signed-data object - wrong header " + ci.getContentType().getId());
        }

        SignedData sd = SignedData.getInstance(ci.getContent());

        ContentInfo cinfo = sd.getContentInfo();
        if(cinfo != null){
            if (!cinfo.getContentType().getId().equals(ID_PKCS7_DATA)) {
                throw new SecurityException("Not a valid PKCS#7 content-info object - wrong header " + cinfo.getContentType().getId());
            }

            // getEncoded writes no content when plain is null (detached)
            if (cinfo.getContent() != null)
                plain = ((DEROctetString) cinfo.getContent().getDERObject()).getOctets();
        }

        List<X509Certificate> certs = new ArrayList<X509Certificate>();  // certs in PKCS7, used to find signCert.
        if (sd.getCertificates() != null) {  //certificates 项目是非必需的。
            Enumeration e = ASN1Set.getInstance(sd.getCertificates()).getObjects();

            while (e.hasMoreElements()) {
                try {
                    // A certificate that fails to parse aborts the whole constructor.
                    certs.add(new X509CertificateObject(X509CertificateStructure.getInstance(e
                            .nextElement())));
                }
                catch (CertificateParsingException ex) {
                    throw new SecurityException(ex.toString());
                }
            }
        }

        this.certs = certs.toArray(new X509Certificate[certs.size()]);

        sd.getVersion().getValue().intValue();

        ASN1Set signerInfos = sd.getSignerInfos();
        // Zero signers also takes this branch and gets the same message.
        if ( signerInfos.size() != 1 )
        {
            throw new SecurityException(
                    "This PKCS#7 object has multiple SignerInfos - only one is supported at this time");
        }

        SignerInfo signerInfo = SignerInfo.getInstance(signerInfos.getObjectAt(0));
        signerInfo.getVersion().getValue().intValue();

        IssuerAndSerialNumber isn = signerInfo.getIssuerAndSerialNumber();
        BigInteger serialNo = isn.getCertificateSerialNumber().getValue();
        X509Principal issuerName = new X509Principal(isn.getName());

        // The signer certificate is the one whose serial and issuer both match the SignerInfo; if
        // none does, the check below throws.
        for (X509Certificate cert : certs) {
            if(serialNo.equals(cert.getSerialNumber()) && issuerName.equals(cert.getIssuerDN())){
                // X509CertificateObject cannot give an SM2 public key; the INFOSEC factory gives one verify can use
                signCert = (X509Certificate) CertificateFactory.getInstance("X.509", "INFOSEC")
                        .generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
                break;
            }
        }

        if(signCert == null) {
            throw new SecurityException("Can't find signing certificate with serial " + serialNo.toString(16));
        }

        sign = signerInfo.getEncryptedDigest().getOctets();

        // Names come from oidToAlgName; an OID missing there yields null, which string
        // concatenation turns into the text null, as in nullwithRSA.
        String digestOid = signerInfo.getDigestAlgorithm().getObjectId().getId();
        String encOid = signerInfo.getDigestEncryptionAlgorithm().getObjectId().getId();

        String digAlg = oidToAlgName.get(digestOid);
        String encAlg = oidToAlgName.get(encOid);
        // e.g. signAlg: SHA1withSM2
        signAlg = digAlg + "with" + encAlg;
    }

    /**
     * Detached content leaves plain null, so this returns false instead of verifying; the overload
     * taking the content handles that case.
     */
    public boolean verify() throws Exception {
        if (plain == null) return false;
        return verify(plain);
    }

    /**
     * Checks the stored signature over the given bytes with the signing certificate's public key,
     * the signAlg name and the configured verify id. It needs signCert, which only the parsing
     * constructor sets.
     */
    public boolean verify(byte[] plain) throws Exception {
        return HSM.getInst("").verify(plain, sign, signCert.getPublicKey(), signAlg, SM2Id.getVerifyId(""));
    }

    /**
     * Leaves signCert unset. When sign is given, getEncoded takes certs[0] as the signer, so it
     * must be the signing certificate. plain may be null for detached content, and sign may be
     * null to write no signer.
     */
    public SimplePKCS7SignData(byte[] plain, X509Certificate[] certs, String signAlg, byte[] sign){
        this.plain = plain;
        this.certs = certs;
        this.signAlg = signAlg;
        this.sign = sign;
    }

    /**
     * Builds version, digest algorithms, content info, certificates and signer infos in that
     * order. It then wraps them in an outer content info carrying the signed-data type under an
     * explicit [0] tag.
     */
    public byte[] getEncoded() throws Exception {
        // SignedData version.
        int version = 1;

        String digALg = null;
        String encAlg = null;
        DERConstructedSet derDigAlgs = new DERConstructedSet();
        if(sign != null) {
            // Upper-casing also replaces the stored signAlg. Example: sha256withRSA becomes
            // SHA256WITHRSA, WITH is found at index 6, and the parts SHA256 and RSA are each
            // looked up in algNameToOid. A name without WITH makes indexOf return -1, and
            // substring then throws.
            signAlg = signAlg.toUpperCase();
            int idx = signAlg.indexOf("WITH");
            digALg = signAlg.substring(0, idx);
            encAlg = signAlg.substring(idx + 4);
            DERObjectIdentifier digAlgOid = new DERObjectIdentifier(algNameToOid.get(digALg));
            derDigAlgs.addObject(new AlgorithmIdentifier(digAlgOid, null));
        }

        DERConstructedSequence derContentInfo = new DERConstructedSequence();
        DERObjectIdentifier dat = new DERObjectIdentifier(ID_PKCS7_DATA);
        derContentInfo.addObject(dat);
        //添加数据。
        if(plain != null) {
            DEROctetString plainData = new DEROctetString(plain);
            derContentInfo.addObject(new DERTaggedObject(0, plainData));
        }

        //证书链。
        DERConstructedSet derCerts = new DERConstructedSet();
        // Each certificate is re-read from its DER, so it is embedded as an ASN.1 object rather
        // than as raw bytes.
        for (X509Certificate x509Certificate : certs) {
            derCerts.addObject((new DERInputStream(new ByteArrayInputStream(x509Certificate.getEncoded()))).readObject());
        }

        DERConstructedSet derSignerInfos = new DERConstructedSet();
        if(sign != null) {
            int siVersion = 1;

            DERConstructedSequence derSignerInfo = new DERConstructedSequence();
            derSignerInfo.addObject(new DERInteger(siVersion));

            // Issuer and serial come from certs[0], which must exist whenever sign is set.
            byte[] issuerX500Principal = certs[0].getIssuerX500Principal().getEncoded();
            ASN1Sequence x509Name = (ASN1Sequence) (new ASN1InputStream(issuerX500Principal)).readObject();
            derSignerInfo.addObject(new IssuerAndSerialNumber(new X509Name(x509Name),
                    new DERInteger(certs[0].getSerialNumber())));
            DERObjectIdentifier digest = new DERObjectIdentifier(algNameToOid.get(digALg));
            derSignerInfo.addObject(new AlgorithmIdentifier(digest, null));
            DERObjectIdentifier enc = new DERObjectIdentifier(algNameToOid.get(encAlg));
            derSignerInfo.addObject(new AlgorithmIdentifier(enc, null));
            //no authenticatedAttributes are included.
            derSignerInfo.addObject(new DEROctetString(sign));
            derSignerInfos.addObject(derSignerInfo);
        }

        DERConstructedSequence derSignedData = new DERConstructedSequence();
        derSignedData.addObject(new DERInteger(version)); //version
        derSignedData.addObject(derDigAlgs); //添加digAlgs
        derSignedData.addObject(derContentInfo); //添加contentInfo
        // The false flag makes this [0] tag implicit, replacing the set's own tag, while the two
        // content tags stay explicit and keep the inner type.
        derSignedData.addObject(new DERTaggedObject(false, 0, derCerts)); //Certificates
        derSignedData.addObject(derSignerInfos); //SignerInfos

        DERConstructedSequence derSeq = new DERConstructedSequence();
        derSeq.addObject(new DERObjectIdentifier(ID_PKCS7_SIGNED_DATA));
        derSeq.addObject(new DERTaggedObject(0, derSignedData));

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DEROutputStream encoder = new DEROutputStream(os);
        encoder.writeObject(derSeq);
        encoder.close();
        return os.toByteArray();
    }

    public byte[] getPlain() {
        return plain;
    }

    public X509Certificate[] getCerts() {
        return certs;
    }

    public String getSignAlg() {
        return signAlg;
    }

    public byte[] getSign() {
        return sign;
    }

    public X509Certificate getSignCert() {
        return signCert;
    }
}
