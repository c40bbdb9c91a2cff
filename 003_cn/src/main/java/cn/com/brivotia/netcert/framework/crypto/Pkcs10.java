/*
 * Reads and builds PKCS#10 certificate requests in PEM form. Parsing runs decode to strip the PEM
 * markers and whitespace, then reads the DER structure and turns the subject public key info into
 * a JCA PublicKey through genPublicKey. When an IHSM is given, it checks the request signature
 * before filling a Pkcs10 with the request, subject and key. parseMozillaCSR does the same for a
 * three-part signed public key and challenge structure; there the signature is always checked and
 * only the key is kept. genCSR goes the other way: it takes a public key exported from the HSM,
 * has the HSM sign the request info, and wraps the result in PEM text.
 */
package cn.com.brivotia.netcert.framework.crypto;

import cn.com.brivotia.asn1.ASN1InputStream;
import cn.com.brivotia.asn1.ASN1Sequence;
import cn.com.brivotia.asn1.ASN1Set;
import cn.com.brivotia.asn1.DERBitString;
import cn.com.brivotia.asn1.DERBoolean;
import cn.com.brivotia.asn1.DERObject;
import cn.com.brivotia.asn1.DERObjectIdentifier;
import cn.com.brivotia.asn1.DEROctetString;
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

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * PKCS#10 tools.
 */
public class Pkcs10 {
    /**
     * Attribute type that getCertificateExtension looks for; attributes of any other type are
     * ignored.
     */
    private static final String CERTIFICATE_EXT_OID = "1.3.6.1.4.1.311.2.1.14";
    /**
     * Two header and footer spellings are accepted on input and decode removes both, while genCSR
     * always writes the NEW CERTIFICATE REQUEST pair.
     */
    private static final String CERTIFICATE_REQ_BEGIN = "-----BEGIN NEW CERTIFICATE REQUEST-----";
    private static final String CERTIFICATE_REQ_END = "-----END NEW CERTIFICATE REQUEST-----";
    private static final String CERTIFICATE_REQ_BEGIN_1 = "-----BEGIN CERTIFICATE REQUEST-----";
    private static final String CERTIFICATE_REQ_END_1 = "-----END CERTIFICATE REQUEST-----";
    /**
     * Set only by parseCSR; it stays null for objects from parseMozillaCSR, which makes
     * getCertificateExtension return an empty map.
     */
    private CertificationRequest csr;
    /**
     * Subject name of the request; null when the object was built by parseMozillaCSR.
     */
    private X509Name subject;
    private PublicKey pk;

    /**
     * Removes any of the four marker lines and then all whitespace, so multi-line PEM with any
     * line ending becomes one Base64 string; text without markers is decoded as it is.
     */
    private static byte[] decode(String base64) throws IOException {
        base64 = base64.replace(CERTIFICATE_REQ_BEGIN, "");
        base64 = base64.replace(CERTIFICATE_REQ_BEGIN_1, "");
        base64 = base64.replace(CERTIFICATE_REQ_END, "");
        base64 = base64.replace(CERTIFICATE_REQ_END_1, "");
        base64 = base64.replaceAll("\\s", "");

        byte[] csrData = Base64.decode(base64);

        return csrData;
    }

    /**
     * Always checks the signature, using the instance returned by HSM.getInst("").
     */
    public static Pkcs10 parseCSR(String pem) throws Exception {
        return parseCSR(pem, HSM.getInst(""));
    }

    /**
     * Passing false hands a null IHSM to the three-argument overload, which skips the signature
     * check but still parses the key.
     */
    public static Pkcs10 parseCSR(String pem, boolean checkSignature) throws Exception {
        if(checkSignature){
            return parseCSR(pem, HSM.getInst(""));
        }else{
            return parseCSR(pem, null);
        }
    }

    /**
     * Reads one ASN.1 object and casts it to a sequence, so input that is not a sequence fails
     * with ClassCastException. The public key is built before any check, so an unsupported key
     * algorithm fails even when hsm is null.
     */
    public static Pkcs10 parseCSR(String pem, IHSM hsm) throws Exception {
        byte[] encoded = decode(pem);

        ByteArrayInputStream bais = new ByteArrayInputStream(encoded);
        ASN1InputStream ais = new ASN1InputStream(bais);

        // Closing a ByteArrayInputStream has no effect, so ais can still read the bytes below.
        bais.close();

        DERObject o = null;
        o = ais.readObject();
        ASN1Sequence seq = (ASN1Sequence) o;

        CertificationRequest csr = new CertificationRequest(seq);
        CertificationRequestInfo info = csr.getCertificationRequestInfo();
        SubjectPublicKeyInfo spki = info.getSubjectPublicKeyInfo();
        PublicKey pk = genPublicKey(spki);

        //verify the CSR signature with the configured SM2 verify id
        if(hsm != null) {
            // The signature covers the DER encoding of the request info, not the whole request,
            // and the signature algorithm OID is taken from the request itself.
            byte[] signData = csr.getSignature().getBytes();
            String sigOid = csr.getSignatureAlgorithm().getObjectId().getId();
            if (!hsm.verify(info.getDEREncoded(), signData, pk, sigOid, SM2Id.getVerifyId("CSR"))) {
                throw new Exception("Invalid CSR: verify signature failed.");
            }
        }

        Pkcs10 pkcs10 = new Pkcs10();
        pkcs10.csr = csr;
        pkcs10.pk = pk;
        pkcs10.subject = info.getSubject();
        return pkcs10;
    }

    /**
     * Expects exactly three elements: an inner sequence, the signature algorithm and the signature
     * bits. The inner sequence must have two elements: a key info and a second element that is not
     * read. The signature is checked over the DER of that inner sequence with no SM2 id, and the
     * returned object carries only the public key.
     */
    public static Pkcs10 parseMozillaCSR(String pem) throws Exception {
        byte[] encoded = decode(pem);

        ByteArrayInputStream bais = new ByteArrayInputStream(encoded);
        ASN1InputStream ais = new ASN1InputStream(bais);
        DERObject o = null;
        o = ais.readObject();
        ASN1Sequence seq = (ASN1Sequence) o;
        if (seq.size() != 3) {
            throw new IllegalArgumentException("invalid SPKAC (size):" + seq.size());
        }

        //pkac
        ASN1Sequence s0 = (ASN1Sequence) seq.getObjectAt(0);
        if (s0.size() != 2) {
            throw new IllegalArgumentException("invalid PKAC (len): " + s0.size());
        }
        SubjectPublicKeyInfo spki =
                new SubjectPublicKeyInfo((ASN1Sequence) s0.getObjectAt(0));
        PublicKey pk = genPublicKey(spki);

        //sig algorithm
        AlgorithmIdentifier aid =
                AlgorithmIdentifier.getInstance((DERSequence) seq.getObjectAt(1));

        String sigOid = aid.getObjectId().getId();
        byte[] signData = ((DERBitString) seq.getObjectAt(2)).getBytes();
        if (HSM.getInst("").verify(s0.getEncoded(), signData, pk, sigOid, null)) {
            Pkcs10 pkcs10 = new Pkcs10();
            pkcs10.pk = pk;
            return pkcs10;
        } else {
            throw new Exception("Invalid CSR: verify signature failed.");
        }
    }

    public PublicKey getPublicKey() {
        return pk;
    }

    public X509Name getSubject() {
        return subject;
    }

    /**
     * Collects extensions from every attribute whose type equals CERTIFICATE_EXT_OID, reading only
     * the first value of each such attribute as a sequence of extensions. Elements that are not
     * sequences are skipped. An extension whose first item is not an OID, or whose shape is wrong,
     * aborts the whole call with IOException. A repeated OID overwrites the earlier entry in the
     * map.
     */
    @SuppressWarnings("unchecked")
    public Hashtable<DERObjectIdentifier, X509Extension> getCertificateExtension() throws IOException {
        Hashtable<DERObjectIdentifier, X509Extension> map = new Hashtable<DERObjectIdentifier, X509Extension>();

        if (csr == null) return map;

        ASN1Set asns = csr.getCertificationRequestInfo().getAttributes();
        if (asns == null) return map;

        int size = asns.size();
        for (int i = 0; i < size; i++) {
            Attribute attribute = Attribute.getInstance(asns.getObjectAt(i));
            if (attribute.getAttrType().getId().equals(CERTIFICATE_EXT_OID)) {
                ASN1Set values = attribute.getAttrValues();
                ASN1Sequence seq = (ASN1Sequence) values.getObjectAt(0);
                Enumeration<Object> enu = seq.getObjects();
                while (enu.hasMoreElements()) {
                    Object obj = enu.nextElement();
                    if (!(obj instanceof ASN1Sequence)) {
                        continue;
                    }
                    // Reassigning seq does not affect enu, which was obtained from the outer
                    // sequence before this loop.
                    seq = (ASN1Sequence) obj;
                    int len = seq.size();
                    //an extension is (oid, [critical,] value)
                    boolean critical = false;
                    DEROctetString value = null;
                    DERObjectIdentifier oid = null;
                    if (seq.getObjectAt(0) instanceof DERObjectIdentifier) {
                        oid = (DERObjectIdentifier) seq.getObjectAt(0);
                    } else {
                        throw new IOException("format error, not a oid");
                    }


                    // Example: (oid, TRUE, octets) has three items and becomes a critical
                    // extension; (oid, octets) has two and is non-critical; any other count
                    // throws.
                    switch (len) {
                        case 3:
                            if (seq.getObjectAt(1) instanceof DERBoolean) {
                                critical = ((DERBoolean) seq.getObjectAt(1)).isTrue();
                            } else {
                                throw new IOException("format error, not a DERBoolean");
                            }
                            if (seq.getObjectAt(2) instanceof DEROctetString) {
                                value = (DEROctetString) seq.getObjectAt(2);
                            } else {
                                throw new IOException("format error, not a DEROctetString");
                            }
                            break;
                        case 2:
                            critical = false;
                            if (seq.getObjectAt(1) instanceof DEROctetString) {
                                value = (DEROctetString) seq.getObjectAt(1);
                            } else {
                                throw new IOException("format error, not a DEROctetString");
                            }
                            break;
                        default:
                            throw new IOException("format error, not an Extension");
                    }

                    X509Extension x509Ext = new X509Extension(critical, value);
                    if (oid != null && x509Ext != null) {
                        map.put(oid, x509Ext);
                    }
                }
            }
        }

        return map;
    }

    /**
     * Builds a request for the key at the given device and index. The public key is exported for
     * the SIGN usage and wrapped as subject key info with an empty attribute set. The HSM then
     * signs the DER of the request info using sigAlg and signId. The algorithm OID written into
     * the request is chosen from sigAlg separately from the signing call.
     */
    public static String genCSR(X509Name dn, String devName, int index, String sigAlg, char[] authCode,
                                IHSM hsm, String signId) throws Exception {
        String sigOid = null;

        String alg = null;
        // Any sigAlg containing rsa in any case takes the RSA branch, where only SHA1withRSA and
        // SHA256withRSA are accepted; every other name takes the SM2 key and the fixed SM2
        // signature OID.
        if (sigAlg.toLowerCase().indexOf("rsa") > -1) {
            alg = "RSA";
            if (sigAlg.equalsIgnoreCase("SHA1withRSA")) {
                sigOid = PKCSObjectIdentifiers.sha1WithRSAEncryption.getId();
            } else if(sigAlg.equalsIgnoreCase("SHA256withRSA")){
                sigOid = PKCSObjectIdentifiers.sha256WithRSAEncryption.getId();
            }else {
                throw new Exception(sigAlg + " NOT support.");
            }
        } else {
            alg = "SM2";
            sigOid = "1.2.156.10197.1.501";
        }

        PublicKey pk = hsm.exportPublicKey(alg, "SIGN", devName, index, authCode);

        // The exported key's X.509 encoding is re-read as ASN.1 to get a SubjectPublicKeyInfo for
        // the request.
        SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo((ASN1Sequence)
                ((new ASN1InputStream(new ByteArrayInputStream(pk.getEncoded()))).readObject()));

        CertificationRequestInfo requestinfo = new CertificationRequestInfo(dn, spki, new DERSet());

        byte[] signature = hsm.sign(devName, index, authCode, requestinfo.getDEREncoded(), sigAlg, signId);
        DERBitString sign = new DERBitString(signature);

        CertificationRequest request = new CertificationRequest(requestinfo, new AlgorithmIdentifier(sigOid), sign);
        String base64 = Base64.encode(request.getDEREncoded());
        StringBuffer sb = new StringBuffer();
        // Line breaks follow the platform separator, so the produced text differs between systems.
        final String ST = System.getProperty("line.separator");
        sb.append(CERTIFICATE_REQ_BEGIN).append(ST);

        // Breaks the Base64 after every 64th character. Example: 130 characters give lines of 64,
        // 64 and 2. With exactly 128, the loop already ends with a separator, so the extra one
        // below leaves an empty line before the footer.
        int tempint = 0;
        for (int i = 0; i < base64.length(); i++) {
            sb.append(base64.charAt(i));
            tempint = (i + 1) % 64;
            if (tempint == 0) {
                sb.append(ST);
            }
        }
        sb.append(ST);
        sb.append(CERTIFICATE_REQ_END);

        return sb.toString();
    }

    /**
     * Chooses the key factory by the algorithm OID in the key info: one OID selects EC and the RSA
     * encryption OID selects RSA, both from the named provider. The key is rebuilt from the full
     * DER of the key info, and any other OID throws NoSuchAlgorithmException.
     */
    private static PublicKey genPublicKey(SubjectPublicKeyInfo spki) throws Exception {
        AlgorithmIdentifier aid = spki.getAlgorithmId();
        String oid = aid.getObjectId().getId();

        KeyFactory factory = null;
        X509EncodedKeySpec spec = new X509EncodedKeySpec(spki.getEncoded());

        if (oid.equalsIgnoreCase("1.2.840.10045.2.1")) {
            factory = KeyFactory.getInstance("EC", "INFOSEC");
        } else if (oid.equalsIgnoreCase(PKCSObjectIdentifiers.rsaEncryption.getId())) {
            factory = KeyFactory.getInstance("RSA", "INFOSEC");
        } else {
            throw new NoSuchAlgorithmException("Public Key getAlgorithmId not support (" + oid + ").");
        }

        return factory.generatePublic(spec);
    }

    /**
     * Null for objects built by parseMozillaCSR.
     */
    public CertificationRequest getCsr() {
        return csr;
    }

}
