/*
 * Declares the encode, decode and sign-source operations that a wire protocol implementation
 * provides for Request and Response objects.
 */
package cn.com.brivotia.netcert.framework.protocol;

import cn.com.brivotia.netcert.framework.Request;
import cn.com.brivotia.netcert.framework.Response;

/**
 * 协议处理基本接口。
 * 
 */
public interface IProtocol {
	
	/**
	 * 截取待签名部分
	 */
	public byte[] getRequestSignSource(Request request);
	
	/**
	 * Response counterpart of getRequestSignSource: the bytes of a response that are to be signed.
	 */
	public byte[] getResponseSignSource(Response response);
	/**
	 * 将Request编码成Byte[],准备发送
	 */
	public byte[] getEncodedRequest(Request request);

	/**
	 * Encodes a Response to bytes, ready to send.
	 */
	public byte[] getEncodedResponse(Response response);
	
	/**
	 * 将Byte[]解码成Request
	 */
	public Request parseRequest(byte[] requestBytes) throws ProtocolException;

	/**
	 * 将Byte[]解码成Response
	 */
	public Response parseResponse(byte[] responseBytes)throws ProtocolException;

}
