/*
 * Numbers the four certificate states 1 to 4 and turns a number back into its constant's name, so
 * 3 gives "LOCKED"; any other number, such as 0 or 5, matches no case and gives an empty string.
 */
package cn.com.brivotia.netcert.rads61.resource;

public class CertStatusRes {
	/** 未下载证书 */
	public static final int NOTDOWNLOAD = 1;
	/** 正常状态 */
	public static final int NORMAL = 2;
	/** 锁定状态 */
	public static final int LOCKED = 3;
	/** 注销状态 */
	public static final int REVOKED =4;
	
	/**
	 * 根据状态常量返回对应的字符串
	 * @param resNum 状态常量
	 * @return 对应的字符串,未找到返回空串
	 */
	public static String getCertStatusStringByResNum(int resNum){
		String status = "";
		switch(resNum){
			case NOTDOWNLOAD:
				status = "NOTDOWNLOAD";
				break;
			case NORMAL:
				status = "NORMAL";
				break;
			case LOCKED:
				status = "LOCKED";
				break;
			case REVOKED:
				status = "REVOKED";
				break;
		}
		return status;
	}
}
