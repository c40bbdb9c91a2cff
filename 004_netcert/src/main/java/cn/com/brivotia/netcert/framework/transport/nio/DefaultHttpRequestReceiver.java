/*
 * Assembles one HTTP request from the chunks passed to read: bytes are buffered as text until the
 * blank line that ends the header, then the request line and header fields are parsed, and for
 * POST exactly content-length body bytes are collected. Once isReceiveDone reports true, proc
 * answers the heartbeat and keepAlive URIs itself and hands any other request to the
 * BusinessHandler as an HttpRequest. It then resets all state for the next request.
 */
package cn.com.brivotia.netcert.framework.transport.nio;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class DefaultHttpRequestReceiver extends Receiver {

	protected String hbUri = "/heartbeat";
	protected String keepAliveUri = "/keepAlive";
	
	// handle interface
	private BusinessHandler bh;
	// header receive over
	private boolean isHeaderFinish = false;

	private StringBuffer tmpHeader = new StringBuffer();
	private Properties header = new Properties();
	private ByteArrayOutputStream tBody = new ByteArrayOutputStream(0);

	private String method;
	private String uri;

	private int contentLen = 0;

	@Override
	public void read(byte[] data) {

		if (isHeaderFinish == false) {
			try {
				// ISO-8859-1 maps each byte to one char, so char offsets in tmpHeader equal byte
				// offsets, which the body copy below relies on.
				tmpHeader.append(new String(data, "iso-8859-1"));
				int headerEndPos = tmpHeader.indexOf("\r\n\r\n");
				if (headerEndPos > 0) {
					String tmpHeaderStr = tmpHeader.substring(0, headerEndPos);
					isHeaderFinish = true;

					String firstLine;
					String restHeaderStr;

					int pos = tmpHeaderStr.indexOf("\r\n");
					if (pos == -1) {
						firstLine = tmpHeaderStr;
						restHeaderStr = "";
					} else {
						firstLine = tmpHeaderStr.substring(0, pos);
						restHeaderStr = tmpHeaderStr.substring(pos + 2);
					}

					/*
					 * process first line
					 */
					// method
					int spacePos = firstLine.indexOf(" ");
					// For "POST /sign HTTP/1.1" this gives method "post", and after the method is
					// cut off and the rest trimmed, uri "/sign".
					method = firstLine.substring(0, spacePos).toLowerCase().trim();

					// uri
					firstLine = firstLine.substring(spacePos).trim();
					spacePos = firstLine.indexOf(" ");
					uri = firstLine.substring(0, spacePos);

					// process rest lines.
					String[] headerBlocks = restHeaderStr.split("\r\n");
					for (String l : headerBlocks) {
						int j = l.indexOf(":");
						if (j > 0) {
							// Names are stored lowercased and trimmed, so lookups must use
							// lowercase names such as content-length.
							header.setProperty(l.substring(0, j).toLowerCase().trim(), l.substring(j + 1).trim());
						}
					}

					if ("post".equals(this.method)) {
						contentLen = Integer.parseInt(header.getProperty("content-length", "0"));

						byte[] headerBytes = tmpHeader.toString().getBytes("iso-8859-1");
						// These are body bytes that came in the same chunk as the header: with the
						// blank line at 40 and 50 buffered bytes, 50 - 40 - 4 = 6.
						int tmplen = headerBytes.length - headerEndPos - 4;
						if (tmplen > 0) {
							tBody.write(headerBytes, headerEndPos + 4, Math.min(contentLen, tmplen));
						}
					}
				}
			} catch (UnsupportedEncodingException e) {
			}
		} else {
			if ("post".equals(this.method)) {
				int remianLen = contentLen - tBody.size();
				// Only enough bytes to reach contentLen are kept, and anything after that in the
				// chunk is dropped.
				tBody.write(data, 0, Math.min(remianLen, data.length));
			}
		}
	}

	@Override
	public boolean isReceiveDone() {
		if (isHeaderFinish) {
			// process GET & POST
			if ("get".equals(method)) {
				return true;
			} else if ("post".equals(method)) {
				if (tBody.size() == contentLen) {
					return true;
				}
			} else {
				// other methods are done once the header is read
				return true;
			}
		}
		return false;
	}

	private void reset() {
		isHeaderFinish = false;
		tmpHeader.setLength(0);
		header.clear();
		tBody.reset();
		uri = null;
		method = null;
		contentLen = 0;
	}

	@Override
	public byte[] proc() {
		//heartBeat
		if (hbUri.equals(uri)) {
			reset();
			return this.heartBeatReturn();
		}
		//keepAlive
		if(keepAliveUri.equals(uri)) {
			reset();
			return null;
		}
		// header is cloned because reset clears it before the handler runs.
		HttpRequest req = new HttpRequest(uri, method, (Properties) header.clone(), tBody.toByteArray());
		reset();
		return bh.handle(sc.socket().getRemoteSocketAddress(), req);
	}

	protected byte[] heartBeatReturn() {
		return "HTTP/1.1 200 OK\r\n\r\n".getBytes();
	}

	@Override
	public void setBusinessHandler(BusinessHandler bh) {
		this.bh = bh;
	}
}
