/*
 * Holds the eight-digit error codes of the RA client as strings and turns a code into its message
 * text. After the leading "63", two digits name the operation group and four digits number the
 * case: 63070002 is group 07 (certificate download), case 0002 (missing authorization code).
 * Callers such as SenderCreator pass a code together with getProperty(code) to RAException, so
 * each code used this way needs an entry in the message bundle.
 */
package cn.com.brivotia.netcert.rads61.resource;

import cn.com.brivotia.netcert.rads61.exception.RAException;

import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * 错误码常量
 */
public class RAErrorNumRes {
	/**
	 * Group 00 codes report missing or invalid settings, which SenderCreator checks while building
	 * its client and before any request is sent.
	 */
	public static final String SYSPROPERTY_NULL="63000001";

	/**
	 * Raised when the transport IP is null or empty.
	 */
	public static final String SYSPROPERTY_CA_IP_NULL="63000002";
	
	/**
	 * Raised when the transport port is 0; other values, negative ones included, pass that check.
	 */
	public static final String SYSPROPERTY_CA_PORT_NULL="63000003";

	/**
	 * Raised only when the sender is not anonymous and the HSM name is null; an empty name is not
	 * caught by that check.
	 */
	public static final String SYSPROPERTY_HSM_NAME_NULL="63000004";

	/**
	 * Raised when the protocol name is null or empty, the first setting SenderCreator checks.
	 */
	public static final String SYSPROPERTY_PROTOCOL_NAME_NULL="63000005";
	
	/**
	 * Raised when the channel-signing key index is null or empty in non-anonymous mode.
	 */
	public static final String SYSPROPERTY_CHANNELSIGN_KEYID_NULL="63000006";
	
	/** RA通道签名算法名称为空 */
	public static final String SYSPROPERTY_CHANNELSIGN_SIGNALGNAME_NULL = "63000008";
	
	/** RA通道签名证书为空 */
	public static final String SYSPROPERTY_CHANNELSIGN_CERTIFICATE_NULL = "63000009";
	
	/** RA通道加密名称为空 */
	public static final String SYSPROPERTY_CHANNELSECURE_ENCRYPTNAME_NULL = "63000010";
	
	/** RA通道加密名称是SSL，但信任库证书路径为空 */
	public static final String SYSPROPERTY_CHANNELSECURE_SSL_TRUSTSTORE_NULL = "63000011";

	/** RA通道加密名称是SSL，但信任库证书解析失败 */
	public static final String SYSPROPERTY_CHANNELSECURE_SSL_TRUSTSTORE_PARSE_ERROR = "63000012";
	
	/** 客户端初始化失败 */
	public static final String CLIENT_CREATE_ERROR = "63000013";
	
	/** 验证CA返回数据签名失败 */
	public static final String VERIFY_CA_RESPONSE_SIGN_ERROR = "63000014";
	
	/** 验证CA返回数据签名证书失败 */
	public static final String VERIFY_CA_RESPONSE_CERT_ERROR = "63000015";
	
	/** 客户端忙 */
	public static final String CLIENT_BUSY = "63000016";
	
	//申请证书
	/** 远程申请证书属性为空 */
	public static final String REQUESTCERT_PROPERTY_NULL = "63010001";
		
	/** 远程申请证书模板名称为空 */
	public static final String REQUESTCERT_TEMPLATE_NAME_NULL = "63010002";
	
	/** 远程申请证书主题DN为空 */
	public static final String REQUESTCERT_SUBJECTDN_NULL = "63010003";

	/** 远程申请证书有效期未设置 */
	public static final String REQUESTCERT_VALIDTIME_NULL = "63010004";

	/** 远程申请证书有效期不是数字 */
	public static final String REQUESTCERT_VALIDTIME_NOT_NUMBER = "63010005";

	/** 远程申请证书用户标识为空 */
	public static final String REQUESTCERT_UUID_NULL = "63010007";
	
	/** 远程申请证书发送失败 */
	public static final String REQUESTCERT_SEND_ERROR = "63010008";
	
	/** 远程申请证书返回数据BASE64解码失败 */
	public static final String REQUESTCERT_BASE64_ERROR = "63010009";
	
	/** 远程申请证书个人用户标识超过最大长度 */
	public static final String REQUESTCERT_UUID_MAX_LEN = "63010010";

	//注销证书
	/** 远程注销证书原因不是数字 */
	public static final String REVOKECERT_REASON_NOT_NUMBER = "63020001";

	/** 远程注销证书原因超过最大常量 */
	public static final String REVOKECERT_REASON_OVER_BOUNDS_MAX = "63020002";

	/** 远程注销证书原因低于最小常量 */
	public static final String REVOKECERT_REASON_OVER_BOUNDS_MIN = "63020003";
	
	/** 远程注销证书发送的数据不足 */
	public static final String REVOKECERT_DATA_NOT_ENOUGH = "63020004";
	
	/** 远程注销证书发送失败 */
	public static final String REVOKECERT_SEND_ERROR = "63020005";
	
	//更新证书
	/** 远程更新证书有效期为空 */
	public static final String UPDATECERT_VALIDTIME_NULL = "63030001";

	/** 远程更新证书有效期不是数字 */
	public static final String UPDATECERT_VALIDTIME_NOT_NUMBER = "63030002";
	
	/** 远程更新证书发送的数据不足 */
	public static final String UPDATECERT_DATA_NOT_ENOUGH = "63030004";
	
	/** 远程更新证书发送失败 */
	public static final String UPDATECERT_SEND_ERROR = "63030005";
	
	//解锁证书
	/** 远程解锁证书发送的数据不足 */
	public static final String UNLOCKCERT_DATA_NOT_ENOUGH = "63040001";
	
	/** 远程解锁证书发送失败 */
	public static final String UNLOCKCERT_SEND_ERROR = "63040002";

	//锁定证书
	/** 远程锁定证书发送的数据不足 */
	public static final String LOCKCERT_DATA_NOT_ENOUGH = "63050001";
	
	/** 远程锁定证书发送失败 */
	public static final String LOCKCERT_SEND_ERROR = "63050002";

	//查询证书
	/** 远程查询证书参数全部为空 */
	public static final String SEARCHCERT_PARAM_NULL = "63060001";
	
	/** 远程查询证书发送失败 */
	public static final String SEARCHCERT_SEND_ERROR = "63060002";

	//下载证书
	
	/** 远程下载证书参考号为空 */
	public static final String DOWNCERT_REFNO_NULL = "63070001";
	
	/** 远程下载证书授权码为空 */
	public static final String DOWNCERT_AUTHCODE_NULL = "63070002";
	
	/** 远程下载证书P10为空 */
	public static final String DOWNCERT_P10_NULL = "63070003";

	/** 远程下载证书发送失败 */
	public static final String DOWNCERT_SEND_ERRO = "63070004";
	
	//获取二合一证书
	/** 远程获取二合一证书发送的数据不足 */
	public static final String GET2CODE_DATA_NOT_ENOUGH = "63080001";

	/** 远程获取二合一证书发送失败 */
	public static final String GET2CODE_SEND_ERROR = "63080002";
	
	//获取证书实体
	/** 远程获取证书实体发送的数据不足 */
	public static final String GETCERTENTITY_DATA_NOT_ENOUGH = "63090001";

	/** 远程获取证书实体发送失败 */
	public static final String GETCERTENTITY__SEND_ERROR = "63090002";
		
	//申请用户
	/** 远程申请用户用户名为空 */
	public static final String APPLYUSER_USERNAME_NULL = "63100001";

	/** 远程申请用户发送失败 */
	public static final String APPLYUSER_SEND_ERROR = "63100002";
	
	//查询用户
	/** 远程查询用户发送失败 */
	public static final String SEARCHUSER_SEND_ERROR = "63110002";
	
	//修改用户
	/** 远程修改用户用户标识为空 */
	public static final String MODIFYUSER_UUID_NULL = "63120001";
	
	/** 远程修改用户用户名为空 */
	public static final String MODIFYUSER_USERNAME_NULL = "63120002";

	/** 远程修改用户发送失败 */
	public static final String MODIFYUSER_SEND_ERROR = "63120006";

	//RECOVER
	/** 远程恢复密钥发送失败 */
	public static final String RECOVER_REQ_SEND_ERROR="63140000";

	/** 密钥恢复用户标识为空 */
	public static final String RECOVER_UUID_NULL="63140001";

	/** 密钥恢复公钥序列号为空 */
	public static final String RECOVER_SN_NULL="63140002";

	/** 密钥恢复第二次发送失败 */
	public static final String RECOVER_SEND_ERROR="63140100";

	/** 密钥恢复第二次ref为空 */
	public static final String RECOVER_REF_NULL="63140101";

	/** 密钥恢复第二次auth为空 */
	public static final String RECOVER_AUTH_NULL="63140102";

	/** 密钥恢复第二次p10为空 */
	public static final String RECOVER_P10_NULL="63140103";
	
	/** 密钥恢复第二次对称算法加密密钥为空 */
	public static final String RECOVER_SYMALG_NULL="63140104";
	
	/**
	 * Looks up the message for a code in the properties bundle RADSMsgRes_CN, found through
	 * ResourceBundle.getBundle with the default locale, which caches loaded bundles. The key is
	 * trimmed first, so " 63000002" finds the same entry as "63000002". A null key throws
	 * NullPointerException and a code with no entry throws MissingResourceException; both are
	 * unchecked and reach the caller in place of the RAException it meant to build.
	 */
	public static String getProperty(String key) throws RAException {
		// The cast requires a properties-file bundle; a class-based bundle of that name would fail
		// here with ClassCastException.
		PropertyResourceBundle pr = (PropertyResourceBundle) ResourceBundle.getBundle("cn/com/brivotia/netcert/rads61/resource/RADSMsgRes_CN");
		String temp = "";
		temp = pr.getString(key.trim());
		return temp;
	}
}
