/*
 * Implements IHSM on top of static calls to the dahsm ECCCryptoHSM class, which does key
 * generation, private-key signing, key wrapping and public-key export. Verification runs in
 * software through SoftImpl. sign prepares the block locally: for RSA a padded DigestInfo, for SM2
 * a hash. The device then only applies the private key. For SM3withSM2 with a non-empty id, sign
 * first calls exportPublicKey, whose results sit in a static cache shared by every instance. init
 * and release forward to the device class's own init and release.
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

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DEANSJJ0929hsmImpl implements IHSM {
	/**
	 * Keyed by algorithm, usage, key index and length. It is static and nothing in this class ever
	 * removes an entry, so a cached key keeps being returned without asking the device again.
	 */
	private static Map<KeyID, PublicKey> pubkeyCache = new ConcurrentHashMap<KeyID, PublicKey>();
	
	/**
	 * Starts empty; the setter keeps the caller's array reference and the getter hands back that
	 * same reference.
	 */
	private String[] supportedSymAlg_GM = new String[0];

	public void init() throws CryptoException {
		ECCCryptoHSM.init();
	}

	public void release() throws CryptoException {
		ECCCryptoHSM.release();
	}

	public void setSupportedSymAlg_GM(String[] algNames) {
		this.supportedSymAlg_GM = algNames;
	}

	public String[] getSupportedSymAlg_GM() {
		return this.supportedSymAlg_GM;
	}

	public byte[] sign(String keyIdx, int keySize, char[] pwd, byte[] data, String signAlg, String sm2Id)
			throws CryptoException {
		try {
			// Names and OIDs are matched case-insensitively. A null signAlg fails both tests and
			// reaches the final else, which throws.
			if ((signAlg != null) && ((signAlg.equalsIgnoreCase("SHA1withRSA")) || (signAlg.equalsIgnoreCase(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())) 
					|| (signAlg.equalsIgnoreCase("SHA256withRSA")) || (signAlg.equalsIgnoreCase(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId())) )) {

				String alg = "SHA1withRSA";
				if ((signAlg.equalsIgnoreCase("SHA256withRSA")) || (signAlg.equalsIgnoreCase(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId())) ) {
					alg = "SHA256withRSA";
				}
				
				
				byte[] hashdata;
				byte[] digestdata;
				// Builds the PKCS#1 DigestInfo SEQUENCE { algorithm with null parameters, OCTET
				// STRING hash } and pads it to keySize. The device then performs only the raw
				// private-key operation. For SHA1 the hash is 20 bytes; for SHA256 it is 32.
				if (alg.equalsIgnoreCase("SHA1withRSA")) {
					hashdata = CipherUtil.hash("SHA1", data);	
					ASN1EncodableVector v = new ASN1EncodableVector();
				    v.add(new AlgorithmIdentifier(X509ObjectIdentifiers.id_SHA1, null));
				    v.add(new DEROctetString(hashdata));
				    DERSequence seqdig = new DERSequence(v);
				    try {
				      digestdata = seqdig.getEncoded();
				    } catch (IOException e) {
				      throw new CryptoException(e.getMessage());
				    }
				    
				    byte[] tbedata = CipherUtil.pkcs1Padding(digestdata, keySize, "SIGN");
				    byte[] bb2 = ECCCryptoHSM.sign("RSA", keyIdx, pwd, tbedata);
				    return bb2;
				} else if (alg.equalsIgnoreCase("SHA256withRSA")) {
					hashdata = CipherUtil.hash("SHA256", data);	
					ASN1EncodableVector v = new ASN1EncodableVector();
				    v.add(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, null));
				    v.add(new DEROctetString(hashdata));
				    DERSequence seqdig = new DERSequence(v);
				    try {
				      digestdata = seqdig.getEncoded();
				    } catch (IOException e) {
				      throw new CryptoException(e.getMessage());
				    }
				    
				    byte[] tbedata = CipherUtil.pkcs1Padding(digestdata, keySize, "SIGN");
				    byte[] bb2 = ECCCryptoHSM.sign("RSA", keyIdx, pwd, tbedata);
				    return bb2;
				} else {
					throw new CryptoException(signAlg + " NOT support.");
				}

			} else if ((signAlg != null) && (signAlg.equalsIgnoreCase("SM3withSM2"))) {
				byte[] hash = (byte[]) null;
				// With an id, SM3WithId mixes the id bytes (platform default charset) and the
				// signing public key into the digest. The key is looked up with length 256, so it
				// shares the cache entry for that key.
				if ((sm2Id != null) && (sm2Id.length() > 0)) {
					hash = CipherUtil.SM3WithId(data, sm2Id.getBytes(), exportPublicKey("SM2", "SIGN", keyIdx, 256, pwd));
				} else
					hash = CipherUtil.hash("SM3", data);
				byte[] bb2 = ECCCryptoHSM.sign("SM2", keyIdx, pwd, hash);
				return bb2;
			} else {
				throw new CryptoException(signAlg + " NOT support.");
			}
		} catch (Exception e) {
			throw new CryptoException(e);
		}
	}

	public boolean verify(byte[] data, byte[] sign, PublicKey pk, String signAlg, String sm2Id)
			throws CryptoException {
		// Needs no device: a new SoftImpl is created for each call.
		return new SoftImpl().verify(data, sign, pk, signAlg, sm2Id);
	}

	public byte[] genKEK(int keyLen, String keyIdx, int keySize, char[] pwd, String RSAorSM2) throws CryptoException {
		return ECCCryptoHSM.wrapKek(RSAorSM2, keyLen, keyIdx, keySize, pwd);
	}

	public byte[][] genEncKeyPair(byte[] encKek, String keyIdx, int keySize, char[] pwd, String wrapAlg, String kekAlg,
			String userKeyAlg, int keyLen) throws CryptoException {
	
		// The device generates the pair and packageKeyPair repackages it. Element 1 is then
		// replaced by its KEK-wrapped form, so the plain private key is never returned.
		byte[][] kp = genRawKeyPair(userKeyAlg, keyLen);
		
		byte[] encPri = ECCCryptoHSM.wrapPrvKey(encKek, keyIdx, keySize, wrapAlg, kekAlg, pwd, kp[1]);
		kp[1] = encPri;
		
		return kp;
	}

	private byte[][] genRawKeyPair(String RSAorSM2, int keyLen) throws CryptoException {
		byte[][] retKeyPair = (byte[][]) null;

		byte[][] bsKeyPair = ECCCryptoHSM.genKeyPair(RSAorSM2, keyLen);
		try {
			retKeyPair = CipherUtil.packageKeyPair(bsKeyPair, RSAorSM2);
		} catch (Exception e) {
			throw new CryptoException(e);
		}

		return retKeyPair;
	}

	public WrapedEncKeyByUser wrapPrivKeyByUserPubKey(byte[] wrapedPriv, byte[] encKek, String serverKekAlg,
			String keyIdx, String RSAorSM2, char[] pwd, PublicKey userPubKey, String usrKekAlg)
			throws CryptoException {
		// The private key is unwrapped into this JVM's memory and immediately wrapped again under
		// the user's public key.
		byte[] userPrvKey = ECCCryptoHSM.unWrapPrvKey(encKek, serverKekAlg, keyIdx, RSAorSM2, pwd, wrapedPriv);
		
		return ECCCryptoHSM.wrapPrivKeyByExteralPubKey(userPrvKey, userPubKey, usrKekAlg);
	}

	public byte[] reWrapPrivKeyByKek(String kekAlg, byte[] wrapedPrivKeyByOldKek, byte[] oldKek, byte[] newKek,
			String keyIdx, int keySize, String RSAorSM2, char[] pwd) throws CryptoException {
		
		// Unwraps under the old KEK and wraps the plain result under the new one, using the same
		// key index and algorithm.
		byte[] priv = ECCCryptoHSM.unWrapPrvKey(oldKek, kekAlg, keyIdx, RSAorSM2, pwd, wrapedPrivKeyByOldKek);
		return ECCCryptoHSM.wrapPrvKey(newKek, keyIdx, keySize, RSAorSM2, kekAlg, pwd, priv);
		
	}

	public PublicKey exportPublicKey(String RSAorSM2, String SIGNorENC, String keyIdx, int keyLen, char[] pwd) throws CryptoException {
		KeyID keyId = new KeyID(RSAorSM2, SIGNorENC, keyIdx, keyLen);
		// The check and the get are separate steps. Two first calls for one key can both reach the
		// device, and the later put simply overwrites the earlier one.
		if (pubkeyCache.containsKey(keyId)) {
			return pubkeyCache.get(keyId);
		}
		PublicKey pk = null;

		if (!"RSA".equalsIgnoreCase(RSAorSM2)) {
			if ("SM2".equalsIgnoreCase(RSAorSM2)) {
				byte[] bb = new byte[0];
				if ("SIGN".equalsIgnoreCase(SIGNorENC))
					bb = ECCCryptoHSM.exportPubKey(keyIdx);
				else
					bb = ECCCryptoHSM.exportEncPubKey(keyIdx);

				// uncompressed EC point: 0x04 || X || Y
				byte[] d2 = new byte[65];
				d2[0] = 4;
				for (int i = 0; i < 32; i++) {
					d2[(i + 1)] = bb[i];
				}
				for (int i = 0; i < 32; i++) {
					d2[(i + 33)] = bb[(i + 32)];
				}

				// The two identifiers go in as algorithm and parameters. The encoded
				// SubjectPublicKeyInfo is then parsed by the named provider's EC KeyFactory.
				AlgorithmIdentifier algi = new AlgorithmIdentifier(new DERObjectIdentifier("1.2.840.10045.2.1"),
						new DERObjectIdentifier("1.2.156.10197.1.301"));
				SubjectPublicKeyInfo ski = new SubjectPublicKeyInfo(algi, d2);
				try {
					byte[] bski = ski.getEncoded();
					X509EncodedKeySpec eks = new X509EncodedKeySpec(bski);
					KeyFactory asymKf = KeyFactory.getInstance("EC", "INFOSEC");
					pk = asymKf.generatePublic(eks);
				} catch (Exception e) {
					throw new CryptoException(e);
				}
			} else {
				throw new CryptoException(RSAorSM2 + " NOT support.");
			}
		} else {
			byte[] bb = new byte[0];
			if ("SIGN".equalsIgnoreCase(SIGNorENC))
				bb = ECCCryptoHSM.exportRSAPubKey(keyIdx);
			else {
				bb = ECCCryptoHSM.exportRSAEncPubKey(keyIdx);
			}

			// modulus follows a 4-byte header
			int clen = bb.length - 4;
			byte[] N = new byte[clen];
			System.arraycopy(bb, 4, N, 0, clen);

			// public exponent 65537
			byte[] bs = new byte[3];

			bs[0] = 1;
			bs[2] = 1;

			byte[] E = bs;

			// Signum 1 makes a modulus with its top bit set read as positive.
			RSAPublicKeySpec pubspec = new RSAPublicKeySpec(new BigInteger(1, N),
					new BigInteger(1, E));
			try {
				KeyFactory kf = KeyFactory.getInstance("RSA", "INFOSEC");

				pk = kf.generatePublic(pubspec);
			} catch (Exception e) {
				throw new CryptoException(e);
			}
		}

		// Only reached on success, so failed exports are never cached and are retried on the next
		// call.
		pubkeyCache.put(keyId, pk);

		return pk;
	}

}
