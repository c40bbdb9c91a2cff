/*
 * Implements the IHSM interface on top of the static ECCCryptoHSM calls in the jnSJJ1308 package,
 * turning raw HSM outputs into JCA objects and JCA-style requests into HSM inputs. Public keys are
 * exported as raw bytes, rebuilt into SM2 or RSA PublicKey objects and kept in a static cache.
 * Signing hashes and formats the data in software before the HSM call, and SM2 signing with a user
 * ID reuses that export to compute the ID-bound digest. Verification runs in software through
 * SoftImpl. Key generation and rewrapping chain HSM calls: generate then wrap under a KEK, or
 * unwrap under one key and wrap again under another.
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
import cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1308.ECCCryptoHSM;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JNSJJ1308Impl implements IHSM{

	/**
	 * Static, so every instance of this class shares it. It is keyed by KeyID values, so KeyID's
	 * equals and hashCode decide which requests count as the same key.
	 */
	private static Map<KeyID, PublicKey> pubkeyCache = 
		new ConcurrentHashMap<KeyID, PublicKey>();

	/* (non-Javadoc)
	 * @see cn.com.brivotia.netcert.framework.crypto.IHSM#exportPublicKey(java.lang.String, java.lang.String, java.lang.String, int, char[])
	 */
	public PublicKey exportPublicKey(String RSAorSM2, String SIGNorENC,
			String keyIdx, int keySize, char[] pwd) throws CryptoException {
		// Cache key covers algorithm, usage, index and size; the cache is static and
		// thread-safe, shared by every instance, and entries are never evicted, so a
		// regenerated device key keeps returning the old public key until restart.
		KeyID keyId = new KeyID(RSAorSM2, SIGNorENC, keyIdx, keySize);
		if (pubkeyCache.containsKey(keyId))
			return pubkeyCache.get(keyId);
		PublicKey pk = null;
		// Algorithm names are compared ignoring case. Anything other than RSA or SM2, null
		// included, throws before any HSM call.
		if (!"RSA".equalsIgnoreCase(RSAorSM2)) {
			if (!"SM2".equalsIgnoreCase(RSAorSM2)) {
				throw new CryptoException(RSAorSM2 + " NOT support.");
			} else {
				byte[] bb = new byte[0];
				// Any usage other than SIGN, null included, selects the encryption key.
				if ("SIGN".equalsIgnoreCase(SIGNorENC)) {
					bb = ECCCryptoHSM.exportPubKey(keyIdx);
				} else {
					bb = ECCCryptoHSM.exportEncPubKey(keyIdx);
				}
				// The export holds X then Y, 32 bytes each, and they are laid out as the
				// uncompressed point 0x04||X||Y, 65 bytes in all. An export shorter than 64 bytes
				// makes the copy throw ArrayIndexOutOfBoundsException, which is not caught here.
				byte[] d2 = new byte[65];
				d2[0] = 4;// 04表示非压缩点
				for (int i = 0; i < 32; i++)
					d2[i + 1] = bb[i];
				for (int i = 0; i < 32; i++)
					d2[i + 33] = bb[i + 32];
				// Wraps the point in a SubjectPublicKeyInfo that names the EC public key OID with
				// the SM2 curve OID as its parameter, so the named provider's EC KeyFactory can
				// decode it as X.509 DER.
				AlgorithmIdentifier algi = new AlgorithmIdentifier(
						new DERObjectIdentifier("1.2.840.10045.2.1"),
						new DERObjectIdentifier("1.2.156.10197.1.301"));
				SubjectPublicKeyInfo ski = new SubjectPublicKeyInfo(
						algi, d2);
				try {
					byte[] bski = ski.getEncoded();
					X509EncodedKeySpec eks = new X509EncodedKeySpec(bski);
					KeyFactory asymKf = KeyFactory.getInstance("EC", "INFOSEC");
					pk = asymKf.generatePublic(eks);
				} catch (Exception e) {
					throw new CryptoException(e);
				}
			}
		} else {
			byte[] bb = new byte[0];
			if ("SIGN".equalsIgnoreCase(SIGNorENC)) {
				bb = ECCCryptoHSM.exportRSAPubKey(keyIdx);
			} else {
				bb = ECCCryptoHSM.exportRSAEncPubKey(keyIdx);
			}
			// The first 4 bytes of the RSA export are skipped and the rest is read as an unsigned
			// big-endian modulus. For example, a 260-byte export gives a 256-byte, 2048-bit
			// modulus. An export under 4 bytes makes clen negative, and the allocation throws.
			int clen = bb.length - 4;
			byte[] N = new byte[clen];
			System.arraycopy(bb, 4, N, 0, clen);
			// The public exponent is fixed at 0x010001 = 65537 and is not read from the export.
			byte[] E = new byte[] { 0x01, 0x00, 0x01 };
			RSAPublicKeySpec pubspec = new RSAPublicKeySpec(
					new BigInteger(1, N), new BigInteger(1, E));
			try {
				KeyFactory kf = KeyFactory.getInstance("RSA", "INFOSEC");
				pk = kf.generatePublic(pubspec);
			} catch (Exception e) {
				throw new CryptoException(e);
			}
		}
		// 缓存公钥
		pubkeyCache.put(keyId, pk);
		return pk;
	}

	/* (non-Javadoc)
	 * @see cn.com.brivotia.netcert.framework.crypto.IHSM#init()
	 */
	public void init() throws CryptoException {
		ECCCryptoHSM.init();
	}

	/* (non-Javadoc)
	 * @see cn.com.brivotia.netcert.framework.crypto.IHSM#release()
	 */
	public void release() throws CryptoException {
		ECCCryptoHSM.release();
	}

	/* (non-Javadoc)
	 * @see cn.com.brivotia.netcert.framework.crypto.IHSM#sign(java.lang.String, int, char[], byte[], java.lang.String, java.lang.String)
	 */
	public byte[] sign(String keyIdx, int keySize, char[] pwd, byte[] data,
			String signAlg, String sm2Id) throws CryptoException {
		byte[] b = null;
		try {
			// Names and OIDs both match ignoring case. A SHA-256 name or OID selects
			// SHA256withRSA, and any other match selects SHA1withRSA.
			if (signAlg != null
					&& (signAlg.equalsIgnoreCase("SHA1withRSA")
							|| signAlg
									.equalsIgnoreCase(PKCSObjectIdentifiers.sha1WithRSAEncryption
											.getId()) || signAlg
							.equalsIgnoreCase("SHA256withRSA") || signAlg
							.equalsIgnoreCase(PKCSObjectIdentifiers.sha256WithRSAEncryption
									.getId()))) {
				String alg;
				if (signAlg.equalsIgnoreCase("SHA256withRSA")
						|| signAlg
								.equalsIgnoreCase(PKCSObjectIdentifiers.sha256WithRSAEncryption
										.getId())) {
					alg = "SHA256withRSA";
				} else {
					alg = "SHA1withRSA";
				}
				byte[] tbsdata = new byte[0];
				if (alg.equalsIgnoreCase("SHA1withRSA")) {
					byte[] hashdata = CipherUtil.hash("SHA1", data);
					// Builds the DigestInfo SEQUENCE { AlgorithmIdentifier(SHA-1), OCTET STRING
					// hash } and pads it to keySize in software, so the HSM call receives the
					// padded block rather than the message.
					ASN1EncodableVector v = new ASN1EncodableVector();
					v.add(new AlgorithmIdentifier(
							X509ObjectIdentifiers.id_SHA1, null));
					v.add(new DEROctetString(hashdata));
					DERSequence seqdig = new DERSequence(v);
					byte[] digestdata;
					try {
						digestdata = seqdig.getEncoded();
					} catch (IOException e) {
						throw new CryptoException(e.getMessage());
					}
					byte[] tbedata = CipherUtil.pkcs1Padding(digestdata,
							keySize, "SIGN");
					byte[] bb = ECCCryptoHSM.sign("RSA", keyIdx, 
							new String(pwd).getBytes(), tbedata);
					return bb;
				} else if (alg.equalsIgnoreCase("SHA256withRSA")) {
					// Same DigestInfo and padding steps, with SHA-256 and its NIST OID.
					byte[] hashdata = CipherUtil.hash("SHA256", data);
					ASN1EncodableVector v = new ASN1EncodableVector();
					v.add(new AlgorithmIdentifier(
							NISTObjectIdentifiers.id_sha256, null));
					v.add(new DEROctetString(hashdata));
					DERSequence seqdig = new DERSequence(v);
					byte[] digestdata;
					try {
						digestdata = seqdig.getEncoded();
					} catch (IOException e) {
						throw new CryptoException(e.getMessage());
					}
					byte[] tbedata = CipherUtil.pkcs1Padding(digestdata,
							keySize, "SIGN");
					byte[] bb = ECCCryptoHSM.sign("RSA", keyIdx,
							new String(pwd).getBytes(), tbedata);
					return bb;
				} else {
					throw new CryptoException(signAlg + " NOT support.");
				}
			} else if (signAlg != null && signAlg.equalsIgnoreCase("SM3withSM2")) {
				byte[] hash = null;
				// With a non-empty ID, CipherUtil.SM3WithId digests the data together with the ID
				// bytes and the signing public key, which is exported or taken from the cache at
				// size 256 whatever keySize is. A null or empty ID gives a plain SM3 of the data.
				if (sm2Id != null && sm2Id.length() > 0) {
					hash = CipherUtil.SM3WithId(data, sm2Id.getBytes(), exportPublicKey("SM2", "SIGN", keyIdx, 256, pwd));
				} else {
					hash = CipherUtil.hash("SM3", data);
				}
				// The password chars become bytes in the platform default charset, as in every HSM
				// call in this class.
				byte[] bb = ECCCryptoHSM.sign("SM2", keyIdx, new String(pwd).getBytes(), hash);

				return bb;
			} else {
				throw new CryptoException(signAlg + " NOT support.");
			}
		} catch (Exception e) {
			throw new CryptoException(e);
		}
	}

	/* (non-Javadoc)
	 * @see cn.com.brivotia.netcert.framework.crypto.IHSM#verify(byte[], byte[], java.security.PublicKey, java.lang.String, java.lang.String)
	 */
	public boolean verify(byte[] data, byte[] sign, PublicKey pk,
			String signAlg, String sm2Id) throws CryptoException {
		// Verification needs only the public key, so a fresh SoftImpl checks it in software
		// without the HSM.
		return new SoftImpl().verify(data, sign, pk, signAlg, sm2Id);
	}

	/* (non-Javadoc)
	 * @see cn.com.brivotia.netcert.framework.crypto.IHSM#genKEK(int, java.lang.String, int, char[], java.lang.String)
	 */
	public byte[] genKEK(int keyLen, String keyIdx, int keySize, char[] pwd,
			String RSAorSM2) throws CryptoException {
		return ECCCryptoHSM.wrapKek(RSAorSM2, keyLen, keyIdx, keySize, pwd);
	}

	/* (non-Javadoc)
	 * @see cn.com.brivotia.netcert.framework.crypto.IHSM#genEncKeyPair(byte[], java.lang.String, int, char[], java.lang.String, java.lang.String, java.lang.String, int)
	 */
	public byte[][] genEncKeyPair(byte[] encKek, String keyIdx, int keySize,
			char[] pwd, String wrapAlg, String kekAlg, String userKeyAlg,
			int keyLen) throws CryptoException {
		// Element 1 of the packaged pair goes to wrapPrvKey as the private key and is replaced in
		// place by its form wrapped under encKek. The other elements are returned as packaged.
		byte[][] kp = genRawKeyPair(userKeyAlg, keyLen);
		byte[] encPri = ECCCryptoHSM.wrapPrvKey(encKek, keyIdx, keySize,
				wrapAlg, kekAlg, new String(pwd).getBytes(), kp[1]);
		kp[1] = encPri;
		return kp;
	}

	private byte[][] genRawKeyPair(String RSAorSM2, int keyLen) throws CryptoException {
		byte[][] retKeyPair = null;
		byte[][] bsKeyPair = ECCCryptoHSM.genEccKeyPair(RSAorSM2, keyLen);
		try {
			retKeyPair = CipherUtil.packageKeyPair(bsKeyPair, RSAorSM2);
			return retKeyPair;
		} catch (Exception e) {
			throw new CryptoException(e);
		}
	}
	
	public WrapedEncKeyByUser wrapPrivKeyByUserPubKey(byte[] wrapedPriv,
			byte[] encKek, String serverKekAlg, String keyIdx, String RSAorSM2,
			char[] pwd, PublicKey userPubKey, String usrKekAlg)
			throws CryptoException {
		
		// Decrypts the stored private key with the server KEK, then encrypts it for the user's
		// public key under usrKekAlg.
		byte[] userPrvKey = ECCCryptoHSM.unWrapPrvKey(encKek, serverKekAlg, keyIdx, RSAorSM2,
				new String(pwd).getBytes(), wrapedPriv);
		return ECCCryptoHSM.wrapPrivKeyByExteralPubKey(userPrvKey, userPubKey, usrKekAlg);
	}

	public byte[] reWrapPrivKeyByKek(String kekAlg,
			byte[] wrapedPrivKeyByOldKek, byte[] oldKek, byte[] newKek,
			String keyIdx, int keySize, String RSAorSM2, char[] pwd)
			throws CryptoException {

		// Moves a private key from oldKek to newKek, using kekAlg for both the unwrap and the
		// rewrap.
		byte[] priv = ECCCryptoHSM.unWrapPrvKey(oldKek, kekAlg, keyIdx, RSAorSM2,
				new String(pwd).getBytes(), wrapedPrivKeyByOldKek);
		return ECCCryptoHSM.wrapPrvKey(newKek, keyIdx, keySize, RSAorSM2, kekAlg,
				new String(pwd).getBytes(), priv);
	}

    /**
     * Per-instance, unlike the cache. It starts as an empty array, and the setter stores the given
     * reference as is, null included.
     */
    private String[] supportedSymAlg_GM = new String[0];

    @Override
    public void setSupportedSymAlg_GM(String[] algNames) {
        supportedSymAlg_GM = algNames;
    }

    @Override
    public String[] getSupportedSymAlg_GM() {
        return supportedSymAlg_GM;
    }
}
