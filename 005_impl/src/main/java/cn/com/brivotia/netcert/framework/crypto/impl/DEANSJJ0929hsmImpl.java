/*
 * Implements the IHSM operations on top of the static ECCCryptoHSM wrapper: signing,
 * key-encryption-key generation, key-pair generation, private-key unwrapping and rewrapping, and
 * public-key export. Signing computes the digest in Java. For RSA it also DER-encodes and pads the
 * digest before the module performs the private-key operation. SM2 signing with a user ID first
 * calls exportPublicKey, so it reads and fills the shared public-key cache. Verification is handed
 * to SoftImpl. Methods that take a private key out of the module pass it through a wrapping call
 * before returning it.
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
import cn.com.brivotia.netcert.framework.crypto.impl.dahsm.ECCCryptoHSM;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 *<p>与密码卡服务器和密码卡相关的一些操作。</p>
 *
 */
public class DEANSJJ0929hsmImpl implements IHSM{
	/**
	 * Shared by every instance and never evicted, so a key re-created in the module under the same
	 * name, usage and size keeps returning the old public key until the process restarts. The map
	 * is synchronized, so concurrent first exports of different keys can share it.
	 */
	private static Map<KeyID,PublicKey> pubkeyCache=Collections.synchronizedMap(new HashMap<KeyID,PublicKey>());
	/**
	 * Instances hold no module handle of their own, so this call and release act on state reached
	 * through the static wrapper, shared by every instance.
	 */
	public void init() throws CryptoException {
		ECCCryptoHSM.init();
	}

	public void release() throws CryptoException {
		ECCCryptoHSM.release();
	}

	/**
	 * Starts as an empty array rather than null; the setter keeps the caller's array itself, so
	 * later changes to that array show through the getter.
	 */
	private String[] supportedSymAlg_GM=new String[]{};
	
	public void setSupportedSymAlg_GM(String[] supportedSymAlg_GM) {
		this.supportedSymAlg_GM = supportedSymAlg_GM;
	}

	public String[] getSupportedSymAlg_GM() {
		return supportedSymAlg_GM;
	}
	
	/**
	 * Matches signAlg without regard to case: SHA1withRSA, SHA256withRSA or their PKCS#1 OIDs
	 * select RSA, SM3withSM2 selects SM2, and anything else, including null, is rejected. The
	 * digest is always computed here, and userId matters only for SM2.
	 */
	public byte[] sign(String keyName, int keyBits, char[] pin, byte[] data,
			String signAlg, String userId) throws CryptoException {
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

			// Collapses OID forms to a name, e.g. the sha256WithRSAEncryption OID becomes
			// SHA256withRSA; every other accepted value becomes SHA1withRSA.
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

			byte[] digest = null;
			if (SM2SignatureAlgorithm != null) {
				// A non-empty userId switches to the ID-bound SM3 digest, which needs the 256-bit
				// SM2 signing public key; that export is cached, so later signatures with the same
				// key name reuse it. A null or empty userId hashes the data alone.
				if (userId != null && userId.length() > 0) {
					digest =
						SoftCryptoAndStore.SM3WithId(
							data,
							userId.getBytes(),
							exportPublicKey(
								"SM2",
								"SIGN",
								keyName,
								256,
								pin));
				} else {
					digest = SoftCryptoAndStore.hash("SM3", data);
				}
				// keyBits plays no part for SM2; the module gets the key name, pin and the SM3
				// digest.
				return ECCCryptoHSM.sign(
					"SM2",
					keyName,
					pin,
					digest);
			} else if (RSASignatureAlgorithm.equalsIgnoreCase("SHA1withRSA")) {
				digest = SoftCryptoAndStore.hash("SHA1", data);
				// Builds a SEQUENCE of the SHA-1 algorithm identifier and the 20-byte digest,
				// which pkcs1Padding then prepares with keyBits in SIGN mode for the module's RSA
				// operation.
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
				return ECCCryptoHSM.sign(
						"RSA",
						keyName,
						pin,
						SoftCryptoAndStore.pkcs1Padding(
							rsaData,
							keyBits,
							"SIGN"));
			} else if (RSASignatureAlgorithm.equalsIgnoreCase("SHA256withRSA")) {

				// Same encoding as the SHA-1 branch, with the NIST SHA-256 identifier and a
				// 32-byte digest.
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
				return ECCCryptoHSM.sign(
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
		} catch (Exception e) {
			// Every failure, including the CryptoExceptions thrown above for unsupported
			// algorithms or encoding errors, is wrapped once more in a new CryptoException.
			throw new CryptoException(e);
		}
	}

	public boolean verify(
		byte[] data,
		byte[] signature,
		PublicKey pubKey,
		String keyName,
		String signAlg) throws CryptoException {
		// No module call is made here; a fresh SoftImpl is built on each call and all arguments
		// are passed on unchanged.
		return new SoftImpl().verify(data,signature,pubKey,keyName,signAlg);
	}
	

	public byte[] genKEK(
		int symlen,
		String alg,
		int cepsno,
		char[] ceppin,
		String keyName) throws CryptoException {
		// keyName moves to the front of the argument list for wrapKek; the other values keep their
		// order.
		return ECCCryptoHSM.wrapKek(keyName,
				symlen,alg,cepsno,ceppin);
	}

	public byte[][] genEncKeyPair(
			byte[] kek,
		String alg,
		int cipherindex,
		char[] cipherpin,
		String keyName,
		String kekname,
		String key_usage,
		int keylen )
		throws CryptoException {
		
		// Element 1 of the packaged pair is replaced with the module's wrapped form under kek; the
		// other elements are returned as packaged.
		byte[][] temp=genRawKeyPair(key_usage,keylen);	
		temp[1]=ECCCryptoHSM.wrapPrvKey(kek,alg,cipherindex,keyName,kekname,cipherpin,temp[1]);
		return temp;
	}

	private byte[][] genRawKeyPair(String sigOrEnc, int keylen)
	throws CryptoException {
		byte[][] pair=null;
		// The module generates the pair for the given usage and length, and any failure in
		// packageKeyPair becomes a CryptoException.
		pair=ECCCryptoHSM.genKeyPair(sigOrEnc,keylen);
		try {
			return CipherUtil.packageKeyPair(pair, sigOrEnc);
		} catch (Exception e) {
			throw new CryptoException(e);
		} 

	}

	public WrapedEncKeyByUser wrapPrivKeyByUserPubKey(
		byte[] kekData,
		byte[] wrappedKey,
		String keyAlg,
		String kekName,
		String kekAlg,
		char[] cepsPin,
		PublicKey pubKey,
		String key_usage) throws CryptoException {
		// Unwraps with the KEK and then rewraps under the caller's public key, so the unwrapped
		// key exists only in rawkey between the two calls.
		byte[] rawkey=ECCCryptoHSM.unWrapPrvKey(wrappedKey,keyAlg,kekName,kekAlg,cepsPin,kekData);
		return ECCCryptoHSM.wrapPrivKeyByExteralPubKey(rawkey,pubKey, key_usage);

	}

	public byte[] reWrapPrivKeyByKek(
			String keyType, byte[] kekData, byte[] wrappedPrivKey, byte[] newKeyData, String kekName, int keyLength, String keyAlg, char[] pin)
			throws CryptoException {
		// Unwraps under the old KEK data, then wraps under newKeyData; if unwrapping throws, no
		// new wrap is attempted.
		byte[] prvkey=ECCCryptoHSM.unWrapPrvKey(wrappedPrivKey,keyType,kekName,keyAlg,pin,kekData);
		return ECCCryptoHSM.wrapPrvKey(
				newKeyData,
				kekName,
				keyLength,
				keyAlg,
				keyType,
				pin,
				prvkey);
	}
	
	
	/**
	 * 从密码模块导出指定keyName对应参数的RSA或SM2公钥。
	 */
	public PublicKey exportPublicKey(
		String algorithm,
		String keyUsage,
		String keyName,
		int keyBits,
		char[] pin)
		throws CryptoException {
		// The cache is checked before the algorithm, so a cached key is returned without touching
		// the module; an unsupported algorithm throws before the put and is never cached.
		KeyID keyID = new KeyID(algorithm, keyUsage, keyName, keyBits);
		if (pubkeyCache.containsKey(keyID)) {
			return (PublicKey) pubkeyCache.get(keyID);
		}
		PublicKey pubKey = null;
		if ("RSA".equalsIgnoreCase(algorithm)) {
			byte[] originalPubKey = new byte[0];
			// Any usage other than SIGN, including null, selects the encryption key.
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
            // An export of 260 bytes yields a 256-byte modulus; one shorter than 4 bytes has
            // already failed with NegativeArraySizeException at the allocation above.
            System.arraycopy(originalPubKey, 4, rsaModulus, 0,
                    rsaModulus.length);
            // The public exponent is fixed at 65537 and not read from the module.
            byte[] rsaExponent = new byte[] {1, 0, 1};
			RSAPublicKeySpec keySpec =
				new RSAPublicKeySpec(
					new BigInteger(1, rsaModulus),
					new BigInteger(1, rsaExponent));
            
			// Needs a provider registered as INFOSEC; if it is absent, getInstance fails and the
			// error is wrapped in a CryptoException.
			try {
				pubKey =
					KeyFactory
						.getInstance("RSA", "INFOSEC")
						.generatePublic(
						keySpec);
			} catch (Exception e) {
				throw new CryptoException(e);
			} 
		} else if ("SM2".equalsIgnoreCase(algorithm)) {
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
			// The export must hold at least 64 bytes, X then Y; a shorter one throws an unwrapped
			// ArrayIndexOutOfBoundsException, and bytes beyond 64 are ignored.
			pubKeyByforeOIDCombined[0] = 0x04;
			for (int i = 0; i < 32; i++) {
				pubKeyByforeOIDCombined[i + 1] = originalPubKey[i];
			}
			for (int i = 0; i < 32; i++) {
				pubKeyByforeOIDCombined[i + 33] = originalPubKey[i + 32];
			}

			// Marks the key as an EC public key whose parameter is the SM2 curve OID, so the EC
			// factory can rebuild it from the encoded SubjectPublicKeyInfo.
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
			throw new CryptoException(algorithm + " NOT support.");
		}
		// Stored only after a successful build, so a failed export leaves no entry.
		pubkeyCache.put(keyID, pubKey);
		return pubKey;
	}
}
