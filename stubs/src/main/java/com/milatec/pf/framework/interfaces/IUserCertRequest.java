/*
 * Stand-in for the host platform's plug-in interface for user certificates and accounts (the host
 * is not part of the project). The plug-ins InforSecCertRequest and AllerexCertRequest implement it;
 * each call reports its outcome in the returned map (UserCertBO.RESULT_CODE and the CERT_ entries).
 */
package com.milatec.pf.framework.interfaces;

import com.milatec.pf.util.XMLData;

import java.util.Map;

public interface IUserCertRequest {
	Map createCA(XMLData userInfo);

	Map updateCA(XMLData userInfo);

	Map deleteCA(XMLData userInfo);
}
