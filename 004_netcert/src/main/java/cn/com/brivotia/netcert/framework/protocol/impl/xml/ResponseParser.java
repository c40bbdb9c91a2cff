/*
 * Decodes response XML bytes into a Response, refusing any DOCTYPE declaration. Six headers are
 * read from source/header, the body's entry elements become the main Properties, and each
 * items/item becomes its own Properties in an array. The signature part supplies the algorithm,
 * the Base64-decoded signature and an X.509 certificate built by the INFOSEC provider. Malformed
 * XML becomes ProtocolException, while a certificate that fails to parse is only logged.
 */
package cn.com.brivotia.netcert.framework.protocol.impl.xml;

import cn.com.brivotia.netcert.framework.Response;
import cn.com.brivotia.netcert.framework.log.FileLogger;
import cn.com.brivotia.netcert.framework.protocol.ProtocolException;
import cn.com.brivotia.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class ResponseParser {
	private static FileLogger log = FileLogger.getLogger(ResponseParser.class);

	public static Response parseResponse(byte[] source) throws ProtocolException {
		// Created with a null argument; TYPE is set later as a header like the others.
		Response rep = new Response(null);
		try {
			SAXReader reader = new SAXReader();
			// 禁止DOCTYPE声明，防止外部实体注入
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			ByteArrayInputStream bais = new ByteArrayInputStream(source);
			Element _elm = null, root, header;
			Document doc = reader.read(bais);
			Element root_ = doc.getRootElement();
			Element source_ = root_.element("source");
			root = source_.element("header");
			// Every header element is read without a null check, so all six must be present.
			header = root.element("TYPE");
			rep.setHeader("TYPE", header.getText());
			header = root.element("VERSION");
			rep.setHeader("VERSION", header.getText());
			header = root.element("LOCALTIME");
			rep.setHeader("LOCALTIME", header.getText());
			header = root.element("TASKTAG");
			rep.setHeader("TASKTAG", header.getText());
			header = root.element("ERRORNUM");
			rep.setHeader("ERRORNUM", header.getText());
			header = root.element("ERRORMSG");
			rep.setHeader("ERRORMSG", header.getText());
			Element body = source_.element("body");
			if (body != null) {
				// Only children named entry count here, so the items element and any other child
				// are not taken as properties.
				List<Element> lst = body.elements("entry");
				Properties p = new Properties();
				String name = null, value = null;
				for (Element _elmItem : lst) {
					name = _elmItem.attribute("name").getValue();
					value = _elmItem.getText();
					p.setProperty(name, value);
				}
				// A present but empty body still replaces the properties with an empty set.
				rep.setP(p);

				Element items = body.element("items");
				if (items != null) {
					lst = items.elements("item");
					// The array is sized to the item count and filled in document order, e.g.
					// three item elements give indexes 0 to 2.
					Properties[] _lst = new Properties[lst.size()];
					for (int i = 0; i < lst.size(); i++) {
						p = new Properties();
						Element ee = lst.get(i);
						List<Element> list = ee.elements("entry");
						for (Element _elmItem : list) {
							name = _elmItem.attribute("name").getValue();
							value = _elmItem.getText();
							p.setProperty(name, value);
						}
						_lst[i] = p;
					}
					rep.setItemData(_lst);
				}
			}

			Element sign = root_.element("signature");
			_elm = sign.element("ALGORITHM");
			rep.setSignAlg(_elm.getText());

			_elm = sign.element("SIGNATUREVALUE");
			String text = _elm.getText();
			// Empty signature text becomes a zero-length array, not null.
			if (!text.equals("")) {
				rep.setSignature(Base64.decode(text));
			} else {
				rep.setSignature(new byte[0]);
			}

			_elm = sign.element("X509CERTIFICATE");
			text = _elm.getText();
			if (!text.equals("")) {
				// A bad certificate is wrapped, then caught and logged by the outer handler, so
				// the response is returned without it.
				try {
					byte[] buf = Base64.decode(text);
					try {
						ByteArrayInputStream bs = new ByteArrayInputStream(buf);
						CertificateFactory cf = CertificateFactory.getInstance("X.509", "INFOSEC");
						X509Certificate x509Cert = (X509Certificate) cf.generateCertificate(bs);
						rep.setSignCert(x509Cert);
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
		return rep;
	}
}
