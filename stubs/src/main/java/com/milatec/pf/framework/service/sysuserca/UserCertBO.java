/*
 * Stand-in for the host platform's UserCertBO: the names of the entries a certificate plug-in puts
 * in the map it returns, and the two result codes.
 */
package com.milatec.pf.framework.service.sysuserca;

public class UserCertBO {
	public static final String RESULT_CODE = "RESULT_CODE";
	public static final String RESULT_OK = "0";
	public static final String RESULT_ERROR = "1";

	public static final String CERT_REFNO = "CERT_REFNO";
	public static final String CERT_AUTHCODE = "CERT_AUTHCODE";
	public static final String CERT_SN = "CERT_SN";
	public static final String CERT_DN = "CERT_DN";
	public static final String CERT_NOTAFTER = "CERT_NOTAFTER";
}
