/*
 * Implements CryptoInterface with JCA classes. Each operation maps the algorithm ID to a name
 * through getTransformation, takes its provider from getProvider, and wraps failures in a
 * CryptoException whose code identifies the operation (50 to 58). HardCryptImpl overrides these
 * hooks, along with getSignKey and getRandom, to run the same code on a token. init and free do
 * nothing here.
 */
package cn.com.brivotia.netcert.crypto;

import cn.com.brivotia.jce.PKCS7SignedData;
import cn.com.brivotia.netcert.crypto.interfaces.CryptoInterface;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 软密实现：算法由 CryptoHandler 注册的 INFOSEC 提供者完成。
 * 私钥为 PKCS#8 编码，公钥为 PKCS#1 编码（与 CryptoUtil 相同），
 * genKeyPair 返回 {公钥, 私钥}。
 */
public class SoftCryptImpl implements CryptoInterface {

	public void init(String dllname, String tokenName, String tokenPassword) throws CryptoException {
	}

	public void free() throws CryptoException {
	}

	/**
	 * 完成运算的提供者
	 */
	protected Provider getProvider() throws CryptoException {
		// Security.getProvider returns null when INFOSEC is not registered, and the later
		// getInstance calls then fail inside their try blocks.
		return Security.getProvider("INFOSEC");
	}

	/**
	 * 算法ID对应的算法名（Cipher/MessageDigest/Signature）
	 */
	protected String getTransformation(int alg) throws CryptoException {
		return CryptoHandler.getDesc(alg);
	}

	/**
	 * 签名私钥：软密时为 PKCS#8 编码的私钥
	 */
	protected PrivateKey getSignKey(byte[] priKey) throws CryptoException {
		return CryptoUtil.getPrivateKey(CryptoUtil.RSA, priKey);
	}

	protected SecureRandom getRandom() {
		return new SecureRandom();
	}

	/**
	 * 对称算法ID对应的密钥算法名
	 */
	protected static String getKeyAlg(int alg) throws CryptoException {
		// Both 3DES IDs share the DESede key type; the mode comes from getTransformation.
		if (alg == CryptoHandler.AES)
			return "AES";
		if (alg == CryptoHandler.RC4)
			return "ARCFOUR";
		if (alg == CryptoHandler.TRIPLEDES || alg == CryptoHandler.TRIPLEDESCBC)
			return "DESede";
		throw new CryptoException((short) 50, "Algorithmic " + alg + " is not a secret key algorithm.");
	}

	private byte[] crypt(int mode, int alg, byte[] key, byte[] data, byte[] iv) throws CryptoException {
		// These lookups sit outside the try, so an unknown or non-symmetric algorithm keeps its
		// own code, such as 50, instead of becoming 51.
		String name = getTransformation(alg);
		String keyAlg = getKeyAlg(alg);
		try {
			Cipher c = Cipher.getInstance(name, getProvider());
			SecretKeySpec k = new SecretKeySpec(key, keyAlg);
			// With a null IV only the key is set, which suits ECB and the RC4 stream; otherwise
			// the IV goes in an IvParameterSpec.
			if (iv == null)
				c.init(mode, k);
			else
				c.init(mode, k, new IvParameterSpec(iv));
			return c.doFinal(data);
		} catch (Exception e) {
			throw new CryptoException((short) 51, name + (mode == Cipher.ENCRYPT_MODE ? " encrypt" : " decrypt")
					+ " failed: " + e);
		}
	}

	public byte[] encrypt(int alg, byte[] key, byte[] plaindata, byte[] iv) throws CryptoException {
		return crypt(Cipher.ENCRYPT_MODE, alg, key, plaindata, iv);
	}

	public byte[] decrypt(int alg, byte[] key, byte[] encdata, byte[] iv) throws CryptoException {
		return crypt(Cipher.DECRYPT_MODE, alg, key, encdata, iv);
	}

	public byte[] encryptWithRSAPubkey(byte[] pubkey, byte[] value) throws CryptoException {
		String name = getTransformation(CryptoHandler.RSA);
		try {
			Cipher c = Cipher.getInstance(name, getProvider());
			c.init(Cipher.ENCRYPT_MODE, CryptoUtil.getPublicKey(CryptoUtil.RSA, pubkey));
			return c.doFinal(value);
		} catch (CryptoException e) {
			throw e;
		} catch (Exception e) {
			throw new CryptoException((short) 52, name + " encrypt failed: " + e);
		}
	}

	public byte[] sign(byte[] priKey, byte[] srcdata) throws CryptoException {
		String name = getTransformation(CryptoHandler.SHA1_WITH_RSA);
		// Called outside the try, so key errors keep their own codes, for example 65 from a token.
		PrivateKey key = getSignKey(priKey);
		try {
			Signature s = Signature.getInstance(name, getProvider());
			s.initSign(key);
			s.update(srcdata);
			return s.sign();
		} catch (Exception e) {
			throw new CryptoException((short) 53, name + " sign failed: " + e);
		}
	}

	public boolean verify(byte[] pubkey, byte[] srcdata, byte[] signeddata) throws CryptoException {
		String name = getTransformation(CryptoHandler.SHA1_WITH_RSA);
		try {
			Signature s = Signature.getInstance(name, getProvider());
			s.initVerify(CryptoUtil.getPublicKey(CryptoUtil.RSA, pubkey));
			s.update(srcdata);
			return s.verify(signeddata);
		} catch (CryptoException e) {
			throw e;
		} catch (Exception e) {
			throw new CryptoException((short) 54, name + " verify failed: " + e);
		}
	}

	public byte[] hash(int alg, byte[] srcdata) throws CryptoException {
		String name = getTransformation(alg);
		try {
			return MessageDigest.getInstance(name, getProvider()).digest(srcdata);
		} catch (Exception e) {
			throw new CryptoException((short) 55, name + " digest failed: " + e);
		}
	}

	/**
	 * PKCS#7 SignedData（SHA1withRSA，不含原文），证书链第一张为签名证书
	 */
	public byte[] p7sign(byte[] priKey, Certificate[] certChain, byte[] srcdata) throws CryptoException {
		PrivateKey key = getSignKey(priKey);
		try {
			// The provider is passed by name, so it must be registered in Security.
			PKCS7SignedData p7 = new PKCS7SignedData(key, certChain, "SHA1", getProvider().getName());
			// A null srcdata throws here and ends as code 56.
			p7.update(srcdata, 0, srcdata.length);
			return p7.getEncoded();
		} catch (Exception e) {
			throw new CryptoException((short) 56, "PKCS#7 sign failed: " + e);
		}
	}

	public byte[][] genKeyPair(int alg, int length) throws CryptoException {
		String name = getTransformation(alg);
		KeyPair kp;
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance(name, getProvider());
			g.initialize(length);
			kp = g.generateKeyPair();
		} catch (Exception e) {
			throw new CryptoException((short) 57, name + " key pair generation failed: " + e);
		}
		// This conversion runs outside the try, so CryptoUtil's errors keep their own codes; the
		// private key bytes come from getEncoded unchanged.
		return new byte[][] { CryptoUtil.getPublicKey(kp.getPublic()), kp.getPrivate().getEncoded() };
	}

	public byte[] genSecretKey(int alg, int length) throws CryptoException {
		// Uses the overridable provider and random source, so on a token the key is generated by
		// the token.
		return genSecretKey(alg, length, getProvider(), getRandom());
	}

	/**
	 * 由口令生成对称密钥：同一口令得到同一密钥（软件完成）
	 */
	public byte[] genSecretKey(int alg, int length, String pass) throws CryptoException {
		try {
			// Always uses INFOSEC and SHA1PRNG, even in HardCryptImpl; seeding before any output
			// is drawn is what ties the key to the passphrase.
			SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
			sr.setSeed(pass.getBytes("UTF-8"));
			return genSecretKey(alg, length, Security.getProvider("INFOSEC"), sr);
		} catch (CryptoException e) {
			throw e;
		} catch (Exception e) {
			throw new CryptoException((short) 58, "secret key generation failed: " + e);
		}
	}

	private static byte[] genSecretKey(int alg, int length, Provider provider, SecureRandom random)
			throws CryptoException {
		String name = getKeyAlg(alg);
		try {
			KeyGenerator g = KeyGenerator.getInstance(name, provider);
			// length is in bits, so 128 for AES yields a 16-byte key.
			g.init(length, random);
			return g.generateKey().getEncoded();
		} catch (Exception e) {
			throw new CryptoException((short) 58, name + " secret key generation failed: " + e);
		}
	}

	/**
	 * len 位的非负随机数
	 */
	public BigInteger genLongRandom(int len) {
		// For example, len 8 gives a value from 0 to 255; a negative len throws
		// IllegalArgumentException.
		return new BigInteger(len, getRandom());
	}
}
