/*
 * Holds upper-case string constants used as field keys for certificate requests and searches, key
 * backup and recovery, templates, administrator roles, log searches, CRLs and KMC exchanges. The
 * class has no state and no methods. Each member is a public compile-time constant, so javac
 * copies its string into any class that uses it. A changed value therefore reaches that class only
 * after it is recompiled as well.
 */
package cn.com.brivotia.netcert.resource;

/**
 * No two constants here share a string, but many strings differ from their constant's name. A key
 * read from input must be compared with equals against the constant's value, since a string built
 * at run time is not the same object as the interned literal.
 */
public class PropertiesKeysRes {

	public static final String CHALLENGE = "CHALLENGE";
	public static final String DN = "DN";
	public static final String CERTTYPE = "CERTTYPE";
	public static final String CERTTYPEID = "CERTTYPEID";
	public static final String USERID = "USERID";
	public static final String UID = "UID";
	public static final String TEMPLATEID = "TEMPLATEID";
	public static final String ISUSED = "ISUSED";
	/**
	 * The constant is named REVOKEOLDCERT but its string is NOTREVOKEOLDCERT, so the key sent or
	 * read under this constant carries the NOT prefix. Unlike REVOKEOLDCERTTIME just below, the
	 * name and the key cannot be used interchangeably.
	 */
	public static final String REVOKEOLDCERT = "NOTREVOKEOLDCERT";
	public static final String REVOKEOLDCERTTIME = "REVOKEOLDCERTTIME";
	public static final String PARTDN = "PARTDN";
	public static final String CERTGROUP = "CERTGROUP";
	public static final String OID = "OID";
	public static final String PARTEXTVALUE = "PARTEXTVALUE";
	public static final String EXTVALUE = "EXTVALUE";
	public static final String BLOCKNO = "BLOCKNO";
	public static final String BLOCKSIZE = "BLOCKSIZE";
	public static final String BLOCKCOUNT = "BLOCKCOUNT";
	public static final String LOGSCOUNT = "LOGSCOUNT";
	public static final String NOTBEFORE = "NOTBEFORE";
	public static final String NOTAFTER = "NOTAFTER";
	public static final String ISEXPIRED = "ISEXPIRED";
	public static final String GENKEYPLACE = "GENKEYPLACE";
	public static final String MINKEYSIZE = "MINKEYSIZE";
	public static final String TEMPLATE = "TEMPLATE";
	public static final String USERNAME = "USERNAME";
	public static final String USEREMAIL = "USEREMAIL";
	public static final String USERADDRESS = "USERADDRESS";
	public static final String USERTEL = "USERTEL";
	public static final String USERREMARK = "USERREMARK";
	public static final String REVOKEREASON = "REVOKEREASON";
	public static final String REVOKEREASONDESC = "REVOKEREASONDESC";
	public static final String BASEDN = "BASEDN";
	public static final String CERTCOUNT = "CERTCOUNT";
	public static final String SEARCHCAOPERLOG_RESULT = "SEARCHCAOPERLOG_RESULT";
	public static final String OPERATOR = "OPERATOR";
	public static final String OBJECTCERTSN = "OBJECTCERTSN";
	public static final String OBJECTDN = "OBJECTDN";
	public static final String OBJECTCERTTYPENAME = "OBJECTCERTTYPENAME";
	public static final String OPTYPE = "OPTYPE";
	public static final String OPTIME = "OPTIME";
	public static final String SUCCESSED = "SUCCESSED";
	public static final String LOGDESC = "LOGDESC";
	public static final String ARCHIVED = "ARCHIVED";
	public static final String PERMISSION = "PERMISSION";
	/**
	 * The constant is DEBUG_FLAG, but its key is the shorter DEBUG.
	 */
	public static final String DEBUG_FLAG = "DEBUG";

	// Support Key Backup
	public static final String REFNO = "REFNO";
	public static final String AUTHCODE = "AUTHCODE";
	public static final String PUBLICKEY = "PUBLICKEY";
	public static final String TEMPPUBLICKEY = "TEMPPUBLICKEY";
	public static final String P7DATA = "P7DATA";
	public static final String ENCPRIVATEKEY = "ENCPRIVATEKEY";
	public static final String TEMPUKEK = "TEMPUKEK";

	// addTemplate
	public static final String TEMPLATENAME = "TEMPLATENAME";
	public static final String TEMPLATEGROUP = "TEMPLATEGROUP";
	public static final String TEMPLATECONTENT = "TEMPLATECONTENT";

	// Administrator Role
	public static final String ROLE = "ROLE";
	public static final String INFO = "INFO";
	// Search Certificate Info
	public static final String SN = "SN";
	public static final String ISSUERKEYID = "ISSUERKEYID";
	public static final String SUBJECTDN = "SUBJECTDN";
	public static final String KEYALG = "KEYALG";
	public static final String KEYLENGTH = "KEYLENGTH";
	public static final String CERTSTATUS = "CERTSTATUS";
	public static final String CERTENTITY = "CERTENTITY";
	/**
	 * The key is SEARCHRESULT with no underscore, unlike both this constant's name and
	 * SEARCHCAOPERLOG_RESULT above, which keeps its underscore in the key.
	 */
	public static final String SEARCH_RESULT = "SEARCHRESULT";
	/**
	 * KH maps to the key KEYHISTORY.
	 */
	public static final String KH = "KEYHISTORY";

	public static final String LEVEL2EXTENSIONOID = "LEVEL2EXTENSIONOID";
	public static final String LEVEL2EXTENSIONNAME = "LEVEL2EXTENSIONNAME";
	public static final String LEVEL2EXTENSIONENCODING = "LEVEL2EXTENSIONENCODING";
	public static final String LEVEL2EXTENSIONDATA = "LEVEL2EXTENSIONDATA";

	public static final String LOCKSIGN = "LOCKSIGN";
	public static final String UNLOCKSIGN = "UNLOCKSIGN";
	public static final String REVOKESIGN = "REVOKESIGN";
	public static final String UPDATEADDINFOSIGN = "UPDATEADDINFOSIGN";


	public static final String STARTTIME = "STARTTIME";
	public static final String ENDTIME = "ENDTIME";

	public static final String CACERTCSR = "CACERTCSR";
	
	public static final String ISSUERDN = "ISSUERDN";
	
	public static final String CROSSP7B = "CROSSP7B";
	
	public static final String RETURNSN = "RETURNSN";
	
	/**
	 * INCLUDECHAIN and several later constants are written final static rather than static final;
	 * Java treats both modifier orders the same.
	 */
	public final static String INCLUDECHAIN = "INCLUDECHAIN";
	
	public final static String CERTDATA = "CERTDATA";
	
	/**
	 * 以下为CRL
	 */
	public static final String CRLCONTENT = "CRLCONTENT";
	
	public static final String CDPID = "CDPID";

	public static final String ALLCRLCONTENT = "ALLCRLCONTENT";

	public final static String PUBLISHCERT = "PUBLISHCERT";
	
	public final static String PUBLISHCRL = "PUBLISHCRL";
	
	public static final String PKCS10 = "PKCS10";
	
	public static final String BROWSER = "BROWSER";
	/**
	 * These two do not repeat their constant names: BROWSER_IE holds just IE and BROWSER_MOZILLA
	 * just MOZILLA, with no BROWSER prefix in the string.
	 */
	public static final String BROWSER_IE = "IE";
	public static final String BROWSER_MOZILLA = "MOZILLA";
	
	public static final String RETASYMALG = "RETASYMALG";
	public static final String RETSYMALG = "RETSYMALG";
	public static final String RETHASHALG = "RETHASHALG";
	
	public final static String CANAME = "CANAME";
	
	public final static String KMC_CERT_DN = "KMC_CERT_DN";
	public final static String CAPUBKEYHASH = "CAPUBKEYHASH";
	public final static String HASHALG = "HASHALG";
	public final static String CACERTSN = "CACERTSN";
	public final static String KMC_KEY_ALG = "KMC_KEY_ALG";
	public final static String KMC_KEYLEN = "KMC_KEYLEN";
	public final static String KMC_REQ_CERT_SN = "KMC_REQ_CERT_SN";
	public final static String KMC_PUBLICKEY = "KMC_PUBLICKEY";
	/**
	 * CNAME and CANAME differ by one letter and are separate keys.
	 */
	public final static String CNAME = "CNAME";
	public final static String P7DATAENC = "P7DATAENC";
	
	//ResponseLog
	public static final String RESPONSE_LOG_RESULT ="RESULT";
	
	/**
	 * 搜索日志Response参数
	 */
	public static final String REQUEST_LOG_ID="LOGID";
	public static final String REQUEST_PROC_TYPE="TYPE";
	/**
	 * ID is distinct from the USERID and UID keys declared earlier, and each is its own key.
	 */
	public static final String REQUEST_USER_ID="ID";
	public static final String RESPONSE_LOG_TIME="LOGTIME";
	public static final String RESPONSE_LOG_IP="LOGIP";
	public static final String RESPONSE_LOG_TARGET="LOGTARGET";
	public static final String RESPONSE_LOG_HASH="RESPONSE_LOG_HASH";
	public static final String VERYIED="VERYIED";
	public static final String RESPONSE_LOG_AUDITTIME="LOGAUDITTIME";
	public static final String RESPONSE_LOG_AUDITOR="LOGAUDITOR";
	public static final String RESPONSE_LOG_REQUEST="LOGREQUEST";
	public static final String RESPONSE_LOG_RESPONSE="LOGRESPONSE";
	public static final String REQUEST_AUDIT_SIGN="AUDITSIGN";
	public static final String SEARCHTYPE="SEARCHTYPE";
	
	// Support KeyRecover
	public static final String KMC_RESP_PRV_KEY = "KMC_RESP_PRV_KEY";
	public static final String KMC_RESP_PUB_KEY = "KMC_RESP_PUB_KEY";
	public static final String KMC_RESP_SYM_KEY = "KMC_RESP_SYM_KEY";

	//forKMC
	public static final String KMC_NAME="KMC_NAME";
	public static final String KMC_SIGN_PUB_KEY_HASH ="KMC_SIGN_PUB_KEY_HASH";
	public static final String KMC_SIGN_CERT_SN ="KMC_SIGN_CERT_SN";
	/**
	 * HASHALG, RETHASHALG and KMC_PUB_KEY_HASH_ALG are three separate keys that never match one
	 * another.
	 */
	public static final String KMC_PUB_KEY_HASH_ALG="KMC_PUB_KEY_HASH_ALG";
	public static final String RECOVER_CATCHPOLL_SIGN="RECOVER_CATCHPOLL_SIGN";
	public static final String RECOVER_CATCHPOLL_SIGN_ALG="RECOVER_CATCHPOLL_SIGN_ALG";
	public static final String RECOVER_CATCHPOLL_CERT="RECOVER_CATCHPOLL_CERT";
	public static final String RECOVER_PROTECT_CERT="RECOVER_PROTECT_CERT";
	/**
	 * The key drops the underscores: ROOTKEYNAME.
	 */
	public static final String ROOT_KEY_NAME="ROOTKEYNAME";
	
	//Support SignMessage
	public static final String SIGN_ALG = "SIGNALG";

}
