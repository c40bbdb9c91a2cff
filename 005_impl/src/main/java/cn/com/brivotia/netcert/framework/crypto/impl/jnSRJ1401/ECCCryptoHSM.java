/*
 * Wraps a hardware security module reached through the JNA binding MyNativeLibrary, whose SDF_
 * calls export keys, generate key pairs, sign, verify and wrap keys for SM2 and RSA. One static
 * device handle is opened by init and cleared by release, and every other method uses it, so init
 * must run first. Device work runs in a session opened per call on that handle. The session is
 * closed on success and before each CryptoException raised from a native failure code. Operations
 * on an internal private key first obtain its access right with an access code and release it
 * before closing the session. Native structs are copied to and from the SM2Cipher and encoded-key
 * formats used by the rest of the framework.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.jnSRJ1401;

import cn.com.brivotia.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.brivotia.jce.provider.JCERSAPublicKey;
import cn.com.brivotia.netcert.framework.crypto.CryptoException;
import cn.com.brivotia.netcert.framework.crypto.SM2Cipher;
import cn.com.brivotia.netcert.framework.crypto.WrapedEncKeyByUser;
import cn.com.brivotia.netcert.framework.crypto.impl.RC4;
import cn.com.brivotia.netcert.framework.crypto.impl.SoftCryptoAndStore;
import cn.com.brivotia.netcert.framework.crypto.impl.jnSRJ1401.jn.ECCCipher;
import cn.com.brivotia.netcert.framework.crypto.impl.jnSRJ1401.jn.ECCSignature;
import cn.com.brivotia.netcert.framework.crypto.impl.jnSRJ1401.jn.ECCrefPrivateKey;
import cn.com.brivotia.netcert.framework.crypto.impl.jnSRJ1401.jn.ECCrefPublicKey;
import cn.com.brivotia.netcert.framework.crypto.impl.jnSRJ1401.jn.MyNativeLibrary;
import cn.com.brivotia.netcert.framework.crypto.impl.jnSRJ1401.jn.RSArefPrivateKeyLite;
import cn.com.brivotia.netcert.framework.crypto.impl.jnSRJ1401.jn.RSArefPublicKeyLite;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.security.PublicKey;
import java.security.SecureRandom;

public class ECCCryptoHSM {
	/**
	 * wrapPrvKey, unWrapPrvKey and wrapPrivKeyByExteralPubKey all pass this same 16-byte IV to
	 * SDF_Encrypt and SDF_Decrypt, so data encrypted through one of them decrypts with the same
	 * IV.
	 */
	private static byte[] SM_IV = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Device handle shared by every method of this class; null means no device is currently open.
	 */
	private static Pointer hDev = null;

	/**
	 * Opens the device only when no handle is held, so repeated calls keep the first handle; on a
	 * nonzero return the handle stays null and the code is reported in hex.
	 */
	public static void init() throws CryptoException {
		if (hDev == null) {
			PointerByReference phDev = new PointerByReference();
			int ret = MyNativeLibrary.INSTANCE.SDF_OpenDevice(phDev);
			if (ret != 0)
				throw new CryptoException("exception in hsm init,ret=0x" + Integer.toHexString(ret));
			hDev = phDev.getValue();
		}
	}

	/**
	 * hDev is cleared before the result is checked, so even after a failed close a later init
	 * opens the device again instead of reusing the old handle.
	 */
	public static void release() throws CryptoException {
		int ret = MyNativeLibrary.INSTANCE.SDF_CloseDevice(hDev);
		hDev = null;

		if (ret != 0)
			throw new CryptoException("exception in hsm realse,ret=0x" + Integer.toHexString(ret));
	}

	/**
	 * Reads the signing public key stored at slot keyIndex, a decimal integer string parsed with
	 * Integer.parseInt, and returns it encoded by ECCrefPublicKey.genEncoded; the session is
	 * closed on both the error and the success path.
	 */
	public static byte[] exportPubKey(String keyIndex) throws CryptoException {
		PointerByReference phSession = new PointerByReference();
		int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, phSession);
		if (ret != 0) {
			throw new CryptoException("exception in hsm export sign public key,open session,ret=0x" + Integer.toHexString(ret));
		}
		ECCrefPublicKey.ByReference eccRefPublicKey = new ECCrefPublicKey.ByReference();
		int ret2 = MyNativeLibrary.INSTANCE.SDF_ExportSignPublicKey_ECC(phSession.getValue(), Integer.parseInt(keyIndex), eccRefPublicKey);
		if (ret2 != 0) {
			MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
			throw new CryptoException("exception in hsm export sign public key ,ret=0x" + Integer.toHexString(ret2));
		}
		MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
		return eccRefPublicKey.genEncoded();
	}

	/**
	 * Same flow as exportPubKey, but reads the RSA signing public key into an RSArefPublicKeyLite.
	 */
	public static byte[] exportRSAPubKey(String keyIndex) throws CryptoException {
		PointerByReference phSession = new PointerByReference();
		int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, phSession);
		if (ret != 0) {
			throw new CryptoException("exception in hsm export sign public key,open session,ret=0x" + Integer.toHexString(ret));
		}
		RSArefPublicKeyLite.ByReference rsaRefPublicKey = new RSArefPublicKeyLite.ByReference();
		int ret2 = MyNativeLibrary.INSTANCE.SDF_ExportSignPublicKey_RSA(phSession.getValue(), Integer.parseInt(keyIndex), rsaRefPublicKey);
		if (ret2 != 0) {
			MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
			throw new CryptoException("exception in hsm export sign public key ,ret=0x" + Integer.toHexString(ret2));
		}
		MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
		return rsaRefPublicKey.genEncoded();
	}

	/**
	 * Same flow as exportPubKey, but for the encryption public key at keyIndex.
	 */
	public static byte[] exportEncPubKey(String keyIndex) throws CryptoException {
		PointerByReference phSession = new PointerByReference();
		int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, phSession);
		if (ret != 0) {
			throw new CryptoException("exception in hsm export encrypt public key,open session,ret=0x" + Integer.toHexString(ret));
		}
		ECCrefPublicKey.ByReference eccRefPublicKey = new ECCrefPublicKey.ByReference();
		int ret2 = MyNativeLibrary.INSTANCE.SDF_ExportEncPublicKey_ECC(phSession.getValue(), Integer.parseInt(keyIndex), eccRefPublicKey);
		if (ret2 != 0) {
			MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
			throw new CryptoException("exception in hsm export encrypt public key ,ret=0x" + Integer.toHexString(ret2));
		}
		MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
		return eccRefPublicKey.genEncoded();
	}

	/**
	 * RSA counterpart of exportEncPubKey.
	 */
	public static byte[] exportRSAEncPubKey(String keyIndex) throws CryptoException {
		PointerByReference phSession = new PointerByReference();
		int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, phSession);
		if (ret != 0) {
			throw new CryptoException("exception in hsm export sign public key,open session,ret=0x" + Integer.toHexString(ret));
		}
		RSArefPublicKeyLite.ByReference rsaRefPublicKey = new RSArefPublicKeyLite.ByReference();
		int ret2 = MyNativeLibrary.INSTANCE.SDF_ExportEncPublicKey_RSA(phSession.getValue(), Integer.parseInt(keyIndex), rsaRefPublicKey);

		if (ret2 != 0) {
			MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
			throw new CryptoException("exception in hsm export sign public key ,ret=0x" + Integer.toHexString(ret2));
		}
		MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
		return rsaRefPublicKey.genEncoded();
	}

	/**
	 * Generates a key pair on the device and returns the encoded public key and the encoded
	 * private key; algorthm is matched case-insensitively against SM2 and RSA, and nBits is passed
	 * through as the key size. Any other name closes the session and throws.
	 */
	public static byte[][] genEccKeyPair(String algorthm, int nBits) throws CryptoException {
		PointerByReference phSession = new PointerByReference();
		int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, phSession);

		// Two slots, public key at index 0 and private key at index 1, each replaced by the branch
		// that runs.
		byte[][] keyPair = new byte[2][0];
		if (ret != 0) {
			throw new CryptoException("exception in hsm generate keypair,open session,ret=0x" + Integer.toHexString(ret));
		}

		int ret2 = 0;
		if (algorthm.equalsIgnoreCase("SM2")) {
			ECCrefPublicKey.ByReference publicKey = new ECCrefPublicKey.ByReference();
			ECCrefPrivateKey.ByReference privateKey = new ECCrefPrivateKey.ByReference();
			ret2 = MyNativeLibrary.INSTANCE.SDF_GenerateKeyPair_ECC(phSession.getValue(), 131328, nBits, publicKey, privateKey);
			keyPair[0] = publicKey.genEncoded();
			keyPair[1] = privateKey.genEncoded();
		} else if (algorthm.equalsIgnoreCase("RSA")) {
			RSArefPublicKeyLite.ByReference publicKey = new RSArefPublicKeyLite.ByReference();
			RSArefPrivateKeyLite.ByReference privateKey = new RSArefPrivateKeyLite.ByReference();
			ret2 = MyNativeLibrary.INSTANCE.SDF_GenerateKeyPair_RSA(phSession.getValue(), nBits, publicKey, privateKey);
			keyPair[0] = publicKey.genEncoded();
			keyPair[1] = privateKey.genEncoded();
		} else {
			MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
			throw new CryptoException("exception in hsm generate keypair ,Algorthm not support (" + algorthm + ").");
		}

		// The device result from either branch is checked here, after the encodings are built; a
		// nonzero code closes the session and throws instead of returning them.
		if (ret2 != 0) {
			MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
			throw new CryptoException("exception in hsm generate keypair  ,ret=0x" + Integer.toHexString(ret2));
		}
		MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
		return keyPair;
	}

	/**
	 * Creates a fresh key-encryption key on the device and returns it only in wrapped form, under
	 * the internal public key at keyIndex. For SM2 the device generates a keyLen-byte session key
	 * (keyLen * 8 bits, so 16 bytes gives 128) and returns it as an ECC ciphertext. For any other
	 * algId, keyLen random bytes are PKCS#1-padded for a bits-sized modulus and run through the
	 * internal RSA public-key operation.
	 */
	public static byte[] wrapKek(String algId, int keyLen, String keyIndex, int bits, char[] accessCode) throws CryptoException {
		byte[] encKek = null;

		PointerByReference phSession = new PointerByReference();
		int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, phSession);

		if (ret != 0) {
			throw new CryptoException("exception in hsm sm2 internal enc,open session,ret=0x" + Integer.toHexString(ret));
		}

		if ("SM2".equalsIgnoreCase(algId)) {
			ECCCipher.ByReference eccCipher = new ECCCipher.ByReference();

			PointerByReference phKeyHandle = new PointerByReference();
			int ret2 = MyNativeLibrary.INSTANCE.SDF_GenerateKeyWithIPK_ECC(phSession.getValue(), Integer.parseInt(keyIndex),
																			keyLen * 8, eccCipher, phKeyHandle);
			if (ret2 != 0) {
				MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
				throw new CryptoException("exception in hsm wrap kek,  sm2 internal enc,ret=0x" + Integer.toHexString(ret2));
			}

			// Only the wrapped form is kept, so the device handle of the generated key is
			// destroyed right away and the session is closed before encoding.
			MyNativeLibrary.INSTANCE.SDF_DestoryKey(phSession.getValue(), phKeyHandle.getValue());
			MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());

			SM2Cipher sm2Cipher = new SM2Cipher();
			// The native ciphertext holds x and y from offset 32 of their fields; those 32 bytes
			// become SM2Cipher.x and y, M is copied as 32 bytes, and C is sized by clength.
			System.arraycopy(eccCipher.x, 32, sm2Cipher.x, 0, 32);
			System.arraycopy(eccCipher.y, 32, sm2Cipher.y, 0, 32);
			System.arraycopy(eccCipher.M, 0, sm2Cipher.M, 0, 32);
			sm2Cipher.cLen = eccCipher.clength;
			sm2Cipher.C = new byte[sm2Cipher.cLen];
			System.arraycopy(eccCipher.C, 0, sm2Cipher.C, 0, sm2Cipher.cLen);

			encKek = sm2Cipher.getEncode();

		} else {
			/**
			 * RSA Algorithm
			 */
			byte[] randomData = new byte[keyLen];
			// The random bytes come from the device, inside the session already opened.
			ret = MyNativeLibrary.INSTANCE.SDF_GenerateRandom(phSession.getValue(), keyLen, randomData);
			if (ret != 0) {
				MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
				throw new CryptoException("exception in hsm  wrap kek,gen random,ret=0x" + Integer.toHexString(ret));
			}

			// Padding is done in Java, so the device operation receives a block already sized for
			// the bits modulus.
			byte[] plainData = SoftCryptoAndStore.pkcs1Padding(randomData, bits, "ENC");
			// The result lands in this 1024-byte buffer; oLen then gives how many bytes are copied
			// out, starting from position 0.
			ByteBuffer out = ByteBuffer.allocate(1024);
			IntByReference oLen = new IntByReference(0);
			int ret2 = MyNativeLibrary.INSTANCE.SDF_InternalPublicKeyOperation_RSA(phSession.getValue(), Integer.parseInt(keyIndex), plainData, plainData.length,
																					out, oLen);
			if (ret2 != 0) {
				MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
				throw new CryptoException("exception in hsm sign,SDF_InternalPublicKeyOperation_RSA,ret=0x" + Integer.toHexString(ret2));
			}
			MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
			encKek = new byte[oLen.getValue()];
			out.get(encKek);
		}
		return encKek;
	}

	/**
	 * Encrypts kek under a key that only the device can recover from privateKey, a wrapped key in
	 * the format wrapKek returns. For SM2, privateKey is parsed as an SM2Cipher and imported with
	 * the internal private key at keyIndex; the resulting session key encrypts kek with the kekAlg
	 * cipher and SM_IV. For any other algId, the internal RSA private key decrypts privateKey,
	 * PKCS#1 unpadding yields an RC4 key, and RC4 is run over kek.
	 */
	public static byte[] wrapPrvKey(byte[] privateKey, String keyIndex, int bits, String algId, String kekAlg, byte[] accessCode,
									byte[] kek) throws CryptoException {
		byte[] encPrivKey = new byte[0];
		PointerByReference phSession = new PointerByReference();
		int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, phSession);
		if (ret != 0) {
			throw new CryptoException("exception in hsm wrap privatekey,open session,ret=0x" + Integer.toHexString(ret));
		}

		if ("SM2".equalsIgnoreCase(algId)) {
			/**
			 * SM2
			 */
			int symId = getSymAlgId(kekAlg);

			SM2Cipher sm2Cipher = SM2Cipher.parse(privateKey);

			ECCCipher eCpher = new ECCCipher();
			// Reverse of the copy in wrapKek: the 32-byte x and y go back to offset 32 of the
			// native fields, the same layout SDF_GenerateKeyWithIPK_ECC filled.
			System.arraycopy(sm2Cipher.x, 0, eCpher.x, 32, 32);
			System.arraycopy(sm2Cipher.y, 0, eCpher.y, 32, 32);
			System.arraycopy(sm2Cipher.M, 0, eCpher.M, 0, 32);
			eCpher.clength = sm2Cipher.cLen;
			System.arraycopy(sm2Cipher.C, 0, eCpher.C, 0, sm2Cipher.cLen);

			// The access right must be granted before the internal private key can import the
			// session key; from here on every exit releases it before closing the session.
			ret = MyNativeLibrary.INSTANCE.SDF_GetPrivateKeyAccessRight(phSession.getValue(), Integer.parseInt(keyIndex), accessCode, accessCode.length);
			if (ret != 0) {
				MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
				throw new CryptoException("exception in hsm wrap privatekey,GetPrivateKeyAccessRight,ret=0x" + Integer.toHexString(ret));
			}

			PointerByReference keyHandler = new PointerByReference();

			ret = MyNativeLibrary.INSTANCE.SDF_ImportKeyWithISK_ECC(phSession.getValue(), Integer.parseInt(keyIndex), eCpher, keyHandler);
			if (ret != 0) {
				MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSession.getValue(), Integer.parseInt(keyIndex));
				MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
				throw new CryptoException("exception in hsm wrap privatekey,import key,ret=0x" + Integer.toHexString(ret));
			}

			ByteBuffer dataOut = ByteBuffer.allocate(2048);
			IntByReference dataOutLen = new IntByReference(0);

			// kek is the plaintext here; dataOut holds up to 2048 bytes, and dataOutLen gives the
			// ciphertext length that is copied out.
			ret = MyNativeLibrary.INSTANCE.SDF_Encrypt(phSession.getValue(), keyHandler.getValue(), symId, SM_IV, kek, kek.length, dataOut, dataOutLen);
			if (ret != 0) {
				MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSession.getValue(), Integer.parseInt(keyIndex));
				MyNativeLibrary.INSTANCE.SDF_DestoryKey(phSession.getValue(), keyHandler.getValue());
				MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
				throw new CryptoException("exception in hsm wrap privatekey,sm2 dec,ret=0x" + Integer.toHexString(ret));
			}

			encPrivKey = new byte[dataOutLen.getValue()];
			dataOut.get(encPrivKey);
			// Cleanup on success follows the error paths: release the access right, destroy the
			// imported key handle, then close the session.
			MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSession.getValue(), Integer.parseInt(keyIndex));
			MyNativeLibrary.INSTANCE.SDF_DestoryKey(phSession.getValue(), keyHandler.getValue());
			MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
		} else {
			/**
			 * RSA
			 */

			ByteBuffer dataOut = ByteBuffer.allocate(1024);
			IntByReference dataOutLen = new IntByReference(0);

			ret = MyNativeLibrary.INSTANCE.SDF_GetPrivateKeyAccessRight(phSession.getValue(), Integer.parseInt(keyIndex), accessCode, accessCode.length);
			if (ret != 0) {
				MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
				throw new CryptoException("exception in hsm wrap privatekey,GetPrivateKeyAccessRight,ret=0x" + Integer.toHexString(ret));
			}

			// The raw private-key operation reverses wrapKek's RSA public-key operation, giving
			// the padded block that pkcs1UnPadding strips back to the random bytes.
			int ret2 = MyNativeLibrary.INSTANCE.SDF_InternalPrivateKeyOperation_RSA(phSession.getValue(), Integer.parseInt(keyIndex), privateKey,
																					privateKey.length, dataOut, dataOutLen);

			if (ret2 != 0) {
				MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSession.getValue(), Integer.parseInt(keyIndex));
				MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
				throw new CryptoException("exception in hsm sign,SDF_InternalPublicKeyOperation_RSA,ret=0x"
											+ Integer.toHexString(ret2));
			}

			// The device is released before unpadding and RC4, which run in Java.
			MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSession.getValue(), Integer.parseInt(keyIndex));
			MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());

			byte[] decKek = new byte[dataOutLen.getValue()];
			dataOut.get(decKek);

			decKek = SoftCryptoAndStore.pkcs1UnPadding(decKek);

			// The recovered random bytes key RC4, and the value returned is the same kek array
			// that encrypt was given, not a new array.
			RC4 rc4 = new RC4(decKek);
			rc4.encrypt(kek);
			encPrivKey = kek;
		}
		return encPrivKey;
	}

	/**
	 * 
	 * @param encryptedPrivKey
	 *            被kek加密的密钥
	 * @param symAlgId
	 *            保护kek加密对称算法名称
	 * @param keyIndex
	 *            密钥在加密机中的位置
	 * @param algId
	 *            密钥对的算法
	 * @return 加密机解密后内部加密的密钥
	 * @throws CryptoException
	 */
	public static byte[] unWrapPrvKey(byte[] encryptedPrivKey, String symAlgId, String keyIndex, String algId,
										byte[] accessCode, byte[] kek) throws CryptoException {
		byte[] decPrivKey = new byte[0];
		PointerByReference phSession = new PointerByReference();
		int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, phSession);
		if (ret != 0) {
			throw new CryptoException("exception in hsm unwrap privatekey,open session,ret=0x" + Integer.toHexString(ret));
		}

		if ("SM2".equalsIgnoreCase(algId)) {
			/**
			 * sm2
			 */
			int symId = getSymAlgId(symAlgId);

			// Same parsing and native layout copy as in wrapPrvKey, so the session key imported
			// here is the one kek was encrypted with there.
			SM2Cipher sm2Cipher = SM2Cipher.parse(encryptedPrivKey);

			ECCCipher eCpher = new ECCCipher();
			System.arraycopy(sm2Cipher.x, 0, eCpher.x, 32, 32);
			System.arraycopy(sm2Cipher.y, 0, eCpher.y, 32, 32);
			System.arraycopy(sm2Cipher.M, 0, eCpher.M, 0, 32);
			eCpher.clength = sm2Cipher.cLen;
			System.arraycopy(sm2Cipher.C, 0, eCpher.C, 0, sm2Cipher.cLen);

			ByteBuffer dataOut = ByteBuffer.allocate(100);
			IntByReference dataOutLen = new IntByReference(0);
			PointerByReference keyHandler = new PointerByReference();

			ret = MyNativeLibrary.INSTANCE.SDF_GetPrivateKeyAccessRight(phSession.getValue(), Integer.parseInt(keyIndex), accessCode, accessCode.length);
			if (ret != 0) {
				MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
				throw new CryptoException("exception in hsm wrap privatekey,GetPrivateKeyAccessRight,ret=0x"
											+ Integer.toHexString(ret));
			}

			ret = MyNativeLibrary.INSTANCE.SDF_ImportKeyWithISK_ECC(phSession.getValue(), Integer.parseInt(keyIndex), eCpher, keyHandler);
			if (ret != 0) {
				MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSession.getValue(), Integer.parseInt(keyIndex));
				MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
				throw new CryptoException("exception in hsm wrap privatekey,import key,ret=0x" + Integer.toHexString(ret));
			}

			dataOut = ByteBuffer.allocate(2048);
			dataOutLen = new IntByReference(0);

			// Mirror of wrapPrvKey's SDF_Encrypt, with the same imported key, symmetric algorithm
			// and SM_IV, so data produced there decrypts here; kek carries the ciphertext and the
			// plaintext is returned.
			ret = MyNativeLibrary.INSTANCE.SDF_Decrypt(phSession.getValue(), keyHandler.getValue(), symId, SM_IV, kek, kek.length, dataOut, dataOutLen);
			if (ret != 0) {
				MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSession.getValue(), Integer.parseInt(keyIndex));
				MyNativeLibrary.INSTANCE.SDF_DestoryKey(phSession.getValue(), keyHandler.getValue());
				MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
				throw new CryptoException("exception in hsm wrap privatekey,sm2 dec,ret=0x" + Integer.toHexString(ret));
			}

			decPrivKey = new byte[dataOutLen.getValue()];
			dataOut.get(decPrivKey);
			MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSession.getValue(), Integer.parseInt(keyIndex));
			MyNativeLibrary.INSTANCE.SDF_DestoryKey(phSession.getValue(), keyHandler.getValue());
			MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
		} else {
			/**
			 * RSA
			 */
			ByteBuffer dataOut = ByteBuffer.allocate(1024);
			IntByReference dataOutLen = new IntByReference(0);

			ret = MyNativeLibrary.INSTANCE.SDF_GetPrivateKeyAccessRight(phSession.getValue(), Integer.parseInt(keyIndex), accessCode, accessCode.length);
			if (ret != 0) {
				MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
				throw new CryptoException("exception in hsm wrap privatekey,GetPrivateKeyAccessRight,ret=0x"
											+ Integer.toHexString(ret));
			}

			// encryptedPrivKey is the RSA-wrapped random key; after the private-key operation and
			// unpadding it keys the same RC4 step as in wrapPrvKey, applied to kek.
			int ret2 = MyNativeLibrary.INSTANCE.SDF_InternalPrivateKeyOperation_RSA(phSession.getValue(), Integer.parseInt(keyIndex), encryptedPrivKey,
																					encryptedPrivKey.length, dataOut, dataOutLen);

			if (ret2 != 0) {
				MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSession.getValue(), Integer.parseInt(keyIndex));
				MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
				throw new CryptoException("exception in hsm sign,SDF_InternalPublicKeyOperation_RSA,ret=0x"
											+ Integer.toHexString(ret2));
			}

			MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSession.getValue(), Integer.parseInt(keyIndex));
			MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());

			byte[] decKek = new byte[dataOutLen.getValue()];
			dataOut.get(decKek);

			decKek = SoftCryptoAndStore.pkcs1UnPadding(decKek);

			RC4 rc4 = new RC4(decKek);
			rc4.encrypt(kek);
			decPrivKey = kek;
		}
		return decPrivKey;
	}

	/**
	 * Maps a symmetric algorithm name, case-insensitively, to the code the device API expects: SM4
	 * gives 1025 and SM1 gives 257; any other name, including null, throws.
	 */
	private static int getSymAlgId(String symAlg) throws CryptoException {
		int symId = 0;

		if ("SM4".equalsIgnoreCase(symAlg)) {
			symId = 1025;

		} else if ("SM1".equalsIgnoreCase(symAlg)) {
			symId = 257;
		} else {
			throw new CryptoException("kek alg [" + symAlg + "] NOT support");
		}
		return symId;
	}

	/**
	 * Signs data with the internal key at keyIndex after acquiring its access right with
	 * accessCode. SM2 returns ECCSignature.genEncoded; RSA runs the raw private-key operation on
	 * data as given, so any hashing and padding must already be done by the caller. The finally
	 * block releases the right and closes the session on every outcome, including the
	 * unsupported-algorithm throw.
	 */
	public static byte[] sign(String algId, String keyIndex, byte[] accessCode, byte[] data) throws CryptoException {
		byte[] sigBytes = new byte[0];

		PointerByReference phSession = new PointerByReference();
		int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, phSession);
		if (ret != 0) {
			throw new CryptoException("exception in hsm signature,open session,ret=0x" + Integer.toHexString(ret));
		}

		ret = MyNativeLibrary.INSTANCE.SDF_GetPrivateKeyAccessRight(phSession.getValue(), Integer.parseInt(keyIndex), accessCode, accessCode.length);
		if (ret != 0) {
			MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
			throw new CryptoException("exception in hsm sign,GetPrivateKeyAccessRight,ret=0x" + Integer.toHexString(ret));
		}

		try {
			if (algId.equalsIgnoreCase("SM2")) {
				ECCSignature.ByReference sig = new ECCSignature.ByReference();

				int ret2 = MyNativeLibrary.INSTANCE.SDF_InternalSign_ECC(phSession.getValue(), Integer.parseInt(keyIndex), data, data.length,
																			sig);

				if (ret2 != 0)
					throw new CryptoException("exception in hsm  sm2 signature,ret=0x" + Integer.toHexString(ret2));
				sigBytes = sig.genEncoded();
			} else if (algId.equalsIgnoreCase("RSA")) {

				ByteBuffer out = ByteBuffer.allocate(1024);
				// oLen starts at the buffer capacity, 1024, and holds the signature length
				// afterwards.
				IntByReference oLen = new IntByReference(1024);
				int ret2 = MyNativeLibrary.INSTANCE.SDF_InternalPrivateKeyOperation_RSA(phSession.getValue(), Integer.parseInt(keyIndex), data,
																						data.length, out, oLen);

				if (ret2 != 0)
					throw new CryptoException("exception in hsm  rsa signature,ret=0x" + Integer.toHexString(ret2));

				sigBytes = new byte[oLen.getValue()];
				out.get(sigBytes);
			} else {
				throw new CryptoException("exception in hsm rsa signature,alg not support (" + algId + ").");
			}

		} finally {
			MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSession.getValue(), Integer.parseInt(keyIndex));
			MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
		}
		return sigBytes;
	}

	/**
	 * Encrypts data on the device with a caller-supplied RSA public key: the key is copied into an
	 * RSArefPublicKeyLite, data is PKCS#1-padded in Java for that size, and the external
	 * public-key operation is run. pubKey must be a JCERSAPublicKey; any other type fails the
	 * cast.
	 */
	private static byte[] RSAEncWithPubKey(byte[] data, PublicKey pubKey) throws CryptoException {
		PointerByReference phSession = new PointerByReference();
		int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, phSession);
		if (ret != 0) {
			throw new CryptoException("exception in hsm ext-public key enc,open session,ret=0x" + Integer.toHexString(ret));
		}
		JCERSAPublicKey jcersaPub = (JCERSAPublicKey) pubKey;
		RSArefPublicKeyLite rsaRefPublicKey = new RSArefPublicKeyLite();
		// Rounds the modulus length up to whole bytes: 2047 bits gives (2047 + 7) / 8 * 8 = 2048,
		// and 2048 stays 2048.
		rsaRefPublicKey.bits = ((jcersaPub.getModulus().bitLength() + 7) / 8) * 8;
		byte[] e = jcersaPub.getPublicExponent().toByteArray();

		// Copies the exponent right-aligned, from the last byte backwards, and stops at the
		// shorter array; earlier bytes of the native field keep their initial value, and extra
		// leading input bytes are skipped.
		for (int i = 1; i <= e.length && i <= rsaRefPublicKey.e.length; i++) {
			rsaRefPublicKey.e[rsaRefPublicKey.e.length - i] = e[e.length - i];
		}

		byte[] n = jcersaPub.getModulus().toByteArray();
		// The modulus is copied the same way; a 2048-bit modulus gives 257 bytes from toByteArray,
		// the first a zero sign byte, which is dropped when the field is 256 bytes long.
		for (int i = 1; i <= n.length && i <= rsaRefPublicKey.m.length; i++) {
			rsaRefPublicKey.m[rsaRefPublicKey.m.length - i] = n[n.length - i];
		}

		ByteBuffer out = ByteBuffer.allocate(512);
		IntByReference oLen = new IntByReference();

		byte[] wrapedData = SoftCryptoAndStore.pkcs1Padding(data, rsaRefPublicKey.bits, "ENC");

		int ret2 = MyNativeLibrary.INSTANCE.SDF_ExternalPublicKeyOperation_RSA(phSession.getValue(), rsaRefPublicKey, wrapedData, wrapedData.length, out,
																				oLen);
		if (ret2 != 0) {
			MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
			throw new CryptoException("exception in hsm SDF_ExternalPublicKeyOperation_RSA, ret=0x" + Integer.toHexString(ret2));
		}
		MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
		byte[] encData = new byte[oLen.getValue()];
		out.get(encData);
		return encData;
	}

	/**
	 * Wraps prvKey for the holder of pubKey and returns the encrypted private key together with
	 * the wrapped key-encryption key. For EC and SM2 keys the device generates a 16-byte session
	 * key wrapped under pubKey, encrypts prvKey with it under priKeyEncAlg and SM_IV, and the
	 * wrapped key is encoded as an SM2Cipher. For RSA a 16-byte key is drawn in Java, encrypts
	 * prvKey through SoftCryptoAndStore.symEnc, and is itself encrypted by RSAEncWithPubKey.
	 */
	public static WrapedEncKeyByUser wrapPrivKeyByExteralPubKey(byte[] prvKey, PublicKey pubKey, String priKeyEncAlg)
			throws CryptoException {
		byte[] encPrivKey = null;
		byte[] userKek = null;

		String algId = pubKey.getAlgorithm();

		// pubKey.getAlgorithm() is compared with the EC public key OID string and with the names
		// EC and SM2.
		if (algId.equals("1.2.840.10045.2.1")
				|| algId.equalsIgnoreCase("EC") || algId.equalsIgnoreCase("EC")
				|| algId.equalsIgnoreCase("SM2")) {
			int symId = getSymAlgId(priKeyEncAlg);

			// Despite its name, this array holds public key bytes: one leading byte, then a
			// 32-byte x at index 1 and a 32-byte y at index 33, so it must be at least 65 bytes
			// long.
			byte[] prvKeyEncoded = SoftCryptoAndStore.sm2PublicKeyToByte(pubKey);

			ECCrefPublicKey eccRefPublicKey = new ECCrefPublicKey.ByReference();
			eccRefPublicKey.bits = 256;
			System.arraycopy(prvKeyEncoded, 1, eccRefPublicKey.x, 32, 32);
			System.arraycopy(prvKeyEncoded, 33, eccRefPublicKey.y, 32, 32);

			PointerByReference phSession = new PointerByReference();
			int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, phSession);
			if (ret != 0) {
				throw new CryptoException("exception in hsm sm2 wrapPrivKeyByExteralPubKey,open session,ret=0x"
											+ Integer.toHexString(ret));
			}

			ECCCipher.ByReference eccCipher = new ECCCipher.ByReference();

			PointerByReference phKeyHandle = new PointerByReference();

			// The session key is 16 * 8 = 128 bits; the device returns it in eccCipher, encrypted
			// under eccRefPublicKey, and keeps a handle to it for the encryption below.
			int ret2 = MyNativeLibrary.INSTANCE.SDF_GenerateKeyWithEPK_ECC(phSession.getValue(), 16 * 8,
																			133120, eccRefPublicKey, eccCipher, phKeyHandle);
			if (ret2 != 0) {
				MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
				throw new CryptoException("exception in hsm wrap kek,  sm2 external enc,ret=0x" + Integer.toHexString(ret2));
			}

			IntByReference encPrvKeyLen = new IntByReference(0);
			ByteBuffer encPrvKeyBuff = ByteBuffer.allocate(10 * 1024);

			ret2 = MyNativeLibrary.INSTANCE.SDF_Encrypt(phSession.getValue(), phKeyHandle.getValue(), symId, SM_IV, prvKey, prvKey.length, encPrvKeyBuff,
														encPrvKeyLen);

			if (ret2 != 0) {
				MyNativeLibrary.INSTANCE.SDF_DestoryKey(phSession.getValue(), phKeyHandle.getValue());
				MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
				throw new CryptoException("exception in hsm sm1enc,ret=0x" + Integer.toHexString(ret2));
			}

			encPrivKey = new byte[encPrvKeyLen.getValue()];
			encPrvKeyBuff.get(encPrivKey);

			// The handle is destroyed once prvKey is encrypted; only the wrapped copy in eccCipher
			// leaves this method.
			MyNativeLibrary.INSTANCE.SDF_DestoryKey(phSession.getValue(), phKeyHandle.getValue());
			MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());

			// Same native-to-SM2Cipher copy as in wrapKek.
			SM2Cipher sm2Cipher = new SM2Cipher();
			System.arraycopy(eccCipher.x, 32, sm2Cipher.x, 0, 32);
			System.arraycopy(eccCipher.y, 32, sm2Cipher.y, 0, 32);
			System.arraycopy(eccCipher.M, 0, sm2Cipher.M, 0, 32);
			sm2Cipher.cLen = eccCipher.clength;
			sm2Cipher.C = new byte[sm2Cipher.cLen];
			System.arraycopy(eccCipher.C, 0, sm2Cipher.C, 0, sm2Cipher.cLen);

			userKek = sm2Cipher.getEncode();

		} else if (algId.equals(PKCSObjectIdentifiers.rsaEncryption) || algId.equalsIgnoreCase("RSA")) {
			// In this branch the key-encryption key comes from Java's SecureRandom, not from the
			// device, and symEnc is given null as its third argument.
			SecureRandom random = new SecureRandom();
			byte[] sysPaswKey = new byte[16];
			random.nextBytes(sysPaswKey);

			try {
				encPrivKey = SoftCryptoAndStore.symEnc(priKeyEncAlg, sysPaswKey, null, prvKey);
			} catch (Exception e) {
				throw new CryptoException(e);
			}
			// Only this step uses the device, through the session that RSAEncWithPubKey opens
			// itself.
			userKek = RSAEncWithPubKey(sysPaswKey, pubKey);
		} else {
			throw new CryptoException(algId + " Not support");
		}

		WrapedEncKeyByUser keyObj = new WrapedEncKeyByUser();
		keyObj.setEncPrivKey(encPrivKey);
		keyObj.setEncUserKek(userKek);
		return keyObj;
	}

	/**
	 * 用户密钥使用加密机
	 * 
	 * @param tbsData
	 *            TBS数据
	 * @param signature
	 *            签名值
	 * @param pubKey
	 *            验签公钥
	 * @return true验签成功，false验签失败
	 */
	public static boolean verify(byte[] tbsData, byte[] signature, byte[] pubKey) throws CryptoException {

		PointerByReference phSession = new PointerByReference();
		int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, phSession);
		if (ret != 0) {
			throw new CryptoException("exception in hsm sm2 verify,open session,ret=0x" + Integer.toHexString(ret));
		}

		// pubKey is read as one leading byte followed by a 32-byte x and a 32-byte y, each placed
		// at offset 32 of its native field; bits is fixed at 256.
		ECCrefPublicKey eccRefPublicKey = new ECCrefPublicKey();
		eccRefPublicKey.bits = 256;

		System.arraycopy(pubKey, 1, eccRefPublicKey.x, 32, 32);
		System.arraycopy(pubKey, 33, eccRefPublicKey.y, 32, 32);

		byte[] r_bytes = new byte[32];
		byte[] s_bytes = new byte[32];

		// signature is read as a DER SEQUENCE of two INTEGERs with one-byte lengths: the r length
		// at index 3, r from index 4, the s length at index r_len + 5, and s from r_len + 6. With
		// r_len 33, which has a leading zero byte, s_len sits at index 38.
		byte r_len = signature[3];
		byte s_len = signature[r_len + 5];

		// An r longer than 32 bytes keeps its last 32, so r_len 33 copies from 4 + 33 - 32 = 5; a
		// shorter r is right-aligned, so r_len 31 starts at r_bytes[1].
		if (r_len > 32) {
			System.arraycopy(signature, 4 + r_len - 32, r_bytes, 0, 32);
		} else {
			System.arraycopy(signature, 4, r_bytes, 32 - r_len, r_len);
		}

		// s is handled the same way; its value starts at 4 + r_len + 2.
		if (s_len > 32) {
			System.arraycopy(signature, 4 + r_len + 2 + s_len - 32, s_bytes, 0, 32);
		} else {
			System.arraycopy(signature, 4 + r_len + 2, s_bytes, 32 - s_len, s_len);
		}

		ECCSignature eccSignature = new ECCSignature();
		// r and s go to offset 32 of the native fields, like the key coordinates.
		System.arraycopy(r_bytes, 0, eccSignature.r, 32, 32);
		System.arraycopy(s_bytes, 0, eccSignature.s, 32, 32);

		// The session is closed before the result is read, and any nonzero code, not only a failed
		// match, yields false instead of an exception.
		ret = MyNativeLibrary.INSTANCE.SDF_ExternalVerify_ECC(phSession.getValue(), 131584, eccRefPublicKey,

																tbsData, tbsData.length, eccSignature);
		MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());

		if (ret == 0)
			return true;
		else
			return false;
	}

}
