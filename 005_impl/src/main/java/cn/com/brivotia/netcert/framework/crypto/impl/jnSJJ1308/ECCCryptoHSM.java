/*
 * Wraps a native SDF_ device library, reached through JNA, in static methods that export public
 * keys, generate SM2 or RSA key pairs, create and use wrapped key-encryption keys, sign, and
 * protect a private key for an external public key. init opens one device handle, kept in a static
 * field that each session-opening method reads, so init must run before those methods and release
 * ends their use. Each operation opens its own session on that handle. When it uses an internal
 * private key, it first unlocks that key with a password, and on its error branches and normal end
 * it releases access, destroys any session key it created and closes the session. Native calls
 * return an int status where zero means success; any other value becomes a CryptoException that
 * carries the status in hex. SM2 data is moved between the device ECCCipher layout and the
 * SM2Cipher encoding, while the RSA paths recover a key-encryption key on the device and apply RC4
 * in software.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1308;

import cn.com.brivotia.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.brivotia.netcert.framework.crypto.CryptoException;
import cn.com.brivotia.netcert.framework.crypto.SM2Cipher;
import cn.com.brivotia.netcert.framework.crypto.WrapedEncKeyByUser;
import cn.com.brivotia.netcert.framework.crypto.impl.RC4;
import cn.com.brivotia.netcert.framework.crypto.impl.SoftCryptoAndStore;
import cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1308.jn.ECCCipher;
import cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1308.jn.ECCSignature;
import cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1308.jn.ECCrefPrivateKey;
import cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1308.jn.ECCrefPublicKey;
import cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1308.jn.MyNativeLibrary;
import cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1308.jn.RSArefPrivateKeyLite;
import cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1308.jn.RSArefPublicKeyLite;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * All members are static, so every caller in the process shares one device handle, and init or
 * release affects all of them.
 */
public class ECCCryptoHSM {

	/**
	 * Sixteen-byte IV passed unchanged to each SDF_Encrypt and SDF_Decrypt call here, so wrapping
	 * and unwrapping use the same IV; it is shared static state and must not be modified.
	 */
	private static byte[] SM_IV = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Device handle set by init and cleared by release; each method that opens a session passes it
	 * to SDF_OpenSession, so init must have succeeded before any of them run.
	 */
	private static Pointer hDev;

	/**
	 * Opens the device only when no handle is held, so repeated calls reuse the first handle; on a
	 * non-zero status the field stays null and a later call can retry.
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
	 * Clears the handle before checking the close status, so even a failed close leaves hDev null
	 * and the next init opens a fresh handle.
	 */
	public static void release() throws CryptoException {
		int ret = MyNativeLibrary.INSTANCE.SDF_CloseDevice(hDev);
		hDev=null;
		if (ret != 0)
			throw new CryptoException("exception in hsm realse,ret=0x" + Integer.toHexString(ret));
	}

	/**
	 * Reads the ECC signing public key stored at the decimal keyIndex and returns
	 * ECCrefPublicKey.genEncoded; the session is closed on both the failure path and the success
	 * path.
	 */
	public static byte[] exportPubKey(String keyIndex) throws CryptoException {
		PointerByReference phSessionHandle = new PointerByReference();
		int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, phSessionHandle);
		if (ret != 0)
			throw new CryptoException("exception in hsm export sign public key,open session,ret=0x" + Integer.toHexString(ret));

		ECCrefPublicKey.ByReference pkey = new ECCrefPublicKey.ByReference();

		ret = MyNativeLibrary.INSTANCE.SDF_ExportSignPublicKey_ECC(phSessionHandle.getValue(), Integer.parseInt(keyIndex), pkey);
		if (ret != 0) {
			MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
			throw new CryptoException("exception in hsm export sign public key ,ret=0x" + Integer.toHexString(ret));
		}

		MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());

		return pkey.genEncoded();
	}

	/**
	 * Same open, export, close flow as exportPubKey, but for the RSA signing public key, read into
	 * an RSArefPublicKeyLite structure.
	 */
	public static byte[] exportRSAPubKey(String keyIndex) throws CryptoException {
		PointerByReference phSessionHandle = new PointerByReference();
		int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, phSessionHandle);
		if (ret != 0)
			throw new CryptoException("exception in hsm export sign public key,open session,ret=0x" + Integer.toHexString(ret));

		RSArefPublicKeyLite.ByReference pkey = new RSArefPublicKeyLite.ByReference();

		ret = MyNativeLibrary.INSTANCE.SDF_ExportSignPublicKey_RSA(phSessionHandle.getValue(), Integer.parseInt(keyIndex), pkey);
		if (ret != 0) {
			MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
			throw new CryptoException("exception in hsm export sign public key ,ret=0x" + Integer.toHexString(ret));
		}

		MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());

		return pkey.genEncoded();
	}

	/**
	 * Same flow for the ECC encryption public key, which the device exports through a call
	 * separate from the signing key.
	 */
	public static byte[] exportEncPubKey(String keyIndex) throws CryptoException {
		PointerByReference phSessionHandle = new PointerByReference();
		int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, phSessionHandle);
		if (ret != 0)
			throw new CryptoException("exception in hsm export encrypt public key,open session,ret=0x" + Integer.toHexString(ret));

		ECCrefPublicKey.ByReference pkey = new ECCrefPublicKey.ByReference();
		ret = MyNativeLibrary.INSTANCE.SDF_ExportEncPublicKey_ECC(phSessionHandle.getValue(), Integer.parseInt(keyIndex), pkey);
		if (ret != 0) {
			MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
			throw new CryptoException("exception in hsm export encrypt public key ,ret=0x" + Integer.toHexString(ret));
		}

		MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());

		return pkey.genEncoded();
	}

	/**
	 * RSA encryption-key counterpart of exportEncPubKey, with the same open, export, close order.
	 */
	public static byte[] exportRSAEncPubKey(String keyIndex) throws CryptoException {
		PointerByReference phSessionHandle = new PointerByReference();
		int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, phSessionHandle);
		if (ret != 0)
			throw new CryptoException("exception in hsm export sign public key,open session,ret=0x" + Integer.toHexString(ret));

		RSArefPublicKeyLite.ByReference pkey = new RSArefPublicKeyLite.ByReference();

		ret = MyNativeLibrary.INSTANCE.SDF_ExportEncPublicKey_RSA(phSessionHandle.getValue(), Integer.parseInt(keyIndex), pkey);
		if (ret != 0) {
			MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
			throw new CryptoException("exception in hsm export sign public key ,ret=0x" + Integer.toHexString(ret));
		}

		MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());

		return pkey.genEncoded();
	}

	/**
	 * Has the device generate a key pair and returns keys[0] as the public encoding and keys[1] as
	 * the private encoding; alg is matched case-insensitively against SM2 and RSA, and bitLen is
	 * passed straight to the device call.
	 */
	public static byte[][] genEccKeyPair(String alg, int bitLen) throws CryptoException {
		// 产生密钥对
		PointerByReference phSessionHandle = new PointerByReference();
		int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, phSessionHandle);
		// Both slots start as empty arrays, so the result exists before either branch fills it.
		byte[][] keys = new byte[2][0];
		if (ret != 0)
			throw new CryptoException("exception in hsm generate keypair,open session,ret=0x" + Integer.toHexString(ret));

		if (alg.equalsIgnoreCase("SM2")) {

			ECCrefPublicKey.ByReference pPublicKey = new ECCrefPublicKey.ByReference();
			ECCrefPrivateKey.ByReference pPrivateKey = new ECCrefPrivateKey.ByReference();

			// The fixed 133120 argument is the same value passed to SDF_GenerateKeyWithEPK_ECC in
			// wrapPrivKeyByExteralPubKey, so change both together.
			ret = MyNativeLibrary.INSTANCE.SDF_GenerateKeyPair_ECC(phSessionHandle.getValue(), 133120, bitLen, pPublicKey,
					pPrivateKey);
			keys[0] = pPublicKey.genEncoded();
			keys[1] = pPrivateKey.genEncoded();

		} else if (alg.equalsIgnoreCase("RSA")) {

			RSArefPublicKeyLite.ByReference pPublicKey = new RSArefPublicKeyLite.ByReference();
			RSArefPrivateKeyLite.ByReference pPrivateKey = new RSArefPrivateKeyLite.ByReference();
			ret = MyNativeLibrary.INSTANCE.SDF_GenerateKeyPair_RSA(phSessionHandle.getValue(), bitLen, pPublicKey, pPrivateKey);

			keys[0] = pPublicKey.genEncoded();
			keys[1] = pPrivateKey.genEncoded();
		} else {
			MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
			throw new CryptoException("exception in hsm generate keypair ,Algorthm not support (" + alg + ").");
		}

		// One status check covers both branches, because ret holds the result of whichever
		// generation call ran.
		if (ret != 0) {
			MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
			throw new CryptoException("exception in hsm generate keypair  ,ret=0x" + Integer.toHexString(ret));
		}
		MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());

		return keys;
	}

	/**
	 * Creates a new key-encryption key and returns it only in wrapped form, ready to be passed as
	 * enc_kek to wrapPrvKey or unWrapPrvKey with the same keyIndex. bitLen is a byte count: for
	 * example, 16 asks the SM2 path for 16*8 = 128 bits and the RSA path for 16 random bytes.
	 */
	public static byte[] wrapKek(String alg, int bitLen, String keyIndex, int flag, char[] pass) throws CryptoException {
		PointerByReference phSessionHandle = new PointerByReference();
		int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, phSessionHandle);
		if (ret != 0)
			throw new CryptoException("exception in hsm sm2 internal enc,open session,ret=0x" + Integer.toHexString(ret));

		if ("SM2".equalsIgnoreCase(alg)) { // sm2

			ECCCipher.ByReference pEccCipher = new ECCCipher.ByReference();
			PointerByReference phKey = new PointerByReference();
			// The device creates a session key and returns it encrypted under the internal ECC
			// public key at keyIndex; the key handle is destroyed right after, because only the
			// ciphertext is returned.
			ret = MyNativeLibrary.INSTANCE.SDF_GenerateKeyWithIPK_ECC(phSessionHandle.getValue(), Integer.parseInt(keyIndex), bitLen * 8, pEccCipher,
					phKey);
			if (ret != 0) {
				MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
				throw new CryptoException("exception in hsm wrap kek,  sm2 internal enc,ret=0x" + Integer.toHexString(ret));
			}

			MyNativeLibrary.INSTANCE.SDF_DestoryKey(phSessionHandle.getValue(), phKey.getValue());
			MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());

			SM2Cipher smCipher = new SM2Cipher();

			// Each coordinate is read from offset 32 of the ECCCipher arrays into a bare 32-byte
			// SM2Cipher field, while M is copied from offset 0 and C only up to clength.
			System.arraycopy(pEccCipher.x, 32, smCipher.x, 0, 32);
			System.arraycopy(pEccCipher.y, 32, smCipher.y, 0, 32);
			System.arraycopy(pEccCipher.M, 0, smCipher.M, 0, 32);
			smCipher.cLen = pEccCipher.clength;
			smCipher.C = new byte[smCipher.cLen];
			System.arraycopy(pEccCipher.C, 0, smCipher.C, 0, smCipher.cLen);

			// SM2Cipher.parse reads this encoding back in wrapPrvKey and unWrapPrvKey.
			return smCipher.getEncode();

		} else {
			// rsa
			byte[] rand = new byte[bitLen];

			// On the RSA path, bitLen random bytes from the device generator become the kek, for
			// example 16 bytes when bitLen is 16.
			ret = MyNativeLibrary.INSTANCE.SDF_GenerateRandom(phSessionHandle.getValue(), bitLen, rand);
			if (ret != 0) {
				MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
				throw new CryptoException("exception in hsm  wrap kek,gen random,ret=0x" + Integer.toHexString(ret));
			}

			// PKCS#1 encryption padding is applied in software with the caller's flag; the device
			// then runs the RSA public-key operation of its internal key on the padded block.
			rand = SoftCryptoAndStore.pkcs1Padding(rand, flag, "ENC");

			// The 1024-byte buffer bounds the ciphertext; outDataLen reports how many leading
			// bytes are valid, and only those are copied out.
			ByteBuffer outData = ByteBuffer.allocate(1024);
			IntByReference outDataLen = new IntByReference(0);

			ret = MyNativeLibrary.INSTANCE.SDF_InternalPublicKeyOperation_RSA(phSessionHandle.getValue(), Integer.parseInt(keyIndex), rand, rand.length,
					outData, // output
					outDataLen);
			if (ret != 0) {
				MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
				throw new CryptoException("exception in hsm sign,SDF_InternalPublicKeyOperation_RSA,ret=0x" + Integer.toHexString(ret));
			}

			MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
			byte[] enc_keks = new byte[outDataLen.getValue()];
			outData.get(enc_keks);

			return enc_keks;

		}

	}

	/**
	 * Encrypts data, the private key, under a kek held only in wrapped form. For SM2, the device
	 * decrypts enc_kek with its internal private key at keyIndex into a session key and encrypts
	 * data with the kek_alg cipher. For other pk_alg values, the device RSA-decrypts enc_kek, the
	 * padding is removed in software, and RC4 runs over data in place, so the returned array is
	 * the caller's own data array. password unlocks the internal private key.
	 */
	public static byte[] wrapPrvKey(byte[] enc_kek, String keyIndex, int flag, String pk_alg, String kek_alg, byte[] password, byte[] data)
			throws CryptoException {

		PointerByReference phSessionHandle = new PointerByReference();

		int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, phSessionHandle);
		byte[] retData = new byte[] {};
		if (ret != 0)
			throw new CryptoException("exception in hsm wrap privatekey,open session,ret=0x" + Integer.toHexString(ret));

		if ("SM2".equalsIgnoreCase(pk_alg)) {

			// kek_alg must be SM4 or SM1, matched case-insensitively; getSymAlgId throws for
			// anything else.
			int asymAlgo = getSymAlgId(kek_alg);
			SM2Cipher smCipher = SM2Cipher.parse(enc_kek);

			ECCCipher eccCiper = new ECCCipher();

			// Reverse of the layout conversion in wrapKek: the 32-byte SM2Cipher coordinates go to
			// offset 32 of the device arrays.
			System.arraycopy(smCipher.x, 0, eccCiper.x, 32, 32);
			System.arraycopy(smCipher.y, 0, eccCiper.y, 32, 32);
			System.arraycopy(smCipher.M, 0, eccCiper.M, 0, 32);
			eccCiper.clength = smCipher.cLen;
			System.arraycopy(smCipher.C, 0, eccCiper.C, 0, smCipher.cLen);

			// Access to the internal private key must be granted before the import below can use
			// it; after this point each failure branch releases access before closing the session.
			ret = MyNativeLibrary.INSTANCE.SDF_GetPrivateKeyAccessRight(phSessionHandle.getValue(), Integer.parseInt(keyIndex), password, password.length);
			if (ret != 0) {
				MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
				throw new CryptoException("exception in hsm wrap privatekey,GetPrivateKeyAccessRight,ret=0x" + Integer.toHexString(ret));
			}

			PointerByReference pkh = new PointerByReference();
			// Importing with the internal private key yields a handle to the recovered session
			// key, which must be destroyed after use.
			ret = MyNativeLibrary.INSTANCE.SDF_ImportKeyWithISK_ECC(phSessionHandle.getValue(), Integer.parseInt(keyIndex), eccCiper, pkh);
			if (ret != 0) {
				MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSessionHandle.getValue(), Integer.parseInt(keyIndex));
				MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
				throw new CryptoException("exception in hsm wrap privatekey,import key,ret=0x" + Integer.toHexString(ret));
			}

			ByteBuffer outData = ByteBuffer.allocate(2048);
			IntByReference outDataLen = new IntByReference(0);

			// Symmetric encryption under the imported key with the shared IV; the output may take
			// up to 2048 bytes.
			ret = MyNativeLibrary.INSTANCE.SDF_Encrypt(phSessionHandle.getValue(), pkh.getValue(), asymAlgo, SM_IV, data, data.length, outData, outDataLen);

			if (ret != 0) {
				MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSessionHandle.getValue(), Integer.parseInt(keyIndex));
				MyNativeLibrary.INSTANCE.SDF_DestoryKey(phSessionHandle.getValue(), pkh.getValue());
				MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
				throw new CryptoException("exception in hsm wrap privatekey,sm2 dec,ret=0x" + Integer.toHexString(ret));
			}

			retData = new byte[outDataLen.getValue()];

			outData.get(retData);

			// Cleanup runs in the reverse order of acquisition: release access, destroy the
			// session key, close the session.
			MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSessionHandle.getValue(), Integer.parseInt(keyIndex));
			MyNativeLibrary.INSTANCE.SDF_DestoryKey(phSessionHandle.getValue(), pkh.getValue());
			MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());

		} else {
			// rsa

			ByteBuffer outData = ByteBuffer.allocate(1024);
			IntByReference outDataLen = new IntByReference(0);

			ret = MyNativeLibrary.INSTANCE.SDF_GetPrivateKeyAccessRight(phSessionHandle.getValue(), Integer.parseInt(keyIndex), password, password.length);
			if (ret != 0) {
				MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
				throw new CryptoException("exception in hsm wrap privatekey,GetPrivateKeyAccessRight,ret=0x" + Integer.toHexString(ret));
			}

			// The RSA private-key operation recovers the padded kek; access is released and the
			// session closed before the software steps, which need no device.
			ret = MyNativeLibrary.INSTANCE.SDF_InternalPrivateKeyOperation_RSA(phSessionHandle.getValue(), Integer.parseInt(keyIndex), enc_kek,
					enc_kek.length, outData, // output
					outDataLen);
			if (ret != 0) {
				MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSessionHandle.getValue(), Integer.parseInt(keyIndex));
				MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
				throw new CryptoException("exception in hsm sign,SDF_InternalPublicKeyOperation_RSA,ret=0x" + Integer.toHexString(ret));
			}

			MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSessionHandle.getValue(), Integer.parseInt(keyIndex));
			MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());

			byte[] kek = new byte[outDataLen.getValue()];
			outData.get(kek);

			// Removes the PKCS#1 padding that wrapKek's RSA path added, leaving the random kek
			// bytes.
			kek = SoftCryptoAndStore.pkcs1UnPadding(kek);

			// RC4 rewrites data in place, so the caller's array now holds the ciphertext and is
			// returned directly.
			new RC4(kek).encrypt(data);

			retData = data;

		}

		return retData;

	}

	/**
	 * Inverse of wrapPrvKey. It recovers the kek the same way under wrap_key_index, then calls
	 * SDF_Decrypt for SM2, or makes the same RC4 pass for RSA, since RC4 encryption and decryption
	 * are the same keystream XOR. As in wrapPrvKey, the RSA path overwrites and returns the
	 * caller's data array.
	 */
	public static byte[] unWrapPrvKey(byte[] enc_kek, String kek_alg, String wrap_key_index, String pk_alg, byte[] password, byte[] data) throws CryptoException {
		PointerByReference phSessionHandle = new PointerByReference();

		int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, phSessionHandle);

		byte[] retData = new byte[] {};

		if (ret != 0)
			throw new CryptoException("exception in hsm unwrap privatekey,open session,ret=0x" + Integer.toHexString(ret));

		if ("SM2".equalsIgnoreCase(pk_alg)) {
			// KEK算法
			int asymAlgo = getSymAlgId(kek_alg);
			SM2Cipher smCipher = SM2Cipher.parse(enc_kek);

			ECCCipher eccCiper = new ECCCipher();
			System.arraycopy(smCipher.x, 0, eccCiper.x, 32, 32);
			System.arraycopy(smCipher.y, 0, eccCiper.y, 32, 32);
			System.arraycopy(smCipher.M, 0, eccCiper.M, 0, 32);
			eccCiper.clength = smCipher.cLen;
			System.arraycopy(smCipher.C, 0, eccCiper.C, 0, smCipher.cLen);

			ByteBuffer outData = ByteBuffer.allocate(100);
			IntByReference outDataLen = new IntByReference(0);

			PointerByReference pkh = new PointerByReference();

			ret = MyNativeLibrary.INSTANCE.SDF_GetPrivateKeyAccessRight(phSessionHandle.getValue(), Integer.parseInt(wrap_key_index), password,
					password.length);
			if (ret != 0) {
				MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
				throw new CryptoException("exception in hsm wrap privatekey,GetPrivateKeyAccessRight,ret=0x" + Integer.toHexString(ret));
			}

			ret = MyNativeLibrary.INSTANCE.SDF_ImportKeyWithISK_ECC(phSessionHandle.getValue(), Integer.parseInt(wrap_key_index), eccCiper, pkh);
			if (ret != 0) {
				MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSessionHandle.getValue(), Integer.parseInt(wrap_key_index));
				MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
				throw new CryptoException("exception in hsm wrap privatekey,import key,ret=0x" + Integer.toHexString(ret));
			}

			ByteBuffer retBuff = ByteBuffer.allocate(2048);
			IntByReference pulRetDataLen = new IntByReference(0);

			// Decryption must use the same algorithm id and IV as the SDF_Encrypt in wrapPrvKey;
			// the length the device reports sets the size of retData.
			ret = MyNativeLibrary.INSTANCE.SDF_Decrypt(phSessionHandle.getValue(), pkh.getValue(), asymAlgo, SM_IV, data, data.length, retBuff, pulRetDataLen);

			if (ret != 0) {
				MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSessionHandle.getValue(), Integer.parseInt(wrap_key_index));
				MyNativeLibrary.INSTANCE.SDF_DestoryKey(phSessionHandle.getValue(), pkh.getValue());
				MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
				throw new CryptoException("exception in hsm wrap privatekey,sm2 dec,ret=0x" + Integer.toHexString(ret));
			}
			retData = new byte[pulRetDataLen.getValue()];

			retBuff.get(retData);
			MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSessionHandle.getValue(), Integer.parseInt(wrap_key_index));
			MyNativeLibrary.INSTANCE.SDF_DestoryKey(phSessionHandle.getValue(), pkh.getValue());
			MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());

		} else {
			ByteBuffer outData = ByteBuffer.allocate(1024);

			IntByReference outDataLen = new IntByReference(0);

			ret = MyNativeLibrary.INSTANCE.SDF_GetPrivateKeyAccessRight(phSessionHandle.getValue(), Integer.parseInt(wrap_key_index), password,
					password.length);
			if (ret != 0) {
				MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
				throw new CryptoException("exception in hsm wrap privatekey,GetPrivateKeyAccessRight,ret=0x" + Integer.toHexString(ret));
			}

			ret = MyNativeLibrary.INSTANCE.SDF_InternalPrivateKeyOperation_RSA(phSessionHandle.getValue(), Integer.parseInt(wrap_key_index), enc_kek,
					enc_kek.length, outData, // output
					outDataLen);
			if (ret != 0) {
				MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSessionHandle.getValue(), Integer.parseInt(wrap_key_index));
				MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
				throw new CryptoException("exception in hsm sign,SDF_InternalPublicKeyOperation_RSA,ret=0x" + Integer.toHexString(ret));
			}

			MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSessionHandle.getValue(), Integer.parseInt(wrap_key_index));
			MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());

			byte[] kek = new byte[outDataLen.getValue()];
			outData.get(kek);

			kek = SoftCryptoAndStore.pkcs1UnPadding(kek);

			// Applying RC4 again with the same kek undoes the RC4 step of wrapPrvKey.
			new RC4(kek).encrypt(data);
			retData = data;
		}
		return retData;
	}

	/**
	 * Maps the kek algorithm name, case-insensitively, to the integer id that the device's
	 * symmetric calls take: SM4 gives 1025 and SM1 gives 257. Any other name throws, and so does
	 * null, because equalsIgnoreCase returns false for it.
	 */
	private static int getSymAlgId(String kekAlg) throws CryptoException {
		int asymAlgo = 0;
		// kek算法
		if ("SM4".equalsIgnoreCase(kekAlg)) {
			asymAlgo = 1025;

		} else if ("SM1".equalsIgnoreCase(kekAlg)) {
			asymAlgo = 257;
		} else {
			throw new CryptoException("kek alg [" + kekAlg + "] NOT support");
		}
		return asymAlgo;
	}

	/**
	 * Signs data with the internal key at index after unlocking it with password. SM2 returns
	 * ECCSignature.genEncoded, and RSA returns the raw private-key operation result. Once access
	 * is granted, the finally block releases it and closes the session whether signing succeeds,
	 * fails, or meets an unsupported pk_alg.
	 */
	public static byte[] sign(String pk_alg, String index, byte[] password, byte[] data) throws CryptoException {
		PointerByReference phSessionHandle = new PointerByReference();

		int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, phSessionHandle);
		byte[] ret_sign = new byte[] {};
		if (ret != 0)
			throw new CryptoException("exception in hsm signature,open session,ret=0x" + Integer.toHexString(ret));

		// 获取私钥访问权限
		ret = MyNativeLibrary.INSTANCE.SDF_GetPrivateKeyAccessRight(phSessionHandle.getValue(), Integer.parseInt(index), password, password.length);
		if (ret != 0) {
			MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
			throw new CryptoException("exception in hsm sign,GetPrivateKeyAccessRight,ret=0x" + Integer.toHexString(ret));
		}

		byte[] signval = new byte[] {};

		try {
			if (pk_alg.equalsIgnoreCase("SM2")) {

				ECCSignature.ByReference sm2SignedData = new ECCSignature.ByReference();

				ret = MyNativeLibrary.INSTANCE.SDF_InternalSign_ECC(phSessionHandle.getValue(), Integer.parseInt(index),
						data, // input
						data.length, sm2SignedData);
				if (ret != 0)
					throw new CryptoException("exception in hsm  sm2 signature,ret=0x" + Integer.toHexString(ret));

				ret_sign = sm2SignedData.genEncoded();

			} else if (pk_alg.equalsIgnoreCase("RSA")) {

				ByteBuffer output = ByteBuffer.allocate(1024);
				// Unlike the other RSA calls here, the length starts at 1024, the output buffer
				// size, rather than 0; the value after the call sets the size of signval.
				IntByReference pulDataLength = new IntByReference(1024);
				ret = MyNativeLibrary.INSTANCE.SDF_InternalPrivateKeyOperation_RSA(phSessionHandle.getValue(), Integer.parseInt(index), data, data.length,
						output, // output
						pulDataLength);
				if (ret != 0)
					throw new CryptoException("exception in hsm  rsa signature,ret=0x" + Integer.toHexString(ret));

				signval = new byte[pulDataLength.getValue()];
				output.get(signval);
				ret_sign = signval;
			} else {
				throw new CryptoException("exception in hsm rsa signature,alg not support (" + pk_alg + ").");
			}
		} finally {
			// 释放私钥访问权限
			MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSessionHandle.getValue(), Integer.parseInt(index));
			MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
		}
		return ret_sign;
	}

	/**
	 * RSA PKCS#1 v1.5 encryption of kek under an external public key, using a JCA Cipher from the
	 * provider named in the call; any failure, including a missing provider, is rethrown as
	 * CryptoException.
	 */
	private static byte[] RSAEncWithPubKey(byte[] kek, PublicKey pubkey) throws CryptoException {
		Cipher encCipher;
		try {
			encCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "INFOSEC");
			encCipher.init(Cipher.ENCRYPT_MODE, pubkey);
			encCipher.update(kek);
			byte[] kek_result = encCipher.doFinal();
			return kek_result;
		} catch (Exception e) {
			throw new CryptoException(e);
		}

	}

	/**
	 * SM2 public keys: the HSM generates a session key wrapped under the external
	 * public key and encrypts the private key with it. RSA public keys: a random
	 * kek encrypts the private key in software and is wrapped with the public key.
	 * 
	 * @param enc_key
	 * @param pubKey
	 * @param alg
	 * @return WrapedEncKeyByUser
	 * @throws CryptoException
	 */
	public static WrapedEncKeyByUser wrapPrivKeyByExteralPubKey(byte[] enc_key, PublicKey pubKey, String alg) throws CryptoException {

		byte[] EncPrivKey = null;
		byte[] EncUserKek = null;

		String pk_alg = pubKey.getAlgorithm();

		// 1.2.840.10045.2.1 is the standard object identifier for EC public keys; SM2 keys are
		// also handled by this ECC branch.
		if (pk_alg.equals("1.2.840.10045.2.1") || pk_alg.equalsIgnoreCase("EC") || pk_alg.equalsIgnoreCase("EC")
				|| pk_alg.equalsIgnoreCase("SM2")) {

			// Resolved first, so an unsupported symmetric alg throws before a session is opened.
			int symAlgo = getSymAlgId(alg);

			// Takes X from bytes 1 to 32 and Y from bytes 33 to 64 of the encoded key, skipping
			// its first byte, and places each at offset 32 of the device structure, with bits set
			// to 256.
			byte[] pubKeyByte = SoftCryptoAndStore.sm2PublicKeyToByte(pubKey);

			ECCrefPublicKey encPubKey = new ECCrefPublicKey.ByReference();
			encPubKey.bits = 256;
			System.arraycopy(pubKeyByte, 1, encPubKey.x, 32, 32);
			System.arraycopy(pubKeyByte, 33, encPubKey.y, 32, 32);

			PointerByReference phSessionHandle = new PointerByReference();
			int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, phSessionHandle);

			if (ret != 0)
				throw new CryptoException("exception in hsm sm2 wrapPrivKeyByExteralPubKey,open session,ret=0x" + Integer.toHexString(ret));

			ECCCipher.ByReference pEccCipher = new ECCCipher.ByReference();

			PointerByReference phKey = new PointerByReference();
			// The device generates a 16*8 = 128-bit session key, encrypts it under the external
			// public key into pEccCipher, and returns a handle for encrypting with it.
			ret = MyNativeLibrary.INSTANCE.SDF_GenerateKeyWithEPK_ECC(phSessionHandle.getValue(), 16 * 8, 133120, encPubKey,
					pEccCipher, phKey);
			if (ret != 0) {
				MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
				throw new CryptoException("exception in hsm wrap kek,  sm2 external enc,ret=0x" + Integer.toHexString(ret));
			}

			// 以刚生成的会话密钥加密私钥
			IntByReference pulRetDataLen = new IntByReference(0);

			// 10240 bytes bounds the encrypted private key; the reported length selects the valid
			// prefix.
			ByteBuffer retBuff = ByteBuffer.allocate(10240);

			ret = MyNativeLibrary.INSTANCE.SDF_Encrypt(phSessionHandle.getValue(), // hSessionHandle
					phKey.getValue(), // hKeyHandle
					symAlgo, // uiAlgID
					SM_IV, // pucIV
					enc_key, // pucData
					enc_key.length, // uiDataLength
					retBuff, // pucEncData
					pulRetDataLen);

			if (ret != 0) {
				MyNativeLibrary.INSTANCE.SDF_DestoryKey(phSessionHandle.getValue(), phKey.getValue());
				MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());
				throw new CryptoException("exception in hsm sm1enc,ret=0x" + Integer.toHexString(ret));
			}

			byte[] enc_userKey = new byte[pulRetDataLen.getValue()];

			retBuff.get(enc_userKey);

			EncPrivKey = enc_userKey;

			// The session key is destroyed once the private key is encrypted; only its SM2-wrapped
			// form leaves this method, as EncUserKek.
			MyNativeLibrary.INSTANCE.SDF_DestoryKey(phSessionHandle.getValue(), phKey.getValue());
			MyNativeLibrary.INSTANCE.SDF_CloseSession(phSessionHandle.getValue());

			SM2Cipher smCipher = new SM2Cipher();

			System.arraycopy(pEccCipher.x, 32, smCipher.x, 0, 32);
			System.arraycopy(pEccCipher.y, 32, smCipher.y, 0, 32);
			System.arraycopy(pEccCipher.M, 0, smCipher.M, 0, 32);
			smCipher.cLen = pEccCipher.clength;
			smCipher.C = new byte[smCipher.cLen];
			System.arraycopy(pEccCipher.C, 0, smCipher.C, 0, smCipher.cLen);

			EncUserKek = smCipher.getEncode();

		} else if (pk_alg.equals(PKCSObjectIdentifiers.rsaEncryption) || pk_alg.equalsIgnoreCase("RSA")) {

			// The RSA path runs in software: a fresh 16-byte kek from SecureRandom encrypts the
			// private key with alg and is then wrapped with the external RSA key.
			SecureRandom rand = new SecureRandom();

			byte[] kek = new byte[16];

			rand.nextBytes(kek);

			EncPrivKey = symEnc(alg, kek, enc_key);

			EncUserKek = RSAEncWithPubKey(kek, pubKey);

		} else {
			// Any other key algorithm throws before a session is opened.
			throw new CryptoException(pk_alg + " Not support");
		}

		WrapedEncKeyByUser encKeyUser = new WrapedEncKeyByUser();
		encKeyUser.setEncPrivKey(EncPrivKey);
		encKeyUser.setEncUserKek(EncUserKek);
		return encKeyUser;
	}

	/**
	 * Encrypts data with kek using alg. The name RC4 runs the project's RC4 in place and returns
	 * data itself. Any other name serves as both the SecretKeySpec algorithm and the Cipher
	 * transformation, so mode and padding follow that provider's defaults for the name.
	 */
	private static byte[] symEnc(String alg, byte[] kek, byte[] data) throws CryptoException {

		byte[] encKey = null;
		if (alg.equalsIgnoreCase("RC4")) {

			new RC4(kek).encrypt(data);
			encKey = data;

		} else {

			SecretKeySpec key;
			try {
				key = new SecretKeySpec(kek, alg);
				Cipher cipher = Cipher.getInstance(alg, "INFOSEC");
				cipher.init(Cipher.ENCRYPT_MODE, key);
				encKey = cipher.doFinal(data);
			} catch (Exception e) {
				throw new CryptoException(e);
			}

		}
		return encKey;
	}

}
