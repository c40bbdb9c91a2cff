/*
 * Implements the IHSM operations by delegating key generation, private-key signing and key
 * wrapping to static ECCCryptoHSM calls. For RSA signing it hashes, DigestInfo-encodes and pads
 * the data in Java, so the device receives an already formatted block. init and release act on
 * ECCCryptoHSM's shared state rather than on this instance, so init must run before any other
 * operation. Exported public keys are kept in a static cache shared by every instance, and
 * verification runs entirely in software.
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
import cn.com.brivotia.netcert.framework.crypto.impl.swhsm.ECCCryptoHSM;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SWSJJ1012Impl implements IHSM {
	/**
	 * Keyed by algorithm, usage, key index and length. Nothing in this class removes entries, so a
	 * cached key is returned until the class is unloaded.
	 */
	private static Map<KeyID, PublicKey> pubkeyCache = new ConcurrentHashMap<KeyID, PublicKey>();

	/**
	 * Empty until setSupportedSymAlg_GM runs. The setter stores the caller's array reference and
	 * the getter returns that same array, so later changes to it by the caller show through.
	 */
	private String[] supportedSymAlg_GM = new String[0];

	@Override
	public void init() throws CryptoException {
		ECCCryptoHSM.init();
	}

	@Override
	public void release() throws CryptoException {
		ECCCryptoHSM.release();
	}

	@Override
	public void setSupportedSymAlg_GM(String[] algNames) {
		this.supportedSymAlg_GM = algNames;
	}

	@Override
	public String[] getSupportedSymAlg_GM() {
		return supportedSymAlg_GM;
	}

	/**
	 * Accepts either algorithm names or their OIDs, matched case-insensitively. A null or unknown
	 * signAlg, and any failure inside, ends up as a CryptoException wrapping the original
	 * exception.
	 */
	@Override
	public byte[] sign(String keyIdx, int keySize, final char[] pwd,
			byte[] data, String signAlg, String sm2Id) throws CryptoException {
		try {

			if (signAlg != null
					&& (signAlg.equalsIgnoreCase("SHA1withRSA")
							|| signAlg
									.equalsIgnoreCase(PKCSObjectIdentifiers.sha1WithRSAEncryption
											.getId())
							|| signAlg.equalsIgnoreCase("SHA256withRSA") || signAlg
								.equalsIgnoreCase(PKCSObjectIdentifiers.sha256WithRSAEncryption
										.getId()))) {
				// Reduces the four accepted RSA spellings to one of two names so the branches
				// below only have to choose the digest.
				String alg;
				if (signAlg.equalsIgnoreCase("SHA256withRSA")
						|| signAlg
								.equalsIgnoreCase(PKCSObjectIdentifiers.sha256WithRSAEncryption
										.getId())) {
					alg = "SHA256withRSA";
				} else {
					alg = "SHA1withRSA";
				}
				if (alg.equalsIgnoreCase("SHA1withRSA")) {

					byte[] hashdata = CipherUtil.hash("SHA1", data);
					// Builds a DigestInfo SEQUENCE of the SHA-1 AlgorithmIdentifier and the hash,
					// then pads it to keySize with signing padding before the device call.
					ASN1EncodableVector v = new ASN1EncodableVector();

					v.add(new AlgorithmIdentifier(X509ObjectIdentifiers.id_SHA1,
							null));
					v.add(new DEROctetString(hashdata));

					final DERSequence seqdig = new DERSequence(v);
					byte[] digestdata = null;
					try {
						digestdata = seqdig.getEncoded();
					} catch (IOException e) {
						throw new CryptoException(e.getMessage());
					}
					byte[] tbedata = CipherUtil.pkcs1Padding(digestdata,
							keySize, "SIGN");

					final byte[] bb2 = ECCCryptoHSM.sign("RSA", keyIdx, pwd,
							tbedata);

					return bb2;
				} else if (alg.equalsIgnoreCase("SHA256withRSA")) {
					byte[] hashdata = CipherUtil.hash("SHA256", data);

					// Same DigestInfo construction as the SHA-1 branch, using the SHA-256 OID.
					ASN1EncodableVector v = new ASN1EncodableVector();

					v.add(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256,
							null));
					v.add(new DEROctetString(hashdata));
					final DERSequence seqdig = new DERSequence(v);

					byte[] digestdata = null;
					try {
						digestdata = seqdig.getEncoded();
					} catch (IOException e) {
						throw new CryptoException(e.getMessage());
					}

					byte[] tbedata = CipherUtil.pkcs1Padding(digestdata,
							keySize, "SIGN");

					final byte[] bb2 = ECCCryptoHSM.sign("RSA", keyIdx, pwd,
							tbedata);
					return bb2;
				} else {
					throw new CryptoException(signAlg + " NOT support.");
				}
			} else if (signAlg != null && signAlg.equalsIgnoreCase("SM3withSM2")) {

				byte[] hash = null;
				// A non-empty sm2Id makes SM3WithId receive the ID bytes and the signing public
				// key. The bytes come from getBytes(), which uses the platform default charset.
				// The key is fetched through exportPublicKey and its cache with a fixed length of
				// 256. A null or empty id falls back to a plain SM3 hash of data.
				if (sm2Id != null && sm2Id.length() > 0) {
					hash = CipherUtil.SM3WithId(data, sm2Id.getBytes(),
							this.exportPublicKey("SM2", "SIGN", keyIdx, 256,
									pwd));
				} else {

					hash = CipherUtil.hash("SM3", data);
				}
				final byte[] bb2 = ECCCryptoHSM.sign("SM2", keyIdx, pwd, hash);
				return bb2;
			} else {
				throw new CryptoException(signAlg + " NOT support.");
			}
		} catch (Exception e) {
			throw new CryptoException(e);

		}

	}

	@Override
	public boolean verify(byte[] data, byte[] sign, PublicKey pk,
			String signAlg, String sm2Id) throws CryptoException {
		// A new SoftImpl is created on every call, and the device is not involved.
		return new SoftImpl().verify(data, sign, pk, signAlg, sm2Id);

	}

	@Override
	public byte[] genKEK(int keyLen, String keyIdx, int keySize,
			final char[] pwd, String RSAorSM2) throws CryptoException {

		return ECCCryptoHSM.wrapKek(RSAorSM2, keyLen, keyIdx, keySize, pwd);

	}

	@Override
	public byte[][] genEncKeyPair(byte[] encKek, String keyIdx, int keySize,
			final char[] pwd, String wrapAlg, String kekAlg,
			String userKeyAlg, int keyLen) throws CryptoException {

		// kp[0] keeps the packaged public key, while the plaintext private key sits in kp[1] until
		// the wrapped form replaces it.
		byte[][] kp = genRawKeyPair(userKeyAlg, keyLen);

		// kp[1] holds the private key; replace it with its wrapped form
		byte[] encPri = ECCCryptoHSM.wrapPrvKey(encKek, keyIdx, keySize,
				wrapAlg, kekAlg, pwd, kp[1]);

		kp[1] = encPri;
		return kp;

	}

	private byte[][] genRawKeyPair(String RSAorSM2, int keyLen)
			throws CryptoException {
		byte[][] retKeyPair = null;
		byte[][] bsKeyPair = ECCCryptoHSM.genKeyPair(RSAorSM2, keyLen);

		try {
			retKeyPair = CipherUtil.packageKeyPair(bsKeyPair, RSAorSM2);
		} catch (Exception e) {
			throw new CryptoException(e);
		}
		return retKeyPair;

	}

	@Override
	public WrapedEncKeyByUser wrapPrivKeyByUserPubKey(byte[] wrapedPriv,
			byte[] encKek, String serverKekAlg, String keyIdx, String RSAorSM2,
			final char[] pwd, PublicKey userPubKey, String usrKekAlg)
			throws CryptoException {

		// Unwraps under the server KEK and then rewraps under the user's public key. The plaintext
		// private key exists in memory in between.
		byte[] userPrvKey = ECCCryptoHSM.unWrapPrvKey(encKek, serverKekAlg,
				keyIdx, RSAorSM2, pwd, wrapedPriv);
		return ECCCryptoHSM.wrapPrivKeyByExteralPubKey(userPrvKey, userPubKey,
				usrKekAlg);

	}

	@Override
	public byte[] reWrapPrivKeyByKek(String kekAlg,
			byte[] wrapedPrivKeyByOldKek, byte[] oldKek, byte[] newKek,
			String keyIdx, int keySize, String RSAorSM2, final char[] pwd)
			throws CryptoException {

		byte[] priv = ECCCryptoHSM.unWrapPrvKey(oldKek, kekAlg, keyIdx,
				RSAorSM2, pwd, wrapedPrivKeyByOldKek);

		// RSAorSM2 fills the wrap-algorithm argument, and the same kekAlg serves both the old and
		// the new KEK, so the KEK algorithm cannot change in a rewrap.
		return ECCCryptoHSM.wrapPrvKey(newKek, keyIdx, keySize, RSAorSM2,
				kekAlg, pwd, priv);

	}

	@Override
	public PublicKey exportPublicKey(String RSAorSM2, String SIGNorENC,
			String keyIdx, int keyLen, final char[] pwd) throws CryptoException {
		KeyID keyId = new KeyID(RSAorSM2, SIGNorENC, keyIdx, keyLen);
		// The check and the get are separate steps, so concurrent first calls for one key can each
		// export it from the device. The last put wins.
		if (pubkeyCache.containsKey(keyId)) {
			return pubkeyCache.get(keyId);
		}

		PublicKey pk = null;

		// Only "RSA" and "SM2" are accepted, matched case-insensitively. Anything else, including
		// null, throws.
		if (!"RSA".equalsIgnoreCase(RSAorSM2)) {

			if (!"SM2".equalsIgnoreCase(RSAorSM2)) {
				throw new CryptoException(RSAorSM2 + " NOT support.");
			} else {

				byte[] bb = new byte[0];
				if ("SIGN".equalsIgnoreCase(SIGNorENC)) {

					bb = ECCCryptoHSM.exportPubKey(keyIdx);
				} else {

					bb = ECCCryptoHSM.exportEncPubKey(keyIdx);
				}

				// uncompressed EC point: 0x04 || X || Y
				byte[] d2 = new byte[65];

				d2[0] = 0x04;

				// Expects bb to hold X followed by Y, 32 bytes each, which gives a 65-byte point.
				// If bb is shorter than 64 bytes, an ArrayIndexOutOfBoundsException escapes,
				// because these loops sit outside any try.
				for (int i = 0; i < 32; i++) {
					d2[i + 1] = bb[i];
				}

				for (int i = 0; i < 32; i++) {
					d2[i + 33] = bb[i + 32];
				}

				// Uses the standard id-ecPublicKey OID with the SM2 curve OID as the parameter.
				AlgorithmIdentifier algi = new AlgorithmIdentifier(
						new DERObjectIdentifier("1.2.840.10045.2.1"),
						new DERObjectIdentifier("1.2.156.10197.1.301"));
				SubjectPublicKeyInfo ski = new SubjectPublicKeyInfo(algi, d2);
				try {
					byte[] bski = ski.getEncoded();

					X509EncodedKeySpec eks = new X509EncodedKeySpec(bski);
					// If no provider named "INFOSEC" is registered, getInstance fails, and that
					// failure is rethrown as a CryptoException.
					KeyFactory asymKf = KeyFactory.getInstance("EC",
							"INFOSEC");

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
			// skip the 4-byte header to get the modulus
			int clen = bb.length - 4;
			// For example, a 260-byte export yields a 256-byte modulus, which is 2048 bits. If
			// fewer than 4 bytes come back, clen is negative and the array allocation throws.
			byte[] N = new byte[clen];
			System.arraycopy(bb, 4, N, 0, clen);
			// public exponent 65537
			byte[] E = new byte[3];

			// The exponent is never read from the device; only the modulus is.
			E[0] = 0x01;
			E[2] = 0x01;
			// The signum of 1 keeps the modulus positive even when its top bit is set.
			final RSAPublicKeySpec pubspec = new RSAPublicKeySpec(new BigInteger(
					1, N), new BigInteger(1, E));

			try {

				KeyFactory kf = KeyFactory
						.getInstance("RSA", "INFOSEC");
				pk = kf.generatePublic(pubspec);

			} catch (Exception e) {
				throw new CryptoException(e);
			}

		}

		// Only successfully built keys reach the cache, so a failed export is retried on the next
		// call.
		pubkeyCache.put(keyId, pk);
		return pk;

	}

}
