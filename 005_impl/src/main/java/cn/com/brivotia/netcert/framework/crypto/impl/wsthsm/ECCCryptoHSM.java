/*
 * Drives a hardware security module through a native SDF library bound with JNA. It exports public
 * keys, generates key pairs, wraps and unwraps key material under keys held inside the device,
 * builds digital envelopes for an external public key, and signs and verifies. All device calls
 * share the static handle hDev, so init must succeed before any other method and release ends its
 * use. Each operation opens its own session on that handle, calls the device, copies native
 * results out of JNA structures or ByteBuffers into Java byte arrays, and closes the session. A
 * nonzero device return code becomes a CryptoException carrying that code in hex. For RSA, the
 * private-key access right is taken on the key index plus 500, while the operation itself uses the
 * plain index.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.wsthsm;

import cn.com.brivotia.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.brivotia.netcert.framework.crypto.CryptoException;
import cn.com.brivotia.netcert.framework.crypto.SM2Cipher;
import cn.com.brivotia.netcert.framework.crypto.WrapedEncKeyByUser;
import cn.com.brivotia.netcert.framework.crypto.impl.RC4;
import cn.com.brivotia.netcert.framework.crypto.impl.SoftCryptoAndStore;
import cn.com.brivotia.netcert.framework.crypto.impl.wsthsm.wst.ECCCipher;
import cn.com.brivotia.netcert.framework.crypto.impl.wsthsm.wst.ECCSignature;
import cn.com.brivotia.netcert.framework.crypto.impl.wsthsm.wst.ECCrefPrivateKey;
import cn.com.brivotia.netcert.framework.crypto.impl.wsthsm.wst.ECCrefPublicKey;
import cn.com.brivotia.netcert.framework.crypto.impl.wsthsm.wst.MyNativeLibrary;
import cn.com.brivotia.netcert.framework.crypto.impl.wsthsm.wst.RSArefPrivateKeyLite;
import cn.com.brivotia.netcert.framework.crypto.impl.wsthsm.wst.RSArefPublicKeyLite;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ECCCryptoHSM {
	/**
	 * 向量
	 */
	private static byte[] SM_IV = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * 设备句柄
	 */
	public static Pointer hDev;

	/**
	 * 初始化密码卡 获取密码卡设备句柄
	 *
	 * @throws CryptoException
	 */
	public static void init() throws CryptoException {
		// This guard makes init idempotent: a second call keeps the existing handle and does not
		// open the device again.
		if (hDev == null) {
			PointerByReference tmp = new PointerByReference();
			// The device writes the new handle into the PointerByReference out-parameter.
			int ret = MyNativeLibrary.INSTANCE.SDF_OpenDevice(tmp);
			if (ret != 0) {
				throw new CryptoException("exception in hsm init,ret=0x" + Integer.toHexString(ret));
			}
			// The handle is stored only after a zero return, so a failed open leaves hDev null and
			// a later init tries again.
			hDev = tmp.getValue();
		}
	}

	/**
	 * 关闭密码卡设备 释放设备句柄
	 *
	 * @throws CryptoException
	 */
	public static void release() throws CryptoException {
		// hDev is cleared before the return code is checked, so even a failed close counts as
		// closed and the next init reopens the device.
		int ret = MyNativeLibrary.INSTANCE.SDF_CloseDevice(hDev);
		hDev = null;
		if (ret != 0) {
			throw new CryptoException("exception in hsm realse,ret=0x" + Integer.toHexString(ret));
		}
	}


	/**
	 * Opens a session and reads the ECC signing public key stored at the numeric index, then
	 * returns the encoding built by genEncoded. keyIndex must be a decimal integer string, because
	 * Integer.parseInt throws NumberFormatException for anything else.
	 */
	public static byte[] exportPubKey(String keyIndex) throws CryptoException {
		PointerByReference tmp = new PointerByReference();
		int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, tmp);
		if (ret != 0) {
			throw new CryptoException(
					"exception in hsm export sign public key,open session,ret=0x" + Integer.toHexString(ret));
		}

		ECCrefPublicKey.ByReference publicKey = new ECCrefPublicKey.ByReference();
		ret = MyNativeLibrary.INSTANCE.SDF_ExportSignPublicKey_ECC(tmp.getValue(), Integer.parseInt(keyIndex),
				publicKey);
		if (ret != 0) {
			// The session is closed before throwing, so a failed export does not leave a session
			// open.
			MyNativeLibrary.INSTANCE.SDF_CloseSession(tmp.getValue());
			throw new CryptoException("exception in hsm export sign public key ,ret=0x" + Integer.toHexString(ret));
		}
		MyNativeLibrary.INSTANCE.SDF_CloseSession(tmp.getValue());
		return publicKey.genEncoded();
	}

	/**
	 * Follows the same session, export, close pattern as exportPubKey, but reads the RSA signing
	 * public key into an RSArefPublicKeyLite.
	 */
	public static byte[] exportRSAPubKey(String keyIndex) throws CryptoException {
		PointerByReference tmp = new PointerByReference();
		int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, tmp);
		if (ret != 0) {
			throw new CryptoException(
					"exception in hsm export sign public key,open session,ret=0x" + Integer.toHexString(ret));
		}

		RSArefPublicKeyLite.ByReference publicKey = new RSArefPublicKeyLite.ByReference();
		ret = MyNativeLibrary.INSTANCE.SDF_ExportSignPublicKey_RSA(tmp.getValue(), Integer.parseInt(keyIndex),
				publicKey);
		if (ret != 0) {
			MyNativeLibrary.INSTANCE.SDF_CloseSession(tmp.getValue());
			throw new CryptoException("exception in hsm export sign public key ,ret=0x" + Integer.toHexString(ret));
		}
		MyNativeLibrary.INSTANCE.SDF_CloseSession(tmp.getValue());
		return publicKey.genEncoded();
	}

	/**
	 * Follows the same pattern as exportPubKey, but reads the ECC encryption public key at the
	 * index instead of the signing one.
	 */
	public static byte[] exportEncPubKey(String keyIndex) throws CryptoException {
		PointerByReference tmp = new PointerByReference();
		int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, tmp);
		if (ret != 0) {
			throw new CryptoException(
					"exception in hsm export encrypt public key,open session,ret=0x" + Integer.toHexString(ret));
		}

		ECCrefPublicKey.ByReference publicKey = new ECCrefPublicKey.ByReference();
		ret = MyNativeLibrary.INSTANCE.SDF_ExportEncPublicKey_ECC(tmp.getValue(), Integer.parseInt(keyIndex),
				publicKey);
		if (ret != 0) {
			MyNativeLibrary.INSTANCE.SDF_CloseSession(tmp.getValue());
			throw new CryptoException("exception in hsm export encrypt public key ,ret=0x" + Integer.toHexString(ret));
		}
		MyNativeLibrary.INSTANCE.SDF_CloseSession(tmp.getValue());
		return publicKey.genEncoded();
	}

	/**
	 * Follows the same pattern again, this time for the RSA encryption public key at the index.
	 */
	public static byte[] exportRSAEncPubKey(String keyIndex) throws CryptoException {
		PointerByReference tmp = new PointerByReference();
		int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, tmp);
		if (ret != 0) {
			throw new CryptoException(
					"exception in hsm export sign public key,open session,ret=0x" + Integer.toHexString(ret));
		}

		RSArefPublicKeyLite.ByReference publicKey = new RSArefPublicKeyLite.ByReference();
		ret = MyNativeLibrary.INSTANCE.SDF_ExportEncPublicKey_RSA(tmp.getValue(), Integer.parseInt(keyIndex),
				publicKey);
		if (ret != 0) {
			MyNativeLibrary.INSTANCE.SDF_CloseSession(tmp.getValue());
			throw new CryptoException("exception in hsm export sign public key ,ret=0x" + Integer.toHexString(ret));
		}
		MyNativeLibrary.INSTANCE.SDF_CloseSession(tmp.getValue());
		return publicKey.genEncoded();
	}

	/**
	 * Returns a two-element array: index 0 holds the public-key encoding and index 1 the
	 * private-key encoding. alg is matched case-insensitively against SM2 and RSA, and keyLength
	 * is passed to the device unchanged.
	 */
	public static byte[][] genKeyPair(String alg, int keyLength) throws CryptoException {
		PointerByReference tmp = new PointerByReference();
		int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, tmp);
		byte[][] result = new byte[2][];
		if (ret != 0) {
			throw new CryptoException("exception in hsm generate keypair,open session,ret=0x" + Integer.toHexString(ret));
		}

		if (alg.equalsIgnoreCase("SM2")) {
			ECCrefPublicKey.ByReference publicKey = new ECCrefPublicKey.ByReference();
			ECCrefPrivateKey.ByReference privateKey = new ECCrefPrivateKey.ByReference();
			// The second argument is a fixed algorithm identifier that is handed to the device as
			// is.
			ret = MyNativeLibrary.INSTANCE.SDF_GenerateKeyPair_ECC(tmp.getValue(), 6, keyLength, publicKey, privateKey);
			result[0] = publicKey.genEncoded();
			result[1] = privateKey.genEncoded();
		} else if (alg.equalsIgnoreCase("RSA")) {
			RSArefPublicKeyLite.ByReference publicKey = new RSArefPublicKeyLite.ByReference();
			RSArefPrivateKeyLite.ByReference privateKey = new RSArefPrivateKeyLite.ByReference();
			ret = MyNativeLibrary.INSTANCE.SDF_GenerateKeyPair_RSA(tmp.getValue(), keyLength, publicKey, privateKey);
			result[0] = publicKey.genEncoded();
			result[1] = privateKey.genEncoded();
		} else {
			// An unsupported algorithm closes the session before throwing.
			MyNativeLibrary.INSTANCE.SDF_CloseSession(tmp.getValue());
			throw new CryptoException("exception in hsm generate keypair ,Algorthm not support (" + alg + ").");
		}
		// This one check covers the return code of whichever generation branch ran.
		if (ret != 0) {
			MyNativeLibrary.INSTANCE.SDF_CloseSession(tmp.getValue());
			throw new CryptoException("exception in hsm generate keypair  ,ret=0x" + Integer.toHexString(ret));
		}
		MyNativeLibrary.INSTANCE.SDF_CloseSession(tmp.getValue());
		return result;
	}

	/**
	 * Creates kekLength bytes of fresh key material and returns it only in encrypted form, under
	 * the internal public key at keyIndex. The SM2 path has the device generate the key and
	 * returns an SM2Cipher encoding. Every other alg value takes the RSA path, where device random
	 * bytes are padded and then encrypted with the internal RSA public key.
	 */
	public static byte[] wrapKek(String alg, int kekLength, String keyIndex, int paddingAlg, char[] password)
			throws CryptoException {
		PointerByReference tmp = new PointerByReference();
		int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, tmp);
		if (ret != 0) {
			throw new CryptoException(
					"exception in hsm sm2 internal enc,open session,ret=0x" + Integer.toHexString(ret));
		}
		if ("SM2".equalsIgnoreCase(alg)) {
			// 用内部公钥加密生成的会话密钥 并封装为SM2Cipher
			ECCCipher.ByReference pEncryptedData = new ECCCipher.ByReference();
			PointerByReference hKey = new PointerByReference();
			// kekLength is given in bytes and the device expects bits, so for example 16 becomes
			// 128.
			ret = MyNativeLibrary.INSTANCE.SDF_GenerateKeyWithIPK_ECC(tmp.getValue(), Integer.parseInt(keyIndex),
					kekLength * 8, pEncryptedData, hKey);
			if (ret != 0) {
				MyNativeLibrary.INSTANCE.SDF_CloseSession(tmp.getValue());
				throw new CryptoException(
						"exception in hsm wrap kek,  sm2 internal enc,ret=0x" + Integer.toHexString(ret));
			}
			// Only the encrypted form is returned, so the device key handle is destroyed right
			// away.
			MyNativeLibrary.INSTANCE.SDF_DestoryKey(tmp.getValue(), hKey.getValue());
			MyNativeLibrary.INSTANCE.SDF_CloseSession(tmp.getValue());
			SM2Cipher encData = new SM2Cipher();
			// x, y and M are copied at 32 bytes each, and C is copied at the clength the device
			// reported. getEncode then turns these fields into the returned bytes.
			System.arraycopy(pEncryptedData.x, 0, encData.x, 0, 32);
			System.arraycopy(pEncryptedData.y, 0, encData.y, 0, 32);
			System.arraycopy(pEncryptedData.M, 0, encData.M, 0, 32);
			encData.cLen = pEncryptedData.clength;
			encData.C = new byte[encData.cLen];
			System.arraycopy(pEncryptedData.C, 0, encData.C, 0, encData.cLen);

			return encData.getEncode();
		} else {
			byte[] randomKey = new byte[kekLength];
			ret = MyNativeLibrary.INSTANCE.SDF_GenerateRandom(tmp.getValue(), kekLength, randomKey);
			if (ret != 0) {
				MyNativeLibrary.INSTANCE.SDF_CloseSession(tmp.getValue());
				throw new CryptoException("exception in hsm  wrap kek,gen random,ret=0x" + Integer.toHexString(ret));
			}

			// paddingAlg picks the padding that SoftCryptoAndStore.pkcs1Padding applies to the
			// random key before the RSA public-key operation.
			byte[] input = SoftCryptoAndStore.pkcs1Padding(randomKey, paddingAlg, "ENC");
			// This 1024-byte buffer bounds the RSA output. outlen reports how many of those bytes
			// the device actually wrote.
			ByteBuffer output = ByteBuffer.allocate(1024);
			IntByReference outlen = new IntByReference(0);

			ret = MyNativeLibrary.INSTANCE.SDF_InternalPublicKeyOperation_RSA(tmp.getValue(),
					Integer.parseInt(keyIndex), input, input.length, output, outlen);
			if (ret != 0) {
				MyNativeLibrary.INSTANCE.SDF_CloseSession(tmp.getValue());
				throw new CryptoException(
						"exception in hsm sign,SDF_InternalPublicKeyOperation_RSA,ret=0x" + Integer.toHexString(ret));
			}
			MyNativeLibrary.INSTANCE.SDF_CloseSession(tmp.getValue());
			byte[] result = new byte[outlen.getValue()];
			// The buffer's position is still 0, so get copies the first outlen bytes.
			output.get(result);
			return result;

		}

	}

	/**
	 * @param data         加密的私钥或对称密钥
	 * @param keyIndex     使用哪个加密私钥时需要的索引
	 * @param keyLength    密钥长度
	 * @param signAlg      签名算法
	 * @param encyKekAlg   根密钥加密算法  SM1等对称算法
	 * @param password     加解密私钥时需要的密钥
	 * @param kek          待加密的数据
	 * @return
	 * @throws CryptoException
	 */
	public static byte[] wrapPrvKey(byte[] data, String keyIndex, int keyLength, String signAlg, String encyKekAlg,
			char[] password, byte[] kek) throws CryptoException {
		// In the SM2 branch, data is an SM2Cipher encoding of a session key. The key is imported
		// with the internal private key at keyIndex, and the symmetric algorithm named by
		// encyKekAlg then encrypts kek under it. In the RSA branch, data is decrypted with the
		// internal RSA private key and unpadded to an RC4 key, which is applied to kek.
		PointerByReference tmp = new PointerByReference();
		int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, tmp);
		byte[] result = new byte[0];
		if (ret != 0) {
			throw new CryptoException("exception in hsm wrap privatekey,open session,ret=0x" + Integer.toHexString(ret));
		}
		if ("SM2".equalsIgnoreCase(signAlg)) {
			// 获取对称算法对应的数值
			int kekAlgId = getSymAlgId(encyKekAlg);
			SM2Cipher userkek = SM2Cipher.parse(data);
			ECCCipher encKey = new ECCCipher();
			System.arraycopy(userkek.x, 0, encKey.x, 0, 32);
			System.arraycopy(userkek.y, 0, encKey.y, 0, 32);
			System.arraycopy(userkek.M, 0, encKey.M, 0, 32);
			encKey.clength = userkek.cLen;
			// encKey.C is a fixed-size native array, so a cLen larger than its capacity makes
			// System.arraycopy throw IndexOutOfBoundsException.
			System.arraycopy(userkek.C, 0, encKey.C, 0, userkek.cLen);

			// The password is turned into bytes with the platform default charset. The access
			// right must be held for the import that follows.
			ret = MyNativeLibrary.INSTANCE.SDF_GetPrivateKeyAccessRight(tmp.getValue(), Integer.parseInt(keyIndex),
					new String(password).getBytes(), password.length);
			if (ret != 0) {
				MyNativeLibrary.INSTANCE.SDF_CloseSession(tmp.getValue());
				throw new CryptoException(
						"exception in hsm wrap privatekey,GetPrivateKeyAccessRight,ret=0x" + Integer.toHexString(ret));
			}
			PointerByReference phKey = new PointerByReference();
			// Imports the session key by decrypting encKey with the internal private key. phKey
			// receives a handle to that key, valid inside this session.
			ret = MyNativeLibrary.INSTANCE.SDF_ImportKeyWithISK_ECC(tmp.getValue(), Integer.parseInt(keyIndex), encKey,
					phKey);
			if (ret != 0) {
				MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(tmp.getValue(), Integer.parseInt(keyIndex));
				MyNativeLibrary.INSTANCE.SDF_CloseSession(tmp.getValue());
				throw new CryptoException(
						"exception in hsm wrap privatekey,import key,ret=0x" + Integer.toHexString(ret));
			}
			// The access right is given back before encryption, because only the imported session
			// key handle is needed from here on.
			ret = MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(tmp.getValue(), Integer.parseInt(keyIndex));
			if (ret != 0) {
				MyNativeLibrary.INSTANCE.SDF_CloseSession(tmp.getValue());
				throw new CryptoException(
						"exception in hsm wrap privatekey,ReleasePrivateKeyAccessRight,ret=0x" + Integer.toHexString(ret));
			}
			// The encrypted kek must fit in 2048 bytes.
			ByteBuffer out = ByteBuffer.allocate(2048);
			IntByReference outlen = new IntByReference(0);
			ret = MyNativeLibrary.INSTANCE.SDF_Encrypt(tmp.getValue(), phKey.getValue(), kekAlgId, SM_IV, kek,
					kek.length, out, outlen);
			if (ret != 0) {
				MyNativeLibrary.INSTANCE.SDF_DestoryKey(tmp.getValue(), phKey.getValue());
				MyNativeLibrary.INSTANCE.SDF_CloseSession(tmp.getValue());
				throw new CryptoException("exception in hsm wrap privatekey,sm2 dec,ret=0x" + Integer.toHexString(ret));
			}
			result = new byte[outlen.getValue()];
			out.get(result);
			// The session key handle is destroyed only after the result has been copied out of the
			// buffer.
			MyNativeLibrary.INSTANCE.SDF_DestoryKey(tmp.getValue(), phKey.getValue());
			MyNativeLibrary.INSTANCE.SDF_CloseSession(tmp.getValue());
		} else {
			// RSA: 用内部私钥解出RC4密钥 再用RC4加密
			ByteBuffer out = ByteBuffer.allocate(1024);
			IntByReference outlen = new IntByReference(0);
			ret = MyNativeLibrary.INSTANCE.SDF_GetPrivateKeyAccessRight(tmp.getValue(),
					500 + Integer.parseInt(keyIndex), new String(password).getBytes(), password.length);
			if (ret != 0) {
				MyNativeLibrary.INSTANCE.SDF_CloseSession(tmp.getValue());
				throw new CryptoException(
						"exception in hsm wrap privatekey,GetPrivateKeyAccessRight,ret=0x" + Integer.toHexString(ret));
			}
			ret = MyNativeLibrary.INSTANCE.SDF_InternalPrivateKeyOperation_RSA(tmp.getValue(),
					Integer.parseInt(keyIndex), data, data.length, out, outlen);
			if (ret != 0) {
				MyNativeLibrary.INSTANCE.SDF_CloseSession(tmp.getValue());
				throw new CryptoException(
						"exception in hsm sign,SDF_InternalPublicKeyOperation_RSA,ret=0x" + Integer.toHexString(ret));
			}
			MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(tmp.getValue(), 500 + Integer.parseInt(keyIndex));
			MyNativeLibrary.INSTANCE.SDF_CloseSession(tmp.getValue());
			byte[] rc4keyAndOtherInfo = new byte[outlen.getValue()];
			out.get(rc4keyAndOtherInfo);
			// pkcs1UnPadding strips the padding from the decrypted block and leaves the RC4 key.
			byte[] rc4key = SoftCryptoAndStore.pkcs1UnPadding(rc4keyAndOtherInfo);
			new RC4(rc4key).encrypt(kek);
			// The returned reference is the caller's kek array itself, not a copy.
			result = kek;
		}

		return result;
	}

	/**
	 * @param data         加密的私钥或对称密钥
	 * @param encryAlg     解密时的密钥加密算法  SM1等对称算法,应该与加密的时候使用的算法一致
	 * @param userKekIndex 指定加密机中使用  私钥
	 * @param signAlg      签名算法
	 * @param sign_keyPwd  签名时的密钥
	 * @param kek          对称密钥
	 * @return
	 * @throws CryptoException
	 */
	public static byte[] unWrapPrvKey(byte[] data, String encryAlg, String userKekIndex, String signAlg,
			char[] sign_keyPwd, byte[] kek) throws CryptoException {
		// Reverses wrapPrvKey. For SM2, the session key is imported from data in the same way and
		// then decrypts kek with the same algorithm id and IV. For RSA, the RC4 key is recovered
		// the same way and applied to kek with the same RC4 encrypt call.
		PointerByReference tmp = new PointerByReference();
		int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, tmp);
		byte[] result = new byte[0];
		if (ret != 0) {
			throw new CryptoException(
					"exception in hsm unwrap privatekey,open session,ret=0x" + Integer.toHexString(ret));
		}
		if ("SM2".equalsIgnoreCase(signAlg)) {
			//解密时的密钥加密算法  SM1等对称算法,应该与加密的时候使用的算法一致
			int kekAlgId = getSymAlgId(encryAlg);
			SM2Cipher userkek = SM2Cipher.parse(data);
			ECCCipher encKey = new ECCCipher();
			System.arraycopy(userkek.x, 0, encKey.x, 0, 32);
			System.arraycopy(userkek.y, 0, encKey.y, 0, 32);
			System.arraycopy(userkek.M, 0, encKey.M, 0, 32);
			encKey.clength = userkek.cLen;
			System.arraycopy(userkek.C, 0, encKey.C, 0, userkek.cLen);

			ByteBuffer out = ByteBuffer.allocate(100);
			IntByReference outlen = new IntByReference(0);
			PointerByReference phKey = new PointerByReference();

			//GetPrivateKeyAccessRight 方法ID和指向密码的指针,和密码长度
			ret = MyNativeLibrary.INSTANCE.SDF_GetPrivateKeyAccessRight(tmp.getValue(), Integer.parseInt(userKekIndex),
					new String(sign_keyPwd).getBytes(), sign_keyPwd.length);
			if (ret != 0) {
				MyNativeLibrary.INSTANCE.SDF_CloseSession(tmp.getValue());
				throw new CryptoException(
						"exception in hsm unwrap privatekey,GetPrivateKeyAccessRight,ret=0x" + Integer.toHexString(ret));
			}
			ret = MyNativeLibrary.INSTANCE.SDF_ImportKeyWithISK_ECC(tmp.getValue(), Integer.parseInt(userKekIndex),
					encKey, phKey);
			if (ret != 0) {
				MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(tmp.getValue(), Integer.parseInt(userKekIndex));
				MyNativeLibrary.INSTANCE.SDF_CloseSession(tmp.getValue());
				throw new CryptoException(
						"exception in hsm unwrap privatekey,import key,ret=0x" + Integer.toHexString(ret));
			}
			// The right is given back once the import has produced phKey, before the decrypt step.
			ret = MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(tmp.getValue(), Integer.parseInt(userKekIndex));
			if (ret != 0) {
				MyNativeLibrary.INSTANCE.SDF_CloseSession(tmp.getValue());
				throw new CryptoException(
						"exception in hsm unwrap privatekey,ReleasePrivateKeyAccessRight,ret=0x" + Integer.toHexString(ret));
			}
			// The decrypted kek must fit in 2048 bytes.
			ByteBuffer out2 = ByteBuffer.allocate(2048);
			IntByReference outlen2 = new IntByReference(0);
			// 用导入的会话密钥解密 kek
			ret = MyNativeLibrary.INSTANCE.SDF_Decrypt(tmp.getValue(), phKey.getValue(), kekAlgId, SM_IV,
					kek, kek.length, out2, outlen2);
			if (ret != 0) {
				MyNativeLibrary.INSTANCE.SDF_DestoryKey(tmp.getValue(), phKey.getValue());
				MyNativeLibrary.INSTANCE.SDF_CloseSession(tmp.getValue());
				throw new CryptoException("exception in hsm wrap privatekey,sm2 dec,ret=0x" + Integer.toHexString(ret));
			}
			result = new byte[outlen2.getValue()];
			out2.get(result);
			MyNativeLibrary.INSTANCE.SDF_DestoryKey(tmp.getValue(), phKey.getValue());
			MyNativeLibrary.INSTANCE.SDF_CloseSession(tmp.getValue());
		} else {
			// RSA: 用内部私钥解出RC4密钥 再用RC4解密
			ByteBuffer out3 = ByteBuffer.allocate(1024);
			IntByReference outlen3 = new IntByReference(0);
			// The same plus-500 offset applies here: the access right is taken on the offset index
			// and the private-key operation runs on the plain index.
			ret = MyNativeLibrary.INSTANCE.SDF_GetPrivateKeyAccessRight(tmp.getValue(),
					500 + Integer.parseInt(userKekIndex), new String(sign_keyPwd).getBytes(), sign_keyPwd.length);
			if (ret != 0) {
				MyNativeLibrary.INSTANCE.SDF_CloseSession(tmp.getValue());
				throw new CryptoException(
						"exception in hsm wrap privatekey,GetPrivateKeyAccessRight,ret=0x" + Integer.toHexString(ret));
			}
			ret = MyNativeLibrary.INSTANCE.SDF_InternalPrivateKeyOperation_RSA(tmp.getValue(),
					Integer.parseInt(userKekIndex), data, data.length, out3, outlen3);
			if (ret != 0) {
				MyNativeLibrary.INSTANCE.SDF_CloseSession(tmp.getValue());
				throw new CryptoException(
						"exception in hsm sign,SDF_InternalPublicKeyOperation_RSA,ret=0x" + Integer.toHexString(ret));
			}
			MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(tmp.getValue(),
					500 + Integer.parseInt(userKekIndex));
			MyNativeLibrary.INSTANCE.SDF_CloseSession(tmp.getValue());
			byte[] rc4keyAndOtherInfo = new byte[outlen3.getValue()];
			out3.get(rc4keyAndOtherInfo);
			// Unpads the decrypted block to get the RC4 key, which is then applied to kek; the
			// returned reference is that same kek array.
			byte[] rc4key = SoftCryptoAndStore.pkcs1UnPadding(rc4keyAndOtherInfo);
			new RC4(rc4key).encrypt(kek);
			result = kek;
		}

		return result;
	}

	/**
	 * Only SM1, matched case-insensitively, maps to a device identifier, and that identifier is
	 * 256 + 1 = 257. Any other name, including null, throws CryptoException.
	 */
	private static int getSymAlgId(String alg) throws CryptoException {
		if ("SM1".equalsIgnoreCase(alg)) {
			return 256 + 1;
		}
		throw new CryptoException("kek alg [" + alg + "] NOT support");
	}

	/**
	 * 数字信封(EncryptedPrivateData) 制做
	 *
	 * @throws CryptoException
	 */
	public static WrapedEncKeyByUser wrapPrivKeyByExteralPubKey(byte[] privkey, PublicKey publicKey, String encryAlg)
			throws CryptoException {

		// Builds an envelope from privkey and a fresh 16-byte key: the key encrypts privkey, and
		// publicKey encrypts the key. The value of getAlgorithm picks the path. The EC OID string,
		// "EC" or "SM2" go through the device, while the RSA OID or "RSA" are handled in software.
		// Any other algorithm throws.
		byte[] EncPrivKey = null;
		byte[] EncUserKek = null;
		int kekLength = 16;
		String algo = publicKey.getAlgorithm();
		if (algo.equals("1.2.840.10045.2.1") || algo.equalsIgnoreCase("EC")
				|| algo.equalsIgnoreCase("SM2")) {
			//获取对称算法对应的数值
			int kekAlgId = getSymAlgId(encryAlg);
			// The byte form is expected to be one leading byte followed by 32-byte x and 32-byte
			// y, so bytes 1–32 and 33–64 are copied. At least 65 bytes are required.
			byte[] pubKeyBytes = SoftCryptoAndStore.sm2PublicKeyToByte(publicKey);
			ECCrefPublicKey exterPubKey = new ECCrefPublicKey.ByReference();
			exterPubKey.bits = 256;
			System.arraycopy(pubKeyBytes, 1, exterPubKey.x, 0, 32);
			System.arraycopy(pubKeyBytes, 33, exterPubKey.y, 0, 32);
			PointerByReference tmp2 = new PointerByReference();
			int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, tmp2);
			if (ret != 0) {
				throw new CryptoException("exception in hsm sm2 wrapPrivKeyByExteralPubKey,open session,ret=0x"
						+ Integer.toHexString(ret));
			}
			ECCCipher.ByReference pEncryptedData = new ECCCipher.ByReference();
			PointerByReference hKey = new PointerByReference();
			//用外部公钥加密随机生成的会话密钥
			ret = MyNativeLibrary.INSTANCE.SDF_GenerateKeyWithEPK_ECC(tmp2.getValue(), kekLength * 8,
					132096, exterPubKey, pEncryptedData, hKey);
			if (ret != 0) {
				MyNativeLibrary.INSTANCE.SDF_CloseSession(tmp2.getValue());
				throw new CryptoException(
						"exception in hsm wrap kek,  sm2 external enc,ret=0x" + Integer.toHexString(ret));
			}

			//会话密钥加密私钥
			IntByReference outlen = new IntByReference(0);
			// The encrypted private key must fit in 10240 bytes.
			ByteBuffer out = ByteBuffer.allocate(10240);
			ret = MyNativeLibrary.INSTANCE.SDF_Encrypt(tmp2.getValue(), hKey.getValue(), kekAlgId, SM_IV,
					privkey, privkey.length, out, outlen);
			if (ret != 0) {
				MyNativeLibrary.INSTANCE.SDF_DestoryKey(tmp2.getValue(), hKey.getValue());
				MyNativeLibrary.INSTANCE.SDF_CloseSession(tmp2.getValue());
				throw new CryptoException("exception in hsm sm1enc,ret=0x" + Integer.toHexString(ret));
			}
			byte[] data1 = new byte[outlen.getValue()];
			out.get(data1);
			EncPrivKey = data1;
			// After this, the session key exists only inside pEncryptedData, encrypted under the
			// external public key.
			MyNativeLibrary.INSTANCE.SDF_DestoryKey(tmp2.getValue(), hKey.getValue());
			MyNativeLibrary.INSTANCE.SDF_CloseSession(tmp2.getValue());

			// pEncryptedData was already filled during the native call, so it can be read after
			// the session is closed.
			SM2Cipher encData = new SM2Cipher();
			System.arraycopy(pEncryptedData.x, 0, encData.x, 0, 32);
			System.arraycopy(pEncryptedData.y, 0, encData.y, 0, 32);
			System.arraycopy(pEncryptedData.M, 0, encData.M, 0, 32);
			encData.cLen = pEncryptedData.clength;
			encData.C = new byte[encData.cLen];
			System.arraycopy(pEncryptedData.C, 0, encData.C, 0, encData.cLen);
			EncUserKek = encData.getEncode();
		} else if (algo.equals(PKCSObjectIdentifiers.rsaEncryption.getId()) || algo.equalsIgnoreCase("RSA")) {
			// The RSA path does not use the device: the key comes from SecureRandom, symEnc
			// encrypts privkey with it, and RSAEncWithPubKey encrypts the key itself.
			SecureRandom krandom = new SecureRandom();
			byte[] random = new byte[kekLength];
			krandom.nextBytes(random);
			EncPrivKey = symEnc(encryAlg, random, privkey);
			EncUserKek = RSAEncWithPubKey(random, publicKey);
		} else {
			throw new CryptoException(algo + " Not support");
		}

		WrapedEncKeyByUser ueInfo = new WrapedEncKeyByUser();
		ueInfo.setEncPrivKey(EncPrivKey);
		ueInfo.setEncUserKek(EncUserKek);

		return ueInfo;
	}

	/**
	 * The name "RC4" (any case) uses the RC4 class and returns the data array reference. Any other
	 * name is used as both the JCE transformation and the key algorithm, with the cipher taken
	 * from the named provider. Every exception from that path is wrapped in CryptoException.
	 */
	private static byte[] symEnc(String encryAlg, byte[] kek, byte[] data) throws CryptoException {
		Cipher sym = null;
		byte[] result = null;
		if (encryAlg.equalsIgnoreCase("RC4")) {
			RC4 rc4 = new RC4(kek);
			rc4.encrypt(data);
			result = data;
		} else {
			try {
				SecretKeySpec k = new SecretKeySpec(kek, encryAlg);
				sym = Cipher.getInstance(encryAlg, "INFOSEC");
				sym.init(Cipher.ENCRYPT_MODE, k);
				result = sym.doFinal(data);
			} catch (Exception e) {
				throw new CryptoException(e);
			}
		}

		return result;
	}

	/**
	 * 传入算法 索引 密码 标准
	 *
	 * @param signAlg
	 * @param keyIndex
	 * @param keyLength
	 * @param password
	 * @param data
	 * @return
	 * @throws CryptoException
	 */
	public static byte[] sign(String signAlg, String keyIndex, int keyLength, char[] password, byte[] data)
			throws CryptoException {
		// SM2 signs data as given with the internal ECC key and returns the genEncoded form of the
		// signature. Any other signAlg takes the RSA path, taking the access right on the index
		// plus 500.
		PointerByReference tmp = new PointerByReference();
		int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, tmp);
		byte[] result = new byte[0];
		if (ret != 0) {
			throw new CryptoException("exception in hsm signature,open session,ret=0x" + Integer.toHexString(ret));
		}
		byte[] signature = new byte[0];
		if (signAlg.equalsIgnoreCase("SM2")) {
			ret = MyNativeLibrary.INSTANCE.SDF_GetPrivateKeyAccessRight(tmp.getValue(), Integer.parseInt(keyIndex),
					new String(password).getBytes(), password.length);
			if (ret != 0) {
				MyNativeLibrary.INSTANCE.SDF_CloseSession(tmp.getValue());
				throw new CryptoException(
						"exception in hsm sign,GetPrivateKeyAccessRight,ret=0x" + Integer.toHexString(ret));
			}
			ECCSignature.ByReference sign = new ECCSignature.ByReference();
			ret = MyNativeLibrary.INSTANCE.SDF_InternalSign_ECC(tmp.getValue(), Integer.parseInt(keyIndex), data,
					data.length, sign);
			if (ret != 0) {
				MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(tmp.getValue(), Integer.parseInt(keyIndex));
				MyNativeLibrary.INSTANCE.SDF_CloseSession(tmp.getValue());
				throw new CryptoException("exception in hsm  sm2 signature,ret=0x" + Integer.toHexString(ret));
			}
			// Both branches fall through to the single session close after the if/else.
			result = sign.genEncoded();
		} else {  // 使用RSA
			ret = MyNativeLibrary.INSTANCE.SDF_GetPrivateKeyAccessRight(tmp.getValue(),
					500 + Integer.parseInt(keyIndex), new String(password).getBytes(),
					password.length);
			if (ret != 0) {
				MyNativeLibrary.INSTANCE.SDF_CloseSession(tmp.getValue());
				throw new CryptoException(
						"exception in hsm sign,GetPrivateKeyAccessRight,ret=0x" + Integer.toHexString(ret));
			}
			ByteBuffer sign = ByteBuffer.allocate(1024);
			IntByReference signatureLength = new IntByReference(0);

			// The hash identifier defaults to 8 and becomes 14 only when signAlg equals the
			// sha256WithRSAEncryption OID string exactly. A plain name such as "SHA256withRSA"
			// therefore keeps 8.
			int hashAlID = 8;
			if (signAlg.equals(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId())) {
				hashAlID = 14;
			}
			ret = MyNativeLibrary.INSTANCE.SDF_Sign_RSA(tmp.getValue(), hashAlID,
					Integer.parseInt(keyIndex), 0, null,
					data.length, data, signatureLength, sign);
			if (ret != 0) {
				MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(tmp.getValue(),
						500 + Integer.parseInt(keyIndex));
				MyNativeLibrary.INSTANCE.SDF_CloseSession(tmp.getValue());
				throw new CryptoException("exception in hsm  rsa signature,ret=0x" + Integer.toHexString(ret));
			}
			// The signature is the first signatureLength bytes of the 1024-byte buffer.
			result = new byte[signatureLength.getValue()];
			sign.get(result);
		}
		MyNativeLibrary.INSTANCE.SDF_CloseSession(tmp.getValue());
		return result;
	}

	// 使用外部SM2公钥验证签名
	public static boolean verify(byte[] data, byte[] signature, byte[] pubKeyBytes) throws CryptoException {
		// pubKeyBytes is read as a 4-byte prefix followed by x and y, so it needs at least 68
		// bytes. signature is read as raw r then s, which needs 64 bytes. Any nonzero device
		// return, including a device error, yields false rather than an exception.
		PointerByReference tmp = new PointerByReference();
		int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, tmp);
		byte[] result = new byte[0];
		if (ret != 0) {
			throw new CryptoException("exception in hsm sm2 verify,open session,ret=0x" + Integer.toHexString(ret));
		}
		ECCrefPublicKey publicKey = new ECCrefPublicKey();
		publicKey.bits = 256;
		System.arraycopy(pubKeyBytes, 4, publicKey.x, 0, 32);
		System.arraycopy(pubKeyBytes, 36, publicKey.y, 0, 32);

		ECCSignature signaturet = new ECCSignature();
		System.arraycopy(signature, 0, signaturet.r, 0, 32);
		System.arraycopy(signature, 32, signaturet.s, 0, 32);
		// The constant is an algorithm identifier passed to the device unchanged.
		ret = MyNativeLibrary.INSTANCE.SDF_ExternalVerify_ECC(tmp.getValue(), 131328, publicKey, data,
				data.length, signaturet);
		// The session is closed before the return code is evaluated, so both outcomes release it.
		MyNativeLibrary.INSTANCE.SDF_CloseSession(tmp.getValue());

		if (ret == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Encrypts with RSA and PKCS#1 v1.5 padding from the named provider. The value returned by
	 * update is not used; the ciphertext comes from doFinal. With this padding, data may be at
	 * most the modulus size minus 11 bytes, which a 16-byte key easily meets.
	 */
	public static byte[] RSAEncWithPubKey(byte[] data, PublicKey key) throws CryptoException {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "INFOSEC");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			cipher.update(data);
			return cipher.doFinal();
		} catch (Exception e) {
			throw new CryptoException(e);
		}
	}

}
