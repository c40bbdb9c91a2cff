/*
 * Carries one request's data fields, headers and signature through parsing, signing and encoding.
 * The sign source and encoded bytes come from the protocol set by setProtocol, so setProtocol must
 * be called before getSignSource or getEncoded.
 */
package cn.com.brivotia.netcert.framework;

import cn.com.brivotia.netcert.framework.protocol.IProtocol;

import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Properties;

public class Request {
	private IProtocol protocol;
	private Properties reqData;
	private Properties header;
	private byte[] sign;
	private Certificate cer;
	private String signAlg;
	private String remoteIp;
	private int fromPort;

	public Request() {
		this.reqData = new Properties();
		this.header = new Properties();
	}

	/**
	 * The packet type is stored as the TYPE header rather than in a field.
	 */
	public Request(String pacType) {
		this();
		header.setProperty("TYPE", pacType);
	}

	public Properties getReqData() {
		return reqData;
	}

	public void setHeader(String key, String value) {
		// Properties rejects a null key or value with NullPointerException.
		header.setProperty(key, value);

	}

	public String getHeader(String key) {
		// A missing header reads as "" and a present one is trimmed, so callers can test its
		// length instead of checking for null.
		return header.getProperty(key, "").trim();
	}

	public Enumeration<String> getHeaders() {
		return (Enumeration<String>) header.propertyNames();
	}

	public byte[] getSignSource() {
		return protocol.getRequestSignSource(this);
	}

	public void setSignature(byte[] signature) {
		this.sign = signature;
	}

	public void setSignCert(Certificate cer) {
		this.cer = cer;
	}

	public Certificate getSignCert() {
		return cer;
	}

	public void setSignAlg(String signAlg) {
		this.signAlg = signAlg;
	}

	public String getSignAlg() {
		return signAlg;
	}

	public byte[] getEncoded() {
		return protocol.getEncodedRequest(this);
	}

	public byte[] getSignature() {
		return sign;
	}

	public String getValue(String key) {
		if (reqData == null)
			return "";
		return reqData.getProperty(key, "").trim();
	}

	public void setValue(String key, String value) {
		reqData.setProperty(key, value);
	}

	public void setProtocol(IProtocol protocol) {
		this.protocol = protocol;
	}

	public IProtocol getProtocol() {
		return protocol;
	}

	public int getFromPort() {
		return fromPort;
	}

	public void setFromPort(int fromPort) {
		this.fromPort = fromPort;
	}

	public String getRemoteIp() {
		// The X_CLIENT_IP header, which Client sets when a local IP is configured, wins over the
		// socket address. Only an empty or absent header falls back to remoteIp.
		String ip = getHeader("X_CLIENT_IP");
		return ip.length() > 0 ? ip : remoteIp;
	}

	public void setRemoteIp(String remoteIp) {
		this.remoteIp = remoteIp;
	}
}
