/*
 * Adapts a hardware security module, reached through the static ECCCryptoHSM calls, to the IHSM
 * interface for RSA and SM2 keys. Public keys read from the device are rebuilt as JCA PublicKey
 * objects through the INFOSEC provider. They are kept in a static cache shared by every instance,
 * so repeat requests for the same key skip the device; the SM2 signing path also reads its public
 * key through that cache. For signing, the hash is computed in software, and for RSA the
 * DigestInfo is built and padded in software too, before the device signs the prepared block.
 * Verification runs wholly in software, and the key-wrapping steps call the device directly,
 * passing passwords as bytes in the platform default charset.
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
import cn.com.brivotia.netcert.framework.crypto.impl.jnSRJ1401.ECCCryptoHSM;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JNSRJ1401Impl implements IHSM{
	//缓存
	private static Map<KeyID,PublicKey> pubkeyCache = new ConcurrentHashMap<KeyID,PublicKey>();
	/**
	 * Starts as an empty array; the accessors at the end store and return the caller's array
	 * itself, with no copy.
	 */
	private String[] supportedSymAlg_GM=new String[]{};

	@Override
	public PublicKey exportPublicKey(String algorithm, String keyUsage,
			String keyName, int keySpecLength, char[] keyPassword)
			throws CryptoException {
		KeyID keyId = new KeyID(algorithm, keyUsage, keyName ,keySpecLength);
		// A hit returns before any device call is made.
		if(pubkeyCache.containsKey(keyId))
			return pubkeyCache.get(keyId);
		
		PublicKey pub = null;
		if("RSA".equalsIgnoreCase(algorithm)) {
			byte[] buff = new byte[]{};
			// Only usage "SIGN" reads the signing key; any other value, null included, reads the
			// encryption key.
			if("SIGN".equalsIgnoreCase(keyUsage))
				buff = ECCCryptoHSM.exportRSAPubKey(keyName);
			else
				buff = ECCCryptoHSM.exportRSAEncPubKey(keyName);
			// Drops the first 4 bytes of the device buffer and keeps the rest as the big-endian
			// modulus, so a 260-byte buffer gives a 256-byte, 2048-bit modulus. A buffer shorter
			// than 4 bytes makes the array size negative and throws before the try.
			int num = buff.length - 4;
			byte[] modules = new byte[num];
			System.arraycopy(buff, 4, modules, 0, num);
			// The exponent is fixed at 0x010001 = 65537 rather than read from the device;
			// BigInteger(1, ...) reads both arrays as unsigned, so a modulus with its top bit set
			// stays positive.
			byte[] exponent = new byte[]{1, 0, 1};
			RSAPublicKeySpec keySpec = new RSAPublicKeySpec(new BigInteger(1, modules),
					new BigInteger(1, exponent));
			try {
				pub = KeyFactory.getInstance("RSA", "INFOSEC").generatePublic(keySpec);
			} catch (Exception e) {
				throw new CryptoException(e);
			}
		} else if("SM2".equalsIgnoreCase(algorithm)){
			byte[] buff = new byte[]{};
			if("SIGN".equalsIgnoreCase(keyUsage))
				buff = ECCCryptoHSM.exportPubKey(keyName);
			else
				buff = ECCCryptoHSM.exportEncPubKey(keyName);
			// Builds the 65-byte uncompressed point 0x04 || X || Y, with X from bytes 0-31 and Y
			// from bytes 32-63 of the device buffer. A buffer under 64 bytes throws
			// ArrayIndexOutOfBoundsException outside the try, so that exception is not wrapped in
			// CryptoException.
			byte[] pubBuff = new byte[65];
			pubBuff[0] = 0x04;
			for(int i=0;i<32;i++) {
				pubBuff[i+1] = buff[i];
			}
			for(int i=0;i<32;i++) {
				pubBuff[i+1+32] = buff[i+32];
			}
			// The AlgorithmIdentifier pairs the EC public-key OID with the curve OID as its
			// parameter, so the EC KeyFactory can parse the DER SubjectPublicKeyInfo as an X.509
			// key spec.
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
		
		// Reached only when a key was built, so exceptions and unsupported algorithms leave the
		// cache unchanged.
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
		// Everything inside is caught below and rewrapped, including the CryptoException thrown
		// for an unsupported ID, so a caller may get a CryptoException whose cause is another
		// CryptoException.
		try {
			// Null, or any ID other than the two RSA names and their PKCS OIDs, goes to the SM2
			// branch, which accepts only SM3withSM2 (case-insensitive).
			if(signID == null||
					(!signID.equalsIgnoreCase("SHA1withRSA") 
					&& !signID.equalsIgnoreCase(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())
					&& !signID.equalsIgnoreCase("SHA256withRSA")
					&& !signID.equalsIgnoreCase(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId())
					)
			  ) {
				if(signID == null || !signID.equalsIgnoreCase("SM3withSM2"))
					throw new CryptoException(signID + " NOT support.");
				
				byte[] sm2SignInputBuff = null;
				// A non-empty signName, as default-charset bytes, is the user ID for an SM3 digest
				// that is also given the SM2 signing public key. That key is fetched through the
				// cache with its length fixed at 256, whatever keySpecLength is. With no signName,
				// the data gets a plain SM3 hash.
				if(signName != null && signName.length() > 0) {
					byte[] userID = signName.getBytes();
					sm2SignInputBuff = SoftCryptoAndStore.SM3WithId(data, userID, exportPublicKey("SM2", "SIGN",keyName,256,keyPassword));
				} else {
					sm2SignInputBuff = SoftCryptoAndStore.hash("SM3", data);
				}
				// The device receives the precomputed digest, not the data, along with the
				// password as default-charset bytes.
				return ECCCryptoHSM.sign("SM2",keyName,new String(keyPassword).getBytes(),sm2SignInputBuff);
			}
			String newSignID = "SHA256withRSA";
			// Only the SHA-256 name or OID selects SHA256withRSA; the remaining accepted IDs are
			// the SHA-1 forms, so the else picks SHA1withRSA.
			if(signID.equalsIgnoreCase("SHA256withRSA") || signID.equalsIgnoreCase(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId()))
				newSignID = "SHA256withRSA";
			else
				newSignID = "SHA1withRSA";
			
			byte[] sm1SignInputBuff = new byte[]{};
			if(newSignID.equalsIgnoreCase("SHA1withRSA")) {
				// Hashes in software, DER-encodes a DigestInfo, pads it with pkcs1Padding in
				// "SIGN" mode, and hands the padded block to the device.
				byte[] digest = SoftCryptoAndStore.hash("SHA1",data);
				// DigestInfo ::= SEQUENCE { digestAlgorithm, digest }
				ASN1EncodableVector digestInfo = new ASN1EncodableVector();
				digestInfo.add(new AlgorithmIdentifier(X509ObjectIdentifiers.id_SHA1, null));
				digestInfo.add(new DEROctetString(digest));
				DERSequence dseq = new DERSequence(digestInfo);
				byte[] digestInfoByte;
				try {
					digestInfoByte=dseq.getEncoded();
				} catch (IOException e) {
					throw new CryptoException(e.getMessage());
				}
				// The padded block is sized from keySpecLength, so that value must agree with the
				// device key named by keyName.
				sm1SignInputBuff = SoftCryptoAndStore.pkcs1Padding(digestInfoByte, keySpecLength, "SIGN");
				return ECCCryptoHSM.sign("RSA",keyName,new String(keyPassword).getBytes(),sm1SignInputBuff);
			} else if(newSignID.equalsIgnoreCase("SHA256withRSA")) {
				// Same steps as the SHA-1 branch, using SHA-256 and the NIST sha256 identifier.
				byte[] digest = SoftCryptoAndStore.hash("SHA256",data);
				// DigestInfo ::= SEQUENCE { digestAlgorithm, digest }
				ASN1EncodableVector digestInfo = new ASN1EncodableVector();
				digestInfo.add(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, null));
				digestInfo.add(new DEROctetString(digest));
				DERSequence dseq = new DERSequence(digestInfo);
				byte[] digestInfoByte;
				try {
					digestInfoByte=dseq.getEncoded();
				} catch (IOException e) {
					throw new CryptoException(e.getMessage());
				}
				sm1SignInputBuff = SoftCryptoAndStore.pkcs1Padding(digestInfoByte, keySpecLength, "SIGN");
				return ECCCryptoHSM.sign("RSA",keyName,new String(keyPassword).getBytes(),sm1SignInputBuff);
			}
			throw new CryptoException(signID + " NOT support.");
		}catch(Exception e) {
			throw new CryptoException(e);
		}
	}

	@Override
	public boolean verify(byte[] data, byte[] sign, PublicKey pub,
			String signID, String signName) throws CryptoException {
		// Verification never touches the device: a fresh SoftImpl checks the signature in software
		// against the supplied public key.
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
		// encAlg and encLen choose the pair to generate, while keyAlg and symAlg are used only for
		// wrapping. Element 1 of the packaged pair is replaced by wrapPrvKey's result under
		// encKek, and element 0 is returned as packaged.
		byte[][] keyPair = this.genRawKeyPair(encAlg, encLen);
		keyPair[1] = ECCCryptoHSM.wrapPrvKey(encKek, keyIdx,keyIdxNum,keyAlg,symAlg,new String(pwd).getBytes(),keyPair[1]);
		return keyPair;
	}

	/**
	 * signName carries the algorithm name here (genEncKeyPair passes encAlg).
	 * CipherUtil.packageKeyPair reshapes the device's raw output, and any failure there becomes a
	 * CryptoException.
	 */
	private byte[][] genRawKeyPair(String signName, int keySpecLength)
			throws CryptoException {
		byte[][] keyPair = null;
		byte[][] returnPaire = ECCCryptoHSM.genEccKeyPair(signName, keySpecLength);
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
        	// The private key is unwrapped under encKek on the device and comes back into this
        	// method, then the device wraps it again for the user's public key with userSymAlg.
        	byte[] prvKey = ECCCryptoHSM.unWrapPrvKey(encKek, symAlg, keyIdx, keyAlg, new String(pwd).getBytes(), encPriKey);
		return ECCCryptoHSM.wrapPrivKeyByExteralPubKey(prvKey,userPubKey,userSymAlg);
	}

	@Override
	public byte[] reWrapPrivKeyByKek(String symAlg, byte[] encOldPriKey,
			byte[] oldEncKek, byte[] newEncKek, String keyIdx,
			int keyIdxNum, String keyAlg, char[] pwd)
			throws CryptoException {
        	// keyIdxNum is needed only by the wrap step; the unwrap takes the index name alone.
        	byte[] prvKey = ECCCryptoHSM.unWrapPrvKey(oldEncKek, symAlg, keyIdx, keyAlg, new String(pwd).getBytes(), encOldPriKey);
        	// Unwraps under the old KEK and wraps again under the new one.
        	return ECCCryptoHSM.wrapPrvKey(newEncKek, keyIdx, keyIdxNum, keyAlg, symAlg, new String(pwd).getBytes(), prvKey);
	}

	/**
	 * Keeps the caller's array reference, so later changes to that array show through the getter.
	 */
	public void setSupportedSymAlg_GM(String[] supportedSymAlg_GM) {
		this.supportedSymAlg_GM = supportedSymAlg_GM;
	}

	public String[] getSupportedSymAlg_GM() {
		return supportedSymAlg_GM;
	}

}
