/*
 * Implements the XML protocol. Request and response bytes are parsed with dom4j into Request and
 * Response objects through RequestVisitor and ResponseVisitor, and encoded output is built through
 * RequestBuilder and ResponseBuilder. Before parsing, each parse method cuts the raw source
 * element text out of the message and keeps it in a field. The sign-source getters and
 * getEncodedRequest read those fields, so their results depend on earlier calls made on the same
 * instance. getEncodedRequest passes requestSignSource exactly as stored, which is null until a
 * parse or getRequestSignSource call sets it.
 */
package cn.com.brivotia.netcert.framework.protocol.impl.xml;

import cn.com.brivotia.netcert.framework.Request;
import cn.com.brivotia.netcert.framework.Response;
import cn.com.brivotia.netcert.framework.log.FileLogger;
import cn.com.brivotia.netcert.framework.protocol.IProtocol;
import cn.com.brivotia.netcert.framework.protocol.ProtocolException;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;

public class XMLProtocol implements IProtocol{
	private FileLogger log = FileLogger.getLogger(XMLProtocol.class);
	private SAXReader reader = null;
	private RequestVisitor requestVisitor = null;
	private ResponseVisitor responseVisitor = null;
	private RequestBuilder requestBuilder = new RequestBuilder();
	private ResponseBuilder responseBuilder = new ResponseBuilder();
	private  byte[] responseSignSource = null;
	private  byte[] requestSignSource = null;
	
	/**
	 * Built once and cached. Later calls return the stored bytes even for a different request, and
	 * bytes already set by parseRequest win over the builder.
	 */
	public byte[] getRequestSignSource(Request request) {
		if(requestSignSource == null){
			requestSignSource = this.requestBuilder.getByteSignSource(request);
		}
		return requestSignSource;
	}

	/**
	 * Unlike the request side, the builder result is not cached, so it is rebuilt on every call
	 * until parseResponse sets the field.
	 */
	public byte[] getResponseSignSource(Response response) {
		if(this.responseSignSource == null){
			return this.responseBuilder.getByteSignSource(response);
		}		
		return this.responseSignSource;
	}
	
	public byte[] getEncodedRequest(Request request) {
		return this.requestBuilder.getByteRequest(request,this.requestSignSource);
	}

	public byte[] getEncodedResponse(Response response) {
		return this.responseBuilder.getByteResponse(response);
	}

	public Request parseRequest(byte[] content) throws ProtocolException {
		try{
			// Null content is rejected before any decoding.
			if(null==content){
				this.log.errlog("Can not parse request , content is null");
				throw new ProtocolException("Can not parse request ,content is null!");
			}
			
			String str = new String(content,"utf-8");
			this.log.debugLog("parse request: " + str);
			
			// This is a plain substring check on the decoded text; real parsing happens below.
			if(!str.contains("<request>")){
				this.log.errlog("Can not parse request ,content of <request> is null!");
				throw new ProtocolException("Can not parse request ,content of <request> is null!");
			}
			
			// The signed source is cut from the raw text rather than re-serialized, so the bytes
			// match what the sender signed. Only the first <source> and </source> outside comments
			// and CDATA count.
			int start = indexOutsideMarkup(str, "<source>");
			int end = indexOutsideMarkup(str, "</source>");
			if(start < 0 || end < 0){
				// Without both tags the source becomes an empty array, not null, so
				// getRequestSignSource returns it as is instead of building one.
				this.requestSignSource= new byte[0]; 
			}else{
				// end+9 ends just past the closing tag: with it found at 40, the cut runs up to
				// index 49, exclusive.
				this.requestSignSource = str.substring(start, end+9).getBytes("utf-8");//9是</source>的字节长度
				this.log.debugLog("start "+start+" end"+end);
				this.log.debugLog("Request sign source");
				this.log.debugLog(new String(this.requestSignSource,"utf-8"));	
			}		
		}catch (UnsupportedEncodingException e) {
			this.log.errlog("Parse request for getRequestSignSource error!",e);
			throw new ProtocolException(e);
		}
		
		// dom4j reads the original bytes, not the decoded string.
		ByteArrayInputStream bais = new ByteArrayInputStream(content);			
		
		// 使用dom4j解析请求
		this.reader = new SAXReader();
		this.reader.setEncoding("utf-8");
		this.requestVisitor = new RequestVisitor();
		
		
		try{
			// 禁止DTD，防止外部实体注入
			this.reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = reader.read(bais);
			doc.accept(this.requestVisitor);
			Request request = this.requestVisitor.getRequestFromVisitor();
		
			return request;
		} catch (Exception e) {
			this.log.errlog("Parse requesterror!",e);
			throw new ProtocolException(e);
		}
	}

	public Response parseResponse(byte[] content) throws ProtocolException {
		try{
			if(null==content){
				this.log.errlog("Can not parse response , content is null");
				throw new ProtocolException("Can not parse response ,content is null!");			
			}
			
			String str = new String(content,"utf-8");
			this.log.debugLog("parse response: " + str);
			
			if(!str.contains("<response>")){
				this.log.errlog("Can not parse response ,content of <response> is null!");
				throw new ProtocolException("Can not parse response ,content of <response> is null!");
			}
			int start = indexOutsideMarkup(str, "<source>");
			int end = indexOutsideMarkup(str, "</source>");
			
			if(start < 0 || end < 0){
				this.responseSignSource = new byte[0];
			}else{
				this.responseSignSource = str.substring(start, end+9).getBytes("utf-8");//9是</source>的字节长度
				this.log.debugLog("Response sign source");
				this.log.debugLog(new String(this.responseSignSource,"utf-8"));
			}
		}catch (UnsupportedEncodingException e) {
			this.log.errlog("Parse response for getResponseSignSource error!",e);
			throw new ProtocolException(e);
		}
		
		ByteArrayInputStream bais = new ByteArrayInputStream(content);
		// The response is created before parsing and linked back to this protocol instance.
		Response response = new Response();
		response.setProtocol(this);
		
		// 使用dom4j解析响应
		this.reader = new SAXReader();
		this.responseVisitor = new ResponseVisitor(response);
		try{
			// 禁止DTD，防止外部实体注入
			this.reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = reader.read(bais);
			// The visitor writes into response as it walks, so the object returned is the one
			// given to it.
			doc.accept(this.responseVisitor);
			return response;
		} catch (Exception e) {
			this.log.errlog("Parse response error!",e);
			throw new ProtocolException(e);
		}
	}

	/** The first place of tag that lies outside comments and CDATA sections, or -1. */
	private static int indexOutsideMarkup(String str, String tag){
		// Each rejected hit restarts the search one character later, until a hit is found outside
		// markup or none remains.
		int at = str.indexOf(tag);
		while(at >= 0 && insideMarkup(str, at)) at = str.indexOf(tag, at + 1);
		return at;
	}

	/**
	 * Scans comment and CDATA sections from the start in document order, each time jumping to the
	 * earliest opener, and reports whether pos falls inside one.
	 */
	private static boolean insideMarkup(String str, int pos){
		int i = 0;
		while(true){
			int c = str.indexOf("<!--", i);
			int d = str.indexOf("<![CDATA[", i);
			// Picks whichever opener comes first; the result is -1 only when neither occurs.
			int open = (c < 0 || (d >= 0 && d < c)) ? d : c;
			// No section opens before pos, so pos is outside all of them.
			if(open < 0 || open >= pos){
				return false;
			}
			String close = (open == c) ? "-->" : "]]>";
			// An unclosed section, or one whose closer ends after pos, contains pos: for
			// "<!--<source>-->" and pos 4, open is 0, the closer is at 12, and 12+3 = 15 > 4, so
			// the result is true.
			int stop = str.indexOf(close, open + 4);
			if(stop < 0 || stop + close.length() > pos){
				return true;
			}
			// Resumes after this closer so that later sections are checked as well.
			i = stop + close.length();
		}
	}

}
