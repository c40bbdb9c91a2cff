/*
 * Names each request type as a string constant equal to its constant name, each with a Chinese
 * label except the last.
 */
package cn.com.brivotia.netcert.framework.resource;

public class RequestTypeRes {

	/** 申请用户 */
	public static final String APPLYUSER = "APPLYUSER";
	/** 申请密钥 */
	public static final String APPLYKEY = "APPLYKEY";
	/** 查询用户 */
	public static final String SEARCHUSER = "SEARCHUSER";
	/** 修改用户 */
	public static final String MODIFYUSER = "MODIFYUSER";
	/** 申请证书 */
	public static final String REQUESTCERT = "REQUESTCERT";
	/** 下载证书 */
	public static final String DOWNCERT = "DOWNCERT";
	/** 吊销证书 */
	public static final String REVOKECERT = "REVOKECERT";
	/** 吊销密钥 */
	public static final String REVOKEKEY = "REVOKEKEY";
	/** CA恢复加密密钥 */
	public static final String RECOVERBYCA = "RECOVERBYCA";
	/** 锁定证书 */
	public static final String LOCKCERT = "LOCKCERT";
	/** 解锁证书 */
	public static final String UNLOCKCERT = "UNLOCKCERT";
	/** 更新证书 */
	public static final String UPDATECERT = "UPDATECERT";
	/** 2次码获取 */
	public static final String GET2CODE = "GET2CODE";
	/** 查询证书 */
	public static final String SEARCHCERT = "SEARCHCERT";
	/** 查询证书记录 */
	public static final String GETCERTENTITY = "GETCERTENTITY";
	/** 给用户恢复加密密钥 请求 */
	public static final String RECOVERENCCERTREQ = "RECOVERENCCERTREQ";
	/** 给用户恢复加密密钥 */
	public static final String RECOVERENCCERT = "RECOVERENCCERT";
	
	/**
	 * A separate type value of its own, not a pair of REQUESTCERT and DOWNCERT.
	 */
	public static final String REQUESTANDDOWNCERT = "REQUESTANDDOWNCERT";
}
