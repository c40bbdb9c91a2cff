/*
 * Adapts a second hardware security module, reached through the static ECCCryptoHSM calls of its
 * own package, to the IHSM interface for RSA and SM2 keys. Public-key export rebuilds device
 * output into JCA keys through the INFOSEC provider and caches them in a static map shared by
 * every instance. The SM2 signing path reuses that cache for its ID-based digest. RSA signing
 * passes the raw data and the signature algorithm OID to the device, so no RSA hashing happens
 * here, while SM2 signing still prepares its digest in software. Passwords reach the device as
 * char arrays, and verification runs wholly in software.
 */
package cn.com.brivotia.netcert.framework.crypto.impl;

import cn.com.brivotia.asn1.DERObjectIdentifier;
import cn.com.brivotia.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.brivotia.asn1.x509.AlgorithmIdentifier;
import cn.com.brivotia.asn1.x509.SubjectPublicKeyInfo;
import cn.com.brivotia.netcert.framework.crypto.CipherUtil;
import cn.com.brivotia.netcert.framework.crypto.CryptoException;
import cn.com.brivotia.netcert.framework.crypto.IHSM;
import cn.com.brivotia.netcert.framework.crypto.WrapedEncKeyByUser;
import cn.com.brivotia.netcert.framework.crypto.impl.wstSHJ0901C.ECCCryptoHSM;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SHJ0901CImpl implements IHSM{
	//缓存
	private static Map<KeyID,PublicKey> pubkeyCache = new ConcurrentHashMap<KeyID,PublicKey>();
	private String[] supportedSymAlg_GM=new String[]{};
	@Override
	public PublicKey exportPublicKey(String algorithm, String keyUsage,
			String keyName, int keySpecLength, char[] keyPassword)
			throws CryptoException {
		KeyID keyId = new KeyID(algorithm, keyUsage, keyName ,keySpecLength);
		// A hit skips the device entirely.
		if(pubkeyCache.containsKey(keyId))
			return pubkeyCache.get(keyId);
		
		PublicKey pub = null;
		// Shared by both branches and replaced by the device export before use.
		byte[] buff = new byte[]{};
		if("RSA".equalsIgnoreCase(algorithm)) {
			// Only usage "SIGN" reads the signing key; any other value, null included, reads the
			// encryption key.
			if("SIGN".equalsIgnoreCase(keyUsage))
				buff = ECCCryptoHSM.exportRSAPubKey(keyName);
			else
				buff = ECCCryptoHSM.exportRSAEncPubKey(keyName);
			// Drops a 4-byte prefix and keeps the rest as the unsigned modulus, so 132 bytes in
			// gives a 128-byte, 1024-bit modulus; fewer than 4 bytes gives a negative array size.
			int num = buff.length - 4;
			byte[] modules = new byte[num];
			System.arraycopy(buff, 4, modules, 0, num);
			// The exponent is always 65537, not taken from the device.
			byte[] exponent = new byte[]{1, 0, 1};
			RSAPublicKeySpec keySpec = new RSAPublicKeySpec(new BigInteger(1, modules),
					new BigInteger(1, exponent));
			try {
				pub = KeyFactory.getInstance("RSA", "INFOSEC").generatePublic(keySpec);
			} catch (Exception e) {
				throw new CryptoException(e);
			}
		} else if("SM2".equalsIgnoreCase(algorithm)){
			if("SIGN".equalsIgnoreCase(keyUsage))
				buff = ECCCryptoHSM.exportPubKey(keyName);
			else
				buff = ECCCryptoHSM.exportEncPubKey(keyName);
			// The first 64 bytes of device output, X then Y at 32 bytes each, become the point
			// 0x04 || X || Y. A shorter buffer throws ArrayIndexOutOfBoundsException outside the
			// try.
			byte[] pubBuff = new byte[65];
			pubBuff[0] = 0x04;
			for(int i=0;i<32;i++) {
				pubBuff[i+1] = buff[i];
			}
			for(int i=0;i<32;i++) {
				pubBuff[i+1+32] = buff[i+32];
			}
			// Pairs the EC public-key OID with the curve OID as its parameter, so the EC
			// KeyFactory can decode the X.509 encoding.
			AlgorithmIdentifier algIdentifier = new AlgorithmIdentifier(
					new DERObjectIdentifier("1.2.840.10045.2.1"), new DERObjectIdentifier("1.2.156.10197.1.301"));
			SubjectPublicKeyInfo pki = new SubjectPublicKeyInfo(algIdentifier, pubBuff);
			try {
				byte[] encodedKey = pki.getEncoded();
				X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encodedKey);
				pub = KeyFactory.getInstance("EC", "INFOSEC").generatePublic(keySpec);
			} catch (Exception e) {
				throw new CryptoException(e);
			}
		} else {
			throw new CryptoException(algorithm + " NOT support.");
		}

		// Reached only on success, so failures and unsupported algorithms cache nothing.
		pubkeyCache.put(keyId, pub);
		return pub;
	}

	@Override
	public void init() throws CryptoException {
		ECCCryptoHSM.init();
	}

	@Override
	public void release() throws CryptoException {
		ECCCryptoHSM.release();
	}

	@Override
	public byte[] sign(String keyName, int keySpecLength, char[] keyPassword,
			byte[] data, String signID, String signName) throws CryptoException {
		// No try/catch surrounds this logic, so the unsupported-ID CryptoException reaches the
		// caller as thrown.
		if(signID == null||
				(!signID.equalsIgnoreCase("SHA1withRSA")
				&& !signID.equalsIgnoreCase(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())
				&& !signID.equalsIgnoreCase("SHA256withRSA")
				&& !signID.equalsIgnoreCase(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId())
				)
		  ) {
			// SM3withSM2 is the only non-RSA ID accepted, and a null ID fails here too.
			if(signID == null || !signID.equalsIgnoreCase("SM3withSM2"))
				throw new CryptoException(signID + " NOT support.");

			byte[] sm2SignInputBuff = null;
			// A non-empty signName, as default-charset bytes, is the user ID for an SM3 digest
			// that also takes the cached SM2 signing public key, exported at a fixed length of
			// 256. Otherwise the data gets a plain SM3 hash.
			if(signName != null && signName.length() > 0) {
				byte[] userID = signName.getBytes();
				sm2SignInputBuff = SoftCryptoAndStore.SM3WithId(data, userID, exportPublicKey("SM2", "SIGN",keyName,256,keyPassword));
			} else {
				sm2SignInputBuff = SoftCryptoAndStore.hash("SM3", data);
			}
			// This call carries keySpecLength and the char[] password along with the precomputed
			// digest.
			return ECCCryptoHSM.sign("SM2",keyName,keySpecLength,keyPassword,sm2SignInputBuff);
		}
		// the device takes the signature algorithm OID
		String newSignID = PKCSObjectIdentifiers.sha256WithRSAEncryption.getId();
		// The SHA-256 name or OID maps to the sha256WithRSAEncryption OID; the other accepted IDs
		// are the SHA-1 forms.
		if(signID.equalsIgnoreCase("SHA256withRSA") || signID.equalsIgnoreCase(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId()))
			newSignID = PKCSObjectIdentifiers.sha256WithRSAEncryption.getId();
		else
			newSignID = PKCSObjectIdentifiers.sha1WithRSAEncryption.getId();
		// The unhashed data goes to the device together with the chosen OID.
		return ECCCryptoHSM.sign(newSignID,keyName,keySpecLength,keyPassword,data);
	}

	@Override
	public boolean verify(byte[] data, byte[] sign, PublicKey pub,
			String signID, String signName) throws CryptoException {
		// A new SoftImpl verifies in software on each call.
		SoftImpl softImple = new SoftImpl();
		return softImple.verify(data, sign, pub, signID, signName);
	}

	@Override
	public byte[] genKEK(int keyLen, String keyIdx, int keyIdxNum,
			char[] pwd, String keyAlg) throws CryptoException {
		// Forwarded to the device's wrapKek with the algorithm moved to the front of the
		// arguments.
		return ECCCryptoHSM.wrapKek(keyAlg, keyLen, keyIdx, keyIdxNum,
				pwd);
	}

	
	@Override
	public byte[][] genEncKeyPair(byte[] encKek, String keyIdx, int keyIdxNum,
			char[] pwd, String keyAlg, String symAlg,
			String encAlg, int encLen) throws CryptoException {
		// The pair comes from the device's genKeyPair. Element 1 is replaced by its wrapped form
		// under encKek, and element 0 is returned as packaged.
		byte[][] keyPair = this.genRawKeyPair(encAlg, encLen);
		keyPair[1] = ECCCryptoHSM.wrapPrvKey(encKek, keyIdx,keyIdxNum,keyAlg,symAlg,pwd,keyPair[1]);
		return keyPair;
	}

	private byte[][] genRawKeyPair(String signName, int keySpecLength)
			throws CryptoException {
		byte[][] keyPair = null;
		// signName holds the algorithm name here, and packageKeyPair failures become
		// CryptoException.
		byte[][] returnPaire = ECCCryptoHSM.genKeyPair(signName, keySpecLength);
		try {
			keyPair = CipherUtil.packageKeyPair(returnPaire, signName);
		} catch (Exception e) {
			throw new CryptoException(e);
		}
		return keyPair;
	}

	@Override
	public WrapedEncKeyByUser wrapPrivKeyByUserPubKey(byte[] encPriKey, byte[] encKek,
			String symAlg, String keyIdx, String keyAlg,
			char[] pwd, PublicKey userPubKey, String userSymAlg)
			throws CryptoException {
		// Unwraps under encKek and wraps again for the user's public key with userSymAlg; the
		// unwrapped bytes pass through this method between the two device calls.
		byte[] prvKey = ECCCryptoHSM.unWrapPrvKey(encKek, symAlg, keyIdx, keyAlg, pwd, encPriKey);
		return ECCCryptoHSM.wrapPrivKeyByExteralPubKey(prvKey,userPubKey,userSymAlg);
	}

	@Override
	public byte[] reWrapPrivKeyByKek(String symAlg, byte[] encOldPriKey,
			byte[] oldEncKek, byte[] newEncKek, String keyIdx,
			int keyIdxNum, String keyAlg, char[] pwd)
			throws CryptoException {
		// Unwraps under the old KEK and wraps again under the new one in one expression.
		return ECCCryptoHSM.wrapPrvKey(newEncKek, keyIdx, keyIdxNum, keyAlg, symAlg, pwd, ECCCryptoHSM.unWrapPrvKey(oldEncKek, symAlg, keyIdx, keyAlg, pwd, encOldPriKey));
	}

	/**
	 * Keeps the caller's array itself, and the getter returns that same reference.
	 */
	public void setSupportedSymAlg_GM(String[] supportedSymAlg_GM) {
		this.supportedSymAlg_GM = supportedSymAlg_GM;
	}

	public String[] getSupportedSymAlg_GM() {
		return supportedSymAlg_GM;
	}

}
