package cn.com.brivotia.netcert.communication;

import cn.com.brivotia.netcert.base.Request;
import cn.com.brivotia.netcert.base.Response;
import cn.com.brivotia.netcert.exceptions.NetCertProtocolException;

import java.io.IOException;

/**
 * One exchange with a server: sends the request and returns the server's response.
 */
public interface Communicator {

	/**
	 * One call sends one request and returns the reply to it.
	 */
	public Response sendAndReceive(Request req) throws IOException, NetCertProtocolException;
}
