/*
 * Builds raw HTTP response bytes: a status line, the added headers, a Content-Length taken from
 * the body, a blank line, then the body.
 */
package cn.com.brivotia.netcert.framework.transport.nio;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Properties;

public class HttpResponse {

	private int status;
	private Properties header = new Properties();
	private byte[] body;

	public HttpResponse(int status, byte[] body) {
		this.status = status;
		this.body = body;
	}

	public void addHeader(String name, String value) {
		header.setProperty(name, value);
	}

	public byte[] encode() {
		StringBuffer res = new StringBuffer();
		if (200 == this.status) {
			res.append("HTTP/1.1 ").append(status).append(" OK \r\n");
		} else {
			// Any status other than 200 gets "/" as its reason text.
			res.append("HTTP/1.1 ").append(status).append(" / \r\n");
		}
		if (!header.isEmpty()) {
			// Header lines follow the Properties key order, which need not match the order of
			// addHeader calls.
			for (Object key : header.keySet()) {
				try {
					res.append((String) key)
					   .append(": ")
					   .append(new String(header.getProperty((String) key, "").getBytes(), "iso-8859-1"))
					   .append("\r\n");
				} catch (UnsupportedEncodingException e) {
				}
			}
		}
		if (body == null) {
			body = new byte[0];
		}
		res.append("Content-Length: ").append(body.length).append("\r\n");
		res.append("\r\n");

		// With status 200 and a 3-byte body the text is "HTTP/1.1 200 OK \r\nContent-Length:
		// 3\r\n\r\n", encoded one byte per char before the body is appended.
		byte[] h = res.toString().getBytes(Charset.forName("iso-8859-1"));
		byte[] b = new byte[h.length + body.length];
		System.arraycopy(h, 0, b, 0, h.length);
		System.arraycopy(body, 0, b, h.length, body.length);
		return b;
	}
}
