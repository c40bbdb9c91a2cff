/*
 * Parses a request XML string into a Request object and checks its structure along the way. parser
 * builds a DOM with external entities and external DTD loading turned off, and requires root, then
 * source, then header and body. It copies the header texts and collects each body entry's
 * name/value attributes into Properties. When present, it also reads the signature and crosscheck
 * blocks and turns their Base64 certificate text into X509Certificate objects. getSourceText
 * separately cuts the raw text between the source tags out of the original string, using
 * indexOutsideComments to skip matches inside XML comments, so the exact source text is kept next
 * to the parsed fields.
 */
package cn.com.brivotia.netcert.parser;

import cn.com.brivotia.netcert.base.Request;
import cn.com.brivotia.netcert.exceptions.InvalidMessageException;
import cn.com.brivotia.netcert.exceptions.InvalidRequestException;
import cn.com.brivotia.netcert.util.StringUtil;
import cn.com.brivotia.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * 从请求的XML提取请求包信息
 */
public class RequestParser {

    /**
     * 解析请求报文并填充请求对象。XML无法解析时抛出InvalidMessageException异常，报文未按照约定的结构给出时抛出InvalidRequestException异常。
     *
     * @param xmlInfo 请求报文的XML
     * @param request Request对象
     */
    public static void parser(String xmlInfo, Request request) throws
            InvalidRequestException, InvalidMessageException {
        // Null is rejected before any parsing, with the same exception type that unparsable XML
        // gets.
        if (xmlInfo == null) {
            throw new InvalidMessageException("The Parameter can not be null");
        }

        // The Xerces SAX parser is named explicitly, and the load-external-dtd key set below is a
        // Xerces feature.
        SAXBuilder builder = new SAXBuilder("org.apache.xerces.parsers.SAXParser");
        // 禁止加载外部实体和外部DTD
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // Without this, even a non-validating parse would fetch a DTD named in a DOCTYPE.
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document doc = null;
        try {
            // The text is read as characters, so an encoding named in the XML declaration
            // does not change how it is decoded.
            doc = builder.build(new StringReader(xmlInfo));
        } catch (Exception ex) {
            // Every parse failure, whatever its type, becomes InvalidMessageException carrying the
            // parser's own message.
            throw new InvalidMessageException("The Request is invalid：" + ex.getMessage());
        }
        Element root = doc.getRootElement();
        // Only a direct child of the root named source counts, and the root's own name is never
        // checked.
        Element eSource = root.getChild("source");
        if (eSource == null) {
            throw new InvalidRequestException("Not found Source tag");
        }

        //get the source element's XML
        String strSource = null;
        try {
            // The source text comes from the raw string, not the DOM, so whitespace and entity
            // spelling stay as sent. A start tag written with attributes, such as <source a="1">,
            // passes the DOM check but makes getSourceText throw.
            strSource = getSourceText(xmlInfo);
            request.setSourceText(strSource);  //设置请求的源文本
        } catch (InvalidRequestException he) {
            // The catch only rethrows, so a failed cut stops parsing before any header field is
            // set.
            throw he;
        }

        Element eHeader = eSource.getChild("header");
        if (eHeader == null) {
            throw new InvalidRequestException("Not found Header tag");
        }

        Element eBody = eSource.getChild("body");
        if (eBody == null) {
            throw new InvalidRequestException("Not found Body tag");
        }

        // The signature is optional and is looked up on the root, beside source rather than inside
        // it.
        Element eSignature = root.getChild("signature");

        //解析header元素
        request.setType(eHeader.getChild("type").getTextTrim());
        request.setVersion(eHeader.getChild("version").getTextTrim());
        request.setLocalTime(eHeader.getChild("localtime").getTextTrim());
        request.setId(eHeader.getChild("id").getTextTrim());
        request.setTaskTag(eHeader.getChild("tasktag").getTextTrim());


        //解析body的数据
        Properties properties = new Properties();
        // Entries are read in document order, and a repeated name keeps the last value because
        // Properties.put overwrites the earlier one.
        List listEntry = eBody.getChildren("entry");
        Iterator itEntry = listEntry.iterator();
        while (itEntry.hasNext()) {
            Element eEntry = (Element) itEntry.next();
            Attribute aEntryName = eEntry.getAttribute("name");
            Attribute aEntryValue = eEntry.getAttribute("value");
            if (aEntryName == null) {
                throw new InvalidRequestException("Not found entry name tag");
            }
            if (aEntryValue == null) {
                throw new InvalidRequestException("Not found entry value tag");
            }
            String strKey = aEntryName.getValue().trim();
            String strValue = aEntryValue.getValue().trim();
            // The value is trimmed before StringUtil.decodeForXML, while the name is trimmed but
            // never decoded.
            strValue = StringUtil.decodeForXML(strValue);
            properties.put(strKey, strValue);
        }
        request.setReqData(properties);


        // The algorithm and signaturevalue texts are stored as given, and signaturevalue gets a
        // presence check with its own message.
        if (eSignature != null) { // 处理数字签名信息
            request.setAlgorithm(eSignature.getChild("algorithm").getTextTrim());
            Element eSignatureValue = eSignature.getChild("signaturevalue");
            if (eSignatureValue == null) {
                throw new InvalidRequestException("Not found value of signature tag");
            }
            request.setSignatureValue(eSignatureValue.getTextTrim());
            Element eX509certificate = eSignature.getChild("x509certificate");
            String x509Cert = eX509certificate.getTextTrim();
            X509Certificate cert = null;
            try {
                // The certificate text is Base64-decoded and parsed by the X.509 factory of a
                // named provider. Any failure, including an unknown provider, becomes
                // InvalidRequestException.
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509", "INFOSEC");
                cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(Base64.decode(x509Cert)));
            } catch (Exception e) {
                throw new InvalidRequestException("Parse sign cert Error: " + e.getMessage());
            }
            request.setX509Certificate(cert);
        }



        // The crosscheck block is optional, and its two children are handled independently, so a
        // request may carry the cross signature without the cert, or the reverse.
        Element eCrossCheck = root.getChild("crosscheck");

        if (eCrossCheck != null) { // 处理交叉验证节点
            Element eCrossSign = eCrossCheck.getChild("signature");
            if (eCrossSign != null) {
                request.setCrossCheckSign(eCrossSign.getTextTrim());
                // getAttributeValue gives null when alg is absent, so the stored algorithm can be
                // null while the signature text is set.
                request.setCrossCheckSignAlg(eCrossSign.getAttributeValue("alg"));
            }
            Element eCrossCert = eCrossCheck.getChild("cert");
            if (eCrossCert != null) {
                try {
                    CertificateFactory certFactory = CertificateFactory.getInstance("X.509", "INFOSEC");
                    // This uses the same decoding as the signature certificate, but its failure
                    // message names the crosscheck certificate.
                    request.setCrossChecker((X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(Base64.decode(eCrossCert.getTextTrim()))));
                } catch (Exception e) {
                    throw new InvalidRequestException("Parse CrossCheck sign cert Error: " + e.getMessage());
                }
            }
        }
    }

    /**
     * 取出XML中source内的信息
     *
     * @param xmlInfo XML信息
     * @return source内字符串
     */
    public static String getSourceText(String xmlInfo) throws InvalidRequestException {
        // Trace: for "<r><!--<source>--><source>a</source></r>", the first start tag lies inside a
        // comment, so istart lands on the second one and the result is "a".
        String strSource = null;
        String startParm = "<source>";
        String endParm = "</source>";
        // Uses the first start tag outside comments and the first end tag after it outside
        // comments, so for "<a><source>x</source>" it returns "x"; a nested tag shifts the cut.
        int istart = indexOutsideComments(xmlInfo, startParm, 0);
        // The end search starts at the start tag, and Math.max keeps the offset valid when no
        // start tag was found. That case is then reported by the first check below.
        int iend = indexOutsideComments(xmlInfo, endParm, Math.max(istart, 0));
        if (istart < 0) {
            throw new InvalidRequestException("Source tag start at " + istart);
        }
        if (iend < 0) {
            throw new InvalidRequestException("Source tag end at " + iend);
        }
        if (istart > iend) {
            throw new InvalidRequestException("Source tag is invalid");
        }

        // The cut begins after the 8 characters of "<source>", so for istart 3 the text starts at
        // index 11 and runs up to the end tag.
        strSource = xmlInfo.substring(istart + startParm.length(), iend);
        return strSource;
    }

    /**
     * Walks the comments that open before the current match. If a comment's end passes the match,
     * the match was inside it and the search resumes after the comment; otherwise only the next
     * comment is looked up. An unclosed comment before the match yields -1. Comments opening at or
     * after the match are ignored.
     */
    private static int indexOutsideComments(String xml, String token, int from) {
        int i = xml.indexOf(token, from);
        int c = xml.indexOf("<!--", from);
        while (i >= 0 && c >= 0 && c < i) {
            // Searching from c + 4 skips the opener itself, so "<!-->" is not read as an already
            // closed comment.
            int ce = xml.indexOf("-->", c + 4);
            if (ce < 0) {
                return -1;
            }
            // ce + 3 is the first index after the comment. A match before that point is inside the
            // comment and must be searched for again.
            if (ce + 3 > i) {
                i = xml.indexOf(token, ce + 3);
            }
            c = xml.indexOf("<!--", ce + 3);
        }
        return i;
    }

    private static boolean verifiedMAC(Request request, String xmlInfo) {
        boolean verified = true;
        return verified;
    }

    /**
     * Parses a built-in sample request and discards the filled Request; any exception propagates
     * out of main.
     */
    public static void main(String[] args) throws Exception {
        String s = "<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"yes\" ?><request><source><header><version>1.0</version><type>LOGIN</type><localtime>1911184312</localtime><tasktag></tasktag><id>superAdm</id></header><body></body></source><signature><algorithm>1.2.156.197.1.501</algorithm><signaturevalue>MTIzNDU2NzgxMjM0NTY3ODEyMzQ1Njc4MTIzNDU2Nzg=</signaturevalue><x509certificate></x509certificate></signature></request>";
        parser(s, new Request());
    }
}
