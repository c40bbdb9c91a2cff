package cn.com.brivotia.netcert.rads61;

import cn.com.brivotia.netcert.framework.Response;
import cn.com.brivotia.netcert.rads61.exception.CAException;
import cn.com.brivotia.netcert.rads61.exception.RAException;
import cn.com.brivotia.netcert.rads61.resource.CustomExtValue;
import cn.com.brivotia.netcert.rads61.resource.RAErrorNumRes;
import cn.com.brivotia.netcert.rads61.util.DataChecker;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public class NullOp extends AnonymousCertManager {


	public NullOp(SysProperty sp) throws RAException {
		super(sp);
	}
	
	
	/**
	 * Sends a request with only the standard headers and no body values, and returns the raw
	 * response without checking ERRORNUM.
	 */
	public Response nullOp() throws Exception {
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

		if ( null == rs ) {
			throw new RAException("63010001", RAErrorNumRes.getProperty("63010001"));
		}
		
		String templateName = rs.getProperty("TEMPLATENAME");
		String subjectDN = rs.getProperty("SUBJECTDN");
		String uuid = rs.getProperty("UUID");
		// TP defaults to "1" when absent: a validity length is then required. Any other value
		// needs both NOTBEFORE and NOTAFTER.
		String tp = rs.getProperty("TP","1");

		// 校验证书模板名称
		if (DataChecker.isStrNull(templateName)) {
			throw new RAException("63010002", RAErrorNumRes.getProperty("63010002"));
		}	

		// 校验证书主题
		if (DataChecker.isStrNull(subjectDN)) {
			throw new RAException("63010003", RAErrorNumRes.getProperty("63010003"));
		}	

		// 校验用户公钥
		String extPublicKey = rs.getProperty("PUBLICKEY");
		if (DataChecker.isStrNull(extPublicKey)) {
			throw new RAException("63070003", RAErrorNumRes.getProperty("63070003"));
		}
		
		if ("1".equals(tp)) {
			// 校验证书有效期
			String validityLen = rs.getProperty("VALIDITYLEN");
			if (DataChecker.isStrNull(validityLen)) {
				throw new RAException("63010004", RAErrorNumRes.getProperty("63010004"));
			}
			// Both an empty and a non-numeric validity value reuse the same codes as the date
			// branch, 63010004 and 63010005.
			if(!DataChecker.isNumeric(validityLen)){
				throw new RAException("63010005", RAErrorNumRes.getProperty("63010005"));
			}
		}else{
			
			// 校验证书生效时间
			String notBefore = rs.getProperty("NOTBEFORE");
			String notAfter = rs.getProperty("NOTAFTER");
			if (DataChecker.isStrNull(notBefore)||DataChecker.isStrNull(notAfter)) {
				throw new RAException("63010004", RAErrorNumRes.getProperty("63010004"));
			}
			if(!DataChecker.isNumeric(notBefore)||!DataChecker.isNumeric(notAfter)){
				throw new RAException("63010005", RAErrorNumRes.getProperty("63010005"));
			}
		}

		// 校验唯一标识
		if (DataChecker.isStrNull(uuid)) {
			throw new RAException("63010007", RAErrorNumRes.getProperty("63010007"));
		}
		// 校验唯一标识长度
		byte[] uuidtemp = uuid.getBytes();
		
		if (uuidtemp.length>128) {
			throw new RAException("63010010", RAErrorNumRes.getProperty("63010010"));
		}

		// 获取回复
		Response resp = null;
		try {
			resp = execute("REQUESTANDDOWNCERT", rs);
		} catch (RAException e){
			throw e;
		}catch (Exception e) {
			throw new RAException(e, "63010008", RAErrorNumRes.getProperty("63010008"));
		}
		// 解析响应消息
		String errorNum = resp.getHeader("ERRORNUM");
		// A missing ERRORNUM header makes this throw NullPointerException instead of CAException.
		if (errorNum.equals("0")) {
			return resp.getP();
		} else {
			throw new CAException(errorNum, resp.getHeader("ERRORMSG"));
		}
	}
	
}
