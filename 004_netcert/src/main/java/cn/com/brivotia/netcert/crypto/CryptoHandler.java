package cn.com.brivotia.netcert.crypto;

import cn.com.brivotia.jce.provider.InfosecProvider;
import cn.com.brivotia.netcert.crypto.interfaces.CryptoInterface;

import java.math.BigInteger;
import java.security.Security;
import java.security.cert.Certificate;

/**
 * 
 * <p>
 * Title: NetCertCA -- CryptoHandler
 * </p>
 * <p>
 * Description: 密码机的接口类提供常用的密码操作
 * </p>
 */
public class CryptoHandler {

	static {
		// Registers the provider once per class load; the "INFOSEC" lookups in CryptoUtil depend
		// on it being present.
		Security.addProvider(new InfosecProvider());
	}

	/*
	 * 定义常用常量id
	 */
	public static final int SHA1 = 100;

	public static final int MD5 = 101;

	public static final int KEY_128 = 128;

	public static final int KEY_192 = 192;

	public static final int KEY_256 = 256;

	public static final int KEY_512 = 512;

	public static final int KEY_1024 = 1024;

	public static final int KEY_2048 = 2048;

	public static final int KEY_4096 = 4096;

	public static final int SOFTMODE = 0;

	public static final int HARDMODE = 1;

	/**
	 * SHA1_WITH_RSA, RC4, RSA and RSAKeyPair are mutable statics, so reassigning one changes what
	 * getDesc and getAlgID match.
	 */
	public static int SHA1_WITH_RSA = 200;

	public static final int AES = 300;

	public static final int TRIPLEDESCBC = 301;

	public static int RC4 = 302;

	public static int RSA = 400;

	public static int RSAKeyPair = 500;
	
	public static final int TRIPLEDES = 501;

	private int mode = 0;// 软密或硬件模式标识

	private CryptoInterface cInterface = null;// 密码机操作接口

	private static final String version = "NetCert CryptoHander Version:1.0.001.1 Build:200411231630";

	private CryptoHandler() {

	}

	/**
	 * 获取实例化密码机操作对象
	 * 
	 * @param mode
	 *            int实例化模式，可以是 SOFTMODE/软密 HARDMODE/硬件
	 * @return CryptoHandler 密码机操作对象
	 */
	public static CryptoHandler getInstance(int mode) {
		// A mode other than SOFTMODE or HARDMODE leaves cInterface null, and every delegating
		// method except hash will then throw NullPointerException.
		CryptoHandler handler = new CryptoHandler();
		if (mode == HARDMODE) {
			handler.cInterface = new HardCryptImpl();
		} else if (mode == SOFTMODE) {
			handler.cInterface = new SoftCryptImpl();
		}

		return handler;
	}

	/**
	 * 获取实例化密码机操作对象，用软密
	 * 
	 * @return CryptoHandler 密码机操作对象
	 */
	public static CryptoHandler getInstance() {
		return getInstance(SOFTMODE);
	}

	/*
	 * 初始化安全模块
	 */
	public void init(String dllname, String tokenName, String tokenPassword)
			throws CryptoException {
		cInterface.init(dllname, tokenName, tokenPassword);
	}

	/**
	 * 释放资源，使之必须重新调用init来激活
	 */
	public void free() throws CryptoException {
		cInterface.free();
	}

	/**
	 * 加密数据
	 * 
	 * @param alg
	 *            int 算法ID
	 * @param key
	 *            byte[] 密钥
	 * @param plaindata
	 *            byte[] 待加密数据
	 * @param iv
	 *            byte[] 初始向量
	 * @throws CryptoException
	 * @return byte[] 加密后数据
	 */
	public byte[] encrypt(int alg, byte[] key, byte[] plaindata, byte[] iv)
			throws CryptoException {
		return cInterface.encrypt(alg, key, plaindata, iv);
	}

	/**
	 * 解密数据
	 * 
	 * @param alg
	 *            int 算法ID
	 * @param key
	 *            byte[] 密钥
	 * @param encdata
	 *            byte[] 待解密数据
	 * @param iv
	 *            byte[] 初始向量
	 * @throws CryptoException
	 * @return byte[] 解密后数据
	 */
	public byte[] decrypt(int alg, byte[] key, byte[] encdata, byte[] iv)
			throws CryptoException {
		return cInterface.decrypt(alg, key, encdata, iv);
	}

	/**
	 * 数字数字信封
	 * 
	 * @param pubkey
	 *            byte[]公钥
	 * @param value
	 *            byte[] 密钥
	 * @throws CryptoException
	 * @return byte[] 加密后密钥
	 */
	public byte[] encryptKey(byte[] pubkey, byte[] value)
			throws CryptoException {
		return cInterface.encryptWithRSAPubkey(pubkey, value);
	}

	/**
	 * 签名数据
	 * 
	 * @param priKey
	 *            byte[] 私钥
	 * @param srcdata
	 *            byte[]源数据
	 * @throws CryptoException
	 * @return byte[] 签名值
	 */
	public byte[] sign(byte[] priKey, byte[] srcdata) throws CryptoException {
		return cInterface.sign(priKey, srcdata);
	}

	/**
	 * 验证签名
	 * 
	 * @param pubkey
	 *            byte[] 公钥
	 * @param srcdata
	 *            byte[] 源数据
	 * @param signeddata
	 *            byte[] 签名值
	 * @throws CryptoException
	 * @return boolean 验证结果
	 */
	public boolean verify(byte[] pubkey, byte[] srcdata, byte[] signeddata)
			throws CryptoException {
		return cInterface.verify(pubkey, srcdata, signeddata);
	}

	/**
	 * hash摘要
	 * 
	 * @param alg
	 *            int 算法ID
	 * @param srcdata
	 *            byte[] 待摘要数据
	 * @throws CryptoException
	 * @return byte[] 摘要值
	 */
	public byte[] hash(int alg, byte[] srcdata) throws CryptoException {
	     // With no implementation selected this returns an empty array instead of failing.
	     if(this.cInterface==null){
            return new byte[0];
           }
		return cInterface.hash(alg, srcdata);
	}

	/**
	 * PKCS7签名
	 * 
	 * @param priKey
	 *            byte[] 私钥
	 * @param srcdata
	 *            byte[] 原数据
	 * @throws CryptoException
	 * @return byte[] 签名值
	 */
	public byte[] p7sign(byte[] priKey, Certificate[] certChain, byte[] srcdata)
			throws CryptoException {
		return cInterface.p7sign(priKey, certChain, srcdata);
	}

	/**
	 * 生成非对称密钥对
	 * 
	 * @param alg
	 *            int 算法
	 * @param length
	 *            int 密钥长度
	 * @throws CryptoException
	 * @return byte[][] 密钥对
	 */
	public byte[][] genKeyPair(int alg, int length) throws CryptoException {
		return cInterface.genKeyPair(alg, length);
	}

	/**
	 * 生成对称密钥
	 * 
	 * @param alg
	 *            int 算法
	 * @param length
	 *            int 算法规定密钥长度
	 * @throws CryptoException
	 * @return byte[] 密钥
	 */
	public byte[] genSecretKey(int alg, int length) throws CryptoException {
		return cInterface.genSecretKey(alg, length);
	}
	
	/**
	 * 生成对称密钥
	 * 
	 * @param alg
	 *            int 算法
	 * @param length
	 *            int 算法规定密钥长度
	 * @throws CryptoException
	 * @return byte[] 密钥
	 */
	public byte[] genSecretKey(int alg, int length, String pass) throws CryptoException {
		return cInterface.genSecretKey(alg, length, pass);
	}
	
	public BigInteger genLongRandom(int len) {
		return cInterface.genLongRandom(len);
	}

	/**
	 * 根据算法ID得到算法描述
	 * 
	 * @return String 算法描述
	 */
	public static String getDesc(int alg) throws CryptoException {
		// RSAKeyPair maps to the bare key algorithm "RSA", while RSA maps to the full cipher
		// transformation; getAlgID must keep the same pairing in reverse.
		if (alg == SHA1)
			return "SHA1";
		if (alg == MD5)
			return "MD5";
		if (alg == SHA1_WITH_RSA)
			return "SHA1withRSA";
		if (alg == AES)
			return "AES";
		if (alg == RSAKeyPair)
			return "RSA";
		if (alg == RC4)
			return "RC4";
		if (alg == TRIPLEDES)
			return "DESEDE";
		// Triple DES in CBC mode is named by its object identifier rather than a JCE name.
		if (alg == TRIPLEDESCBC)
			return "1.2.840.113549.3.7";
		if(alg == RSA)
		    return "RSA/ECB/PKCS1Padding";
		else
			throw new CryptoException((short) 50,
					"Algorithmic " + alg + " not yet implemented.");
	}

	/**
	 * 根据算法描述得到算法ID
	 * 
	 * @return int 算法ID
	 */
	public static int getAlgID(String alg) throws CryptoException {
		// A null name throws NullPointerException before any match; unknown names raise
		// CryptoException code 50.
		if (alg.equals("SHA1"))
			return SHA1;
		if (alg.equals("MD5"))
			return MD5;
		if (alg.equals("SHA1withRSA"))
			return SHA1_WITH_RSA;
		if (alg.equals("AES"))
			return AES;
		if (alg.equals("RSA"))
			return RSAKeyPair;
		if (alg.equals("RC4"))
			return RC4;
		if (alg.equals("DESEDE"))
			return TRIPLEDES;
		if (alg.equals("1.2.840.113549.3.7"))
			return TRIPLEDESCBC;
		if(alg.equals("RSA/ECB/PKCS1Padding"))
		    return RSA;
		else
			throw new CryptoException((short) 50,
					"Algorithmic " + alg + " not yet implemented.");
	}

	/**
	 * 得到当前版本描述
	 * 
	 * @return String 版本描述
	 */
	public static String getVersion() {
		return version;
	}
}
