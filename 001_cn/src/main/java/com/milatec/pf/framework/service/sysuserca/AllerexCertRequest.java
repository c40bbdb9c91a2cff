/*
 * Creates and deletes user accounts on a remote user-management service through the AddUser and
 * DelUser clients. The host and port are injected through setters before any call. createCA and
 * deleteCA read fields from the XMLData record and require user_code. They turn the client's
 * boolean reply into RESULT_OK or RESULT_ERROR, logging the client's message on failure. A main
 * method runs AddUser directly against a fixed host.
 */
package com.milatec.pf.framework.service.sysuserca;

import AlleRex.UserManage.UserManage;

import com.copsec.allerex.appinterface.client.AddUser;
import com.copsec.allerex.appinterface.client.DelUser;
import com.milatec.pf.framework.interfaces.IUserCertRequest;
import com.milatec.pf.util.XMLData;
import com.milatec.pf.util.service.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Account management against the AlleRex user service: each method reports its outcome only through
 * the RESULT_CODE entry of the returned map.
 */
public class AllerexCertRequest implements IUserCertRequest {
	/**
	 * Host passed as the first argument to both AddUser.add and DelUser.delUser.
	 */
	private String userManageHttpUrl;

	/**
	 * Port passed alongside userManageHttpUrl to both client calls.
	 */
	private int userManageHttpPort;

	private String trustStoreFile = "";

	public void setTrustStoreFile(String trustStoreFile) {
		this.trustStoreFile = trustStoreFile;
	}

	public void setUserManageHttpPort(int userManageHttpPort) {
		this.userManageHttpPort = userManageHttpPort;
	}

	public void setUserManageHttpUrl(String userManageHttpUrl) {
		this.userManageHttpUrl = userManageHttpUrl;
	}

	/**
	 * Yields 2 when userInfo has no user_code, and 0 otherwise, logging an error that carries
	 * iUserManageType in the first case. It contacts no server and prints the three connection
	 * settings to standard output on every call.
	 */
	private int excuteAllerexUser(XMLData userInfo, int iUserManageType) {
		int iRet = 0;
		new UserManage();
		String userCode = "";
		String userName = "";
		if (userInfo.get("user_code") == null) {
			iRet = 2;
		} else {
			userCode = (String) userInfo.get("user_code");

			if (userInfo.get("user_name") != null) {
				userName = (String) userInfo.get("user_name");
			}
		}
		System.out.println(userManageHttpUrl);
		System.out.println(userManageHttpPort);
		System.out.println(trustStoreFile);
		if (iRet == 1) {
			Log.error(
					new StringBuffer()
							.append("操作(")
							.append(iUserManageType)
							.append(
									")用户管理失败,原因是输入参数不正确!用户编码:")
							.append(userCode).append(" userINfo:").append(
									userInfo).toString());
		} else if (iRet == 2) {
			Log.error(
					new StringBuffer()
							.append("操作(")
							.append(iUserManageType)
							.append(
									")用户管理失败,连接CopSap用户管理服务器失败或是无法进行管理!用户编码:")
							.append(userCode).toString());
		}
		return iRet;
	}

	public Map createCA(XMLData userInfo) {
		Map resultMap = new HashMap();

		String userCode = "";
		String userName = "";
		String address = "";
		String telephone = "";
		String email = "";

		// A missing user_code ends with RESULT_ERROR before any client object is built.
		if (userInfo.get("user_code") == null) {
			resultMap.put(UserCertBO.RESULT_CODE, UserCertBO.RESULT_ERROR);
		} else {
			AddUser addUserMgr = new AddUser();

			userCode = (String) userInfo.get("user_code");
			addUserMgr.setUserId(userCode);
			if (userInfo.get("user_name") != null) {
				userName = (String) userInfo.get("user_name");
			}
			// user_name is always sent, as an empty string when absent, while email, address and
			// telephone are set on the client only when present.
			addUserMgr.setUserName(userName);

			if (userInfo.get("email") != null) {
				email = (String) userInfo.get("email");
				addUserMgr.setEmail(email);
			}
			if (userInfo.get("address") != null) {
				address = (String) userInfo.get("address");
				addUserMgr.setAddr(address);
			}
			if (userInfo.get("telephone") != null) {
				telephone = (String) userInfo.get("telephone");
				addUserMgr.setPhone(telephone);
			}
			// A false reply logs the client's message together with host, port and user code, so
			// the failing target can be identified from the log.
			boolean bRtn = addUserMgr.add(userManageHttpUrl, userManageHttpPort);

			if (bRtn) {
				resultMap.put(UserCertBO.RESULT_CODE, UserCertBO.RESULT_OK);
			} else {
				Log.error(new StringBuffer().append("调用Copsap新增论证用户接口失败！")
						.append(addUserMgr.getMessage()).append(":")
						.append(userManageHttpUrl).append(":").append(
								userManageHttpPort).append(" ")
						.append(userCode).toString());
				resultMap.put(UserCertBO.RESULT_CODE, UserCertBO.RESULT_ERROR);
			}
		}

		return resultMap;
	}

	public Map updateCA(XMLData userInfo) {
		Map resultMap = new HashMap();

		resultMap.put(UserCertBO.RESULT_CODE, UserCertBO.RESULT_ERROR);
		return resultMap;
	}

	public Map deleteCA(XMLData userInfo) {
		Map resultMap = new HashMap();

		String userCode = "";

		// Only user_code is read; every other field of userInfo is ignored here.
		if (userInfo.get("user_code") == null) {
			resultMap.put(UserCertBO.RESULT_CODE, UserCertBO.RESULT_ERROR);
		} else {
			userCode = (String) userInfo.get("user_code");

			DelUser delUserMgr = new DelUser();
			boolean bRtn = delUserMgr
					.delUser(userManageHttpUrl, userManageHttpPort, userCode);

			if (bRtn) {
				resultMap.put(UserCertBO.RESULT_CODE, UserCertBO.RESULT_OK);
			} else {
				// Unlike createCA, this log line holds only the DelUser message, without host,
				// port or user code.
				Log.error(new StringBuffer().append(
						"调用Copsap删除论证用户接口失败！").append(delUserMgr.getMessage())
						.toString());
				resultMap.put(UserCertBO.RESULT_CODE, UserCertBO.RESULT_ERROR);
			}
		}

		return resultMap;
	}

	/**
	 * Sends a fixed test user to a fixed host on port 80 and prints the outcome together with the
	 * client's message.
	 */
	public static void main(String[] args) {
		AddUser addUserMgr = new AddUser();

		addUserMgr.setUserId("003009003");
		addUserMgr.setUserName("测试用户2");
		boolean bRet = addUserMgr.add("10.156.23.25", 80);
		if (bRet) {
			System.out.print("测试成功");
		} else {
			System.out.print(new StringBuffer().append("测试失败!").append(
					addUserMgr.getMessage()).toString());
		}
	}
}
