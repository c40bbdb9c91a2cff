/*
 * Serializes a Response to UTF-8 XML bytes with dom4j, either as the full response document or as
 * the sign source alone. For the response form, an empty source element is added first, then the
 * signature fields, and rootElm is switched to source so the shared code below writes the header
 * and body into it. For the source form the root is source itself and the XML declaration line is
 * cut off. Both public methods return null if building fails.
 */
package cn.com.brivotia.netcert.framework.protocol.impl.xml;

import cn.com.brivotia.netcert.framework.Response;
import cn.com.brivotia.netcert.framework.log.FileLogger;
import cn.com.brivotia.netcert.framework.protocol.ProtocolException;
import cn.com.brivotia.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Enumeration;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

class ResponseBuilder {
	private FileLogger log = FileLogger.getLogger(ResponseBuilder.class);

	public byte[] getByteSignSource(Response response) {
		byte[] toBytes = null;
		try {
			toBytes = buildXMLString(response, "source");
		} catch (ProtocolException e) {
			log.errlog("Get signSource from response error", e);
		}
		return toBytes;
	}
	
	public byte[] getByteResponse(Response response) {
		byte[] toBytes = null;
		try {
			toBytes = buildXMLString(response, "response");
		} catch (ProtocolException e) {
			log.errlog("Get encodeResponse from response error", e);
		}
		return toBytes;
	}

	@SuppressWarnings("unchecked")
	private byte[] buildXMLString(Response response, String tag) throws ProtocolException {
		Document doc = DocumentFactory.getInstance().createDocument("UTF-8");
		Element rootElm = doc.addElement(tag);
		Element header, body, sign, item;
		String _value = null, certData;
		byte[] toBytes = null;
		if (tag.equals("response")) {
			// Added before signature so that it comes first in the output, even though its
			// contents are written later.
			Element root_ = rootElm.addElement("source");
			sign = rootElm.addElement("signature");
			header = sign.addElement("ALGORITHM");
			_value = response.getSignAlg();			
			if (_value == null) {
				header.addText("");
			} else {
				header.addText(_value);
			}
			header = sign.addElement("SIGNATUREVALUE");
			byte[] buf = response.getSignature();
			// A null signature or certificate is written as empty text, which the parser reads
			// back as an empty array or as no certificate.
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
			Certificate cert = response.getSignCert();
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
			// From here on, the header and body go inside source, not beside signature.
			rootElm = root_;
		}
		header = rootElm.addElement("header");
		// The six fixed headers are always written, in this order.
		header.addElement("VERSION").addText(response.getHeader("VERSION"));
		header.addElement("TYPE").addText(response.getHeader("TYPE"));
		header.addElement("LOCALTIME").addText(response.getHeader("LOCALTIME"));
		header.addElement("ERRORNUM").addText(response.getHeader("ERRORNUM"));
		header.addElement("ERRORMSG").addText(response.getHeader("ERRORMSG"));
		header.addElement("TASKTAG").addText(response.getHeader("TASKTAG"));
		Enumeration<String> en;
		Properties p = response.getP();
		Properties[] lst = response.getItemData();
		// Body is written when either plain properties or item rows exist; e.g. no properties and
		// two item rows still give a body holding just an items element with two item children.
		if (!p.isEmpty() || lst.length != 0) {
			body = rootElm.addElement("body");
			en = (Enumeration<String>) p.propertyNames();
			while (en.hasMoreElements()) {
				item = body.addElement("entry");
				String name = en.nextElement();
				item.addAttribute("name", name);
				item.addCDATA(p.getProperty(name));
			}
			if (lst.length != 0) {
				// Each Properties in the item array becomes one item element holding its entries.
				Element rootE = body.addElement("items");
				lst = response.getItemData();
				for (int i = 0; i < lst.length; i++) {
					item = rootE.addElement("item");
					en = (Enumeration<String>) lst[i].propertyNames();
					while (en.hasMoreElements()) {
						Element _entry = item.addElement("entry");
						String name = en.nextElement();
						_entry.addAttribute("name", name);
						_entry.addCDATA(lst[i].getProperty(name));
					}
				}
			}
		}
		String xmlstr = doc.asXML();
		if (tag.equalsIgnoreCase("source")) {
			// Drops the first line, the XML declaration, and keeps the whole root element after it,
			// line breaks in values included.
			xmlstr = xmlstr.substring(xmlstr.indexOf("\n") + 1);
		}
		// The log names the form that was built, then prints the XML itself.
		if(tag.equals("response")){
			log.debugLog("encode response :");
		} else {
			log.debugLog("signsource :");
		}		
		log.debugLog(xmlstr);
		try {
			// The XML text is encoded as UTF-8 to match the declared document encoding.
			toBytes = xmlstr.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			log.errlog("XML string toBytes error!", e);
			throw new ProtocolException(e);
		}
		return toBytes;
	}
}
