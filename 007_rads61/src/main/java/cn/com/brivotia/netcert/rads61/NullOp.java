/*
 * Anonymous manager that adds a parameterless "Null" request and a combined certificate request
 * and download that requires a public key.
 */
package cn.com.brivotia.netcert.rads61;

import cn.com.brivotia.netcert.framework.Response;
import cn.com.brivotia.netcert.rads61.exception.CAException;
import cn.com.brivotia.netcert.rads61.exception.RAException;
import cn.com.brivotia.netcert.rads61.resource.CustomExtValue;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public class NullOp extends AnonymousCertManager {


	public NullOp(SysProperty sp) throws RAException {
		super(sp);
	}
	
	
	public Response nullOp() throws Exception {
		// Sends only the three standard headers and returns the reply without checking ERRORNUM,
		// so the caller sees the raw response.
		return execute("Null", null);
	}
	
	
	/**
	 * RA向CA申请证书和下载证书
	 * 
	 * @param rs
	 *            证书信息
	 * @param ex
	 *            用不到
	 * @return 证书信息对象
	 * @throws RAException
	 * @throws CAException
	 */
	public Properties requestAndDown(Properties rs,
			Map<String, List<CustomExtValue>> ex) throws RAException,
			CAException {

		// ex is ignored; rs goes through request's checks with needPublicKey true, so PUBLICKEY
		// must be set.
		return request("REQUESTANDDOWNCERT", rs, true);
	}
	
}
