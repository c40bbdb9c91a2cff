/*
 * Parses a response XML string into a Response object. parser builds a DOM with external entities
 * and external DTD loading off, requires source, header and body, and reads the header's type,
 * errornumber, tasktag and localtime. It then branches on the error number: zero fills the body
 * entry Properties and the optional items array, and any other value stores only the header's
 * errMsg. An optional signature block supplies the algorithm, the signature text and a certificate
 * decoded from Base64. Unlike the request side, no raw source text is kept, and a certificate
 * parse failure raises no exception.
 */
package cn.com.brivotia.netcert.parser;

import cn.com.brivotia.netcert.base.Response;
import cn.com.brivotia.netcert.exceptions.InvalidMessageException;
import cn.com.brivotia.netcert.exceptions.InvalidResponseException;
import cn.com.brivotia.netcert.util.StringUtil;
import cn.com.brivotia.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * 解析响应报文，填充相应的对象。
 */
public class ResponseParser {

    /**
     * 解析响应报文并填充响应对象。
     * 若在解析XML过程中如果出现错误或报文不合法，则会抛出InvalidResponseException或InvalidMessageException。
     *
     * @param xmlInfo  响应报文的XML
     * @param response 已实例化响应对象
     */
    public static void parser(String xmlInfo, Response response) throws
            InvalidResponseException, InvalidMessageException {
        // Null input is reported as an unparsable message, not as a structural error.
        if (xmlInfo == null) {
            throw new InvalidMessageException("The Parameter can not be null");
        }

        SAXBuilder builder = new SAXBuilder("org.apache.xerces.parsers.SAXParser");
        // 禁止加载外部实体和外部DTD
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // This keeps a DOCTYPE in the response from making the non-validating parser fetch an
        // external DTD.
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document doc = null;
        try {
            // The text is read as characters, so an encoding named in the XML declaration
            // does not change how it is read.
            doc =  builder.build(new StringReader(xmlInfo));
        } catch (Exception ex) {
            // Any builder failure is reported with the parser's message appended.
            throw new InvalidMessageException("The Response is invalid：" + ex.getMessage());
        }
        Element root = doc.getRootElement();
        // The root element's name is not checked; only its direct source child is required.
        Element eSource = root.getChild("source");
        if (eSource == null) {
            throw new InvalidResponseException("Not found Source tag");
        }

        Element eHeader = eSource.getChild("header");
        if (eHeader == null) {
            throw new InvalidResponseException("Not found Header tag");
        }

        Element eBody = eSource.getChild("body");
        if (eBody == null) {
            throw new InvalidResponseException("Not found Body tag");
        }

        // The signature sits beside source on the root and is read only after the header and body
        // have been handled.
        Element eSignature = root.getChild("signature");



        //解析header元素
        Element eType = eHeader.getChild("type");

        // type gets an explicit check, so a response without it fails before anything else is
        // stored.
        if (eType == null) {
            throw new InvalidResponseException("Not found type tag");
        }

        String strType = eType.getTextTrim();
        response.setType(strType);

        int errNo = 0;
        try {
            // A missing errornumber element (getTextTrim on the null child throws
            // NullPointerException) and unreadable text both map to the same exception. "160007"
            // gives 160007, while "9999999999" overflows int and also fails.
            errNo = Integer.parseInt(eHeader.getChild("errornumber").getTextTrim());
        } catch (NumberFormatException ex) {
            throw new InvalidResponseException("Response errornumber is invalid");
        } catch (NullPointerException ne) {
            throw new InvalidResponseException("Response errornumber is invalid");
        }

        response.setErrNo(errNo);

        response.setTaskTag(eHeader.getChild("tasktag").getTextTrim());
        response.setLocalTime(eHeader.getChild("localtime").getTextTrim());


        //解析body的数据
        if (errNo == 0) {
            Properties properties = new Properties();
            // Entries follow document order, and a repeated name keeps its last value.
            List listEntry = eBody.getChildren("entry");
            Iterator itEntry = listEntry.iterator();
            while (itEntry.hasNext()) {
                Element eEntry = (Element) itEntry.next();
                Attribute aEntryName = eEntry.getAttribute("name");
                Attribute aEntryValue = eEntry.getAttribute("value");
                if (aEntryName == null) {
                    throw new InvalidResponseException("Not found entry name tag");
                }
                if (aEntryValue == null) {
                    throw new InvalidResponseException("Not found entry value tag");
                }
                String strKey = aEntryName.getValue().trim();
                String strValue = aEntryValue.getValue().trim();
                strValue = StringUtil.decodeForXML(strValue);
                properties.put(strKey, strValue);
            }
            response.setData(properties);

            // items is optional. Each item child becomes its own Properties in document order, so
            // the nth item in the XML is element n of the array, and an item without entries gives
            // an empty Properties.
            Element listItems = eBody.getChild("items");

            if (listItems != null) {
                List listItem = listItems.getChildren("item");
                Iterator itItemEntrys = listItem.iterator();
                Vector vtProperties = new Vector();
                while (itItemEntrys.hasNext()) {
                    Properties proItem = new Properties();
                    Element eItemEntry = (Element) itItemEntrys.next();
                    List listItemEntry = eItemEntry.getChildren("entry");
                    Iterator itItemEntry = listItemEntry.iterator();
                    while (itItemEntry.hasNext()) {
                        Element eEntry = (Element) itItemEntry.next();
                        Attribute aEntryName = eEntry.getAttribute("name");
                        Attribute aEntryValue = eEntry.getAttribute("value");
                        if (aEntryName == null) {
                            throw new InvalidResponseException("Not found entry name tag");
                        }
                        if (aEntryValue == null) {
                            throw new InvalidResponseException("Not found entry value tag");
                        }
                        String strKey = aEntryName.getValue().trim();
                        String strValue = aEntryValue.getValue().trim();
                        strValue = StringUtil.decodeForXML(strValue);
                        proItem.put(strKey, strValue);
                    }
                    vtProperties.add(proItem);
                }
                // An items element with no item children still yields a zero-length array. Without
                // items, setPs is never called.
                Properties[] pros = new Properties[vtProperties.size()];

                vtProperties.toArray(pros);

                response.setPs(pros);
            }
        } else {

            // The error branch reads errMsg, with that exact casing, from the header rather than
            // from the body.
            response.setErrMsg(eHeader.getChild("errMsg").getTextTrim());
        }


        // Signature handling runs for both success and error responses.
        if (eSignature != null) {
            response.setAlgorithm(eSignature.getChild("algorithm").getTextTrim());
            Element eSignatureValue = eSignature.getChild("signaturevalue");
            if (eSignatureValue == null) {
                throw new InvalidResponseException("Not found value of signature tag");
            }
            response.setSignatureValue(eSignatureValue.getTextTrim());
            Element eX509certificate = eSignature.getChild("x509certificate");
            String x509Cert = eX509certificate.getTextTrim();
            X509Certificate cert = null;
            try {
                // Certificate errors are only printed: cert stays null, setX509Certificate
                // receives null, and parsing still completes.
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509", "INFOSEC");
                cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(Base64.decode(x509Cert)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            response.setX509Certificate(cert);
        }
    }

    /**
     * Parses a built-in sample whose errornumber is nonzero, so the error branch runs, then prints
     * the algorithm text read from its signature block.
     */
    public static void main(String[] args) throws Exception {
        String xmlInfo = "<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"yes\" ?><response><source><header><version>1.0</version><type>REVOKEKEYRESPONSE</type><localtime>1365409988750</localtime><errornumber>160007</errornumber><errMsg>删除用户失败</errMsg><tasktag>1675816494</tasktag></header><body></body></source><signature><algorithm>1.2.840.113549.1.1.5</algorithm><signaturevalue>KOSzOT4cfNo8QZZd5iKaWOQ67LPt81d4qkwxt539zTmEJ7bftnLyjWD5dgCpt4Fk1f7qGj0kzq1Ub0TnN7qxIvqjgcN/phaqvPnfOQuXWcqR3OfXnQWCDfVAeCOFggFcSyRl3gCkK1DCh7abq5BM2a/th20GlDYnvNwkzZA9GCE=</signaturevalue><x509certificate>MIIDMzCCAhugAwIBAgIFDWkybFIwDQYJKoZIhvcNAQEFBQAwOTELMAkGA1UEBhMCQ04xGDAWBgNVBAoMD+S6pOmAmui/kOi+k+mDqDEQMA4GA1UEAwwHTVRTX1JTQTAeFw0xMzAzMjUwMDQzMjhaFw0xNDAzMjUwMDQzMjhaMDUxCzAJBgNVBAYTAkNOMRgwFgYDVQQKDA/kuqTpgJrov5DovpPpg6gxDDAKBgNVBAMMA0tNQzCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEAkDLZHurA3rGZOUubuMf7xYlsl4U3oeOuzCTv5fgo0jg3hUYVvdE3Vw/Gqivu6VWczfokqD6hLkr98sVqC4OJsUc6bpvzXUBepFq5Gr1Gn/NxoEYurkN0irkyTKVnDeh8WBIJQoGrD+Lu2/yt2C5EDfxA1trjUDYljy0ls2YtbHUCAwEAAaOByTCBxjAfBgNVHSMEGDAWgBS1QUPxfR6WDok2+JmELEcmP4u2KzAJBgNVHRMEAjAAMFcGA1UdHwRQME4wTKBKoEikRjBEMQ0wCwYDVQQDDARjcmwwMQwwCgYDVQQLDANjcmwxGDAWBgNVBAoMD+S6pOmAmui/kOi+k+mDqDELMAkGA1UEBhMCQ04wCwYDVR0PBAQDAgbAMB0GA1UdDgQWBBSfioGvu13YuKInUURfZtBaABHgDTATBgNVHSUEDDAKBggrBgEFBQcDAzANBgkqhkiG9w0BAQUFAAOCAQEAqGo2HEBtGpu3FRV0H7o4Jaikg8wxwgM6qGa0AZhfjpTO/8wmRAb4BqPWSZeGB0lBab6CtJ92WwS5eZKTMjflwH62fWyFhY1zdV2IckZf8+2DdX04LtsZrZSgt0ZOCzbK1iSlJ22/NyBGX7SchkV5W8qhzFaS94PRV0eVfzP89pbrpDPx6qUZX5CZN3BD0Wl8kqNAG1f+2ye2hKHOKJeZ/pZn038Mwwph3vU7q7DuFCT5z+AZuSDZHLMEeknTYyIHiAsRJ/8WHx5w4OfJkyC0/uzI8WQDYYk0nn3hruB4/cc7DEc/ZXpp7msjhOwwBMOsJ9XoEqtz0lbacOwXO4d1AA==</x509certificate></signature></response>";

        Response res = new Response();
        parser(xmlInfo, res);
        System.out.println(res.getAlgorithm());
    }
}
