/*
 * Provides the same IHSM operations as the class above, but every module call goes through the
 * ECCCryptoHSM in the fisher package. Signing hashes the data and, for RSA, encodes and pads the
 * digest in Java, then asks the module for the private-key operation. SM2 signing with a role
 * string first calls exportPublicKey, which reads and fills this class's static cache. Key
 * generation, unwrapping and rewrapping each chain two module calls, so a private key leaves as a
 * byte array only after the module has wrapped it again. Verification is passed to SoftImpl.
 */
package cn.com.brivotia.netcert.framework.crypto.impl;

import cn.com.brivotia.asn1.ASN1EncodableVector;
import cn.com.brivotia.asn1.DERObjectIdentifier;
import cn.com.brivotia.asn1.DEROctetString;
import cn.com.brivotia.asn1.DERSequence;
import cn.com.brivotia.asn1.nist.NISTObjectIdentifiers;
import cn.com.brivotia.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.brivotia.asn1.x509.AlgorithmIdentifier;
import cn.com.brivotia.asn1.x509.SubjectPublicKeyInfo;
import cn.com.brivotia.asn1.x509.X509ObjectIdentifiers;
import cn.com.brivotia.netcert.framework.crypto.CipherUtil;
import cn.com.brivotia.netcert.framework.crypto.CryptoException;
import cn.com.brivotia.netcert.framework.crypto.IHSM;
import cn.com.brivotia.netcert.framework.crypto.WrapedEncKeyByUser;
import cn.com.brivotia.netcert.framework.crypto.impl.fisher.ECCCryptoHSM;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 
 *<p>与密码卡服务器和密码卡相关的一些操作。</p>
 *
 */
public class FisherImpl implements IHSM{
	
	/**
	 * Static and never cleared, and separate from the other implementation's cache. The
	 * concurrent map is safe for concurrent first-time exports.
	 */
	private static Map<KeyID,PublicKey> pubkeyCache=new ConcurrentHashMap<KeyID,PublicKey>();

	/**
	 * Instances keep no module handle of their own; this call and release reach the fisher
	 * wrapper's static methods, the same for every instance.
	 */
	public void init() throws CryptoException {
		ECCCryptoHSM.init();
	}

	public void release() throws CryptoException {
		ECCCryptoHSM.release();
	}

	/**
	 * Empty rather than null until set; the setter stores the caller's array, so later changes to
	 * it show through the getter.
	 */
	private String[] supportedSymAlg_GM=new String[]{};
	
	public void setSupportedSymAlg_GM(String[] supportedSymAlg_GM) {
		this.supportedSymAlg_GM = supportedSymAlg_GM;
	}

	public String[] getSupportedSymAlg_GM() {
		return supportedSymAlg_GM;
	}
	
	/**
	 * Accepts SHA1withRSA, SHA256withRSA, their PKCS#1 OIDs and SM3withSM2, ignoring case; null or
	 * any other value is rejected. role is read only on the SM2 path, as the ID bound into the SM3
	 * digest.
	 */
	public byte[] sign(String keyName, int keyBits, char[] pin, byte[] data,
			String signAlg, String role) throws CryptoException {
		try {
		String RSASignatureAlgorithm = null;
		String SM2SignatureAlgorithm = null;
		if (signAlg != null
			&& (signAlg.equalsIgnoreCase("SHA1withRSA")
				|| signAlg.equalsIgnoreCase(
					PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())
				|| signAlg.equalsIgnoreCase("SHA256withRSA")
				|| signAlg.equalsIgnoreCase(
					PKCSObjectIdentifiers.sha256WithRSAEncryption.getId()))) {

			// OID forms become names, e.g. the sha1WithRSAEncryption OID gives SHA1withRSA.
			RSASignatureAlgorithm =
				(signAlg.equalsIgnoreCase("SHA256withRSA")
					|| signAlg.equalsIgnoreCase(
						PKCSObjectIdentifiers.sha256WithRSAEncryption.getId()))
					? "SHA256withRSA"
					: "SHA1withRSA";
		} else if (
			signAlg != null && signAlg.equalsIgnoreCase("SM3withSM2")) {
			SM2SignatureAlgorithm = "SM3withSM2";
		} else {
			throw new CryptoException(signAlg + " NOT support.");
		}

			byte[]  sig;
			byte[] digest = null;
			if (SM2SignatureAlgorithm != null) {
				// A non-empty role needs the 256-bit SM2 signing public key, taken from the cache
				// after the first export for this key name; null or empty hashes the data alone.
				if (role != null && role.length() > 0) {
					digest =
						SoftCryptoAndStore.SM3WithId(
							data,
							role.getBytes(),
							exportPublicKey(
								"SM2",
								"SIGN",
								keyName,
								256,
								pin));
				} else {
					digest = SoftCryptoAndStore.hash("SM3", data);
				}
				
				// Each branch assigns sig and falls through to the single return below.
				sig = ECCCryptoHSM.sign(
					"SM2",
					keyName,
					pin,
					digest);
			} else if (RSASignatureAlgorithm.equalsIgnoreCase("SHA1withRSA")) {
				digest = SoftCryptoAndStore.hash("SHA1", data);
				// The SEQUENCE holds the SHA-1 identifier and the 20-byte digest; it is padded
				// with keyBits in SIGN mode before the module signs.
				ASN1EncodableVector v = new ASN1EncodableVector();
				v.add(
					new AlgorithmIdentifier(
						X509ObjectIdentifiers.id_SHA1,
						null));
				v.add(new DEROctetString(digest));
				DERSequence seq = new DERSequence(v);

				byte[] rsaData = null;
				try {
					rsaData = seq.getEncoded();
				} catch (java.io.IOException e) {
					throw new CryptoException(e.getMessage());
				}
					sig = ECCCryptoHSM.sign(
						"RSA",
						keyName,
						pin,
						SoftCryptoAndStore.pkcs1Padding(
							rsaData,
							keyBits,
							"SIGN"));
			} else if (RSASignatureAlgorithm.equalsIgnoreCase("SHA256withRSA")) {

				// Same structure with the SHA-256 identifier and a 32-byte digest.
				digest = SoftCryptoAndStore.hash("SHA256", data);

				ASN1EncodableVector v = new ASN1EncodableVector();
				v.add(
					new AlgorithmIdentifier(
						NISTObjectIdentifiers.id_sha256,
						null));
				v.add(new DEROctetString(digest));
				DERSequence seq = new DERSequence(v);

				byte[] rsaData = null;
				try {
					rsaData = seq.getEncoded();
				} catch (java.io.IOException e) {
					throw new CryptoException(e.getMessage());
				}
				sig = ECCCryptoHSM.sign(
						"RSA",
						keyName,
						pin,
						SoftCryptoAndStore.pkcs1Padding(
							rsaData,
							keyBits,
							"SIGN"));
			} else {
				throw new CryptoException(signAlg + " NOT support.");
			}
			return sig;
		} catch (Exception e) {
			// Wraps every failure, including the CryptoExceptions raised above, in another
			// CryptoException.
			throw new CryptoException(e);
		}
	}

	public boolean verify(
		byte[] digest,
		byte[] sigBytes,
		PublicKey pubKey,
		String keyName,
		String signAlg) throws CryptoException {
		// No module call happens here; a new SoftImpl handles each verification.
		return new SoftImpl().verify(digest,sigBytes,pubKey,keyName,signAlg);
	}

	/**
	 * 调用底层的密码模块生成密钥加密密钥，返回密码模块给出的结果。
	 */
	public byte[] genKEK(
		int algSymMode,
		String algId,
		int cepsno,
		char[] ceppin,
		String pinName) throws CryptoException {
		// pinName is passed first to wrapKek and algSymMode second; the module's result is
		// returned unchanged.
		return ECCCryptoHSM.wrapKek(pinName,algSymMode,algId,cepsno,ceppin);
	}

	/**
	 * 调用底层密码模块，生成指定类型的RSA或SM2密钥对，使用传入的加解密密钥进行保护。
	 */
	public byte[][] genEncKeyPair(byte[] kekData,
		String pinName,
		int cipherIndex,
		char[] ceppin,
		String keyName,
		String kekAlg,
		String algId,
		int algKeyLength )
		throws CryptoException {
		
		// algId sets the pair's type for both generation and packaging; element 1 is then replaced
		// by its wrapped form under kekData.
		byte[][] keypairdata=genRawKeyPair(algId,algKeyLength);	
		keypairdata[1]=ECCCryptoHSM.wrapPrvKey(kekData,pinName,cipherIndex,keyName,kekAlg,ceppin,keypairdata[1]);
		return keypairdata;
	}

	/**
	 * 生成RSA或SM2密钥对的本地原始密钥对。
	 */
	private byte[][] genRawKeyPair(String algId, int algKeyLength)
	throws CryptoException {
		byte[][] pair=null;
		// Packaging failures are rethrown as CryptoException; errors from genKeyPair propagate as
		// thrown.
		pair=ECCCryptoHSM.genKeyPair(algId,algKeyLength);
		try {
			return CipherUtil.packageKeyPair(pair, algId);
		} catch (Exception e) {
			throw new CryptoException(e);
		} 

	}

	/**
	 * 调用底层密码模块，解开受保护的私钥，再使用传入的用户公钥将其加密后返回。
	 */
	public WrapedEncKeyByUser wrapPrivKeyByUserPubKey(
		byte[] kekData,byte[] cipherprvkey,
		String cipherPin,
		String cipherKekPin,
		String cipherKekName,
		char[] ceppin,
		PublicKey userPubKey,
		String userPublicKeyType) throws CryptoException {
		// The unwrapped key is held only in rawkey between the unwrap and the wrap under
		// userPubKey.
		byte[] rawkey=ECCCryptoHSM.unWrapPrvKey(cipherprvkey,cipherPin,cipherKekPin,cipherKekName,ceppin,kekData);
		return ECCCryptoHSM.wrapPrivKeyByExteralPubKey(rawkey,userPubKey, userPublicKeyType);
	}

	/**
	 * 将使用一个密钥加密密钥保护的私钥解开，再使用另外一个密钥加密密钥重新加密一遍。
	 */
	public byte[] reWrapPrivKeyByKek(
			String cipherPin, byte[] kekData, byte[] cipherprvkey, byte[] newKekData, String kekname, int cipherIndex, String kekAlg, char[] ceppin)
			throws CryptoException {
		// Unwraps under kekData and rewraps under newKekData with the same name, algorithm and
		// pin; a failed unwrap stops before any new wrap.
		byte[] prvkey=ECCCryptoHSM.unWrapPrvKey(cipherprvkey,cipherPin,kekname,kekAlg,ceppin,kekData);
		return ECCCryptoHSM.wrapPrvKey(
				newKekData,
				kekname,
				cipherIndex,
				kekAlg,
				cipherPin,
				ceppin,
				prvkey);
	}
	
	
	/**
	 * 从密码模块导出指定keyName对应参数的RSA或SM2公钥。
	 */
	public PublicKey exportPublicKey(
		final String algId,
		final String keyUsage,
		final String keyName,
		final int keyLength,
		final char[] ceppin)
		throws CryptoException {
		// The cache is checked first, so a hit skips both the algorithm check and the module;
		// unsupported algorithms throw before the put.
		KeyID keyID = new KeyID(algId, keyUsage, keyName, keyLength);
		if (pubkeyCache.containsKey(keyID)) {
			return (PublicKey) pubkeyCache.get(keyID);
		}
		PublicKey pubKey = null;
		if ("RSA".equalsIgnoreCase(algId)) {
			byte[] originalPubKey = new byte[0];
			// Any usage other than SIGN, null included, reads the encryption key.
			if("SIGN".equalsIgnoreCase(keyUsage)){
				originalPubKey =
					ECCCryptoHSM.exportRSAPubKey(
						keyName);
			}else{
				originalPubKey =
					ECCCryptoHSM.exportRSAEncPubKey(
							keyName);
			}
            // the first 4 bytes precede the modulus
            byte[] rsaModulus = new byte[originalPubKey.length - 4];
            // A 260-byte export gives a 256-byte modulus; fewer than 4 bytes fails at the
            // allocation above with NegativeArraySizeException.
            System.arraycopy(originalPubKey, 4, rsaModulus, 0,
                    rsaModulus.length);
            // The exponent is always 65537; the module's output supplies only the modulus.
            byte[] rsaExponent = new byte[] {1, 0, 1};
            
			RSAPublicKeySpec keySpec =
				new RSAPublicKeySpec(
					new BigInteger(1, rsaModulus),
					new BigInteger(1, rsaExponent));
            
			// Requires a provider registered as INFOSEC; a missing provider surfaces as a wrapped
			// CryptoException.
			try {
				pubKey =
					KeyFactory
						.getInstance("RSA", "INFOSEC")
						.generatePublic(
						keySpec);
			} catch (Exception e) {
				throw new CryptoException(e);
			} 
		} else if ("SM2".equalsIgnoreCase(algId)) {
			byte[] originalPubKey = new byte[0];
			if("SIGN".equalsIgnoreCase(keyUsage)){
				originalPubKey =
					ECCCryptoHSM.exportPubKey(
							keyName);
			}else{
				originalPubKey =
					ECCCryptoHSM.exportEncPubKey(
							keyName);
			}
			// uncompressed point: 0x04 || X(32) || Y(32)
			byte[] pubKeyByforeOIDCombined = new byte[65];
			// Requires at least 64 exported bytes, X then Y; fewer throws an unwrapped
			// ArrayIndexOutOfBoundsException, and extra bytes are dropped.
			pubKeyByforeOIDCombined[0] = 0x04;
			for (int i = 0; i < 32; i++) {
				pubKeyByforeOIDCombined[i + 1] = originalPubKey[i];
			}
			for (int i = 0; i < 32; i++) {
				pubKeyByforeOIDCombined[i + 33] = originalPubKey[i + 32];
			}

			// An EC public key with the SM2 curve OID as parameter, encoded so the EC factory can
			// decode it.
			AlgorithmIdentifier algoIdentifier =
				new AlgorithmIdentifier(
					new DERObjectIdentifier("1.2.840.10045.2.1"),
					new DERObjectIdentifier("1.2.156.10197.1.301"));

			SubjectPublicKeyInfo spki =
				new SubjectPublicKeyInfo(
					algoIdentifier,
					pubKeyByforeOIDCombined);
			try {
				byte[] keyBytes = spki.getEncoded();
				X509EncodedKeySpec keySpec =
					new X509EncodedKeySpec(keyBytes);
				pubKey =
					KeyFactory
						.getInstance("EC", "INFOSEC")
						.generatePublic(
						keySpec);
			} catch (Exception e) {
				throw new CryptoException(e);
			} 
		} else {
			throw new CryptoException(algId + " NOT support.");
		}
		// Reached only when a key was built, so failures never leave an entry.
		pubkeyCache.put(keyID, pubKey);
		return pubKey;
	}
}
