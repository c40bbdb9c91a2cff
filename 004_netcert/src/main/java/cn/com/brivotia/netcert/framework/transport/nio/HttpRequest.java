/*
 * Holds one parsed request: getUri falls back to "/" when no URI was set, and getHeader returns an
 * empty string for a missing name.
 */
package cn.com.brivotia.netcert.framework.transport.nio;

import java.util.Properties;

public class HttpRequest {

	private String uri;
	private String method;
	private Properties header = null;
	private byte[] body = null;

	public HttpRequest(String uri, String method, Properties header, byte[] body) {
		this.uri = uri;
		this.method = method;
		this.header = header;
		this.body = body;
	}

	public String getUri() {
		return this.uri == null ? "/" : uri;
	}

	public String getMethod() {
		return method;
	}

	public String getHeader(String name) {
		return header.getProperty(name, "");
	}

	public byte[] getBody() {
		return body;
	}
}
