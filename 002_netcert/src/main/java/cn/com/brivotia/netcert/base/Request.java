/*
 * Models a signed XML request message: it either parses incoming XML or builds a new request from
 * header fields and a Properties body. toString renders the <source> (header and body),
 * <signature> and optional <crosscheck> sections. getSourceText pulls the <source> part back out
 * of that rendering, so signatures always cover exactly the serialised text. verifySignature and
 * verifySignCert check the message and its signer certificate through the HSM returned by
 * HSM.getInst, and getCrossChecker checks a second signature made over the first signature's
 * value.
 */
package cn.com.brivotia.netcert.base;

import cn.com.brivotia.netcert.exceptions.InvalidMessageException;
import cn.com.brivotia.netcert.exceptions.InvalidRequestException;
import cn.com.brivotia.netcert.framework.crypto.HSM;
import cn.com.brivotia.netcert.framework.crypto.IHSM;
import cn.com.brivotia.netcert.framework.crypto.SM2Id;
import cn.com.brivotia.netcert.parser.RequestParser;
import cn.com.brivotia.util.Base64;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class Request {
    /**
     * Body entries; each property becomes one <entry name value/> element in Properties
     * enumeration order, which callers should not rely on.
     */
    private java.util.Properties reqData = new java.util.Properties();

    private String id;

    private String type;

    private String version = "1.0";

    private String localtime = "";

    private String taskTag = "";

    private String ip = "";

    private String xmlInfo = null;

    /**
     * Default signature algorithm OID, written into <algorithm> and passed to the HSM as the
     * verification algorithm.
     */
    private String algorithm = "1.2.156.10197.1.501";

    private String signatureValue = null;

    private X509Certificate x509Certificate = null;

    private String crossCheckSign;

    private String crossCheckSignAlg;

    /**
     * Second-party certificate whose key must verify crossCheckSign before getCrossChecker will
     * return it.
     */
    private X509Certificate crossChecker;

    private String sourceText = null;

    private String channel = null;

    public Request() {
        // A fresh outgoing request is stamped with the current epoch milliseconds and a random
        // task tag.
        localtime = "" + System.currentTimeMillis();
        byte[] random = new byte[4];
        SecureRandom sr = new SecureRandom();
        sr.nextBytes(random);
        // Four random bytes read as a signed int, then made non-negative, give a tag from 0 to
        // 2147483648, e.g. bytes FF FF FF FE are -2, giving "2".
        taskTag = new BigInteger(random).abs().toString();
    }

    public Request(String xmlInfo) throws InvalidRequestException, InvalidMessageException {
        // The parser is handed this object to fill; the raw XML is kept afterwards because
        // verifySignature checks against the text as received, not a re-rendering.
        RequestParser.parser(xmlInfo, this);
        this.xmlInfo = xmlInfo;
    }

    public java.util.Properties getReqData() {
        return reqData;
    }

    public void setReqData(java.util.Properties reqData) {
        this.reqData = reqData;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String toString() {
        StringBuffer s = new StringBuffer();
        // Collects the header and body separately so the same text can both go inside <source> and
        // be cached as sourceText.
        StringBuffer srouce = new StringBuffer();
        s.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>");
        s.append("<request>");
        s.append("<source>");
        srouce.append("<header>");
        srouce.append("<version>");
        srouce.append(version);
        srouce.append("</version>");
        srouce.append("<type>");
        srouce.append(type);
        srouce.append("</type>");
        srouce.append("<localtime>");
        srouce.append(localtime);
        srouce.append("</localtime>");
        srouce.append("<tasktag>");
        srouce.append(taskTag);
        srouce.append("</tasktag>");
        srouce.append("<id>");
        srouce.append(id);
        srouce.append("</id>");
        srouce.append("</header>");
        srouce.append("<body>");
        if (reqData != null) {
            Enumeration en = reqData.propertyNames();
            while (en.hasMoreElements()) {
                String name = (String) en.nextElement();
                String value = reqData.getProperty(name);
                srouce.append("<entry name=\"");
                srouce.append(name);
                srouce.append("\" value=\"");
                // Only values are escaped for XML; property names are written as they are, so they
                // must already be XML-safe.
                srouce.append(cn.com.brivotia.netcert.util.StringUtil.escapeForXML(value));
                srouce.append("\"/>");
            }
        }
        srouce.append("</body>");
        // sourceText is filled only when it is still empty, so a value set earlier through
        // setSourceText is kept.
        if (sourceText == null || sourceText.trim().equals(""))
            sourceText = new StringBuilder("<source>").append(srouce.toString()).append("</source>")
                    .toString();
        s.append(srouce.toString());
        s.append("</source>");
        s.append("<signature>");
        s.append("<algorithm>");
        s.append(algorithm);
        s.append("</algorithm>");
        s.append("<signaturevalue>");
        // A request that has not been signed renders the text "null" here because signatureValue
        // starts null.
        s.append(signatureValue);
        s.append("</signaturevalue>");
        String sCert = "";
        if (x509Certificate != null) {
            try {
                // If encoding fails the certificate element is left empty rather than failing the
                // whole rendering.
                sCert = Base64.encode(x509Certificate.getEncoded());
            } catch (Exception e) {
            }
        }
        s.append("<x509certificate>");
        s.append(sCert);
        s.append("</x509certificate>");
        s.append("</signature>");
        try {
            // The crosscheck block is only written when both the checker certificate and its
            // signature are present; an encoding failure drops the rest of the block silently.
            if (crossChecker != null && crossCheckSign != null) {
                s.append("<crosscheck>").append("<signature alg='").append(crossCheckSignAlg)
                        .append("'>").append(crossCheckSign).append("</signature>")
                        .append("<cert>").append(Base64.encode(crossChecker.getEncoded()))
                        .append("</cert>").append("</crosscheck>");
            }
        } catch (Exception e1) {
        }
        s.append("</request>");
        String strText = s.toString();
        return strText;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    /**
     * setAlgorithm
     * 
     * @param algorithm String
     */
    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * setSignatureValue
     * 
     * @param signatureValue String
     */
    public void setSignatureValue(String signatureValue) {
        this.signatureValue = signatureValue;
    }

    /**
     * getSignatureValue
     * 
     * @return String
     */
    public String getSignatureValue() {
        return signatureValue;
    }

    /**
     * Falls back to "ANONYMOUS" for unsigned requests, whereas getCertSN returns null and
     * getUserSN returns zero for the same case.
     */
    public String getUserDN() {
        if (x509Certificate != null)
            return x509Certificate.getSubjectDN().toString();
        else
            return "ANONYMOUS";
    }

    public void setX509Certificate(X509Certificate x509Certificate) {
        this.x509Certificate = x509Certificate;
    }

    public X509Certificate getX509Certificate() {
        return x509Certificate;
    }

    public void setSourceText(String sourceText) {
        this.sourceText = sourceText;
    }

    public String getSourceText() {
        // Re-renders the message and extracts <source> from it, so the result reflects the current
        // fields; a parse failure yields an empty string.
        String xml = this.toString();
        try {
            return RequestParser.getSourceText(xml);
        } catch (InvalidRequestException e) {
            return "";
        }
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public BigInteger getUserSN() {
        if (x509Certificate != null)
            return x509Certificate.getSerialNumber();
        else
            return new BigInteger("0", 10);
    }

    /**
     * Returns the DER bytes of the signer certificate, or null when there is none or it cannot be
     * encoded.
     */
    public byte[] getCert() {
        byte[] bt = null;
        try {
            if (x509Certificate == null)
                return bt;
            else
                return x509Certificate.getEncoded();
        } catch (CertificateEncodingException e) {
            return bt;
        }
    }

    public String getLocalTime() {
        return localtime;
    }

    public String getVersion() {
        return version;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTaskTag() {
        return taskTag;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setTaskTag(String taskTag) {
        this.taskTag = taskTag;
    }

    public BigInteger getCertSN() {
        if (x509Certificate == null)
            return null;
        else
            return x509Certificate.getSerialNumber();
    }

    /**
     * 验证签名
     * 
     * @param sm2Id sm2Id
     * @return boolean
     * @throws Exception
     */
    public boolean verifySignature(String sm2Id) throws Exception {
        // Uses the XML kept by the parsing constructor, so the signed text is compared byte for
        // byte as it arrived, encoded as UTF-8 before verification.
        String xml = xmlInfo;
        String source = RequestParser.getSourceText(xml);
        byte[] signatrue = Base64.decode(getSignatureValue());
        IHSM hsm = HSM.getInst("");
        return hsm.verify(source.getBytes("UTF-8"), signatrue, x509Certificate.getPublicKey(),
                this.getAlgorithm(), sm2Id);
    }

    /**
     * verifySignCert
     * 
     * @param caCert X509Certificate
     * @return boolean
     */
    public boolean verifySignCert(X509Certificate caCert) throws Exception {
        // Only a missing certificate throws; any failure during the check itself is printed and
        // reported as false.
        if (this.x509Certificate == null)
            throw new Exception("not found signature cert");
        try {
            IHSM hsm = HSM.getInst("");
            // Checks the certificate's to-be-signed part against its own signature using the CA
            // key and the certificate's signature algorithm OID.
            byte[] tbsCertificate = x509Certificate.getTBSCertificate();
            byte[] signature = x509Certificate.getSignature();
            PublicKey publicKey = caCert.getPublicKey();
            String sigAlgOID = x509Certificate.getSigAlgOID();
            return hsm.verify(tbsCertificate, signature, publicKey, sigAlgOID,
                    SM2Id.getVerifyId("CERT"));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void setLocalTime(String localtime) {
        this.localtime = localtime;
    }

    public void setCrossCheckSign(String crossCheckSign) {
        this.crossCheckSign = crossCheckSign;
    }

    public void setCrossChecker(X509Certificate crossChecker) {
        this.crossChecker = crossChecker;
    }

    /**
     * Returns the checker certificate only when all three cross-check fields are non-empty and its
     * signature verifies; otherwise null.
     */
    public X509Certificate getCrossChecker() {
        if (crossChecker == null || crossCheckSign == null || crossCheckSign.length() == 0
                || crossCheckSignAlg == null || crossCheckSignAlg.length() == 0)
            return null;

        try {
            IHSM hsm = HSM.getInst("");
            byte[] signature = Base64.decode(crossCheckSign);
            PublicKey publicKey = crossChecker.getPublicKey();
            // The cross-check signature covers the Base64 text of the main signature, converted
            // with the platform default charset rather than UTF-8.
            boolean rv = hsm.verify(this.signatureValue.getBytes(), signature, publicKey,
                    crossCheckSignAlg, SM2Id.getVerifyId(""));
            if (rv)
                return crossChecker;
            else
                return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setCrossCheckSignAlg(String crossCheckSignAlg) {
        this.crossCheckSignAlg = crossCheckSignAlg;
    }
}
