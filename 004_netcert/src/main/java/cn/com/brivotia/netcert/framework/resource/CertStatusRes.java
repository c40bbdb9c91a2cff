/*
 * Maps certificate status codes "1" to "4" to Chinese labels; desc returns an empty string for
 * null or any other code, because equals is called on the constant.
 */
package cn.com.brivotia.netcert.framework.resource;

public class CertStatusRes {
	
	/**未下载*/
	public static final String NOTDOWNLOAD = "1";
	/**正常*/
	public static final String NORMAL = "2";
	/**冻结*/
	public static final String LOCKED = "3";
	/**作废*/
	public static final String REVOKED = "4";
	
	
	public static String desc(String statu){
		String desc = "";
		if(NOTDOWNLOAD.equals(statu)){
			desc = "未下载";
		}else if(NORMAL.equals(statu)){
			desc = "有效";
		}else if(LOCKED.equals(statu)){
			desc = "冻结";
		}else if(REVOKED.equals(statu)){
			desc = "作废";
		}
		return desc;
	}
}
