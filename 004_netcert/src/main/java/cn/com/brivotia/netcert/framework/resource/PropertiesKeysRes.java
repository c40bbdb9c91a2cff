/*
 * Holds the string keys used to store request and response fields in Properties, grouped by area:
 * logs and audits, headers, signatures, users and certificates, administrators, templates,
 * revocation, paging, browser, key generation and KMC exchange. Several constants share one
 * string, so aliases read and write the same entry. Some strings differ from their constant names
 * (RSA_TMP_PUB_KEY, CA_ALG, USER_SIGN_CERT, P7DATA_ENC), and it is the string that appears in
 * data.
 */
package cn.com.brivotia.netcert.framework.resource;

public class PropertiesKeysRes {
	
	//自定义数据	
	public static final String LOGSN = "LOGSN";
	public static final String OPERATOR = "OPERATOR";
	public static final String REQUESTADDR = "REQUESTADDR";
	public static final String STARTTIME = "STARTTIME";
	public static final String ENDTIME = "ENDTIME";
	public static final String OPTYPE = "OPTYPE";
	public static final String PAGE = "PAGE";
	
	/**
	 * The audit range keys differ from STARTTIME and ENDTIME, so both ranges can sit in one
	 * Properties without clashing.
	 */
	public static final String RETURNCODE = "RETURNCODE";
	public static final String TARGET = "TARGET";
	public static final String OPTIME = "OPTIME";
	public static final String REQSRC = "REQSRC";
	public static final String REQSIGNALG = "REQSIGNALG";
	public static final String REQSIGN = "REQSIGN";
	public static final String REQCERT = "REQCERT";
	public static final String AUDITOR = "AUDITOR";
	public static final String AUDITTIME = "AUDITTIME";
	public static final String AUDITSTATE = "AUDITSTATE";
	public static final String AUDITMEMO = "AUDITMEMO";
	public static final String AUDITSIGN = "AUDITSIGN";
	public static final String AUDITSIGNALG = "AUDITSIGNALG";
	public static final String AUDITSTARTTIME = "AUDITSTARTTIME";
	public static final String AUDITENDTIME = "AUDITENDTIME";
	public static final String OPLOGARCHSTARTTIME = "OPLOGARCHSTARTTIME";
	public static final String OPLOGARCHSTOPTIME = "OPLOGARCHSTOPTIME";
	public static final String HASUNCOMPLETELOGARCH = "HASUNCOMPLETELOGARCH";
	public static final String TASKID = "TASKID";
	public static final String OPLOGARCHSTATE = "OPLOGARCHSTATE";
	public static final String OPLOGARCHPROGESS = "OPLOGARCHPROGESS";
	public static final String QUERYARCHTYPE = "QUERYARCHTYPE";

	/**
	 * These strings equal the header names ResponseVisitor passes to setHeader for the Version,
	 * Type, LocalTime, TaskTag, ErrorNum and ErrorMsg elements; ID is not among them.
	 */
	public static final String VERSION = "VERSION";
	public static final String TYPE = "TYPE";
	public static final String LOCALTIME = "LOCALTIME";
	public static final String TASKTAG = "TASKTAG";
	public static final String ID = "ID";
	public static final String ERRORNUM = "ERRORNUM";
	public static final String ERRORMSG = "ERRORMSG";
	

	/**
	 * Upper-case forms of the Algorithm, SignatureValue and X509Certificate element names;
	 * ResponseVisitor stores those values through setSignAlg, setSignature and setSignCert, not
	 * under these keys.
	 */
	public static final String ALGORITHM = "ALGORITHM";
	public static final String SIGNATUREVALUE = "SIGNATUREVALUE";
	public static final String X509CERTIFICATE = "X509CERTIFICATE";
	public static final String X_CLIENT_IP = "X_CLIENT_IP"; //客户IP
	public static final String TELEPHONE = "TELEPHONE"; 
	public static final String EMAIL = "EMAIL";
	public static final String SNS = "SNS";
	public static final String REMARK = "REMARK";
	public static final String USERNAME = "USERNAME";
	public static final String UUID = "UUID";
	public static final String CERTSN = "CERTSN";
	public static final String SUBJECTDN = "SUBJECTDN";
	public static final String AUTHCODE = "AUTHCODE";
	public static final String SECUREAUTHCODE = "SECUREAUTHCODE";
	public static final String PUBLICKEY = "PUBLICKEY";
	/**
	 * The key string has no underscores, unlike the constant name.
	 */
	public static final String RSA_TMP_PUB_KEY = "RSATMPPUBKEY";
	public static final String CDPID = "CDPID";
	public static final String TP = "TP";
	public static final String NOTAFTER = "NOTAFTER";
	public static final String SUBJECTDNREF = "SUBJECTDNREF";
	public static final String NOTBEFORE = "NOTBEFORE";
	/**
	 * The same string also backs ADMIN_VALIDATELEN below.
	 */
	public static final String VALIDITYLEN = "VALIDITYLEN";
	public static final String VALIDITYLEN_UNIT = "VALIDITYLEN_UNIT";
	public static final String CERTSTATUS = "CERTSTATUS";
	public static final String ADDTIME = "ADDTIME";
	public static final String ISEXPIRED = "ISEXPIRED";
	
	/**
	 * ADMIN_ keys reuse user key strings (ADMIN_USERNAME is "USERNAME", ADMIN_CERT_SN is
	 * "CERTSN"), so admin and user values share one entry per field. Only ROLE, POWERS, BASEDN and
	 * ALLOWOPERATION are new strings, and ADMIN_BO_POWERS_TEMPLATENAME equals TEMPLATENAME.
	 */
	public static final String ADMIN_USERNAME = "USERNAME";
	public static final String ADMIN_ROLE = "ROLE";
	public static final String ADMIN_EMAIL = "EMAIL";
	public static final String ADMIN_TELEPHONE = "TELEPHONE";
	public static final String ADMIN_SNS = "SNS";
	public static final String ADMIN_REMARK = "REMARK";
	public static final String ADMIN_VALIDATELEN = "VALIDITYLEN";
	/**
	 * A key of its own, separate from CERTSTATUS.
	 */
	public static final String QUERY_CERT_STATUS ="QUERYCERTSTATUS";
	
	//自定义数据  管理员证书相关信息的SN
	public static final String ADMIN_CERT_SN ="CERTSN";
	//自定义数据  管理员证书相关信息的SUBJECTDN
	public static final String ADMIN_CERT_SUBJECTDN ="SUBJECTDN";
	//自定义数据  管理员证书相关信息的证书状态（有效，作废，冻结，解冻）
	public static final String ADMIN_CERTSTATUS ="CERTSTATUS";
	
	//自定义数据 管理员申请业务操作权限
	public static final String ADMIN_BO_POWERS ="POWERS";
	//自定义数据 管理员基本的管理权限BaseDN
	public static final String ADMIN_BO_POWERS_BASEDN ="BASEDN";
	//自定义数据 管理员管理权限的模板
	public static final String ADMIN_BO_POWERS_TEMPLATENAME ="TEMPLATENAME";
	//自定义数据 管理员基本管理权限的允许操作
	public static final String ADMIN_BO_POWERS_ALLOWOPERATION ="ALLOWOPERATION";
	
	//证书模板的名称
	public static final String TEMPLATENAME = "TEMPLATENAME";
	
	//证书模板是否被使用
	public static final String TEMPLATE_ISUSED = "ISUSED";
	/**
	 * Same string as STATUS further down.
	 */
	public static final String TEMPLATE_STATUS = "STATUS";
	
	//证书模板的结构
	public static final String TEMPLATECONTENT = "TEMPLATECONTENT";
	/**
	 * The template update result is stored under the plain key "RESULT".
	 */
	public static final String TEMPLATE_UPDATE_RESULT = "RESULT";
	public static final String ISPUBLISHCRL = "ISPUBLISHCRL";
	public static final String TEMPLATE_ISDUAL = "ISDUAL";
	
	public static final String REVOKEREASON = "REVOKEREASON";
	public static final String REVOKEREASONDESC = "REVOKEREASONDESC";
	public static final String REVOKETIME = "REVOKETIME";
	public static final String ISCACERT = "ISCACERT";
	public static final String RETURNTYPE = "RETURNTYPE";
	public static final String LICENCEPOLICY = "LICENCEPOLICY";
	public static final String P7DATA = "P7DATA";
	/**
	 * The encrypted variant uses "P7DATAENC", with no underscore.
	 */
	public static final String P7DATA_ENC = "P7DATAENC";
	
	public static final String REFNO = "REFNO";
	
	//page
	public static final String PAGENUM = "PAGENUM";
	/**
	 * Paging keys, separate from the single PAGE key above.
	 */
	public static final String PAGESIZE = "PAGESIZE";
	public static final String TOTALROW = "TOTALROW";
	public static final String TOTALPAGES = "TOTALPAGES";
	
	/**
	 * Key whose expected values are the IE and MOZILLA constants below.
	 */
	public static final String BROWSER = "BROWSER";
	/**设值ie  浏览器*/
	public static final String BROWSER_IE = "IE";
	/**设值Mozilla 浏览器*/
	public static final String BROWSER_MOZILLA = "MOZILLA";

	//密钥产生方：KMC KMC产生，CLIENT 用户自己产生
	public static final String KEYGEN_PLACE_KMC = "KMC"; 
	/**
	 * KMC and CLIENT are the two key generation places named here.
	 */
	public static final String KEYGEN_PLACE_CLIENT = "CLIENT";
	
	//RA代注册
	//证书请求
	public static final String CACERTCSR = "CACERTCSR";
	//算法标识
	public static final String CA_ALG = "CA_ALGORITHM";
	//证书的SN
	public static final String SN = "SN";
	
	//KMC返回的证书私钥
	public static final String KMC_RESP_PRV_KEY = "KMC_RESP_PRV_KEY";
	//KMC返回的证书公钥
	public static final String KMC_RESP_PUB_KEY = "KMC_RESP_PUB_KEY";
	//KMC返回的对称密钥
	public static final String KMC_RESP_SYM_KEY = "KMC_RESP_SYM_KEY";
	
	//KMC返回的恢复密钥证书证书
	//CA颁发的加密证书SN
	public static final String CACERTSN = "CACERTSN";
	//CA的名称
	public static final String CANAME = "CANAME";

	//CA颁发的加密证书SubjectDN
	public static final String KMC_CERT_DN = "KMC_CERT_DN";
	//加密证书的公钥杂凑
	public static final String CAPUBKEYHASH = "CAPUBKEYHASH";
	//杂凑算法
	public static final String HASHALG = "HASHALG";
	
	//KMC的加密算法
	public static final String KMC_KEY_ALG = "KMC_KEY_ALG";
	//KMC的加密算法 密钥长度
	public static final String KMC_KEYLEN = "KMC_KEYLEN";
	//KMC的请求加密证书的SN
	public static final String KMC_REQ_CERT_SN = "KMC_REQ_CERT_SN";
	//请求的公钥
	public static final String KMC_PUBLICKEY = "KMC_PUBLICKEY";
	
	//RA 新生成的证书的密钥保护信息
	public static final String RETASYMALG = "RETASYMALG";
	//返回的对称算法
	public static final String RETSYMALG = "RETSYMALG";
	//返回的杂凑算法
	public static final String RETHASHALG = "RETHASHALG";
	//加密的证书私钥
	public static final String ENCPRIVATEKEY = "ENCPRIVATEKEY";
	
	//KMC恢复密钥中返回的工作密钥
	public static final String TEMPUKEK = "TEMPUKEK";
	
	//KMC 标识
	public static final String KMC_NAME = "KMC_NAME";
	//KMC 验证证书的公钥杂凑
	public static final String KMC_SIGN_PUB_KEY_HASH = "KMC_SIGN_PUB_KEY_HASH";
	//KMC 签名证书的SN
	public static final String KMC_SIGN_CERT_SN = "KMC_SIGN_CERT_SN";
	//公钥杂凑算法
	public static final String KMC_PUB_KEY_HASH_ALG = "KMC_PUB_KEY_HASH_ALG";
	
	//P10代申请明文私钥证书的原文
	//申请用户证书的签名证书内容
	public static final String USER_SIGN_CERT = "USERSIGNCERT";
	//用户签名
	public static final String USER_SIGN = "USERSIGN";
	
	//用于密码管理独立签名RA
	//用户状态
	public static final String STATUS = "STATUS";
	//固定IP地址列表，按逗号分隔
	public static final String IP_LIST = "IPLIST";
	
}
