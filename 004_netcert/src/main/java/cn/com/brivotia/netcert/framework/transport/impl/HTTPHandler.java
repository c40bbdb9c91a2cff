/*
 * Frames and parses minimal HTTP/1.1 messages over one socket for both roles: a client posts a
 * body and reads the reply, and a server reads a request and answers with a status. Sending builds
 * the start line and headers as text, adds a Content-Length header, appends the raw body and
 * writes everything with one flush. Reading takes the header one byte at a time until four CR or
 * LF bytes arrive in a row. It then parses Content-Length, checks it against a size limit, and
 * reads exactly that many body bytes in blocks of up to 1 KB. Only Content-Length framing is read,
 * and each call handles one message.
 */
package cn.com.brivotia.netcert.framework.transport.impl;

import cn.com.brivotia.netcert.framework.log.FileLogger;
import cn.com.brivotia.netcert.framework.transport.TransportException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.Iterator;
import java.util.Properties;

/**
 * 处理HTTP报文
 *
 */
public class HTTPHandler {
    
    private static final FileLogger	logger					= FileLogger.getLogger(HTTPHandler.class);
    
    /** 最大请求消息长度40K */
    private final static long	maxRequestLength				= 40 * 1024;
    /** 最大响应消息长度500K */
    private final static long	maxResponseLength				= 500 * 1024;

    /**
     * Upper bound for one read call in the body loops, so a 2500-byte body takes at least three
     * reads: 1024, 1024 and then 452 bytes.
     */
    private final static int READ_BLOCK_LENGTH = 1024;				//按照1K进行读取数据
    
    /**
     * Header size guard for getHeader. The check runs before each byte is stored, so up to 513
     * header bytes are kept; reading a 514th byte sends a 400 reply and throws.
     */
    private final static int DATALENGTH_BLOCK_LENGTH = 512;				//HTTP头的最大长度512
        
    /**
     * Raw socket stream with no buffer in between, so the byte-by-byte header read stops exactly
     * at the terminator and leaves the body bytes for the body loop.
     */
    private InputStream input; 

    private OutputStream    out;

    /**
     * Carriage return and line feed bytes; getHeader counts runs of either one to find the end of
     * the header.
     */
    private byte crlf13 = 0x0D;

    private byte crlf10 = 0x0A;
    
    private String challenge = "";
    
    private int challengeLen = 16;

    /**
     * 初始化读入SOCKET流
     *
     */
    public HTTPHandler(Socket socket) throws IOException {

        // The handler only wraps the socket's streams and keeps no message state, so callers such
        // as PlainTrans can create a new one per call on the same socket.
        this.out = socket.getOutputStream();
        
    	input = socket.getInputStream();
    }

    /**
     *	 传入请求信息和Body构造请求字节并发送 
     *
     */
    public void post(String method, Properties headers, byte[] body) throws IOException {

    	// 为请求构造HTTP头
    	byte[] request = makePostRequest(method,headers, body);
    	
    	// 发送请求数据写入外部流
    	out.write(request);
    	out.flush();
    	
    }
    
    /**
     * 根据请求信息和Body构造HTTP请求字节
     * 
     * @return 请求字节
     */
    public static byte[] makePostRequest(String method, Properties headers, byte[] body) throws UnsupportedEncodingException {
    	
    	// The request line, headers and blank line are built as text, then encoded as ISO-8859-1.
    	StringBuffer sbHdr = new StringBuffer();
    	
    	// 输出请求行
    	sbHdr.append("POST ").append((method == null || method.length()==0) ? "/" : method).append(" HTTP/1.1\r\n");
        
    	// 输出请求头key:value\r\n
        if (headers != null) {
            // Properties yields keys in hash-table order, so header lines have no fixed order. A
            // value that is not a String comes back as the default "", because getProperty falls
            // back to it.
            Iterator<?> it = headers.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                String value = headers.getProperty(key, "");
                // The value is encoded with the platform charset and read back as ISO-8859-1, one
                // char per byte, so the final ISO-8859-1 encoding writes those same bytes
                // unchanged.
                sbHdr.append(key).append(": ").append(new String(value.getBytes(), "iso-8859-1")).append("\r\n");
            }
        }
        
        // 输出内容长度，并换行
        sbHdr.append("Content-Length: ").append(body.length).append("\r\n");
        // The blank line ends the header. The body must be non-null, because its length is read
        // above and it is copied below.
        sbHdr.append("\r\n");
        
        // 构造请求字节
        byte[] header = sbHdr.toString().getBytes("iso-8859-1");
        
        // Header and body are joined into one array so that post can send the whole request with a
        // single write.
        byte[] request = new byte[header.length + body.length];
        System.arraycopy(header, 0, request, 0, header.length);
        System.arraycopy(body, 0, request, header.length, body.length);

    	return request;
    }
    
    /**
	 * 构造HTTP响应字节并发送
	 *
	 */
    public void sendResponse(String status, byte[] body) throws IOException {
        
    	StringBuffer sbHeader = new StringBuffer();
       
    	// Only status "200" gets the reason "OK"; any other status gets "/" as its reason, so
    	// "500" yields "HTTP/1.1 500 / " followed by CRLF.
    	if("200".equals(status)){
    		sbHeader.append("HTTP/1.1 " + status + " OK " + "\r\n");
    	}else{
    		sbHeader.append("HTTP/1.1 " + status + " / " + "\r\n");
    	}
    	
    	// A null body, as PlainTrans.error sends, becomes empty, so the reply carries
    	// Content-Length: 0.
    	if(null == body){
    		body = new byte[0];
    	}
    	
    	sbHeader.append("Content-Length: "+ body.length + "\r\n");
    	
        sbHeader.append("\r\n");
        
        // Unlike makePostRequest, this header is encoded with the platform default charset.
        byte[] header = sbHeader.toString().getBytes();
        
        byte[] response = new byte[header.length + body.length];
        
        // 合并头体
        System.arraycopy(header, 0, response, 0, header.length);
        System.arraycopy(body, 0, response, header.length, body.length);
             
        out.write(response);
        out.flush();
    }
    
    /**
     * 获取请求数据. 
     * 
     * @return 请求数据
     */
    public byte[] readRequestData() throws TransportException,IOException{
    
    	// The header must be read first: getHeader consumes the stream up to the blank line, and
    	// only after that is the next byte the first body byte.
    	int contentlen_Chucked = getContentlen_Chucked(getHeader());
    	
    	// The length must be between 1 and 40960 (maxRequestLength); zero, negative and oversize
    	// values are all rejected before any buffer is allocated.
    	if(contentlen_Chucked <= 0 || contentlen_Chucked > maxRequestLength){
    		logger.errlog("read content_length error");
    		throw new TransportException("read content_length error");
    	}
    	
    	// 保存从服务器读取的数据
    	byte[] recvData = new byte[contentlen_Chucked];
    	
    	// 1次读取的长度
        int readLen = 0;

        // 待读取的数据长度
        int waitLength = contentlen_Chucked;
        
        // 逐次读取数据添加到byte[]中
        byte[] result = null;
        
        // 当长度大于0时. 说明还有数据没有读取完成.
        while(waitLength > 0){
        	
        	// 待读取长度大于规定的块长度.
        	if(waitLength > READ_BLOCK_LENGTH){
        		
        		// Each block is the smaller of 1024 and the bytes still owed, and each read is
        		// copied at offset contentlen minus waitLength. For example, with 2500 bytes,
        		// after reads of 1024 and 700 the next copy lands at offset 1724.
        		result = new byte[READ_BLOCK_LENGTH];
        		
        	}else{
        		// 待读取长度小于规定的块长度.
        		result = new byte[waitLength];
        	}
        	
        	// 读取数据
        	readLen = input.read(result);
        	
        	// 读取得数据小于0.抛出异常. 无法继续读取
        	if(readLen <0){
        		// read returns -1 only at end of stream, which means the peer closed the
        		// connection before sending the full body.
        		logger.errlog("Read the requested data is less than the actual data");
        		throw new TransportException("Read the requested data is less than the actual data");
        	}

        	// 检查是否超出最大请求长度
        	if (readLen > contentlen_Chucked) {
        		logger.errlog("Read the requested data is greater than the actual data.");
        		throw new TransportException("Read the requested data is greater than the actual data.");
        	}
        	
        	// 将嗯读取的数据拷贝到存储请求数据的字节数组中
        	System.arraycopy(result, 0, recvData, contentlen_Chucked - waitLength, readLen);
        	
        	// 数据减去已读数据长度.得到剩余数据长度.
        	waitLength = waitLength - readLen;

        }
        
        // 完成所有读取同时读取数据没有超过最大请求长度. 说明读取完成.返回数据. 
    	return recvData;
    }
    
    /**
	 * 获取响应数据
	 *
	 */
	public byte[] readResponseData() throws TransportException, Exception{
		
		// Unlike readRequestData, this checks the status line before the length, so a non-200
		// reply fails with the whole header in the message.
		String readHeader = getHeader();
		
		if(readHeader == null || readHeader.equals("")){
			logger.errlog("ReadHeader is null.");
			throw new TransportException("ReadHeader is null.");
		}
		
		// 检查HTTP响应状态码
        if (!"200".equals(getResponseStatus(readHeader))) {
        	logger.errlog("http response info error: "+readHeader);
        	throw new TransportException("http response info error: "+readHeader);
        }

    	// 能够正常读取HTTP头. 校验数据
    	int contentlen_Chucked = getContentlen_Chucked(readHeader);
		
    	// Response bodies may be up to 512000 bytes (maxResponseLength); the same 1 KB block loop
    	// as readRequestData follows.
    	if (contentlen_Chucked <= 0 || contentlen_Chucked > maxResponseLength){
    		logger.errlog("CONTENT_LENGTH not accord to ca protocol.");
    		throw new TransportException("content_length not accord to ca protocol.");
    	}
        
    	// 保存从服务器读取的数据
    	byte[] recvData = new byte[contentlen_Chucked];
    	
    	// 1次读取的长度
        int readLen = 0;

        // 待读取的数据长度
        int waitLength = contentlen_Chucked;
        
        // 逐次读取数据添加到byte[]中
        byte[] result = null;
        
        // 当长度大于0时. 说明还有数据没有读取完成.
        while(waitLength > 0){
        	
        	// 待读取长度大于规定的块长度.
        	if(waitLength > READ_BLOCK_LENGTH){
        		
        		result = new byte[READ_BLOCK_LENGTH];
        		
        	}else{
        		// 待读取长度小于规定的块长度.
        		result = new byte[waitLength];
        	}
        	
        	// 读取数据
        	readLen = input.read(result);
        	
        	// 读取得数据小于0.抛出异常. 无法继续读取
        	if(readLen <0){
        		logger.errlog("Read the response data is less than the actual data.");
        		throw new TransportException("Read the response data is less than the actual data.");
        	}

        	if (readLen > contentlen_Chucked) {
        		logger.errlog("Read the response data is greater than the actual data.");
        		throw new TransportException("Read the response data is greater than the actual data.");
        	}
        	
        	// 将嗯读取的数据拷贝到存储请求数据的字节数组中 
        	System.arraycopy(result, 0, recvData, contentlen_Chucked - waitLength, readLen);
        	
        	// 数据减去已读数据长度.得到剩余数据长度.
        	waitLength = waitLength - readLen;

        }
        
        // 完成所有读取同时读取数据没有超过最大请求长度. 说明读取完成.返回数据. 
    	return recvData;
    }
    
    /*
	 * 从 HTTP响应头中获得响应状态
	 */
	private String getResponseStatus(String readHeader) {
		String ret = null; 
		String tmpStr = "HTTP/1.1 ";
		// Assumes the header starts with "HTTP/1.1 ". The status is the text from index 9 up to
		// the next space, so "HTTP/1.1 200 OK" gives "200". With no later space the result is
		// null, which readResponseData treats as a failure.
		int end = readHeader.indexOf(" ",tmpStr.length());
		
		if(end > -1){
			ret = readHeader.substring(tmpStr.length() , end).trim();
		}
		return ret;
	}
	
    /**
	 * 获取响应数据的HTTP头，结束标识 \r\n\r\n
	 *
	 */
	private String getHeader() throws IOException {
		
		// header counts the bytes stored, and headerRecvOk counts consecutive CR or LF bytes. Four
		// in a row end the header, which matches CRLF CRLF but also any other mix of four such
		// bytes.
		int header = 0; 

		int headerRecvOk = 0;
		
		StringBuffer headerBuff = new StringBuffer();
	
		byte[] httpHeader = new byte[1];
		
		// If the stream ends first, whatever was read so far is returned, possibly empty;
		// getContentlen_Chucked then rejects an empty header.
		while (input.read(httpHeader) != -1) {
			
			// An oversize header gets a 400 reply written straight to the peer before the
			// IOException is thrown.
			if(header > DATALENGTH_BLOCK_LENGTH){
				logger.errlog("Request Failed: request header longer than 512");
				// 返回客户端 400 请求错误，  忽略请求；
			    out.write("HTTP/1.1 400 /\r\n\r\n".getBytes()); 

			    out.flush();
			    
			    throw new IOException("Request Failed: request header longer than 512");
			}
			
		    if(httpHeader[0]==crlf13 || httpHeader[0]==crlf10){
		    	headerRecvOk++;
			}else{
				headerRecvOk = 0;
			}
		    // Each byte becomes one char through the platform charset, and the terminating CR and
		    // LF bytes are stored too, so the returned text ends with them.
		    headerBuff = headerBuff.append(new String(httpHeader,0,1));
		    
			if(headerRecvOk==4){
				break;			
			}
			
			header++;
		}
		
		return headerBuff.toString();
	}
    
    /*
	 * 从 HTTP头中获得Content-Length
	 */
	private int getContentlen_Chucked(String header) throws IOException {
		if (header == null || header.equals("")) {
			logger.errlog("ReadHeader is null");
			throw new IOException("Read Http Header is null");
		}
		
		String end = "\r\n\r\n";		
		// The name is matched case-insensitively by upper-casing the header; for ASCII text
		// upper-casing keeps every position, so clstart also indexes the original string.
		int clstart = header.toUpperCase().indexOf("CONTENT-LENGTH:");
		int clend = header.indexOf(end);
		
		// A missing Content-Length sends a 411 reply to the peer and then throws.
		if(-1== clstart){
			logger.errlog("no CONTENT-LENGTH.");
			 // 返回411 请求错误，无Content-Length;
		    out.write("HTTP/1.1 411 /\r\n\r\n".getBytes()); 

		    out.flush();
		    throw new IOException("no CONTENT-LENGTH.");
		}
		
		// 15 is the length of "CONTENT-LENGTH:". The value runs to the blank line and is cut at
		// the first CR: "...\r\nContent-Length: 42\r\nHost: x\r\n\r\n" gives " 42\r\nHost: x",
		// then " 42", then 42. clend must be found, which holds when getHeader ended on CRLF CRLF.
		String content_len = header.substring(clstart+15 ,clend);
		
		int sub = content_len.indexOf("\r");
		
		if(sub > -1){
			content_len = content_len.substring(0,sub);
		}
		// A non-numeric value throws an unchecked NumberFormatException; PlainTrans.receive wraps
		// it in a TransportException.
		return Integer.parseInt(content_len.trim());
	}

}
