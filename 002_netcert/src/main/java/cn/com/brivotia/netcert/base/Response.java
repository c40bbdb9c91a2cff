/*
 * Models a signed XML response that either answers a Request or is parsed from received XML.
 * toString renders a <source> section (header with error number and message, then body entries and
 * repeated items) followed by a <signature> section. sign extracts the <source> text from that
 * rendering, signs it through an HSM and stores the algorithm, Base64 signature and certificate,
 * which appear only in the unsigned <signature> part. verifySignature checks the text held in
 * xmlInfo, so it applies to parsed responses.
 */
package cn.com.brivotia.netcert.base;

import cn.com.brivotia.netcert.exceptions.InvalidMessageException;
import cn.com.brivotia.netcert.exceptions.InvalidRequestException;
import cn.com.brivotia.netcert.exceptions.InvalidResponseException;
import cn.com.brivotia.netcert.framework.crypto.HSM;
import cn.com.brivotia.netcert.framework.crypto.IHSM;
import cn.com.brivotia.netcert.framework.crypto.SM2Id;
import cn.com.brivotia.netcert.parser.RequestParser;
import cn.com.brivotia.netcert.parser.ResponseParser;
import cn.com.brivotia.util.Base64;

import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;
import java.util.Properties;

public class Response {
    private String version = "1.0";

    private Request req;

    private String type = "";

    private String xmlInfo = "";

    private String localTime = "";

    /**
     * Single set of name/value entries written directly under <body>.
     */
    private java.util.Properties data;

    /**
     * Repeated records, each rendered as one <item> inside <items> after the plain entries.
     */
    private java.util.Properties[] ps;

    private String taskTag = "";

    private String algorithm = "1.2.156.10197.1.501";

    private String signatureValue = "";

    private X509Certificate x509Certificate = null;

    /**
     * Non-zero error numbers suppress all body data in toString, leaving only the header to
     * describe the failure.
     */
    protected int errNo = 0;

    protected String errMsg = "OK";

    public Response(Request req) {
        this.req = req;
        // The response type is the request type plus "RESPONSE", e.g. "REQUESTCERT" becomes
        // "REQUESTCERTRESPONSE"; a null request type gives "nullRESPONSE" via String.valueOf.
        this.type = new StringBuilder(String.valueOf(req.getType())).append("RESPONSE").toString();
        // The request's task tag is echoed so the caller can pair the answer with its request.
        this.taskTag = req.getTaskTag();
        this.localTime = "" + System.currentTimeMillis();
    }

    public Response() {
        this.localTime = "" + System.currentTimeMillis();
    }

    public Response(String xmlInfo) throws InvalidResponseException, InvalidMessageException {

        this.xmlInfo = xmlInfo;
        // In this constructor req has not been assigned yet, so type starts as an empty string
        // until the parser fills the object.
        if (req != null)
            this.type = new StringBuilder(String.valueOf(req.getType())).append("RESPONSE")
                    .toString();
        else
            this.type = "";
        ResponseParser.parser(xmlInfo, this);
    }

    public void setItemData(java.util.Properties[] p) {
        this.ps = p;
    }

    public void setData(java.util.Properties p) {
        this.data = p;
    }

    public java.util.Properties getData() {
        return this.data;
    }

    public String toString() {
        StringBuffer s = new StringBuffer(4000);
        s.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>");
        s.append("<response>");
        s.append("<source>");
        s.append("<header>");
        s.append(new StringBuilder("<version>").append(version).append("</version>").toString());
        s.append(new StringBuilder("<type>").append(type).append("</type>").toString());
        s.append("<localtime>").append(localTime).append("</localtime>");
        s.append("<errornumber>");
        s.append(String.valueOf(errNo));
        s.append("</errornumber>");
        s.append("<errMsg>");
        // The error message is inserted without XML escaping, so it must not contain markup
        // characters.
        s.append(getErrMsg());
        s.append("</errMsg>");
        s.append("<tasktag>");
        s.append(taskTag);
        s.append("</tasktag>");
        s.append("</header>");
        s.append("<body>");
        // only repsonse item data with no error
        if (data != null && errNo == 0) {
            Enumeration en = data.propertyNames();
            while (en.hasMoreElements()) {
                String name = (String) en.nextElement();
                String value = data.getProperty(name);
                s.append("<entry name=\"");
                s.append(name);
                s.append("\" value=\"");
                s.append(cn.com.brivotia.netcert.util.StringUtil.escapeForXML(value));
                s.append("\"/>");
            }
        }

        // only response item data with no error
        if (ps != null && errNo == 0) {
            s.append("<items>");
            for (int i = 0; i < ps.length; i++) {
                s.append("<item>");
                // Each item must be a non-null Properties object; a null element would throw when
                // its names are enumerated.
                Properties proItem = ps[i];
                Enumeration en = proItem.propertyNames();
                while (en.hasMoreElements()) {
                    String name = (String) en.nextElement();
                    String value = proItem.getProperty(name);
                    s.append("<entry name=\"");
                    s.append(name);
                    s.append("\" value=\"");
                    s.append(cn.com.brivotia.netcert.util.StringUtil.escapeForXML(value));
                    s.append("\"/>");
                }
                s.append("</item>");
            }
            s.append("</items>");
        }

        s.append("</body>");
        s.append("</source>");

        s.append("<signature>");
        s.append("<algorithm>");
        s.append(algorithm);
        s.append("</algorithm>");
        s.append("<signaturevalue>");
        // Defaults to an empty string, so an unsigned response renders an empty <signaturevalue>
        // element.
        s.append(signatureValue);
        s.append("</signaturevalue>");
        String sCert = "";
        if (x509Certificate != null) {
            try {
                sCert = Base64.encode(x509Certificate.getEncoded());
            } catch (Exception e) {
            }
        }
        s.append("<x509certificate>");
        s.append(sCert);
        s.append("</x509certificate>");
        s.append("</signature>");
        s.append("</response>");
        return s.toString();
    }

    public int getErrNo() {
        return errNo;
    }

    public void setErrNo(int errNo) {
        this.errNo = errNo;
    }

    public String getLocalTime() {
        return this.localTime;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getXmlInfo() {
        return xmlInfo;
    }

    public void setXmlInfo(String xmlInfo) {
        this.xmlInfo = xmlInfo;
    }

    public java.util.Properties[] getPs() {
        return ps;
    }

    public void setPs(java.util.Properties[] ps) {
        this.ps = ps;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getSignatureValue() {
        return signatureValue;
    }

    public void setSignatureValue(String signatureValue) {
        this.signatureValue = signatureValue;
    }

    public X509Certificate getX509Certificate() {
        return x509Certificate;
    }

    /**
     * setX509Certificate
     * 
     * @param x509Certificate X509Certificate
     */
    public void setX509Certificate(X509Certificate x509Certificate) {
        this.x509Certificate = x509Certificate;
    }

    /**
     * setLocalTime
     * 
     * @param localTime String
     */
    public void setLocalTime(String localTime) {
        this.localTime = localTime;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getTaskTag() {
        return taskTag;
    }

    public void setTaskTag(String taskTag) {
        this.taskTag = taskTag;
    }

    /**
     * Returns the signer serial number in decimal, or an empty string when the response carries no
     * certificate.
     */
    public String getCertSN() {
        if (x509Certificate == null)
            return "";
        else
            return x509Certificate.getSerialNumber().toString();
    }

    public String getSignSource() throws InvalidRequestException {
        String xml = this.toString();
        // Gives the exact text that sign would sign for the current field values.
        String source = RequestParser.getSourceText(xml);
        return source;
    }

    /**
     * sign
     * 
     * @param hsmName String
     * @param priKeyIdx String
     * @param keyPass char[]
     * @param signCert X509Certificate
     * @param signAlgOid String
     */
    public void sign(String hsmName, String priKeyIdx, char[] keyPass, X509Certificate signCert,
            String signAlgOid) throws Exception {
        // Only <source> is signed, so any later change to header or body fields invalidates the
        // signature while updating algorithm, signature value or certificate does not.
        String xml = this.toString();
        String source = RequestParser.getSourceText(xml);
        int keySize = 0;
        // EC keys are treated as 256-bit; every other key is cast to RSA, e.g. a 2048-bit modulus
        // gives keySize 2048, and a key of another type throws ClassCastException.
        if (signCert.getPublicKey().getAlgorithm().equalsIgnoreCase("EC"))
            keySize = 256;
        else {
            RSAPublicKey pk = (RSAPublicKey) signCert.getPublicKey();
            keySize = pk.getModulus().bitLength();
        }
        IHSM hsm = HSM.getInst(hsmName);
        // The HSM signs the UTF-8 bytes of the source using the private key at priKeyIdx, unlocked
        // by keyPass, with the SM2 signing ID for "CA".
        byte[] signature = hsm.sign(priKeyIdx, keySize, keyPass, source.getBytes("UTF-8"),
                signAlgOid, SM2Id.getSignId("CA"));
        // These are set only after signing succeeds, so a failed sign leaves the previous
        // signature fields untouched.
        algorithm = signAlgOid;
        signatureValue = Base64.encode(signature);
        x509Certificate = signCert;
    }

    /**
     * 验证签名
     * 
     * @param sm2Id sm2Id
     * @return boolean
     */
    public boolean verifySignature(String sm2Id) throws Exception {
        // Verifies the received text rather than a re-rendering, which keeps whitespace and entry
        // order exactly as signed by the sender.
        String xml = xmlInfo;
        String source = RequestParser.getSourceText(xml);
        byte[] signatrue = Base64.decode(getSignatureValue());
        // Missing source, signature, certificate or algorithm yields false instead of an HSM call.
        if (source == null || signatrue == null || signatrue.length == 0 || x509Certificate == null
                || getAlgorithm() == null)
            return false;
        IHSM hsm = HSM.getInst("");
        return hsm.verify(source.getBytes("UTF-8"), signatrue, x509Certificate.getPublicKey(),
                this.getAlgorithm(), sm2Id);
    }

    public static void main(String[] args) {
        // Prints a sample error-free response whose body holds four entries followed by three
        // identical items that reuse the same Properties object.
        Response res = new Response();
        res.setType("REQUESTCERT");
        Properties pro = new Properties();
        pro.setProperty("DATA1", "DATA1");
        pro.setProperty("DATA2", "DATA2");
        pro.setProperty("DATA3", "DATA3");
        pro.setProperty("DATA4", "DATA4");
        res.setData(pro);
        Properties[] pros = new Properties[3];
        pros[0] = pro;
        pros[1] = pro;
        pros[2] = pro;
        res.setPs(pros);
        System.out.println(res.toString());
    }
}
