/*
 * Issues, renews and revokes user certificates through the CertManager API of a CA server.
 * Connection, keystore or hardware-token, template, validity and base-DN settings are injected
 * through setters. The first createCA, updateCA or deleteCA call copies those settings into a
 * static SysProperty and registers it with CertManager, so the setters must run before that first
 * call. Each operation builds a Properties request whose DN is "cn=" plus the trimmed user_code
 * plus baseDN, sends it, and reports through RESULT_CODE. It also adds reference number, auth
 * code, serial number, DN or expiry time where the operation returns them.
 */
package com.milatec.pf.framework.service.sysuserca;

import cn.com.brivotia.netcert.rads.CertManager;
import cn.com.brivotia.netcert.rads.SysProperty;

import com.milatec.pf.framework.interfaces.IUserCertRequest;
import com.milatec.pf.util.XMLData;
import com.milatec.pf.util.service.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class InforSecCertRequest implements IUserCertRequest {
	private String serverIp;

	private int serverPort;

	private String raTruststoreName;

    private String certChainFile;

    /**
     * 0 makes setProperty use the keystore name and passwords; any other value makes it use the
     * four hard* settings instead.
     */
    private int mode;
	
	private String raKeystoreName;

	private String storePassword;

	private String keyPassword;

	
	private String hardKeyHandler;

	private String hardToken;

	private String hardKeyPassword;

	private String hardLibrary;

	private String template;

	/**
	 * Certificate lifetime, counted as 30-day months when NOTAFTER is computed.
	 */
	private int limitMonth;

	/**
	 * Appended after the cn= part of every DN. For example, baseDN "o=testCA" with user_code " u01
	 * " gives "cn=u01,o=testCA".
	 */
	private String baseDN;

	/**
	 * Static, so it is shared by every instance. Once any instance builds it, later instances and
	 * later setter calls do not change what CertManager was given.
	 */
	private static SysProperty sysProp = null;

	private void setProperty() {
		// Setup runs only while sysProp is null, i.e. once per loaded class.
		if (this.sysProp == null) {
			this.sysProp = new SysProperty();
			sysProp.setCAIP(serverIp);
			sysProp.setCAPort(serverPort);
			// A null or empty raTruststoreName leaves whatever SysProperty holds by default.
			if (raTruststoreName != null && !("".equals(raTruststoreName))) {
				sysProp.setRaTruststoreName(raTruststoreName);		
			}			
            sysProp.setCertChainFile(certChainFile);                        	
			sysProp.setMode(mode);
            // In mode 0, keyPassword and storePassword must be non-null, since toCharArray is
            // called on them before the try block.
            if (mode == 0) {
				sysProp.setRaKeystoreName(raKeystoreName);
            	sysProp.setKeyPassword(keyPassword.toCharArray());
	        	sysProp.setStorePassword(storePassword.toCharArray());
            }else {
	            sysProp.setHardKeyHandler(hardKeyHandler);
	            sysProp.setHardKeyPassword(hardKeyPassword);
	            sysProp.setHardLibrary(hardLibrary);
	            sysProp.setHardToken(hardToken);
            }            
            sysProp.setLanguage("CN");
			// An exception here is only logged and printed. sysProp is already assigned, so later
			// calls skip the setup rather than repeat it.
			try {
				CertManager.setAPIProperty(sysProp);
			} catch (Exception e) {
				Log.error(new StringBuffer().append("初始化CA服务器相关属性参数错误!").append("请检查设置参数值!").toString());
				e.printStackTrace();
			}
		}
	}

	public Map createCA(XMLData userInfo) {

		String userCode = "";
		String userName = "";
		String address = "";
		String telephone = "";
		String email = "";
		String userDn = "";

		setProperty();

		Map resultMap = new HashMap();

		Calendar ca = Calendar.getInstance();

		try {
			CertManager cm = CertManager.getInstance();
			Properties pro = new Properties();
			pro.setProperty("TEMPLATE", this.template);
			pro.setProperty("NOTBEFORE", String.valueOf((new Date()).getTime()));// 证书生效时间

			// The int product limitMonth*30*24*3600 is formed before the multiply by 1000L. For 12
			// months that is 31,104,000 s, then 31,104,000,000 ms, i.e. 360 days. Above 828 months
			// the int part passes Integer.MAX_VALUE and wraps.
			long notafterTime = (new Date()).getTime()
					+ (limitMonth * 30 * 24 * 3600 * 1000L);
			pro.setProperty("NOTAFTER", String.valueOf(notafterTime));// 证书终止时间

			// A missing user_code returns RESULT_ERROR alone, after setup and getInstance have run
			// but before any request is sent.
			if (userInfo.get("user_code") == null) {
				resultMap.put(UserCertBO.RESULT_CODE, UserCertBO.RESULT_ERROR);
				return resultMap;
			} else {
				userCode = (String) userInfo.get("user_code");

				userDn = new StringBuffer().append("cn=").append(
						userCode.trim()).append(",").append(this.baseDN)
						.toString();

				pro.setProperty("DN", userDn);// 用户DN值，如："cn=张三,o=testCA"
				pro.put("RETURNSN", "true");// 表示如果生成证书过程中成功，则返回证书的序列号

				if (userInfo.get("user_name") != null) {
					userName = (String) userInfo.get("user_name");
					pro.setProperty("USERNAME", userName);
				}

				if (userInfo.get("email") != null) {
					email = (String) userInfo.get("email");
					pro.setProperty("USEREMAIL", email);
				}
				if (userInfo.get("address") != null) {
					address = (String) userInfo.get("address");
					pro.setProperty("USERADDRESS", address);
				}
				if (userInfo.get("telephone") != null) {
					telephone = (String) userInfo.get("telephone");
					pro.setProperty("USERTEL", telephone);
				}

				// REFNO, AUTHCODE and SN are copied as the reply holds them, so an absent key
				// leaves a null value in the map.
				Properties ps = cm.requestCert(pro);
				String ref = ps.getProperty("REFNO");// 注册码
				String auth = ps.getProperty("AUTHCODE");// 授权码
				String sn = ps.getProperty("SN");// 证书的序列号，需在pro中定义“RETURNSN”属性
				resultMap.put(UserCertBO.CERT_REFNO, ref);
				resultMap.put(UserCertBO.CERT_AUTHCODE, auth);
				resultMap.put(UserCertBO.CERT_SN, sn);
				resultMap.put(UserCertBO.CERT_DN, userDn);

				// CERT_NOTAFTER reports the same instant sent as NOTAFTER, formatted in the JVM's
				// default time zone.
				ca.setTimeInMillis(notafterTime);

				SimpleDateFormat df = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss,SSS");
				resultMap.put(UserCertBO.CERT_NOTAFTER, df.format(ca.getTime()));

				resultMap.put(UserCertBO.RESULT_CODE, UserCertBO.RESULT_OK);
			}
		} catch (Exception e) {
			// Any exception, including a failed requestCert, ends with RESULT_ERROR and logs only
			// the exception message.
			Log.error(new StringBuffer().append("申请CA证书失败！").append("错误原因：").append(
					e.getMessage()).toString());
			resultMap.put(UserCertBO.RESULT_CODE, UserCertBO.RESULT_ERROR);
		}
		return resultMap;
	}

	/**
	 * Builds the same request as createCA but sends it to updateCert without RETURNSN. The result
	 * therefore carries REFNO, AUTHCODE and CERT_NOTAFTER, but no serial number or DN.
	 */
	public Map updateCA(XMLData userInfo) {
		String userCode = "";
		String userName = "";
		String address = "";
		String telephone = "";
		String email = "";

		Calendar ca = Calendar.getInstance();

		setProperty();

		Map resultMap = new HashMap();

		try {
			CertManager cm = CertManager.getInstance();
			Properties pro = new Properties();
			pro.setProperty("TEMPLATE", this.template);// 证书模板
			pro.setProperty("NOTBEFORE",String.valueOf((new Date()).getTime()));// 证书生效时间
			long notafterTime = (new Date()).getTime()
					+ (limitMonth * 30 * 24 * 3600 * 1000L);
			pro.setProperty("NOTAFTER", String.valueOf(notafterTime));// 证书终止时间

			if (userInfo.get("user_code") == null) {
				resultMap.put(UserCertBO.RESULT_CODE, UserCertBO.RESULT_ERROR);
				return resultMap;
			} else {
				userCode = (String) userInfo.get("user_code");

				pro.setProperty("DN", new StringBuffer().append("cn=").append(
						userCode.trim()).append(",").append(this.baseDN)
						.toString());// 用户另名信息， 如 "cn=user1,ou=ca.example"

				if (userInfo.get("user_name") != null) {
					userName = (String) userInfo.get("user_name");
					pro.setProperty("USERNAME", userName);
				}
				if (userInfo.get("email") != null) {
					email = (String) userInfo.get("email");
					pro.setProperty("USEREMAIL", email);
				}
				if (userInfo.get("address") != null) {
					address = (String) userInfo.get("address");
					pro.setProperty("USERADDRESS", address);
				}
				if (userInfo.get("telephone") != null) {
					telephone = (String) userInfo.get("telephone");
					pro.setProperty("USERTEL", telephone);
				}

				// The new validity window starts at the time of this call, not at the old
				// certificate's dates.
				Properties ps = cm.updateCert(pro);
				String ref = ps.getProperty("REFNO");// 注册码
				String auth = ps.getProperty("AUTHCODE");// 授权码

				resultMap.put(UserCertBO.CERT_REFNO, ref);
				resultMap.put(UserCertBO.CERT_AUTHCODE, auth);

				ca.setTimeInMillis(notafterTime);

				SimpleDateFormat df = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss,SSS");
				resultMap.put(UserCertBO.CERT_NOTAFTER, df.format(ca.getTime()));

				resultMap.put(UserCertBO.RESULT_CODE, UserCertBO.RESULT_OK);
			}
		} catch (Exception e) {
			Log.error(new StringBuffer().append("变更CA证书失败！").append("错误原因：").append(
					e.getMessage()).toString());
			resultMap.put(UserCertBO.RESULT_CODE, UserCertBO.RESULT_ERROR);
		}
		return resultMap;
	}

	/**
	 * A revocation request needs only the template, the DN and a reason code, with no validity
	 * dates.
	 */
	public Map deleteCA(XMLData userInfo) {
		String userCode = "";

		setProperty();

		Map resultMap = new HashMap();

		try {
			CertManager cm = CertManager.getInstance();
			Properties pro = new Properties();
			pro.setProperty("TEMPLATE", this.template);// 证书模板

			if (userInfo.get("user_code") == null) {
				resultMap.put(UserCertBO.RESULT_CODE, UserCertBO.RESULT_ERROR);
				return resultMap;
			} else {
				userCode = (String) userInfo.get("user_code");

				pro.setProperty("DN", new StringBuffer().append("cn=").append(
						userCode.trim()).append(",").append(this.baseDN)
						.toString());// 用户另名信息
				pro.put("REVOKEREASON", String.valueOf(9));// 取消证书操作的原因，9表示cessationofoperation

				Properties ps = cm.revokeCert(pro);

				String sign = ps.getProperty("REVOKESIGN");// 注销操作的返回值，成功为"1"
				// Only an exact "1" counts as success; a missing or different REVOKESIGN yields
				// RESULT_ERROR without a log entry.
				if ("1".equals(sign)) {
					resultMap
							.put(UserCertBO.RESULT_CODE, UserCertBO.RESULT_OK);
				} else {
					resultMap.put(UserCertBO.RESULT_CODE,
							UserCertBO.RESULT_ERROR);
				}
			}
		} catch (Exception e) {
			Log.error(new StringBuffer().append("作废CA证书失败！").append("错误原因：").append(
					e.getMessage()).toString());
			resultMap.put(UserCertBO.RESULT_CODE, UserCertBO.RESULT_ERROR);
		}

		return resultMap;
	}

	public void setBaseDN(String baseDN) {
		this.baseDN = baseDN;
	}

	public void setCertChainFile(String certChainFile) {
		this.certChainFile = certChainFile;
	}

	public void setHardKeyHandler(String hardKeyHandler) {
		this.hardKeyHandler = hardKeyHandler;
	}

	public void setHardKeyPassword(String hardKeyPassword) {
		this.hardKeyPassword = hardKeyPassword;
	}

	public void setHardLibrary(String hardLibrary) {
		this.hardLibrary = hardLibrary;
	}

	public void setHardToken(String hardToken) {
		this.hardToken = hardToken;
	}

	/**
	 * Read by setProperty only when mode is 0.
	 */
	public void setKeyPassword(String keyPassword) {
		this.keyPassword = keyPassword;
	}

	public void setLimitMonth(int limitMonth) {
		this.limitMonth = limitMonth;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setRaKeystoreName(String raKeystoreName) {
		this.raKeystoreName = raKeystoreName;
	}

	public void setRaTruststoreName(String raTruststoreName) {
		this.raTruststoreName = raTruststoreName;
	}

	/**
	 * Copied into SysProperty as the CA address only during the first setup.
	 */
	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public void setStorePassword(String storePassword) {
		this.storePassword = storePassword;
	}

	/**
	 * Sent as TEMPLATE in every request. A null value makes Properties.setProperty throw, which
	 * each operation catches and reports as RESULT_ERROR.
	 */
	public void setTemplate(String template) {
		this.template = template;
	}
}
