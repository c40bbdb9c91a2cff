/*
 * Decodes request XML bytes into a Request, rejecting any DOCTYPE declaration. It passes the TYPE
 * header to the constructor, then reads VERSION, LOCALTIME, TASKTAG and ID, copies every body
 * child as its name attribute with its text, and fills in the signature algorithm, the
 * Base64-decoded signature and an X.509 certificate built by the INFOSEC provider. Malformed XML
 * or a refused DOCTYPE becomes ProtocolException.
 */
package cn.com.brivotia.netcert.framework.protocol.impl.xml;

import cn.com.brivotia.netcert.framework.Request;
import cn.com.brivotia.netcert.framework.log.FileLogger;
import cn.com.brivotia.netcert.framework.protocol.ProtocolException;
import cn.com.brivotia.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class RequestParser {
	private static FileLogger log = FileLogger.getLogger(RequestParser.class);

	public static Request parseRequest(byte[] source) throws ProtocolException {
		Request req = null;
		try {
			SAXReader reader = new SAXReader();
			// 禁止DOCTYPE声明，防止外部实体注入
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			ByteArrayInputStream bais = new ByteArrayInputStream(source);

			Document doc = reader.read(bais);
			Element root = doc.getRootElement();
			Element source_ = root.element("source");
			// All five header elements and the signature element are read without null checks, so
			// each must be present.
			Element header = source_.element("header");
			Element _elm = null;
			Element type = header.element("TYPE");
			req = new Request(type.getText());

			_elm = header.element("VERSION");
			req.setHeader("VERSION", _elm.getText());
			_elm = header.element("LOCALTIME");
			req.setHeader("LOCALTIME", _elm.getText());
			_elm = header.element("TASKTAG");
			req.setHeader("TASKTAG", _elm.getText());
			_elm = header.element("ID");
			req.setHeader("ID", _elm.getText());

			Element body = source_.element("body");
			if (body != null) {
				// Every child of body is taken whatever its name, and each needs a name attribute.
				List<Element> lst = body.elements();
				for (Element _elmItem : lst) {
					req.setValue(_elmItem.attribute("name").getValue(), _elmItem.getText());
				}
			}

			Element sign = root.element("signature");
			_elm = sign.element("ALGORITHM");
			req.setSignAlg(_elm.getText());

			String text = sign.element("SIGNATUREVALUE").getText();
			// An empty signature value becomes a zero-length array rather than null.
			if (!text.equals("")) {
				req.setSignature(Base64.decode(text));
			} else {
				req.setSignature(new byte[0]);
			}

			text = sign.element("X509CERTIFICATE").getText();
			if (!text.equals("")) {
				// The inner catch wraps certificate failures and the outer one logs and swallows
				// them, so the request is still returned, just without a certificate.
				try {
					byte[] buf = Base64.decode(text);
					try {
						ByteArrayInputStream bs = new ByteArrayInputStream(buf);
						CertificateFactory cf = CertificateFactory.getInstance("X.509", "INFOSEC");
						X509Certificate x509Cert = (X509Certificate) cf.generateCertificate(bs);
						req.setSignCert(x509Cert);
					} catch (Exception e) {
						log.errlog("parse certificate error", e);
						throw new ProtocolException(e);
					}
				} catch (ProtocolException e) {
					log.errlog("parse certificate error !", e);
				}
			}
		} catch (DocumentException e) {
			throw new ProtocolException(e);
		} catch (SAXException e) {
			throw new ProtocolException(e);
		}
		return req;
	}
}
