/*
 * Builds a Request while dom4j walks an XML tree, tracking which section (header, body or
 * signature) the last matching element named. Text-only elements under header become upper-cased
 * headers, and attributes under body become values named by the attribute's value, with the
 * parent's text as the value. Signature children set the algorithm, the signature bytes and the
 * certificate. The walk must reach a section element before any attribute or text-only element,
 * because the current section starts null.
 */
package cn.com.brivotia.netcert.framework.protocol.impl.xml;

import cn.com.brivotia.netcert.framework.Request;
import cn.com.brivotia.netcert.framework.log.FileLogger;
import cn.com.brivotia.netcert.framework.protocol.ProtocolException;
import cn.com.brivotia.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.VisitorSupport;

class RequestVisitor extends VisitorSupport {
	private FileLogger log = FileLogger.getLogger(RequestVisitor.class);
	private Request req = new Request();
	private part currPart;
	private enum part {
		header, body, signature
	}

	public void visit(Attribute attr) {
		if (!currPart.equals(part.body)) {
			return;
		}
		String name = attr.getValue();
		String value = attr.getParent().getText();
		req.setValue(name, value);
	}

	public void visit(Element element) {
		String ename = element.getName();
		if (part.header.name().equals(ename)) {
			currPart = part.header;
		} else if (part.body.name().equals(ename)) {
			currPart =	part.body;
		} else if (part.signature.name().equals(ename)) {
			currPart = part.signature;
		}		
		// Section elements that have child elements are skipped here; body has no case, so its
		// values come only from visit(Attribute).
		if (element.isTextOnly()) {
			switch (currPart) {
			case header:// 头部字段
				req.setHeader(ename.toUpperCase(), element.getTextTrim());
				break;
			case signature:// encodeCert,Signature
				String _value = element.getTextTrim();
				if ("ALGORITHM".equalsIgnoreCase(ename)) {
					req.setSignAlg(_value);
					return;
				} else if ("SIGNATUREVALUE".equalsIgnoreCase(ename)) {
					if (!_value.equals("")) {
						byte[] buf = Base64.decode(_value);
						req.setSignature(buf);
					} else {
						req.setSignature(new byte[0]);
					}
					return;
				} else if ("X509CERTIFICATE".equalsIgnoreCase(ename) && req.getHeader("ID").length() == 0 && !_value.equals("")) {
					try {
						req.setSignCert(parseCertificate(_value));
					} catch (ProtocolException e) {
						log.errlog("parse certificate error !", e);
					}
					return;
				}
				break;
			}
		}
	}

	public Request getRequestFromVisitor() {
		return req;
	}
	private X509Certificate parseCertificate(String information) throws ProtocolException{
		byte[] buf = Base64.decode(information);
		try {
			ByteArrayInputStream bs = new ByteArrayInputStream(buf);
			CertificateFactory cf = CertificateFactory.getInstance("X.509", "INFOSEC");
			X509Certificate x509Cert = (X509Certificate) cf.generateCertificate(bs);
			return x509Cert;
		} catch (Exception e) {
			log.errlog("parse certificate error", e);
			throw new ProtocolException(e);
		}		
	}	
}
