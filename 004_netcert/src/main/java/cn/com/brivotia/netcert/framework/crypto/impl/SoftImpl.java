/*
 * Software key store that serves the IHSM operations with RSA and SM2 key pairs kept as files
 * named after the key index in the working directory. exportPublicKey is the entry point: it loads
 * a pair from disk or, if none is there, creates and saves a new one, and it fills four in-memory
 * maps. sign, wrapSymKey, asymDec and the private-key getters read those maps first. RSA pairs
 * live in a JKS keystore under one fixed alias, and SM2 pairs are split into a DER public key file
 * and a password-encrypted private key file. Provider lookups name the INFOSEC provider, and
 * failures inside the try blocks surface as CryptoException wrapping the cause.
 */
package cn.com.brivotia.netcert.framework.crypto.impl;

import cn.com.brivotia.asn1.DERObjectIdentifier;
import cn.com.brivotia.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.brivotia.asn1.x509.AlgorithmIdentifier;
import cn.com.brivotia.asn1.x509.SubjectPublicKeyInfo;
import cn.com.brivotia.asn1.x509.X509Name;
import cn.com.brivotia.netcert.framework.crypto.CipherUtil;
import cn.com.brivotia.netcert.framework.crypto.CryptoException;
import cn.com.brivotia.netcert.framework.crypto.IHSM;
import cn.com.brivotia.netcert.framework.crypto.WrapedEncKeyByUser;
import cn.com.brivotia.netcert.framework.crypto.impl.gm.SM2Impl;
import cn.com.brivotia.x509.X509V3CertificateGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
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

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class SoftImpl implements IHSM {
	/**
	 * The single entry name used both when writing a new .jks file and when reading its
	 * certificate or key back, so each keystore file holds exactly one pair.
	 */
	private String alias = "infosec";
	// priMap,pubMap save the rsa key pair
	private Map<String,PrivateKey> priMap = new HashMap<String, PrivateKey>();
	/**
	 * Both RSA maps are keyed by keyIdx alone, so once an entry is cached it is returned without
	 * checking the password again.
	 */
	private Map<String,PublicKey> pubMap = new HashMap<String,PublicKey>();
	// SM2 keys are saved in SM2priMap,SM2pubMap
	private Map<String,byte[]> SM2priMap = new HashMap<String,byte[]>();
	/**
	 * SM2priMap holds the raw, decrypted private key bytes, while the .pri file on disk holds only
	 * the PBE-encrypted form.
	 */
	private Map<String,PublicKey> SM2pubMap = new HashMap<String,PublicKey>();
	/**
	 * Returned by the getter until the setter replaces it; the setter stores the caller's array
	 * reference as given.
	 */
	private String[] supportedSymAlg_GM = { "SM4" };
	
	/**
	 * Only the in-memory maps are emptied and the key files stay, so later calls reread the files
	 * and need the correct password again.
	 */
	public void clearCache() {
		priMap.clear();
		pubMap.clear();
		SM2priMap.clear();
		SM2pubMap.clear();
	}
	
	/**
	 * Checks the cache for the chosen algorithm, then the disk, and only when neither has the key
	 * generates a new pair of keyLen bits and writes it out; the algorithm name is matched
	 * case-insensitively.
	 */
	@Override
	public PublicKey exportPublicKey(String RSAorSM2, String SIGNorENC, String keyIdx,
			int keyLen, char[] pwd) throws CryptoException {
		PublicKey pk = null;
		try {
			if ("RSA".equalsIgnoreCase(RSAorSM2)) {
				if (!pubMap.containsKey(keyIdx)) {
					File f = new File(keyIdx + ".jks");
					if (f.exists()) {
						FileInputStream in = new FileInputStream(f);
						KeyStore ks = KeyStore.getInstance("JKS");
						ks.load(in, pwd);
						in.close();
						Certificate cert = ks.getCertificate(alias);
						// Loading an existing keystore caches only the public key; the private key
						// is read later, on demand, by getRsaPrivateKey.
						pk = cert.getPublicKey();
						pubMap.put(keyIdx, pk);
					} else {
						KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("RSA", "INFOSEC");
						keyPairGen.initialize(keyLen, new SecureRandom());
						KeyPair keyPair = keyPairGen.generateKeyPair();
						PrivateKey pri = keyPair.getPrivate();
						PublicKey pub = keyPair.getPublic();
						X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
						// A JKS key entry needs a certificate chain, so a self-signed certificate
						// with the same subject and issuer is built around the new public key and
						// signed with its own private key.
						certGen.setSerialNumber(new BigInteger("1"));
						certGen.setSubjectDN(new X509Name("cn=test"));
						certGen.setIssuerDN(new X509Name("cn=test"));
						certGen.setNotBefore(new Date());
						certGen.setNotAfter(new Date());
						certGen.setPublicKey(pub);
						certGen.setSignatureAlgorithm("SHA1withRSA");
						X509Certificate cert = certGen.generate(pri);
						
						KeyStore ks = KeyStore.getInstance("JKS");
						// Loading with null creates an empty keystore, which must happen before
						// setKeyEntry or the keystore rejects the call.
						ks.load(null,null);
						// The key entry is protected by the same pwd as the store, which
						// getRsaPrivateKey relies on when it passes pwd to getKey.
						ks.setKeyEntry(alias, pri, pwd, new Certificate[] {cert});
						FileOutputStream fos = new FileOutputStream(f);
						ks.store(fos, pwd);
						fos.close();
						
						pk = pub;
						pubMap.put(keyIdx, pk);
						priMap.put(keyIdx, pri);
					}
				} else {
					pk = pubMap.get(keyIdx);
				}
				
			} else if ("SM2".equalsIgnoreCase(RSAorSM2)) {
				if (!SM2pubMap.containsKey(keyIdx)) {
					File f = new File(keyIdx + ".pub");
					if (f.exists()) {
						FileInputStream in = new FileInputStream(f);
						byte[] bski = new byte[in.available()];
						in.read(bski);
						in.close();
						// The .pub file holds a DER SubjectPublicKeyInfo and is decoded through an
						// EC KeyFactory, so SM2 public keys report the algorithm "EC", which
						// asymEnc depends on.
						X509EncodedKeySpec eks = new X509EncodedKeySpec(bski);
						KeyFactory asymKf = KeyFactory.getInstance("EC", "INFOSEC");
						pk = asymKf.generatePublic(eks);
						
						SM2pubMap.put(keyIdx, pk);
					} else {
						// Buffer sizes are the lengths SM2Impl.genKeyPair fills: 32 bytes of
						// private key and 65 bytes of public key.
						byte[] privKey = new byte[32];
						byte[] pubKey = new byte[65];
						SM2Impl.genKeyPair(privKey, pubKey);
						// Only the password-encrypted private key reaches disk; the plain copy
						// goes into SM2priMap, so signing and decryption in this session skip PBE
						// decryption.
						byte[] encPri = CipherUtil.PBEencrypt(pwd, privKey);
						File priF = new File(keyIdx + ".pri");
						FileOutputStream fosPri = new FileOutputStream(priF);
						fosPri.write(encPri);
						fosPri.close();
						
						// The raw public key is wrapped in a SubjectPublicKeyInfo with fixed
						// algorithm identifiers, so the same bytes can be written to .pub and read
						// back through X509EncodedKeySpec on later runs.
						AlgorithmIdentifier algi = new AlgorithmIdentifier(
								new DERObjectIdentifier("1.2.840.10045.2.1"),
								new DERObjectIdentifier("1.2.156.10197.1.301"));
						SubjectPublicKeyInfo ski = new SubjectPublicKeyInfo(algi, pubKey);
						byte[] bski = ski.getEncoded();
						FileOutputStream fosPub = new FileOutputStream(f);
						fosPub.write(bski);
						fosPub.close();
						X509EncodedKeySpec eks = new X509EncodedKeySpec(bski);
						KeyFactory asymKf = KeyFactory.getInstance("EC", "INFOSEC");
						pk = asymKf.generatePublic(eks);
						SM2priMap.put(keyIdx, privKey);
						SM2pubMap.put(keyIdx, pk);
					}
				} else {
					pk = SM2pubMap.get(keyIdx);
				}
			} else {
				// Thrown inside the try, so the catch wraps it in a second CryptoException.
				throw new CryptoException(RSAorSM2 + " NOT support.");
			}
			
			return pk;
		} catch (Exception e) {
			throw new CryptoException(e);
		}
	}
	
	/**
	 * Nothing is set up here; keys are loaded lazily on first use.
	 */
	@Override
	public void init() throws CryptoException {
	}
	
	@Override
	public void release() throws CryptoException {
	}
	
	/**
	 * Accepts algorithm names or the PKCS identifiers, case-insensitively: for example
	 * "sha256withrsa" selects SHA256withRSA, and any other member of the first group selects
	 * SHA1withRSA.
	 */
	@Override
	public byte[] sign(String keyIdx, int keySize, char[] pwd, byte[] data, String signAlg,
			String sm2Id) throws CryptoException {
		byte[] b = null;

		try {
			if (signAlg != null 
					&& (signAlg.equalsIgnoreCase("SHA1withRSA") || signAlg.equalsIgnoreCase(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())
					|| signAlg.equalsIgnoreCase("SHA256withRSA") || signAlg.equalsIgnoreCase(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId()))) {
				String alg = null;
				if (signAlg.equalsIgnoreCase("SHA256withRSA") || signAlg.equalsIgnoreCase(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId())) {
					alg = "SHA256withRSA";
				} else {
					alg = "SHA1withRSA";
				}
				Signature sign = Signature.getInstance(alg, "INFOSEC");
				// The private key comes from the cache or the .jks file; a missing file ends in a
				// "NOT found" exception.
				sign.initSign(getRsaPrivateKey(keyIdx, "SIGN", pwd));
				sign.update(data);
				b = sign.sign();
			} else if (signAlg != null 
					&& (signAlg.equalsIgnoreCase("SM3withSM2") || signAlg.equals("1.2.156.10197.1.501"))) {
				byte[] hash = null;
				// A non-empty sm2Id puts the id and the public key into the digest; the key is
				// fetched through exportPublicKey, which creates a new pair if none exists, and
				// getSM2PrivateKey then finds it in the cache. A verifier must pass the same id.
				if (sm2Id != null && sm2Id.length() > 0) {
					hash = CipherUtil.SM3WithId(data, sm2Id.getBytes(), exportPublicKey("SM2", "SIGN", keyIdx, 256, pwd));
				} else {
					hash = CipherUtil.hash("SM3", data);
				}

				byte[] pri = getSM2PrivateKey(keyIdx, "SIGN", pwd);
				b = SM2Impl.signHash(hash, pri);
			} else {
				// A null signAlg also ends here, giving the message "null NOT support.".
				throw new CryptoException(signAlg + " NOT support.");
			}

		} catch (Exception e) {
			throw new CryptoException(e);
		}
		
		return b;
	}

	/**
	 * Accepts more RSA forms than sign: MD5withRSA, its PKCS identifier and "1.3.14.3.2.3" are all
	 * mapped to MD5withRSA, and SHA1withRSA is the starting value.
	 */
	@Override
	public boolean verify(byte[] data, byte[] signature, PublicKey pk, String signAlg,
			String sm2Id) throws CryptoException {
		boolean b = false;

		try {
			if (signAlg != null 
					&& (signAlg.equalsIgnoreCase("SHA1withRSA") 
							|| signAlg.equalsIgnoreCase(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())
							|| signAlg.equalsIgnoreCase("SHA256withRSA") 
							|| signAlg.equalsIgnoreCase(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId())
							|| signAlg.equalsIgnoreCase("MD5withRSA") 
							|| signAlg.equalsIgnoreCase(PKCSObjectIdentifiers.md5WithRSAEncryption.getId())
							|| signAlg.equals("1.3.14.3.2.3"))) {
				String alg = "SHA1withRSA";
				if (signAlg.equalsIgnoreCase("SHA256withRSA") || signAlg.equalsIgnoreCase(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId())) {
					alg = "SHA256withRSA";
				} else if (signAlg.equalsIgnoreCase("SHA1withRSA") || signAlg.equalsIgnoreCase(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())) {
					alg = "SHA1withRSA";
				} else if (signAlg.equalsIgnoreCase("MD5withRSA") || signAlg.equalsIgnoreCase(PKCSObjectIdentifiers.md5WithRSAEncryption.getId())
						|| signAlg.equals("1.3.14.3.2.3")) {
					alg = "MD5withRSA";
				}
				
				Signature sign = Signature.getInstance(alg, "INFOSEC");
				sign.initVerify(pk);
				sign.update(data);
				b = sign.verify(signature);
			} else if (signAlg != null 
					&& (signAlg.equalsIgnoreCase("SM3withSM2") || signAlg.equals("1.2.156.10197.1.501"))) {
				// The initial 32-byte array is always overwritten by one of the two branches
				// below.
				byte[] hash = new byte[32];
				if (sm2Id != null && sm2Id.length() > 0) {
					hash = CipherUtil.SM3WithId(data, sm2Id.getBytes(), pk);
				} else {
					hash = CipherUtil.hash("SM3", data);
				}
				
				// SM2 verification works on the raw public key bytes rather than on the PublicKey
				// object.
				byte[] pub = CipherUtil.sm2PublicKeyToByte(pk);
				b = SM2Impl.verifyHash(hash, signature, pub);
			} else {
				throw new CryptoException(signAlg + " NOT support.");
			}
		} catch (Exception e) {
			throw new CryptoException(e);
		}
		
		return b;
	}

	/**
	 * Generates a fresh symmetric key and returns only its encoding encrypted under the ENC public
	 * key; the plain key is not returned. It passes a zero length and a null password to
	 * exportPublicKey, so the key pair must already be cached or on disk.
	 */
	public byte[] wrapSymKey(String alg, int keyLen, String keyIdx, String RSAorSM2)
			throws CryptoException {
		byte[] b = null;

		try {
			KeyGenerator kg = KeyGenerator.getInstance(alg,  "INFOSEC");
			kg.init(keyLen);
			SecretKey key = kg.generateKey();
			PublicKey pk = exportPublicKey(RSAorSM2, "ENC", keyIdx, 0, null);
			if (RSAorSM2 != null && RSAorSM2.equalsIgnoreCase("RSA")) {
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
				cipher.init(Cipher.ENCRYPT_MODE, pk);
				cipher.update(key.getEncoded());
				b = cipher.doFinal();
			} else if (RSAorSM2 != null && RSAorSM2.equalsIgnoreCase("SM2")) {
				byte[] pub = CipherUtil.sm2PublicKeyToByte(pk);
				b = SM2Impl.encrypt(key.getEncoded(), pub);
			} else {
				throw new CryptoException(RSAorSM2 + " NOT support.");
			}
		} catch (Exception e) {
			throw new CryptoException(e);
		}
		
		return b;
	}
	
	/**
	 * Falls back to the .jks file, using pwd for both the store and the key entry, and caches the
	 * result; a missing file throws, and callers wrap that again.
	 */
	private PrivateKey getRsaPrivateKey(String keyIdx, String SIGNorENC, char[] pwd) throws Exception {
		if (!priMap.containsKey(keyIdx)) {
			File f = new File(keyIdx + ".jks");
			if (!f.exists()) {
				throw new CryptoException(keyIdx + " NOT found.");
			}
			FileInputStream in = new FileInputStream(f);
			KeyStore ks = KeyStore.getInstance("JKS");
			ks.load(in, pwd);
			PrivateKey pri = (PrivateKey) ks.getKey(alias, pwd);
			priMap.put(keyIdx, pri);
			in.close();
		}

		return priMap.get(keyIdx);
	}
	
	/**
	 * Reads the .pri file, decrypts it with PBE under pwd, and caches the plain bytes for later
	 * calls with the same keyIdx.
	 */
	public byte[] getSM2PrivateKey(String keyIdx, String SIGNorENC, char[] pwd) throws Exception {
		if (!SM2priMap.containsKey(keyIdx)) {
			File f = new File(keyIdx + ".pri");
			if (!f.exists()) {
				throw new CryptoException(keyIdx + " NOT found.");
			}
			FileInputStream in = new FileInputStream(f);
			byte[] b = new byte[in.available()];
			in.read(b);
			in.close();
			byte[] pri = CipherUtil.PBEdecrypt(pwd, b);
			SM2priMap.put(keyIdx, pri);
		}
		
		return SM2priMap.get(keyIdx);
	}

	/**
	 * This method and the next three key-encryption-key operations always throw in this class.
	 */
	@Override
	public byte[] genKEK(int keyLen, String keyIdx, int keySize, char[] pwd, String RSAorSM2)
			throws CryptoException {
		throw new CryptoException("Not support");
	}

	@Override
	public byte[][] genEncKeyPair(byte[] encKek, String keyIdx, int keySize, char[] pwd,
			String wrapAlg, String kekAlg, String userKeyAlg, int keyLen) throws CryptoException {
		throw new CryptoException("Not support");
	}

	@Override
	public WrapedEncKeyByUser wrapPrivKeyByUserPubKey(byte[] wrapedPriv, byte[] encKek,
			String serverKekAlg, String keyIdx, String RSAorSM2, char[] pwd,
			PublicKey userPubKey, String usrKekAlg) throws CryptoException {
		throw new CryptoException("Not support");
	}

	@Override
	public byte[] reWrapPrivKeyByKek(String kekAlg, byte[] wrapedPrivKeyByOldKek, byte[] oldKek,
			byte[] newKek, String keyIdx, int keySize, String RSAorSM2, char[] pwd)
			throws CryptoException {
		throw new CryptoException("Not support");
	}

	@Override
	public void setSupportedSymAlg_GM(String[] algNames) {
		supportedSymAlg_GM = algNames;
	}
	
	@Override
	public String[] getSupportedSymAlg_GM() {
		return supportedSymAlg_GM;
	}
	
	
	/**
	 * Chooses the scheme from the key's own algorithm rather than from a caller flag: EC keys, as
	 * built by exportPublicKey's SM2 path, use SM2, and RSA keys use PKCS#1 padding. A null pk
	 * fails with NullPointerException before any wrapping.
	 */
	public byte[] asymEnc(byte[] plain, PublicKey pk) throws CryptoException {
		if ("EC".equals(pk.getAlgorithm())) {
			try {
				byte[] pub = CipherUtil.sm2PublicKeyToByte(pk);
				return SM2Impl.encrypt(plain, pub);
			} catch (Exception e) {
				throw new CryptoException(e);
			}
		} else if ("RSA".equals(pk.getAlgorithm())) {
			try {
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
				cipher.init(Cipher.ENCRYPT_MODE, pk);
				cipher.update(plain);
				return cipher.doFinal();
			} catch (Exception e) {
				throw new CryptoException(e);
			}
		} else {
			throw new CryptoException("public key Alg[" + pk.getAlgorithm() + "] is NOT support");
		}
	}

	/**
	 * Unlike exportPublicKey, the algorithm name is compared case-sensitively here, so "rsa" falls
	 * through to the "NOT support" exception.
	 */
	public byte[] asymDec(byte[] cipher, String keyIdx, String RSAorSM2, char[] pwd)
			throws CryptoException {
		if ("RSA".equals(RSAorSM2)) {
			try {
				PrivateKey pri = getRsaPrivateKey(keyIdx, "ENC", pwd);
				Cipher c = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
				c.init(Cipher.DECRYPT_MODE, pri);
				c.update(cipher);
				return c.doFinal();
			} catch (Exception e) {
				throw new CryptoException(e);
			}
		} else if ("SM2".equals(RSAorSM2)) {
			byte[] pt = null;
			try {
				byte[] pri = getSM2PrivateKey(keyIdx, "ENC", pwd);
				pt = SM2Impl.decrypt(cipher, pri);
			} catch (Exception e) {
				throw new CryptoException(e);
			}

			// A null result from SM2Impl.decrypt is turned into an exception, so callers never
			// receive null plaintext.
			if (pt != null) {
				return pt;
			}

			throw new CryptoException("sm2 decryption fail");
		}
		
		throw new CryptoException(RSAorSM2 + " NOT support");
	}
}
