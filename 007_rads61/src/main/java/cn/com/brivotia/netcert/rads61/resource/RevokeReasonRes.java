package cn.com.brivotia.netcert.rads61.resource;

/**
 * 吊销证书原因常量类
 */
public final class RevokeReasonRes {
	/** 未标明 */
	public static final int UNSPECIFIED=0;
	
	/** 密钥遭到破坏 */
	public static final int KEYCOMPROMISE=1;
	
	/** CA遭到破坏 */
	public static final int CACOMPROMISE=2;

	/** 从属关系变更 */
	public static final int AFFILIATIONCHANGED=3;
	
	/**　被替换 */
	public static final int SUPERSEDED=4;
	
	/** 运行停止 */
	public static final int CESSATIONOFOPERATION=5;
	
	/** 证书已标识为暂时吊销 */
	public static final int CERTIFICATEHOLD=6;
	
	/** 省略使用 */
	public static final int REMOVEFORMCRL=8;

	/** 优先停止 */
	public static final int PRIVILEGEWITHDRAWN=9;
	
	/** AA 遭到破坏 */
	public static final int AACOMPROMISE=10;

	/** 原因常量的最小值 */
	public static final int MINREASONRES = 0;
	
	/** 原因常量的最大值 */
	public static final int MAXREASONRES = 10;
	
}
