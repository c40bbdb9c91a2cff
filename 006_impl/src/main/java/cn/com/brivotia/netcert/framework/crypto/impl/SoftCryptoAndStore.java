/*
 * Software key store and cryptographic toolbox built from static methods. Key pairs live in files
 * named after a label in the working directory: RSA in "<label>.jks", SM2 as "<label>.pub" plus a
 * password-wrapped "<label>.pri". exportPublicKey creates these files on the first request for a
 * label. sign, asymDec and getSM2PrivateKey reach private keys through getRsaPrivateKey and
 * getSM2PrivateKey, which check static caches keyed by label and password before reading any file;
 * clearCache empties those caches. SM2 and SM4 work goes through two implementation objects chosen
 * once at class load, while RSA, RC4 and other ciphers go through JCE, and the rest are standalone
 * digest, HMAC, padding and key-conversion helpers.
 */
package cn.com.brivotia.netcert.framework.crypto.impl;

import cn.com.brivotia.asn1.DERObjectIdentifier;
import cn.com.brivotia.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.brivotia.asn1.pkcs.RSAPrivateKeyStructure;
import cn.com.brivotia.asn1.x509.AlgorithmIdentifier;
import cn.com.brivotia.asn1.x509.SubjectPublicKeyInfo;
import cn.com.brivotia.asn1.x509.X509Name;
import cn.com.brivotia.jce.provider.JCERSAPrivateCrtKey;
import cn.com.brivotia.jce.provider.JCESM2PublicKey;
import cn.com.brivotia.netcert.framework.crypto.impl.gm.SM2Impl;
import cn.com.brivotia.netcert.framework.crypto.impl.gm.SM2Util;
import cn.com.brivotia.netcert.framework.crypto.impl.gm.SM3Digest;
import cn.com.brivotia.netcert.framework.crypto.impl.gm.SM4ByNative;
import cn.com.brivotia.netcert.framework.crypto.impl.gm.SM4Impl;
import cn.com.brivotia.netcert.framework.crypto.impl.gm.Sm2ImplByNative;
import cn.com.brivotia.x509.X509V3CertificateGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * All state is static, so every caller in the process shares the same caches and the same SM2 and
 * SM4 implementations.
 */
public class SoftCryptoAndStore {
	/**
	 * Usage tags passed to the key getters; SIGN also selects block type 1 in pkcs1Padding, and
	 * any other key type gets block type 2.
	 */
	private static final String SIGN = "SIGN";
	private static final String ENC = "ENC";
	private static final String SM3withSM2Oid = "1.2.156.10197.1.501";
	private static final String SM2PublickOid = "1.2.840.10045.2.1";// 公钥算法
	private static final String SM2PublicSpecOid = "1.2.156.10197.1.301";// 公钥参数

	static private SM2Impl sm2Impl;
	static private SM4Impl sm4Impl;
	static {
		String gmIpp = "gmIpp";
		// Loading the native library decides the SM2 and SM4 implementations once for the whole
		// process. Only UnsatisfiedLinkError is caught, and the pure Java classes are then used,
		// so both fields are set on either path.
		try {
			System.loadLibrary(gmIpp);
			sm2Impl = new Sm2ImplByNative();
			sm4Impl = new SM4ByNative();
			System.out.println("GM by native");
		} catch (UnsatisfiedLinkError e) {
			sm2Impl = new SM2Impl();
			sm4Impl = new SM4Impl();
		}
	}

	/**
	 * Entry name under which the single key and its certificate are stored in every label's JKS
	 * file.
	 */
	private static String alias = "infosec";
	/**
	 * Private keys are cached under cacheKey(label, password) and public keys under the label
	 * alone, so a public key lookup that hits the cache never needs the password.
	 */
	private static Map<String, PrivateKey> priMap = new HashMap<String, PrivateKey>();
	private static Map<String, PublicKey> pubMap = new HashMap<String, PublicKey>();
	private static Map<String, byte[]> SM2priMap = new HashMap<String, byte[]>();// 只在软件密码库实现
	/**
	 * SM2 private keys are cached as the raw 32-byte scalar, and SM2 public keys as provider
	 * PublicKey objects.
	 */
	private static Map<String, PublicKey> SM2pubMap = new HashMap<String, PublicKey>();

	/**
	 * Only the in-memory caches are emptied; the key files stay on disk, so the next call reloads
	 * them.
	 */
	public static void clearCache() {
		priMap.clear();
		pubMap.clear();
		SM2priMap.clear();
		SM2pubMap.clear();
	}

	/**
	 * Returns the public key for a label, either loading it from disk or creating and saving a new
	 * key pair when no file exists yet. The first call for a new label therefore fixes its key and
	 * its password. keySize matters only when generating, and an algorithm other than RSA or SM2
	 * (any case) throws.
	 */
	public static PublicKey exportPublicKey(String keyAlg, String keyUsage, String keyLable, int keySize, char[] password)
			throws Exception {
		PublicKey res = null;
		if ("RSA".equalsIgnoreCase(keyAlg)) {
			// A cache hit skips both the file and the password.
			if (!pubMap.containsKey(keyLable)) {
				File f = new File(keyLable + ".jks");
				if (f.exists()) {
					FileInputStream fis = new FileInputStream(f);
					KeyStore ks = KeyStore.getInstance("JKS");
					// Loading with the password lets the JKS integrity check reject a wrong
					// password before the certificate is read.
					ks.load(fis, password);
					fis.close();
					res = ks.getCertificate(alias).getPublicKey();
					pubMap.put(keyLable, res);
				} else {
					// 密钥对不存在则生成
					KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "INFOSEC");
					kpg.initialize(keySize, new SecureRandom());
					KeyPair pair = kpg.generateKeyPair();
					PrivateKey privateKey = pair.getPrivate();
					PublicKey publicKey = pair.getPublic();
					X509V3CertificateGenerator v3CertGen = new X509V3CertificateGenerator();
					v3CertGen.setSerialNumber(new BigInteger("1"));
					v3CertGen.setSubjectDN(new X509Name("cn=test"));
					v3CertGen.setIssuerDN(new X509Name("cn=test"));
					v3CertGen.setNotBefore(new Date());
					v3CertGen.setNotAfter(new Date());
					v3CertGen.setPublicKey(publicKey);
					v3CertGen.setSignatureAlgorithm("SHA1withRSA");
					X509Certificate cert = v3CertGen.generate(privateKey);
					// 存储
					KeyStore ks = KeyStore.getInstance("JKS");
					// load(null, null) initialises an empty keystore; without it setKeyEntry would
					// throw.
					ks.load(null, null);
					ks.setKeyEntry(alias, privateKey, password, new Certificate[] { cert });
					FileOutputStream fos = new FileOutputStream(f);
					ks.store(fos, password);
					fos.close();

					res = publicKey;
					pubMap.put(keyLable, res);
					// Caching the private key under the same label and password lets a following
					// getRsaPrivateKey call skip reopening the file.
					priMap.put(cacheKey(keyLable, password), privateKey);
				}
			} else {
				res = pubMap.get(keyLable);
			}
		} else if ("SM2".equalsIgnoreCase(keyAlg)) {
			if (!SM2pubMap.containsKey(keyLable)) {
				File f = new File(keyLable + ".pub");
				if (f.exists()) {
					FileInputStream fis = new FileInputStream(f);
					// The whole file is taken as one DER SubjectPublicKeyInfo.
					byte[] tmp = new byte[fis.available()];
					fis.read(tmp);
					fis.close();
					X509EncodedKeySpec pubX509 = new X509EncodedKeySpec(tmp);
					KeyFactory keyFactory = KeyFactory.getInstance("EC", "INFOSEC");
					res = keyFactory.generatePublic(pubX509);
					SM2pubMap.put(keyLable, res);
				} else {
					// SM2 keys are a 32-byte private scalar and a 65-byte point: one leading byte,
					// then 32-byte X and Y. genKeyPair and SM3WithId rely on this layout when they
					// drop byte 0.
					byte[] sk = new byte[32];
					byte[] pk = new byte[65];
					sm2Impl.genKeyPair(sk, pk);
					// Only the password-wrapped form of the private key reaches disk; PBEencrypt
					// describes the layout.
					byte[] encriptSk = PBEencrypt(password, sk);

					File priFile = new File(keyLable + ".pri");
					FileOutputStream priFOS = new FileOutputStream(priFile);
					priFOS.write(encriptSk);
					priFOS.close();

					// The raw point is wrapped in a SubjectPublicKeyInfo with the two OIDs above
					// so the .pub file can be parsed back through the EC KeyFactory, exactly as
					// the load branch does.
					AlgorithmIdentifier algId = new AlgorithmIdentifier(new DERObjectIdentifier(SM2PublickOid),
							new DERObjectIdentifier(SM2PublicSpecOid));
					SubjectPublicKeyInfo pui = new SubjectPublicKeyInfo(algId, pk);
					byte[] encode = pui.getEncoded();

					FileOutputStream fos = new FileOutputStream(f);
					fos.write(encode);
					fos.close();

					// Parsing the freshly encoded bytes yields a provider PublicKey of the same
					// kind later read from the file, which sm2PublicKeyToByte casts to
					// JCESM2PublicKey.
					X509EncodedKeySpec pubX509 = new X509EncodedKeySpec(encode);
					KeyFactory keyFactory = KeyFactory.getInstance("EC", "INFOSEC");
					res = keyFactory.generatePublic(pubX509);

					// The plain scalar is cached under label and password, so getSM2PrivateKey
					// with the same password returns it without decrypting the file.
					SM2priMap.put(cacheKey(keyLable, password), sk);
					SM2pubMap.put(keyLable, res);
				}
			} else {
				res = SM2pubMap.get(keyLable);
			}
		} else {
			throw new Exception(keyAlg + " NOT support.");
		}
		return res;
	}

	/**
	 * Signs with the label's private key. RSA names and their PKCS OIDs map to SHA1withRSA or
	 * SHA256withRSA, while SM2 accepts only the name SM3withSM2; a null or any other algorithm
	 * throws.
	 */
	public static byte[] sign(String keyLable, int keySize, char[] password, byte[] sourceData,
			String algorithm, String id) throws Exception {
		PrivateKey rsaPrivateKey = null;
		byte[] res = null;
		byte[] sm2privateKey = null;
		if ((algorithm != null) && (algorithm.equalsIgnoreCase("SHA1withRSA")
				|| algorithm.equalsIgnoreCase(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())
				|| algorithm.equalsIgnoreCase("SHA256withRSA")
				|| algorithm.equalsIgnoreCase(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId()))) {
			// The default is SHA1withRSA, and only the SHA-256 name or OID switches it; for
			// example, "sha256withrsa" gives SHA256withRSA because the checks ignore case.
			String algName = "SHA1withRSA";
			if (algorithm.equalsIgnoreCase("SHA256withRSA")
					|| algorithm.equalsIgnoreCase(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId())) {
				algName = "SHA256withRSA";
			}
			Signature sign = Signature.getInstance(algName, "INFOSEC");
			rsaPrivateKey = getRsaPrivateKey(keyLable, SIGN, password);
			sign.initSign(rsaPrivateKey);
			sign.update(sourceData);
			res = sign.sign();
		} else if ((algorithm != null) && (algorithm.equalsIgnoreCase("SM3withSM2"))) {
			byte[] doofDigest = null;
			// With a non-empty id the digest is SM3 over ZA and the data, which needs the public
			// key. That key comes from exportPublicKey, so a label with no files gets a new key
			// pair here. Without an id the digest is plain SM3 of the data.
			if ((null != id) && (id.length() > 0)) {
				PublicKey pub = exportPublicKey("SM2", SIGN, keyLable, 256, password);
				doofDigest = SM3WithId(sourceData, id.getBytes(), pub);
			} else {
				doofDigest = hash("SM3", sourceData);
			}
			sm2privateKey = getSM2PrivateKey(keyLable, SIGN, password);
			// signHash signs the 32-byte digest directly, so verify must build the same digest
			// with the same id to succeed.
			res = sm2Impl.signHash(doofDigest, sm2privateKey);
		} else {
			throw new Exception(algorithm + " NOT support.");
		}
		return res;
	}

	/**
	 * Checks a signature against a given public key. The RSA branch also accepts MD5withRSA and
	 * the listed OIDs, and the SM2 branch accepts the name SM3withSM2 or its OID.
	 */
	public static boolean verify(byte[] sourceData, byte[] signature, PublicKey publicKey, String algorithm,
			String id) throws Exception {
		Signature sign = null;
		boolean verify = false;
		if ((algorithm != null) && (algorithm.equalsIgnoreCase("SHA1withRSA")
				|| algorithm.equalsIgnoreCase(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())
				|| algorithm.equalsIgnoreCase("SHA256withRSA")
				|| algorithm.equalsIgnoreCase(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId())
				|| algorithm.equalsIgnoreCase("MD5withRSA")
				|| algorithm.equalsIgnoreCase(PKCSObjectIdentifiers.md5WithRSAEncryption.getId())
				|| algorithm.equals("1.3.14.3.2.3"))) {
			// Each accepted name falls into exactly one of the three branches below, so this
			// default is always overwritten.
			String algName = "SHA1withRSA";
			if (algorithm.equalsIgnoreCase("SHA256withRSA")
					|| algorithm.equalsIgnoreCase(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId())) {
				algName = "SHA256withRSA";
			} else if (algorithm.equalsIgnoreCase("SHA1withRSA")
					|| algorithm.equalsIgnoreCase(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())) {
				algName = "SHA1withRSA";
			} else if (algorithm.equalsIgnoreCase("MD5withRSA")
					|| algorithm.equalsIgnoreCase(PKCSObjectIdentifiers.md5WithRSAEncryption.getId())
					|| algorithm.equals("1.3.14.3.2.3")) {
				// md5WithRSAEncryption
				algName = "MD5withRSA";
			}
			sign = Signature.getInstance(algName, "INFOSEC");
			sign.initVerify(publicKey);
			sign.update(sourceData);
			verify = sign.verify(signature);
		} else if (((algorithm != null) && algorithm.equalsIgnoreCase("SM3withSM2"))
				|| algorithm.equals(SM3withSM2Oid)) {
			byte[] doofDigest = null;
			// The id must match the one used at signing: a null or empty id means plain SM3, and a
			// non-empty one means SM3 over ZA and the data.
			if (null != id && id.length() > 0) {
				doofDigest = SM3WithId(sourceData, id.getBytes(), publicKey);
			} else {
				doofDigest = hash("SM3", sourceData);
			}
			// The key must be a JCESM2PublicKey; its X and Y become the 65-byte point the SM2
			// implementation expects.
			byte[] pub = sm2PublicKeyToByte(publicKey);
			verify = sm2Impl.verifyHash(doofDigest, signature, pub);
		} else {
			throw new Exception(algorithm + " NOT support.");
		}
		return verify;
	}

	/**
	 * Creates a key pair without storing or caching it, with the algorithm chosen by the lable
	 * argument. Element 0 of the result is the public key and element 1 the private key.
	 */
	public static byte[][] genKeyPair(String lable, int keysize) throws Exception {
		byte[][] keypair = new byte[2][0];
		if ("SM2".equalsIgnoreCase(lable)) {
			// SM2 公私钥
			byte[] sk = new byte[32];
			byte[] pk = new byte[65];
			sm2Impl.genKeyPair(sk, pk);
			// Drops the leading format byte, so a 65-byte pk leaves bytes 1..64, which are X
			// followed by Y.
			keypair[0] = new byte[64];
			System.arraycopy(pk, 1, keypair[0], 0, pk.length - 1);
			keypair[1] = sk;
		} else if ("RSA".equalsIgnoreCase(lable)) {

			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "INFOSEC");
			kpg.initialize(keysize, new SecureRandom());
			KeyPair pair = kpg.generateKeyPair();
			PrivateKey privateKey = pair.getPrivate();
			PublicKey publicKey = pair.getPublic();
			// The RSA public key keeps the provider's X.509 encoding. The private key is rebuilt
			// as a DER RSAPrivateKey structure from its CRT parts, which requires the provider to
			// return a JCERSAPrivateCrtKey.
			keypair[0] = publicKey.getEncoded();
			JCERSAPrivateCrtKey rsaPriKey = (JCERSAPrivateCrtKey) privateKey;
			RSAPrivateKeyStructure pkStruct = new RSAPrivateKeyStructure(rsaPriKey.getModulus(),
					rsaPriKey.getPublicExponent(), rsaPriKey.getPrivateExponent(), rsaPriKey.getPrimeP(),
					rsaPriKey.getPrimeQ(), rsaPriKey.getPrimeExponentP(), rsaPriKey.getPrimeExponentQ(),
					rsaPriKey.getCrtCoefficient());

			keypair[1] = pkStruct.getEncoded();

		} else {
			throw new Exception("exception in hsm generate keypair ,Algorthm not support (" + lable + ").");
		}
		return keypair;
	}

	/**
	 * RC4 keys come from the provider's KeyGenerator; SM4 keys are keysize/8 random bytes, so 128
	 * gives 16 bytes.
	 */
	public static byte[] genSymKey(String algorthm, int keysize) throws Exception {
		// 对称密钥
		byte[] res = null;
		if ("RC4".equalsIgnoreCase(algorthm)) {
			KeyGenerator keygen = KeyGenerator.getInstance("RC4", "INFOSEC");
			keygen.init(keysize);
			SecretKey key = keygen.generateKey();
			res = key.getEncoded();
		} else if ("SM4".equalsIgnoreCase(algorthm)) {
			res = new byte[keysize / 8];
			new SecureRandom().nextBytes(res);
		} else {
			throw new Exception(algorthm + " not support");
		}
		return res;
	}

	/**
	 * algorithm is parsed as name[/mode[/padding]]. For example, "SM4/CBC/PKCS5Padding" gives CBC
	 * with padding, and "SM4" alone gives ECB without padding.
	 */
	public static byte[] symEnc(String algorithm, byte[] key, byte[] iv, byte[] src) throws Exception {
		byte[] dstData = null;
		String alg = null;
		String mode = null;
		String padding = null;
		String[] algStrs = algorithm.split("/");
		alg = algStrs[0];
		if (algStrs.length > 1) {
			mode = algStrs[1];
		}
		if (algStrs.length > 2) {
			padding = algStrs[2];
		}
		SecretKey skey = null;
		if ("SM4".equalsIgnoreCase(alg)) {
			boolean pad = false;
			// Padding is on for any named padding except NoPadding; a missing padding part means
			// no padding.
			if ((padding != null) && (!"NoPadding".equalsIgnoreCase(padding))) {
				pad = true;
			}
			// Any mode other than CBC, including none, selects ECB and ignores iv.
			if ("cbc".equalsIgnoreCase(mode)) {
				dstData = sm4Impl.sm4_cbc_encrypt(src, key, iv, pad);
			} else {
				dstData = sm4Impl.sm4_ecb_encrypt(src, key, pad);
			}
		} else if (algorithm.equalsIgnoreCase("RC4")) {
			RC4 rc4 = new RC4(key);
			rc4.encrypt(src);
			dstData = src;
		} else {
			// Other algorithms go to the JCE provider with the full transformation string; an IV
			// is passed only for CBC with a non-null iv.
			skey = new SecretKeySpec(key, algorithm);
			Cipher c = Cipher.getInstance(algorithm, "INFOSEC");
			if ((iv != null) && "cbc".equalsIgnoreCase(mode)) {
				c.init(Cipher.ENCRYPT_MODE, skey, new IvParameterSpec(iv));
			} else {
				c.init(Cipher.ENCRYPT_MODE, skey);
			}
			dstData = c.doFinal(src);
		}

		return dstData;
	}

	/**
	 * Mirrors symEnc, with the same name parsing and branch choice; decryption works only with the
	 * same algorithm string, key and iv.
	 */
	public static byte[] symDec(String algorithm, byte[] key, byte[] iv, byte[] encrypData) throws Exception {
		byte[] dstData = null;
		String alg = null;
		String mode = null;
		String padding = null;
		String[] algStrs = algorithm.split("/");
		alg = algStrs[0];
		if (algStrs.length > 1) {
			mode = algStrs[1];
		}
		if (algStrs.length > 2) {
			padding = algStrs[2];
		}

		SecretKey skey = null;
		if ("SM4".equalsIgnoreCase(alg)) {
			boolean pad = false;
			if ((padding != null) && (!"NoPadding".equalsIgnoreCase(padding))) {
				pad = true;
			}
			if ("cbc".equalsIgnoreCase(mode)) {
				dstData = sm4Impl.sm4_cbc_decrypt(encrypData, key, iv, pad);
			} else {
				dstData = sm4Impl.sm4_ecb_decrypt(encrypData, key, pad);
			}
		} else if (algorithm.equalsIgnoreCase("RC4")) {
			// RC4 decryption is the same keystream XOR as encryption, done in place on encrypData.
			RC4 rc4 = new RC4(key);
			rc4.encrypt(encrypData);
			dstData = encrypData;
		} else {
			skey = new SecretKeySpec(key, algorithm);
			Cipher c = Cipher.getInstance(algorithm, "INFOSEC");
			if ((iv != null) && "cbc".equalsIgnoreCase(mode)) {
				c.init(Cipher.DECRYPT_MODE, skey, new IvParameterSpec(iv));
			} else {
				c.init(Cipher.DECRYPT_MODE, skey);
			}
			dstData = c.doFinal(encrypData);
		}
		return dstData;
	}

	/**
	 * SM2 is chosen by key class and RSA by the key's algorithm name. RSA uses PKCS#1 v1.5 padding
	 * from the default provider, so src must fit in one block.
	 */
	public static byte[] asymEnc(byte[] src, PublicKey key) throws Exception {
		byte[] dstData = null;
		if (key instanceof JCESM2PublicKey) {
			byte[] pub = sm2PublicKeyToByte(key);
			dstData = sm2Impl.encrypt(src, pub);
		} else if ("RSA".equals(key.getAlgorithm())) {
			// 公钥加密私钥解密
			Cipher oraEndecryptRSA = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
			oraEndecryptRSA.init(Cipher.ENCRYPT_MODE, key);
			oraEndecryptRSA.update(src);
			dstData = oraEndecryptRSA.doFinal();
		} else {
			throw new Exception("public key Alg[" + key.getAlgorithm() + "] is NOT support");
		}
		return dstData;
	}

	/**
	 * Decrypts with the label's private key, found through the caches or the key files with the
	 * ENC usage tag. Algorithm names are compared case-sensitively here, unlike the other methods.
	 */
	public static byte[] asymDec(byte[] encrypData, String lable, String algorithm, char[] password) throws Exception {
		byte[] dstData = null;
		if ("RSA".equals(algorithm)) {
			PrivateKey privateKey = getRsaPrivateKey(lable, ENC, password);

			Cipher oraEndecryptRSA = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
			oraEndecryptRSA.init(Cipher.DECRYPT_MODE, privateKey);
			oraEndecryptRSA.update(encrypData);
			dstData = oraEndecryptRSA.doFinal();
		} else if ("SM2".equals(algorithm)) {
			byte[] pri = getSM2PrivateKey(lable, ENC, password);
			byte[] rs = null;
			rs = sm2Impl.decrypt(encrypData, pri);
			// The SM2 implementation signals failure with null, which is turned into an exception
			// so callers never receive null.
			if (rs == null)
				throw new Exception("sm2 decryption fail");
			dstData = rs;
		} else {
			throw new Exception(algorithm + " NOT support");
		}
		return dstData;
	}

	/** A private key is cached under its label and the password that opened it. */
	private static String cacheKey(String lable, char[] password) {
		return lable + '\0' + new String(password);
	}

	/**
	 * Loads the key under alias from "<label>.jks", opening both keystore and key entry with the
	 * same password, then caches it; a missing file throws.
	 */
	private static PrivateKey getRsaPrivateKey(String keyLable, String keyUsage, char[] password)
			throws Exception {
		String cached = cacheKey(keyLable, password);
		if (!priMap.containsKey(cached)) {
			File f = new File(keyLable + ".jks");
			if (f.exists()) {
				FileInputStream fis = new FileInputStream(f);
				KeyStore ks = KeyStore.getInstance("JKS");
				ks.load(fis, password);
				PrivateKey kt = (PrivateKey) ks.getKey(alias, password);
				priMap.put(cached, kt);
				fis.close();
			} else {
				throw new Exception(keyLable + " NOT found.");
			}
		}
		return priMap.get(cached);
	}

	/**
	 * Returns the raw 32-byte SM2 scalar, either from the cache or by unwrapping "<label>.pri"
	 * with pwd and checking it against the label's public key.
	 */
	public static byte[] getSM2PrivateKey(String lable, String usage, char[] pwd) throws Exception {
		String cached = cacheKey(lable, pwd);
		if (!SM2priMap.containsKey(cached)) {
			File f = new File(lable + ".pri");
			if (f.exists()) {
				FileInputStream fis = new FileInputStream(f);
				byte[] tmp = new byte[fis.available()];
				fis.read(tmp);
				fis.close();
				tmp = PBEdecrypt(pwd, tmp);
				// the file has no check of its own: a wrong password is seen when the key does not
				// sign for the label's public key
				byte[] e = new byte[32];
				if (!sm2Impl.verifyHash(e, sm2Impl.signHash(e, tmp),
						sm2PublicKeyToByte(exportPublicKey("SM2", usage, lable, 256, pwd))))
					throw new Exception(lable + " password wrong.");
				SM2priMap.put(cached, tmp);
			} else {
				throw new Exception(lable + " NOT found.");
			}
		}
		return SM2priMap.get(cached);
	}

	/**
	 * Output is 8 random bytes followed by skey RC4-encrypted under the SM3 hash of the password,
	 * so a 32-byte scalar becomes 40 bytes. PBEdecrypt skips those first 8 bytes and reverses the
	 * RC4 step.
	 */
	public static byte[] PBEencrypt(char[] pwd, byte[] skey) throws Exception {
		byte[] salt = new byte[8];
		Random random = new Random();
		random.nextBytes(salt);

		byte[] re = new byte[32];
		SM3Digest sm3 = new SM3Digest();
		// The password becomes bytes through the platform default charset, so non-ASCII passwords
		// must be read back under the same charset.
		sm3.update(new String(pwd).getBytes());
		sm3.digest(re);

		// Working on a copy leaves the caller's skey untouched, since RC4 encrypts in place.
		byte[] temp = new byte[skey.length];
		System.arraycopy(skey, 0, temp, 0, skey.length);

		RC4 rc4 = new RC4(re);
		rc4.encrypt(temp);

		byte[] result = new byte[salt.length + temp.length];

		System.arraycopy(salt, 0, result, 0, salt.length);
		System.arraycopy(temp, 0, result, salt.length, temp.length);

		return result;
	}

	/**
	 * Input must be at least 8 bytes long. The first 8 are skipped and the rest is decrypted with
	 * the same password-derived RC4 key, so 40 bytes give a 32-byte result.
	 */
	public static byte[] PBEdecrypt(char[] pwd, byte[] skey) throws Exception {
		byte[] salt = new byte[8];
		byte[] temp = new byte[skey.length - salt.length];

		System.arraycopy(skey, 0, salt, 0, salt.length);
		System.arraycopy(skey, salt.length, temp, 0, temp.length);

		byte[] re = new byte[32];
		SM3Digest sm3 = new SM3Digest();
		sm3.update(new String(pwd).getBytes());
		sm3.digest(re);

		byte[] res = new byte[temp.length];
		System.arraycopy(temp, 0, res, 0, res.length);
		RC4 rc4 = new RC4(re);
		// RC4 works in place, so temp itself holds the plaintext that is returned.
		rc4.encrypt(temp);
		return temp;
	}

	/**
	 * XORs byte i with (0x50 + i) & 0xFF, so byte 0 uses 0x50, byte 1 uses 0x51 and byte 176 wraps
	 * to 0x00. Applying the method twice returns the input.
	 */
	public static byte[] asciiTransform(byte[] s) {
		int i;
		byte[] res;
		byte KEY = 0x50;
		res = new byte[s.length];
		for (i = 0; i < s.length; i++) {
			res[i] = (byte) (s[i] ^ ((byte) ((KEY + i) & 0xFF)));
		}
		return res;
	}

	/**
	 * Computes the SM2 digest with signer identity. The 65-byte point loses its leading byte to
	 * leave 64 bytes of X and Y, SM2Util.getZA derives ZA from id and those bytes, and the result
	 * is the 32-byte SM3 of ZA followed by the data.
	 */
	public static byte[] SM3WithId(byte[] sourceData, byte[] id, PublicKey publicKey) {
		byte[] tmp = sm2PublicKeyToByte(publicKey);
		byte[] pk = new byte[64];
		System.arraycopy(tmp, 1, pk, 0, pk.length);
		byte[] hashData = new byte[32];
		SM3Digest sm3digest = new SM3Digest();
		byte[] z = id;
		byte[] ZA = SM2Util.getZA(z, pk);
		sm3digest.update(ZA);
		sm3digest.update(sourceData);
		sm3digest.digest(hashData);
		return hashData;
	}

	/**
	 * SM3 uses the local digest, and any other name goes to MessageDigest; an unknown name
	 * surfaces as an unchecked RuntimeException.
	 */
	public static byte[] hash(String alg, byte[] source) {
		if (alg.equalsIgnoreCase("SM3")) {
			byte[] temp = new byte[32];
			SM3Digest sm3 = new SM3Digest();
			sm3.update(source);
			sm3.digest(temp);
			return temp;
		} else {
			try {
				MessageDigest md = MessageDigest.getInstance(alg);
				md.update(source);
				return md.digest();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

	}

	/**
	 * Always adds at least one byte. 5 bytes with blockLen 16 give 16 bytes ending in eleven 0x0B,
	 * and 16 bytes give 32 bytes ending in sixteen 0x10.
	 */
	public static byte[] pkcs5padding(byte[] data, int blockLen) {
		int totalLength = (data.length / blockLen + 1) * blockLen;
		byte[] paddingData = new byte[totalLength];
		System.arraycopy(data, 0, paddingData, 0, data.length);
		byte paddingByte = (byte) ((totalLength - data.length) % blockLen);
		if (paddingByte == 0) {
			paddingByte = 0x10;
		}
		for (int i = totalLength - 1; i > data.length - 1; i--) {
			paddingData[i] = paddingByte;
		}
		return paddingData;
	}

	/**
	 * Builds a (bitNum+7)/8-byte block laid out as 00, block type, filler, 00, data. For example,
	 * bitNum 1024 with 20 data bytes gives 128 bytes, with filler at indices 2..106, the zero at
	 * 107 and the data from 108.
	 */
	public static byte[] pkcs1Padding(byte[] data, int bitNum, String keytype) {
		byte[] paddingData = new byte[(bitNum + 7) / 8];
		paddingData[0] = (byte) 0x00;
		if (SIGN.equalsIgnoreCase(keytype)) {
			paddingData[1] = (byte) 0x01;

			// data.length must be at most the block length minus 3; longer data makes the != loops
			// pass their bound and run off the array.
			for (int i = 2; i != paddingData.length - data.length - 1; i++) {
				paddingData[i] = (byte) 0xFF;
			}
		} else {
			paddingData[1] = (byte) 0x02;
			byte[] randomBytes = new byte[1];
			// Zero draws are retried so the filler holds no zero, because pkcs1UnPadding takes the
			// first zero after index 1 as the separator.
			Random random = new Random(System.currentTimeMillis());
			for (int i = 2; i != paddingData.length - data.length - 1; i++) {
				do {
					random.nextBytes(randomBytes);
				} while (randomBytes[0] == (byte) 0x00);
				paddingData[i] = randomBytes[0];
			}
		}

		paddingData[paddingData.length - data.length - 1] = (byte) 0x00;
		System.arraycopy(data, 0, paddingData, paddingData.length - data.length, data.length);
		return paddingData;
	}

	/**
	 * Returns the bytes after the first zero found from index 2 on: 00 02 AA BB 00 CC DD gives CC
	 * DD. The input needs such a zero; otherwise the output length becomes -1 and the allocation
	 * throws.
	 */
	public static byte[] pkcs1UnPadding(byte[] data) {
		int offset = 2;
		while (offset < data.length) {
			if (data[offset] == (byte) 0x00) {
				break;
			}
			offset++;
		}
		byte[] output = new byte[data.length - offset - 1];
		System.arraycopy(data, offset + 1, output, 0, output.length);
		return output;
	}

	/**
	 * HMAC with SM3 over a 64-byte block. Keys longer than 64 bytes are first hashed to 32, the
	 * key is zero-padded to 64, and the 32-byte result is SM3((K^opad) || SM3((K^ipad) || data)).
	 */
	public static byte[] hmac_SM3(byte[] key, byte[] data) {
		SM3Digest digest = new SM3Digest();
		int B = 64;
		byte[] ipad = new byte[B];
		byte[] opad = new byte[B];

		for (int i = 0; i < B; i++) {
			ipad[i] = 0x36;
			opad[i] = 0x5C;
		}
		if (key.length > B) {
			byte[] temp = new byte[32];
			digest.update(key);
			digest.digest(temp);
			key = temp;
		}
		byte[] temp = new byte[B];
		System.arraycopy(key, 0, temp, 0, key.length);
		for (int i = key.length; i < temp.length; i++) {
			temp[i] = 0;
		}

		byte[] ipadK = new byte[B];
		for (int i = 0; i < B; i++) {
			ipadK[i] = (byte) (((temp[i]) ^ ipad[i]) & 0xff);
		}

		byte[] temp2 = new byte[B + data.length];
		System.arraycopy(ipadK, 0, temp2, 0, ipadK.length);
		System.arraycopy(data, 0, temp2, ipadK.length, data.length);
		byte[] temp3 = new byte[32];
		// reset puts the reused digest into a fresh state before each of the two hashes.
		digest.reset();
		digest.update(temp2);
		digest.digest(temp3);

		byte[] opadK = new byte[B];
		for (int i = 0; i < B; i++) {
			opadK[i] = (byte) (((temp[i]) ^ opad[i]) & 0xff);
		}

		byte[] temp4 = new byte[B + temp3.length];
		System.arraycopy(opadK, 0, temp4, 0, opadK.length);
		System.arraycopy(temp3, 0, temp4, opadK.length, temp3.length);
		byte[] temp5 = new byte[32];
		digest.reset();
		digest.update(temp4);
		digest.digest(temp5);

		return temp5;
	}

	/**
	 * Same HMAC construction for any digest the provider knows, with the block length fixed at 64
	 * whatever the algorithm; the output length is that digest's length.
	 */
	public static byte[] hmac(byte[] key, byte[] data, String alg) throws Exception {
		MessageDigest digest = MessageDigest.getInstance(alg, "INFOSEC");
		int B = 64;
		byte[] ipad = new byte[B];
		byte[] opad = new byte[B];

		for (int i = 0; i < B; i++) {
			ipad[i] = 0x36;
			opad[i] = 0x5C;
		}
		if (key.length > B) {
			digest.update(key);
			key = digest.digest();
		}
		byte[] temp = new byte[B];
		System.arraycopy(key, 0, temp, 0, key.length);
		for (int i = key.length; i < temp.length; i++) {
			temp[i] = 0;
		}

		byte[] ipadK = new byte[B];
		for (int i = 0; i < B; i++) {
			ipadK[i] = (byte) (((temp[i]) ^ ipad[i]) & 0xff);
		}

		byte[] temp2 = new byte[B + data.length];
		System.arraycopy(ipadK, 0, temp2, 0, ipadK.length);
		System.arraycopy(data, 0, temp2, ipadK.length, data.length);
		digest.reset();
		digest.update(temp2);
		byte[] temp3 = digest.digest();

		byte[] opadK = new byte[B];
		for (int i = 0; i < B; i++) {
			opadK[i] = (byte) (((temp[i]) ^ opad[i]) & 0xff);
		}

		byte[] temp4 = new byte[B + temp3.length];
		System.arraycopy(opadK, 0, temp4, 0, opadK.length);
		System.arraycopy(temp3, 0, temp4, opadK.length, temp3.length);
		digest.reset();
		digest.update(temp4);
		return digest.digest();
	}

	/**
	 * Builds the 65-byte point 0x04 || X || Y from a JCESM2PublicKey by copying 32 bytes from each
	 * coordinate; any other key class throws ClassCastException.
	 */
	public static byte[] sm2PublicKeyToByte(PublicKey pubKey) {
		byte[] res = new byte[65];
		res[0] = 4;
		JCESM2PublicKey key = (JCESM2PublicKey) pubKey;
		System.arraycopy(key.getX(), 0, res, 1, 32);
		System.arraycopy(key.getY(), 0, res, 33, 32);
		return res;
	}
}
