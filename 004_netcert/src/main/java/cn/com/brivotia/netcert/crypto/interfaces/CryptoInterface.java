/*
 * Cryptographic operations that CryptoHandler delegates to, implemented in software by
 * SoftCryptImpl and on a PKCS#11 token by HardCryptImpl. Algorithms are chosen by CryptoHandler's
 * integer IDs, and keys pass as encoded bytes.
 */
package cn.com.brivotia.netcert.crypto.interfaces;

import cn.com.brivotia.netcert.crypto.CryptoException;

import java.math.BigInteger;
import java.security.cert.Certificate;

/**
 * 密码操作接口，CryptoHandler 委托给它的软件或硬件实现
 */
public interface CryptoInterface {

	/**
	 * SoftCryptImpl ignores the arguments; HardCryptImpl opens the token here, which must happen
	 * before its other operations.
	 */
	public void init(String dllname, String tokenName, String tokenPassword) throws CryptoException;

	public void free() throws CryptoException;

	public byte[] encrypt(int alg, byte[] key, byte[] plaindata, byte[] iv) throws CryptoException;

	public byte[] decrypt(int alg, byte[] key, byte[] encdata, byte[] iv) throws CryptoException;

	public byte[] encryptWithRSAPubkey(byte[] pubkey, byte[] value) throws CryptoException;

	public byte[] sign(byte[] priKey, byte[] srcdata) throws CryptoException;

	public boolean verify(byte[] pubkey, byte[] srcdata, byte[] signeddata) throws CryptoException;

	public byte[] hash(int alg, byte[] srcdata) throws CryptoException;

	public byte[] p7sign(byte[] priKey, Certificate[] certChain, byte[] srcdata) throws CryptoException;

	/**
	 * Returns {public key, private key}.
	 */
	public byte[][] genKeyPair(int alg, int length) throws CryptoException;

	public byte[] genSecretKey(int alg, int length) throws CryptoException;

	public byte[] genSecretKey(int alg, int length, String pass) throws CryptoException;

	public BigInteger genLongRandom(int len);
}
