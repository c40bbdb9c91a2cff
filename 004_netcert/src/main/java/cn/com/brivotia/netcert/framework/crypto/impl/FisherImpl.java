/*
 * Implements IHSM over static calls to the fisher ECCCryptoHSM class, which does key generation,
 * private-key signing, key wrapping and public-key export. verify is delegated to SoftImpl in
 * software. sign hashes or pads the data locally and sends the device only the block to be signed.
 * The SM3withSM2 path with an id calls exportPublicKey, and its results are kept in a static cache
 * shared by all instances. init and release pass through to the device class.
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

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FisherImpl implements IHSM {
	/**
	 * Entries are never removed here, so after the first successful export a key is served from
	 * memory for the life of the class.
	 */
	private static Map<KeyID, PublicKey> pubkeyCache = new ConcurrentHashMap<KeyID, PublicKey>();
	
	/**
	 * Holds whatever array the setter was given, by reference; empty until then.
	 */
	private String[] supportedSymAlg_GM = new String[0];

	public PublicKey exportPublicKey(String RSAorSM2, String SIGNorENC, String keyIdx, int keySize, char[] pwd)
			throws CryptoException {
		// The cache key uses keySize as its length component, so the same index asked for with
		// different sizes is exported and cached separately.
		KeyID keyId = new KeyID(RSAorSM2, SIGNorENC, keyIdx, keySize);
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

				// Passed as algorithm and parameters. The DER-encoded key info is then turned into
				// a PublicKey by the named provider's EC KeyFactory.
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

			// Both values are read as unsigned through signum 1.
			RSAPublicKeySpec pubspec = new RSAPublicKeySpec(new BigInteger(1, N),
					new BigInteger(1, E));
			try {
				KeyFactory kf = KeyFactory.getInstance("RSA", "INFOSEC");

				pk = kf.generatePublic(pubspec);
			} catch (Exception e) {
				throw new CryptoException(e);
			}
		}

		// Skipped when anything above throws, so only successful exports are remembered.
		pubkeyCache.put(keyId, pk);

		return pk;
	}

	public void init() throws CryptoException {
		ECCCryptoHSM.init();
	}

	public void release() throws CryptoException {
		ECCCryptoHSM.release();
	}

	public byte[] sign(String keyIdx, int keySize, char[] pwd, byte[] data, String signAlg, String sm2Id)
			throws CryptoException {
		byte[] b = (byte[]) null;
		try {
			// Either the name or the OID form selects RSA, ignoring case. Null matches nothing and
			// ends in the last else.
			if ((signAlg != null) && ((signAlg.equalsIgnoreCase("SHA1withRSA")) || (signAlg.equalsIgnoreCase(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())) 
					|| (signAlg.equalsIgnoreCase("SHA256withRSA")) || (signAlg.equalsIgnoreCase(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId())) )) {

				String alg = "SHA1withRSA";
				if ((signAlg.equalsIgnoreCase("SHA256withRSA")) || (signAlg.equalsIgnoreCase(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId())) ) {
					alg = "SHA256withRSA";
				}
				
				byte[] tbsdata = new byte[0];
				byte[] hashdata;
				byte[] digestdata;
				// The hash goes into a DER DigestInfo, which pkcs1Padding pads with the "SIGN"
				// mode to keySize. The device then applies the raw RSA private key to this ready
				// block.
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
				// With a non-empty id the digest also covers the id bytes (default charset) and
				// the signing key, fetched with length 256. Without one it is a plain SM3 hash.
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
		// Runs in software on the supplied key; no device call.
		return new SoftImpl().verify(data, sign, pk, signAlg, sm2Id);
	}

	public byte[] genKEK(int keyLen, String keyIdx, int keySize, char[] pwd, String RSAorSM2) throws CryptoException {
		return ECCCryptoHSM.wrapKek(RSAorSM2, keyLen, keyIdx, keySize, pwd);
	}

	public byte[][] genEncKeyPair(byte[] encKek, String keyIdx, int keySize, char[] pwd, String wrapAlg, String kekAlg,
			String userKeyAlg, int keyLen) throws CryptoException {

		// Element 1 of the packaged pair is swapped for its wrapped form before returning.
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
		// The unwrapped private key exists in plain form in this process only between these two
		// calls.
		byte[] userPrvKey = ECCCryptoHSM.unWrapPrvKey(encKek, serverKekAlg, keyIdx, RSAorSM2, pwd, wrapedPriv);
		
		return ECCCryptoHSM.wrapPrivKeyByExteralPubKey(userPrvKey, userPubKey, usrKekAlg);
	}

	public byte[] reWrapPrivKeyByKek(String kekAlg, byte[] wrapedPrivKeyByOldKek, byte[] oldKek, byte[] newKek,
			String keyIdx, int keySize, String RSAorSM2, char[] pwd) throws CryptoException {
		// Moves a wrapped key from the old KEK to the new one by unwrapping, then wrapping again.
		byte[] priv = ECCCryptoHSM.unWrapPrvKey(oldKek, kekAlg, keyIdx, RSAorSM2, pwd, wrapedPrivKeyByOldKek);
		return ECCCryptoHSM.wrapPrvKey(newKek, keyIdx, keySize, RSAorSM2, kekAlg, pwd, priv);
	}

	public void setSupportedSymAlg_GM(String[] algNames) {
		this.supportedSymAlg_GM = algNames;
	}

	public String[] getSupportedSymAlg_GM() {
		return this.supportedSymAlg_GM;
	}
}
