/*
 * Serializes a Request into the XML wire form with dom4j. buildXMLString produces either the sign
 * source, a source element holding the headers and body with the XML declaration line removed, or
 * a request element holding only the signature fields. getByteRequest splices the source text in
 * front of the signature element to give request, source and signature in that order.
 * getByteSignSource yields the bytes to sign, and passing those same bytes back into
 * getByteRequest embeds them unchanged.
 */
package cn.com.brivotia.netcert.framework.protocol.impl.xml;

import cn.com.brivotia.netcert.framework.Request;
import cn.com.brivotia.netcert.framework.log.FileLogger;
import cn.com.brivotia.netcert.framework.protocol.ProtocolException;
import cn.com.brivotia.util.Base64;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Enumeration;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

class RequestBuilder {
	private FileLogger log = FileLogger.getLogger(RequestBuilder.class);
	
	public byte[] getByteSignSource(Request request) {
		try {
			return buildXMLString(request, "source").getBytes("utf-8");
		} catch (Exception e) {
			log.errlog("Get signSource from request error", e);
		}
		// On failure the sign source is an empty array, whereas getByteRequest returns null.
		return new byte[0];
	}
	
	public byte[] getByteRequest(Request request, byte[] signSource) {
		byte[] toBytes = null;
		try {
			String requestString = buildXMLString(request, "request");
			String signSourceString;
			// Without caller bytes the source is rebuilt from the request; with them, the exact
			// signed text is embedded.
			if (signSource == null) {
				signSourceString = buildXMLString(request, "source");
			} else {
				signSourceString = new String(signSource, "utf-8");
			}
			// The signature element is the root's first child, so the source lands just after the
			// opening request tag, e.g. <request><source>...</source><signature>.
			int idx = requestString.indexOf("<signature>");
			String xmlString = requestString.substring(0, idx) + signSourceString + requestString.substring(idx);
			
			log.debugLog("encode request :"  + xmlString);
			toBytes = xmlString.getBytes("utf-8");
		} catch (Exception e) {
			log.errlog("Get encodeRequest from request error", e);
		}
		return toBytes;
	}

	@SuppressWarnings("unchecked")
	private String buildXMLString(Request request, String tag)throws ProtocolException {
		Document doc = DocumentFactory.getInstance().createDocument("UTF-8");
		Element rootElm = doc.addElement(tag);
		Element header, body, sign, item;
		String _value,certData;
		boolean signSourceFlag = false;
		// The request form carries only the signature fields; a missing algorithm, signature or
		// certificate is written as empty text.
		if (tag.equals("request")) {// 编码Request
			sign = rootElm.addElement("signature");
			header = sign.addElement("ALGORITHM");
			String alg = request.getSignAlg();
			if (alg == null) {
				header.addText("");
			} else {
				header.addText(alg);
			}
			byte[] buf = request.getSignature();
			header = sign.addElement("SIGNATUREVALUE");
			if (buf == null) {
				header.addText("");
			} else {
				try {
					certData = Base64.encode(buf);
				} catch (IOException e) {
					log.errlog("Signaturevalue encode with base64 error", e);
					throw new ProtocolException(e);
				}
				header.addText(certData);
			}
			header = sign.addElement("X509CERTIFICATE");
			Certificate cert = request.getSignCert();
			if (cert == null) {
				header.addText("");
			} else {
				try {
					certData = Base64.encode(cert.getEncoded());
				} catch (CertificateEncodingException e) {
					log.errlog("Certificate encode with base64 error!", e);
					throw new ProtocolException(e);
				} catch (IOException e) {
					log.errlog("Certificate encode with base64 error!", e);
					throw new ProtocolException(e);
				}
				header.addText(certData);
			}
		} else {
			signSourceFlag = true;
			header = rootElm.addElement("header");
			Enumeration<String> en = request.getHeaders();
			while (en.hasMoreElements()) {
				// Each header key becomes an element name, with its value as the element's text.
				String key = en.nextElement();
				_value = request.getHeader(key);
				header.addElement(key).addText(_value);
			}
			Properties p = request.getReqData();
			// With no request data the body element is left out entirely.
			if (!p.isEmpty()) {
				body = rootElm.addElement("body");
				en = (Enumeration<String>) p.propertyNames();
				while (en.hasMoreElements()) {
					item = body.addElement("entry");
					String name = en.nextElement();
					item.addAttribute("name", name);
					// CDATA keeps markup characters in values from being parsed as XML.
					item.addCDATA(p.getProperty(name));
				}
			}
		}
		String xmlstr = doc.asXML();
		if (signSourceFlag) {//取出对签名原文的编码
			// The first line is the XML declaration; if no newline were found, -1 + 1 = 0 would
			// keep the whole string.
			int l = xmlstr.indexOf("\n");
			String rst = xmlstr.substring(l + 1);
			log.debugLog("signsource :"  + rst);
			return rst;
		} else {
			return xmlstr;
		}		
	}

}
