/*
 * Validates caller-supplied Properties for certificate download, encryption-key recovery and
 * certificate requests, then sends each one through execute. execute wraps the parameters in a
 * Request with version, local-time and task-tag headers and hands it to the SenderCreator in sc.
 * Each public operation checks its required fields in a fixed order and throws RAException with
 * that field's code on the first failure. A reply whose ERRORNUM header is not "0" becomes a
 * CAException. A subclass must assign sc through createSender before any request is sent, and the
 * deprecated wrappers also rebuild ENCPRIVATEKEY and TEMPUKEK when the reply lacks TEMPUKEK.
 */
package cn.com.brivotia.netcert.rads61;

import cn.com.brivotia.asn1.ASN1InputStream;
import cn.com.brivotia.asn1.ASN1Sequence;
import cn.com.brivotia.asn1.DERBitString;
import cn.com.brivotia.asn1.DERInteger;
import cn.com.brivotia.asn1.DEROctetString;
import cn.com.brivotia.netcert.framework.Request;
import cn.com.brivotia.netcert.framework.Response;
import cn.com.brivotia.netcert.framework.crypto.CipherUtil;
import cn.com.brivotia.netcert.rads61.exception.CAException;
import cn.com.brivotia.netcert.rads61.exception.RAException;
import cn.com.brivotia.netcert.rads61.resource.RAErrorNumRes;
import cn.com.brivotia.netcert.rads61.sender.SenderCreator;
import cn.com.brivotia.netcert.rads61.util.DataChecker;
import cn.com.brivotia.util.Base64;

import java.util.Iterator;
import java.util.Properties;
import java.util.Random;

/**
 * 类 <code>AbstractCertManager</code>提供了证书下载和加密证书恢复的操作接口
 * 
 */

public abstract class AbstractCertManager {

	/**
	 * Sender shared by all requests; it stays null until a subclass's createSender runs, and
	 * execute uses it without a check.
	 */
	protected SenderCreator sc;
	
	/**
	 * 初始化<code>SenderCreator</code>对象的引用
	 * 
	 * @exception RAException
	 */
	protected abstract void createSender() throws RAException;
	
	/**
	 * 向服务器发起请求的唯一出口
	 * 
	 * @param methodName
	 *            调用方法名
	 * @param para
	 *            调用方法参数
	 * @return 响应消息
	 * @exception Exception
	 */
	protected Response execute(String methodName, Properties para)throws Exception {
		// 构造请求消息
		Request req = new Request(methodName);
		req.setHeader("VERSION", "0");
		req.setHeader("LOCALTIME", String.valueOf(System.currentTimeMillis()));
		// The tag is a random value from 0 to 99999, so two requests can carry the same tag.
		req.setHeader("TASKTAG", String.valueOf((new Random()).nextInt(100000)));
		if (para != null) {
			// Only keys stored directly in para are copied, because a Properties key set leaves
			// out its defaults table; a key that is not a String throws ClassCastException here.
			Iterator keys = para.keySet().iterator();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				// A value that is not a String makes getProperty fall back to the "" default, so
				// it is sent as an empty value.
				String value = para.getProperty(key, "");
				req.setValue(key, value);
			}
		}
		// 发起请求
		Response resp = sc.sendRequest(req);
		// The reply is returned as is; each caller checks ERRORNUM itself.
		return resp;
	}

	/**
	 * 下载证书
	 * 
	 * @param submitData
	 *            提交数据。 REFNO：参考号，不能为空 AUTHCODE：证书授权码，设为空值时，SECUREAUTHCODE不能为空
	 *            PUBLICKEY：用户公钥，Base64编码，不能为空
	 *            SECUREAUTHCODE:经过加密的授权码,设为空值时,AUTHCODE不能为空
	 * @return Properties对象
	 *         CERT:签名证书,ENCCERT:加密证书,UUID:证书唯一标识,ENCPRIVATEKEY:失密保护私钥
	 *         ,TEMPUKEK:临时公钥,RETSYMALG:密钥协商算法
	 * @exception RAException
	 *                ,CAException
	 */
	public Properties downCert_2(Properties submitData) throws RAException,
			CAException {
		// 校验参数(参考号,授权码,公钥)
		String refno = submitData.getProperty("REFNO");
		String authcode = submitData.getProperty("AUTHCODE");
		String secureauthcode = submitData.getProperty("SECUREAUTHCODE");
		String publickey = submitData.getProperty("PUBLICKEY");
		if (DataChecker.isStrNull(refno)) {
			throw new RAException("63070001", RAErrorNumRes
					.getProperty("63070001"));
		}
		// Either code is enough; the request is rejected only when both are empty.
		if (DataChecker.isStrNull(authcode)
				&& DataChecker.isStrNull(secureauthcode)) {
			throw new RAException("63070002", RAErrorNumRes
					.getProperty("63070002"));
		}
		if (DataChecker.isStrNull(publickey)) {
			throw new RAException("63070003", RAErrorNumRes
					.getProperty("63070003"));
		}

		Response resp = null;
		try {
			// The whole submitData is forwarded, including keys that were not validated above.
			resp = execute("DOWNCERT", submitData);
		} catch (Exception e) {
			throw new RAException(e, "63070004", RAErrorNumRes
					.getProperty("63070004"));
		}
		// 解析响应消息
		String errorNum = resp.getHeader("ERRORNUM");
		// Only the exact string "0" counts as success, and the reply's own Properties are then
		// handed to the caller.
		if (errorNum.equals("0")) {
			return resp.getP();
		} else {
			throw new CAException(errorNum, resp.getHeader("ERRORMSG"));
		}
	}
	
	
	/**
	 * 下载证书，并在响应缺少TEMPUKEK时转换ENCPRIVATEKEY并生成TEMPUKEK
	 * 
	 * @param submitData
	 *            提交数据。 REFNO：参考号，不能为空 AUTHCODE：证书授权码，设为空值时，SECUREAUTHCODE不能为空
	 *            PUBLICKEY：用户公钥，Base64编码，不能为空
	 *            SECUREAUTHCODE:经过加密的授权码,设为空值时,AUTHCODE不能为空
	 * @return Properties对象
	 *         CERT:签名证书,ENCCERT:加密证书,UUID:证书唯一标识,ENCPRIVATEKEY:失密保护私钥
	 *         ,TEMPUKEK:临时公钥,RETSYMALG:密钥协商算法
	 * @exception RAException
	 *                ,CAException
	 * */
	@Deprecated
	public Properties downCert(Properties submitData) throws RAException,
			CAException {
		Properties rlt = downCert_2(submitData);
		// Changes the same Properties object that downCert_2 returned, so the caller sees the
		// converted values.
		compatibleTo61(rlt); // 转换为兼容格式的ENCPRIVATEKEY和TEMPUKEK
		return rlt;
	}

	/**
	 * Does nothing unless ENCPRIVATEKEY is non-empty and TEMPUKEK is missing or empty.
	 * ENCPRIVATEKEY is read as a Base64 DER sequence whose element 1 is a sequence of two integers
	 * and two octet strings and whose element 3 is a bit string. Any decode, cast or copy failure
	 * is rethrown as RAException 63070004.
	 */
	private void compatibleTo61(Properties p) throws RAException {
		String key = p.getProperty("ENCPRIVATEKEY");
		String tempUkek = p.getProperty("TEMPUKEK");
		if (key != null && key.length() > 0) {
			if (tempUkek == null || tempUkek.length() == 0) {
				try {
					byte[] keyASN1data = Base64.decode(key); // 获取byte[]类型的ASN.1数据。
					ASN1InputStream ins = new ASN1InputStream(keyASN1data); // 新建一个ASN.1流
					ASN1Sequence sequence = (ASN1Sequence) ins.readObject(); // 读序列
					ins.close();
					ASN1Sequence keyInfo = (ASN1Sequence) (sequence
							.getObjectAt(1)); // 获取序列中的KeyInfo序列
					DERBitString encryptedPrivateKey = (DERBitString)(sequence.getObjectAt(3));
					
					byte[] encPrivateKey = encryptedPrivateKey.getBytes();
					// Right-aligns the bit string's bytes in 64 bytes, so 62 bytes land at offsets
					// 2 to 63 behind two zero bytes; more than 64 bytes makes arraycopy throw.
					byte[] tmp = new byte[64];
					System.arraycopy(encPrivateKey, 0, tmp, tmp.length-encPrivateKey.length, encPrivateKey.length);
					p.setProperty("ENCPRIVATEKEY", Base64.encode(tmp));
					
					// 获取用户公钥的x和y坐标
					byte[] euX = ((DERInteger) keyInfo.getObjectAt(0))
							.getValue().toByteArray();
					// toByteArray may add a leading zero sign byte or return fewer than 32 bytes.
					// The loops below copy at most the last 32 bytes, right-aligned: a 33-byte
					// value drops its first byte and a 31-byte value gets one leading zero.
					byte[] euY = ((DERInteger) keyInfo.getObjectAt(1))
							.getValue().toByteArray();
					
					byte[] uki = ((DEROctetString) keyInfo.getObjectAt(2))
							.getOctets();

					// 获取熵数据
					byte[] otherInfo = ((DEROctetString) keyInfo.getObjectAt(3))
							.getOctets();
					byte[] otherInfoLen = CipherUtil
							.intToBytes(otherInfo.length);

					// 组合TEMPUKEK: x(32) | y(32) | uki(32) | 熵数据长度(4) | 熵数据
					byte[] tpuk = new byte[32 + 32 + 32 + 4
							+ otherInfo.length];
					// 取放用户公钥的x和y坐标，右对齐
					for (int i = 1; i <= euX.length && i <= 32; i++) {
						// The base index here works out to 32, so x fills offsets 0 to 31; in the
						// loop for y the base is 64, so y fills 32 to 63.
						tpuk[tpuk.length - otherInfo.length - 4 - 32
								- 32 - i] = euX[euX.length - i];
					}
					for (int i = 1; i <= euY.length && i <= 32; i++) {
						tpuk[tpuk.length - otherInfo.length - 4 - 32
								- i] = euY[euY.length - i];
					}
					// uki
					System.arraycopy(uki, 0, tpuk, 32 + 32, uki.length);

					// 放置熵数据
					System.arraycopy(otherInfoLen, 0, tpuk, 32 + 32
							+ 32, 4);
					System.arraycopy(otherInfo, 0, tpuk, 32 + 32 + 32
							+ 4, otherInfo.length);
					p.setProperty("TEMPUKEK", Base64.encode(tpuk));

				} catch (Exception e) {
					throw new RAException(e, "63070004", RAErrorNumRes
							.getProperty("63070004"));
				}
			}

		}
	}

	/**
	 * RA请求备份密钥恢复
	 * 
	 * @param properties
	 *            提交数据。AUTHCODE:授权码,REFNO:参考号,PUBLICKEY:用户公钥
	 *            ,RETSYMALG:对称加密算法，均不能为空
	 * @return properties对象
	 * @throws RAException
	 *             ,CAException
	 * 
	 */
	public Properties recoverEncCert_2(Properties properties)throws RAException, CAException {
		// All four fields are required here, each with its own 6314010x code, and transport
		// failures map to 63140100.
		String authCode = properties.getProperty("AUTHCODE");
		String refNo = properties.getProperty("REFNO");
		String publicKey = properties.getProperty("PUBLICKEY");
		String retSymAlg = properties.getProperty("RETSYMALG");
		// 1.校验数据
		if (refNo == null || refNo.length() == 0) {
			throw new RAException("63140101", RAErrorNumRes.getProperty("63140101"));
		}
		if (authCode == null || authCode.length() == 0) {
			throw new RAException("63140102", RAErrorNumRes.getProperty("63140102"));
		}
		if (publicKey == null || publicKey.length() == 0) {
			throw new RAException("63140103", RAErrorNumRes.getProperty("63140103"));
		}
		if (retSymAlg == null || retSymAlg.length() == 0) {
			throw new RAException("63140104", RAErrorNumRes.getProperty("63140104"));
		}
		// 2.发送请求
		Response resp = null;
		try {
			resp = execute("RECOVERENCCERT", properties);
		} catch (Exception e) {
			throw new RAException(e, "63140100", RAErrorNumRes.getProperty("63140100"));
		}
		// 3.解析响应消息
		String errorNum = resp.getHeader("ERRORNUM");
		if (errorNum.equals("0")) {
			return resp.getP();
		} else {
			throw new CAException(errorNum, resp.getHeader("ERRORMSG"));
		}
	}


	/**
	 * RA请求备份密钥恢复，并在响应缺少TEMPUKEK时转换ENCPRIVATEKEY并生成TEMPUKEK
	 * 
	 * @param properties
	 *            提交数据。AUTHCODE:授权码,REFNO:参考号,PUBLICKEY:用户公钥
	 *            ,RETSYMALG:对称加密算法，均不能为空
	 * @return properties对象
	 * @throws RAException
	 *             ,CAException
	 *             
	 */
	@Deprecated
	public Properties recoverEncCert(Properties properties)throws RAException, CAException {
		Properties rlt=  recoverEncCert_2(properties);
		// Applies the same TEMPUKEK rebuild as downCert to the recovery reply.
		compatibleTo61(rlt);
		return rlt;
	}

	/**
	 * 申请证书：校验证书信息后以type类型发送请求
	 * 
	 * @param type
	 *            请求类型，REQUESTCERT或REQUESTANDDOWNCERT
	 * @param rs
	 *            证书信息
	 * @param needPublicKey
	 *            是否要求用户公钥PUBLICKEY
	 * @return 证书信息对象
	 * @throws RAException
	 * @throws CAException
	 */
	protected Properties request(String type, Properties rs, boolean needPublicKey) throws RAException,
			CAException {

		// Checks run in this order: null rs, TEMPLATENAME, SUBJECTDN, PUBLICKEY when needPublicKey
		// is set, validity, UUID, UUID length.
		if ( null == rs ) {
			throw new RAException("63010001", RAErrorNumRes.getProperty("63010001"));
		}
		
		String templateName = rs.getProperty("TEMPLATENAME");
		String subjectDN = rs.getProperty("SUBJECTDN");
		String uuid = rs.getProperty("UUID");
		// TP defaults to "1", which requires a numeric VALIDITYLEN. Any other TP requires numeric
		// NOTBEFORE and NOTAFTER, and both branches share codes 63010004 and 63010005.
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
		if (needPublicKey && DataChecker.isStrNull(extPublicKey)) {
			throw new RAException("63070003", RAErrorNumRes.getProperty("63070003"));
		}
		
		if ("1".equals(tp)) {
			// 校验证书有效期
			String validityLen = rs.getProperty("VALIDITYLEN");
			if (DataChecker.isStrNull(validityLen)) {
				throw new RAException("63010004", RAErrorNumRes.getProperty("63010004"));
			}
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
		
		// The limit counts bytes in the platform default charset, not characters, so a UUID with
		// non-ASCII characters can fail with fewer than 128 characters.
		if (uuidtemp.length>128) {
			throw new RAException("63010010", RAErrorNumRes.getProperty("63010010"));
		}

		// 获取回复
		Response resp = null;
		try {
			resp = execute(type, rs);
		} catch (RAException e){
			// An RAException from sending keeps its own code; any other exception becomes
			// 63010008.
			throw e;
		}catch (Exception e) {
			throw new RAException(e, "63010008", RAErrorNumRes.getProperty("63010008"));
		}
		// 解析响应消息
		String errorNum = resp.getHeader("ERRORNUM");
		if (errorNum.equals("0")) {
			return resp.getP();
		} else {
			throw new CAException(errorNum, resp.getHeader("ERRORMSG"));
		}
	}
}
