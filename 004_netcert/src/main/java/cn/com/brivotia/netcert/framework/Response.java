/*
 * Holds a reply: headers, an array of item records, a separate property set p, and the signature
 * fields. Encoding and sign source come from the protocol, which one constructor takes from the
 * request and setProtocol can set later.
 */
package cn.com.brivotia.netcert.framework;

import cn.com.brivotia.netcert.framework.protocol.IProtocol;

import java.security.cert.Certificate;
import java.util.Properties;

public class Response {
    private IProtocol protocol;
    private Request req;
    private Properties header;
    private Properties[] ps;
    private Properties p;
    private byte[] signature;
    private Certificate cer;
    private String signAlg;

    public Response(Request req) {
        super();
        // Starts with no items, so getSingleData returns "" until setItemData is called.
        this.ps = new Properties[0];
        this.header = new Properties();
        this.p = new Properties();
        this.req = req;
        protocol = req.getProtocol();
    }

    /**
     * Leaves protocol null, so setProtocol must come before getEncoded or getSignSource.
     */
    public Response() {
        super();
        this.header = new Properties();
        this.p = new Properties();
        this.ps = new Properties[0];
    }

    public void setHeader(String key, String value) {
        header.setProperty(key, value);
    }

    public String getHeader(String key) {
        // Unlike Request.getHeader, the value is returned untrimmed, with "" for a missing key.
        return header.getProperty(key, "");
    }

    public void setItemData(Properties[] ps) {
        this.ps = ps;
    }

    public String getSingleData(String key) {
        // Reads only the first item. A null or empty array gives "", as does a key missing from
        // item 0.
        if (ps != null && ps.length > 0) {
            return ps[0].getProperty(key, "");
        }

        return "";
    }

    public Properties[] getItemData() {
        return this.ps;
    }

    public byte[] getEncoded() {
        return protocol.getEncodedResponse(this);
    }

    public byte[] getSignSource() {
        return protocol.getResponseSignSource(this);
    }

    public void setProtocol(IProtocol protocol) {
        this.protocol = protocol;
    }

    public byte[] getSignature() {
        return signature;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public void setSignCert(Certificate cer) {
        this.cer = cer;
    }

    public Certificate getSignCert() {
        return cer;
    }

    public String getSignAlg() {
        return signAlg;
    }

    public void setSignAlg(String signAlg) {
        this.signAlg = signAlg;
    }

    public Properties getP() {
        return p;
    }

    public void setP(Properties p) {
        this.p = p;
    }
}
