/*
 * Integer error codes for the RA client, grouped by operation. Each group has a base ending in
 * 0000, such as 12010000 for request or 12020000 for revoke, and its specific codes count up from
 * that base. InfosecResourceBundle turns a code into message text by looking up its decimal form
 * as a key in the language bundle. The 1001 to 1005 network codes sit outside this 12xxxxxx
 * layout.
 */
package cn.com.brivotia.netcert.rads;

public class ErrNumRes {

/**
 * InfosecResourceBundle falls back to this key when a code has no text of its own, and appends the
 * missing code. For example, 12010099 gives the text for 12000000 followed by "12010099".
 */
public final static int NO_ERROR_DESC =	12000000;
public final static int APIPROPERTY_IS_EMPTY	=	12000001;
public final static int	CAIP_IS_EMPTY	= 	12000002;
public final static int CAPORT_IS_EMPTY	=	12000003;
/**
 * DataSender raises this when SysProperty mode is neither 0 (soft) nor 1 (hard).
 */
public final static int INVALID_CRYPTO_MODE =	12000004;



//network error
public static final int REQUEST_IS_EMPTY = 1001;
/**
 * These short codes do not follow the 12xxxxxx group scheme, so they cannot be confused with any
 * group base.
 */
public static final int CONNECT_FAILED = 1002;
public static final int NETWORK_IO_ERROR = 1003;
public static final int PROTOCOL_ERROR = 1004;
public static final int UNKNOWN_ERROR = 1005;

	//request
public final static int REQUEST_ERROR_NUMBER	=	12010000;
/**
 * Request group: checks on template, subject DN, validity dates, user fields and subject
 * alternative names, numbered 01 to 19 after the base.
 */
public final static int REQUEST_NO_DATA_IN_RESPONSE	=	12010001;
public final static int REQUEST_TEMPLATE_IS_NULL	=	12010002;
public final static int	REQUEST_TEMPLATE_IS_EMPTY	=	12010003;
public final static int	REQUEST_TEMPLATE_LENGTH_INVALID	=	12010004;
public final static int	REQUEST_SUBJECTDN_IS_NULL	=	12010005;
public final static int	REQUEST_SUBJECTDN_IS_EMPTY	=	12010006;
public final static	int	REQUEST_SUBJECTDN_LENGTH_INVALID	=	12010007;
public final static	int	REQUEST_NOTBEFORE_ISNULL	=	12010008;
public final static int	REQUEST_NOTAFTER_ISNULL	=	12010009;
public final static int	REQUEST_NOTBEFORE_FORMAT_INVALID	=	12010010;
public final static int	REQUEST_NOTAFTER_FORMAT_INVALID	=	12010011;
public final static int  REQUEST_USERNAME_LENGTH_INVALID    =   12010012;
public final static int  REQUEST_USEREMAIL_LENGTH_INVALID   =   12010013;
public final static int  REQUEST_USERADDRESS_LENGTH_INVALID   =   12010014;
public final static int  REQUEST_USERTEL_LENGTH_INVALID    =    12010015;
public final static int  REQUEST_REMARK_LENGTH_INVALID	=	12010016;
public final static int  REQUEST_SUBJECTALTER_TYPE_INVALID  =   12010017;
public final static int  REQUEST_SUBJECTALTER_IPADRESS_INVALID  =   12010018;
public final static int  REQUEST_SUBJECTALTER_ENCODING_ERROR  =   12010019;


	//revoke
public final static int	REVOKE_ERROR_NUMBER	=	12020000;
/**
 * Revoke group: it checks only template, subject DN and the revocation reason.
 */
public final static	int	REVOKE_SUBJECTDN_IS_NULL	=	12020001;
public final static	int	REVOKE_SUBJECTDN_IS_EMPTY	=	12020002;
public final static	int	REVOKE_TEMPLATE_IS_NULL	=	12020003;
public final static	int REVOKE_TEMPLATE_IS_EMPTY	=	12020004;
public final static	int REVOKE_REASON_INVALID	=	12020005;


	//update
public final static int	UPDATE_ERROR_NUMBER	=	12030000;
/**
 * Update group, based at 12030000, with the same kinds of field checks as request but fewer of
 * them.
 */
public final static int UPDATE_NO_DATA_IN_RESPONSE      =       12030001;
public final static	int	UPDATE_TEMPLATE_IS_NULL	=	12030002;
public final static int UPDATE_TEMPLATE_IS_EMPTY   =    12030003;
public final static int	UPDATE_SUBJECTDN_IS_NULL	=	12030004;
public final static int	UPDATE_SUBJECTDN_IS_EMPTY	=	12030005;
public final static	int	UPDATE_NOTBEFORE_ISNULL	=	12030006;
public final static	int	UPDATE_NOTAFTER_ISNULL	=	12030007;
public final static int	UPDATE_NOTBEFORE_FORMAT_INVALID	=	12030008;
public final static int	UPDATE_NOTAFTER_FORMAT_INVALID	=	12030009;
/**
 * Numbering jumps from 09 to 17 here, so the three subject alternative codes share their last
 * digits (17, 18, 19) with the matching request codes.
 */
public final static int  UPDATE_SUBJECTALTER_TYPE_INVALID  =   12030017;
public final static int  UPDATE_SUBJECTALTER_IPADRESS_INVALID  =   12030018;
public final static int  UPDATE_SUBJECTALTER_ENCODING_ERROR  =   12030019;

	//unlock
public final static int UNLOCK_ERROR_NUMBER	=	12040000;
/**
 * Unlock and lock use the same four checks in opposite orders: unlock numbers template before
 * subject DN, and lock does the same but at its own base 12050000.
 */
public final static	int	UNLOCK_TEMPLATE_IS_NULL	=	12040001;
public final static	int	UNLOCK_TEMPLATE_IS_EMPTY	=	12040002;
public final static	int	UNLOCK_SUBJECTDN_IS_NULL	=	12040003;
public final static	int	UNLOCK_SUBJECTDN_IS_EMPTY	=	12040004;

	//lock
public final static int	LOCK_ERROR_NUMBER	=	12050000;
public final static	int	LOCK_TEMPLATE_IS_NULL	=	12050001;
public final static int	LOCK_TEMPLATE_IS_EMPTY	=	12050002;
public final static	int	LOCK_SUBJECTDN_IS_NULL	=	12050003;
public final static int	LOCK_SUBJECTDN_IS_EMPTY	=	12050004;
	
	//searchcert
public final static int SEARCHCERT_ERROR_NUMBER	=	12060000;
/**
 * Searchcert defines only an empty-response code beyond its base.
 */
public final static int SEARCHCERT_NO_DATA_IN_RESPONSE	=	12060001;

	//admindownload
public final static int ADMINDOWNLOAD_ERROR_NUMBER	=	12070000;
public final static int ADMINDOWNLOAD_NO_DATA_IN_RESPONSE	=	12070001;
/**
 * Admin download checks a reference number and an auth code instead of template and subject DN.
 */
public final static int	ADMINDOWNLOAD_REFNO_IS_NULL	=	12070002;
public final static int	ADMINDOWNLOAD_REFNO_IS_EMPTY	=	12070003;
public final static int ADMINDOWNLOAD_AUTHCODE_IS_NULL	=	12070004;
public final static int ADMINDOWNLOAD_AUTHCODE_IS_EMPTY	=	12070005;

	//get2code
public final static int GET2CODE_ERROR_NUMBER	=	12080000;
public final static int GET2CODE_NO_DATA_IN_RESPONSE	=	12080001;
/**
 * Get2code, getcertadditionalinfo and updatecertadditionalinfo each use the same layout: 01 is an
 * empty response, 02 and 03 are template null and empty, and 04 and 05 are subject DN null and
 * empty.
 */
public final static int GET2CODE_TEMPLATE_IS_NULL	=	12080002;
public final static int GET2CODE_TEMPLATE_IS_EMPTY	=	12080003;
public final static int	GET2CODE_SUBJECTDN_IS_NULL	=	12080004;
public final static int	GET2CODE_SUBJECTDN_IS_EMPTY	=	12080005;

	//getcertaddtionalinfo
public final static int GETCERTADDITIONALINFO_ERROR_NUMBER	=	12090000;
public final static int GETCERTADDITIONALINFO_NO_DATA_IN_RESPONSE	=	12090001;
public final static int GETCERTADDITIONALINFO_TEMPLATE_IS_NULL	=	12090002;
public final static int GETCERTADDITIONALINFO_TEMPLATE_IS_EMPTY	=	12090003;
public final static int	GETCERTADDITIONALINFO_SUBJECTDN_IS_NULL	=	12090004;
public final static int	GETCERTADDITIONALINFO_SUBJECTDN_IS_EMPTY	=	12090005;

	//updatecertaddtionalinfo
public final static int UPDATECERTADDITIONALINFO_ERROR_NUMBER	=	12100000;
public final static int UPDATECERTADDITIONALINFO_NO_DATA_IN_RESPONSE	=	12100001;
public final static int UPDATECERTADDITIONALINFO_TEMPLATE_IS_NULL	=	12100002;
public final static int UPDATECERTADDITIONALINFO_TEMPLATE_IS_EMPTY	=	12100003;
public final static int	UPDATECERTADDITIONALINFO_SUBJECTDN_IS_NULL	=	12100004;
public final static int	UPDATECERTADDITIONALINFO_SUBJECTDN_IS_EMPTY	=	12100005;
}
