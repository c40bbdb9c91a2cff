/*
 * Defines only public static final String constants used as key names and has no behaviour of its
 * own; the existing comments group them into common keys, keys for certificate download data and
 * template keys. The constants are compile-time strings, so Java copies their literal text into
 * every class that uses them, and changing a value needs those classes recompiled. Most values
 * repeat the field name exactly. DEBUG_FLAG, SEARCH_RESULT, KH, BROWSER_IE and BROWSER_MOZILLA do
 * not, so any text matched against them must be the value, not the field name.
 */
package cn.com.brivotia.netcert.resource;

/**
 * This Resource which store the Properties key .
 * 
 */
public class PropertiesKeysRes {
	/**
	 * common Properties
	 */
	public static final String CHALLENGE = "CHALLENGE";

	/**
	 * DN and PARTDN are separate keys. The text "DN" also occurs inside PARTDN, SUBJECTDN,
	 * ISSUERDN, OBJECTDN and BASEDN, so only exact equality tells these keys apart; a substring
	 * match would not.
	 */
	public static final String DN = "DN";
	
	public static final String PARTDN = "PARTDN";

	public static final String CERTGROUP = "CERTGROUP";

	public static final String OID = "OID";
	
	public static final String PARTEXTVALUE = "PARTEXTVALUE";
	
	public static final String EXTVALUE = "EXTVALUE";
	
	/**
	 * BLOCKNO, BLOCKSIZE and BLOCKCOUNT differ only in their suffix. A slip in one of them still
	 * gives a valid-looking key, but it is a different key.
	 */
	public static final String BLOCKNO = "BLOCKNO";
	
	public static final String BLOCKSIZE = "BLOCKSIZE";
	
	public static final String BLOCKCOUNT = "BLOCKCOUNT";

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
	 * The value is not the field name, so a key spelled "DEBUG_FLAG" would not match this
	 * constant.
	 */
	public static final String DEBUG_FLAG = "DEBUG";
	/**
	 * KMC Certificate download Properties
	 */
	public static final String REFNO = "REFNO";
	
	public static final String AUTHCODE = "AUTHCODE";
	
	public static final String PUBLICKEY = "PUBLICKEY";
	
	public static final String TEMPPUBLICKEY = "TEMPPUBLICKEY";
	
	public static final String P7DATA = "P7DATA";
	
	public static final String ENCPRIVATEKEY = "ENCPRIVATEKEY";
	
	public static final String TEMPUKEK = "TEMPUKEK";
	/**
	 * Template Properties
	 */
	public static final String TEMPLATENAME = "TEMPLATENAME";
	
	public static final String TEMPLATEGROUP = "TEMPLATEGROUP";
	
	public static final String TEMPLATECONTENT = "TEMPLATECONTENT";
	
	public static final String ROLE = "ROLE";
	
	public static final String INFO = "INFO";
	
	public static final String SN = "SN";
	
	public static final String ISSUERKEYID = "ISSUERKEYID";
	
	public static final String SUBJECTDN = "SUBJECTDN";
	
	public static final String KEYALG = "KEYALG";
	
	public static final String KEYLENGTH = "KEYLENGTH";
	
	public static final String CERTSTATUS = "CERTSTATUS";
		
	public static final String CERTTYPEID = "CERTTYPEID";
	
	public static final String CERTENTITY = "CERTENTITY";
	
	/**
	 * Unlike SEARCHCAOPERLOG_RESULT, which keeps its underscore, this value drops the underscore
	 * that the field name has.
	 */
	public static final String SEARCH_RESULT = "SEARCHRESULT";
	
	/**
	 * The value is a longer word than the field name. Any text compared against this constant must
	 * use the value.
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
	
	public static final String INCLUDECHAIN = "INCLUDECHAIN";
	
	public static final String CERTDATA = "CERTDATA";
	
	public static final String CRLCONTENT = "CRLCONTENT";
	
	public static final String CDPID = "CDPID";
	
	public static final String ALLCRLCONTENT = "ALLCRLCONTENT";
	
	public static final String  PUBLISHCERT = "PUBLISHCERT";
	
	public static final String  PUBLISHCRL = "PUBLISHCRL";
	
	public static final String PKCS10 = "PKCS10";
	
	public static final String BROWSER = "BROWSER";
	
	/**
	 * This constant and the next one hold short values without the BROWSER_ prefix their field
	 * names carry. They are distinct from each other and from the BROWSER key itself.
	 */
	public static final String BROWSER_IE = "IE";
	
	public static final String BROWSER_MOZILLA = "MOZILLA";
}
