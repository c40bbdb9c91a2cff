/*
 * Binds the native "sgd" library through JNA and gathers the numeric codes its functions take and
 * return. Calls follow a handle chain: SDF_OpenDevice yields a device handle, SDF_OpenSession
 * turns it into a session handle, and the random, key, hash, file and crypto functions work on
 * that session until SDF_CloseSession and SDF_CloseDevice release them. Each function returns an
 * int status, SDR_OK on success. Results are written into the structures, arrays and references
 * passed in, such as ECCCipher, ECCSignature and the key structs.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.fisher.fm;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public interface MyNativeLibrary extends Library {
	public static final String JNA_LIBRARY_NAME = "sgd";
	/**
	 * The library is loaded once, when the interface is first initialized; if it cannot be loaded,
	 * that first use fails and no method is callable.
	 */
	public static final MyNativeLibrary INSTANCE = (MyNativeLibrary) Native.loadLibrary(JNA_LIBRARY_NAME,
			MyNativeLibrary.class);

	/**
	 * Symmetric algorithm IDs put the algorithm in the upper bits and the mode in the low byte:
	 * ECB 0x01, CBC 0x02, CFB 0x04, OFB 0x08, MAC 0x10, CTR 0x20. For example, SGD_SM1_CBC = 0x100
	 * | 0x02 = 258.
	 */
	public static final int SGD_SM1_CBC = 258;

	public static final int _SW_SDS_H_ = 1;

	/**
	 * Error codes are SDR_BASE plus a small offset: SDR_UNKNOWERR = 16777216 + 1 and SDR_KEYERR =
	 * 16777216 + 21. Only SDR_OK is zero.
	 */
	public static final int SDR_BASE = 16777216;
	public static final int SDR_OK = 0;
	public static final int SDR_UNKNOWERR = 16777217;
	public static final int SDR_NOTSUPPORT = 16777218;
	public static final int SDR_COMMFAIL = 16777219;
	public static final int SDR_HARDFAIL = 16777220;
	public static final int SDR_OPENDEVICE = 16777221;
	public static final int SDR_OPENSESSION = 16777222;
	public static final int SDR_PARDENY = 16777223;
	public static final int SDR_KEYNOTEXIST = 16777224;
	public static final int SDR_ALGNOTSUPPORT = 16777225;
	public static final int SDR_ALGMODNOTSUPPORT = 16777226;
	public static final int SDR_PKOPERR = 16777227;
	public static final int SDR_SKOPERR = 16777228;
	public static final int SDR_SIGNERR = 16777229;
	public static final int SDR_VERIFYERR = 16777230;
	public static final int SDR_SYMOPERR = 16777231;
	public static final int SDR_STEPERR = 16777232;
	public static final int SDR_FILESIZEERR = 16777233;
	public static final int SDR_FILENOEXIST = 16777234;
	public static final int SDR_FILEOFSERR = 16777235;
	public static final int SDR_KEYTYPEERR = 16777236;
	public static final int SDR_KEYERR = 16777237;

	/**
	 * These sit 0x10000 and 0x20000 above SDR_BASE; for example, 16777216 + 65536 = 16842752.
	 */
	public static final int SWR_BASE = 16842752;
	public static final int SWR_CARD_BASE = 16908288;

	public static final int SGD_SM1_ECB = 257;
	public static final int SGD_SM1_CFB = 260;
	public static final int SGD_SM1_OFB = 264;
	public static final int SGD_SM1_CTR = 288;
	public static final int SGD_SM1_MAC = 272;

	/**
	 * Each SM4 constant has the same value as its AES counterpart (0x400 plus the mode bit), so
	 * code comparing an ID cannot tell the two apart.
	 */
	public static final int SGD_SM4_ECB = 1025;
	public static final int SGD_AES_ECB = 1025;
	public static final int SGD_SM4_CBC = 1026;
	public static final int SGD_AES_CBC = 1026;
	public static final int SGD_SM4_CFB = 1028;
	public static final int SGD_AES_CFB = 1028;
	public static final int SGD_SM4_OFB = 1032;
	public static final int SGD_AES_OFB = 1032;
	public static final int SGD_SM4_MAC = 1040;
	public static final int SGD_AES_MAC = 1040;
	public static final int SGD_AES_CTR = 1056;

	public static final int SGD_SSF33_ECB = 513;
	public static final int SGD_SSF33_CBC = 514;
	public static final int SGD_SSF33_CFB = 516;
	public static final int SGD_SSF33_OFB = 520;
	public static final int SGD_SSF33_MAC = 528;
	public static final int SGD_SSF33_CTR = 544;

	/**
	 * RSA IDs carry no mode bits; SGD_RSA_SIGN and SGD_RSA_ENC are SGD_RSA plus 0x100 and 0x200.
	 */
	public static final int SGD_RSA = 65536;
	public static final int SGD_RSA_SIGN = 65792;
	public static final int SGD_RSA_ENC = 66048;
	/**
	 * The Lite limits of 2048 bits, and 1024 per prime, match the 256-byte and 128-byte arrays in
	 * RSArefPublicKeyLite and RSArefPrivateKeyLite.
	 */
	public static final int SGD_RSA_MAX_BITS = 4096;
	public static final int LiteRSAref_MAX_BITS = 2048;
	public static final int RSAref_MAX_BITS = 4096;
	public static final int ExRSAref_MAX_BITS = 4096;
	public static final int LiteRSAref_MAX_PBITS = 1024;
	public static final int ExRSAref_MAX_PBITS = 2048;

	/**
	 * SGD_SM2_1 and SGD_SM2_2 share one value.
	 */
	public static final int SGD_SM2_1 = 131584;
	public static final int SGD_SM2_2 = 131584;
	public static final int SGD_SM2_3 = 133120;

	public static final int SGD_3DES_ECB = 2049;
	public static final int SGD_3DES_CBC = 2050;
	public static final int SGD_3DES_CFB = 2052;
	public static final int SGD_3DES_OFB = 2056;
	public static final int SGD_3DES_MAC = 2064;
	public static final int SGD_3DES_CTR = 2080;

	/**
	 * Each hash ID is a single bit, from 1 up to 128.
	 */
	public static final int SGD_MD5 = 128;
	public static final int SGD_SHA1 = 2;
	public static final int SGD_SHA512 = 8;
	public static final int SGD_SHA384 = 16;
	public static final int SGD_SHA256 = 4;
	public static final int SGD_SHA224 = 32;
	public static final int SGD_SM3 = 1;

	public static final int KEY_TYPE_EXTERNAL_KEY = 0;
	public static final int KEY_TYPE_KEK = 1;
	public static final int KEY_TYPE_SESSION_KEY = 2;
	public static final int KEY_TYPE_ECC = 3;
	public static final int KEY_TYPE_RSA = 4;
	public static final int KEY_TYPE_RSA_EX = 5;
	public static final int KEY_TYPE_DSA = 6;
	public static final int KEY_TYPE_ECDSA = 7;
	public static final int KEY_TYPE_SYMM_KEY = 8;

	public static final int SGD_FALSE = 0;
	public static final int SGD_TRUE = 1;

	/**
	 * These match the ECC struct arrays: 256 bits is 32 bytes per coordinate or scalar, and
	 * ECCCipher.C holds 136 bytes.
	 */
	public static final int ECCref_MAX_BITS = 256;
	public static final int ECCref_MAX_LEN = 32;
	public static final int ECCref_MAX_CIPHER_LEN = 136;
	public static final int ExRSAref_MAX_LEN = 512;
	public static final int LiteRSAref_MAX_LEN = 256;

	/**
	 * Writes the new device handle into deviceHandle; its getValue() is what SDF_OpenSession and
	 * SDF_CloseDevice take.
	 */
	int SDF_OpenDevice(PointerByReference deviceHandle);

	int SDF_OpenDeviceWithPath(ByteBuffer path, IntByReference deviceHandle);

	int SDF_CloseDevice(Pointer deviceHandle);

	/**
	 * The Pointer from sessionHandle.getValue() is the first argument of the Pointer-based calls
	 * below and is finally passed to SDF_CloseSession.
	 */
	int SDF_OpenSession(Pointer deviceHandle, PointerByReference sessionHandle);

	int SDF_CloseSession(Pointer sessionHandle);

	int SDF_GetDeviceInfo(int sessionHandle, DEVICEINFO deviceInfo);

	/**
	 * Fills the first length bytes of random, so the array must be at least that long.
	 */
	int SDF_GenerateRandom(Pointer sessionHandle, int length, byte[] random);

	/**
	 * passwordLength tells the native side how many bytes of password to read;
	 * SDF_ReleasePrivateKeyAccessRight takes the same keyIndex.
	 */
	int SDF_GetPrivateKeyAccessRight(Pointer sessionHandle, int keyIndex, byte[] password,
			int passwordLength);

	int SDF_ReleasePrivateKeyAccessRight(Pointer sessionHandle, int keyIndex);

	/**
	 * The export functions fill a caller-allocated structure; JNA copies the native memory back
	 * into its Java fields after the call.
	 */
	int SDF_ExportSignPublicKey_RSA(Pointer sessionHandle, int keyIndex, RSArefPublicKeyLite publicKey);

	int SDF_ExportEncPublicKey_RSA(Pointer sessionHandle, int keyIndex, RSArefPublicKeyLite publicKey);

	/**
	 * Fills both caller-allocated structs; their genEncoded methods then give flat byte forms.
	 */
	int SDF_GenerateKeyPair_RSA(Pointer sessionHandle, int keyBits,
			RSArefPublicKeyLite publicKey,
			RSArefPrivateKeyLite privateKey);

	int SDF_GenerateKeyWithIPK_RSA(int sessionHandle, int keyIndex, int keyBits, ByteBuffer key, IntBuffer keyLength,
			IntByReference keyHandle);

	/**
	 * Fills key with an ECCCipher and keyHandle with a Pointer of the kind SDF_Encrypt,
	 * SDF_Decrypt and SDF_DestroyKey take.
	 */
	int SDF_GenerateKeyWithIPK_ECC(Pointer sessionHandle, int keyIndex, int keyBits, ECCCipher key,
			PointerByReference keyHandle);

	/**
	 * Reads a filled ECCCipher, for example one built with its checked constructor, and writes a
	 * key handle into keyHandle.
	 */
	int SDF_ImportKeyWithISK_ECC(Pointer sessionHandle, int keyIndex, ECCCipher key,
			PointerByReference keyHandle);

	/**
	 * Uses a caller-supplied public key; the resulting ECCCipher and key handle come back the same
	 * way as from SDF_GenerateKeyWithIPK_ECC.
	 */
	int SDF_GenerateKeyWithEPK_ECC(Pointer sessionHandle, int keyBits, int algId, ECCrefPublicKey publicKey,
			ECCCipher key, PointerByReference keyHandle);

	int SDF_ImportKeyWithISK_RSA(int sessionHandle, int keyIndex, ByteBuffer key, int keyLength, IntByReference keyHandle);

	int SDF_GenerateKeyWithKEK(int sessionHandle, int keyBits, int algId, int kekIndex, ByteBuffer key,
			IntBuffer keyLength, IntByReference keyHandle);

	int SDF_ImportKeyWithKEK(int sessionHandle, int algId, int kekIndex, ByteBuffer key, int keyLength,
			IntByReference keyHandle);

	int SDF_ImportKey(int sessionHandle, byte[] key, int keyLength, IntByReference keyHandle);

	/**
	 * Takes a key handle obtained through one of the PointerByReference key functions above.
	 */
	int SDF_DestroyKey(Pointer sessionHandle, Pointer keyHandle);

	int SDF_DelKey(int sessionHandle, int keyHandle);

	/**
	 * output must be large enough for the result; outputLength receives the number of bytes
	 * written.
	 */
	int SDF_InternalPublicKeyOperation_RSA(Pointer sessionHandle, int keyIndex, byte[] input,
			int inputLength, ByteBuffer output, IntByReference outputLength);

	int SDF_InternalPrivateKeyOperation_RSA(Pointer sessionHandle, int keyIndex, byte[] input,
			int inputLength, ByteBuffer output, IntByReference outputLength);

	/**
	 * algId takes one of the symmetric IDs above; encDataLength receives the number of bytes
	 * written into encData.
	 */
	int SDF_Encrypt(Pointer sessionHandle, Pointer keyHandle, int algId, byte[] iv,
			byte[] data, int dataLength, ByteBuffer encData,
			IntByReference encDataLength);

	/**
	 * The same argument layout as SDF_Encrypt with input and output swapped; dataLength receives
	 * the plaintext length.
	 */
	int SDF_Decrypt(Pointer sessionHandle, Pointer keyHandle, int algId, byte[] iv,
			byte[] encData, int encDataLength, ByteBuffer data,
			IntByReference dataLength);

	int SDF_CalculateMAC(int sessionHandle, int keyHandle, int algId, ByteBuffer iv, ByteBuffer data,
			int dataLength, ByteBuffer mac, IntBuffer macLength);

	/**
	 * Hashing is a sequence on one session: SDF_HashInit once, SDF_HashUpdate for each chunk, then
	 * SDF_HashFinal to collect the digest.
	 */
	int SDF_HashInit(int sessionHandle, int algId, ECCrefPublicKey publicKey, ByteBuffer id,
			int idLength);

	int SDF_HashUpdate(int sessionHandle, ByteBuffer data, int dataLength);

	int SDF_HashFinal(int sessionHandle, ByteBuffer hash, IntBuffer hashLength);

	int SDF_CreateFile(int sessionHandle, ByteBuffer fileName, int nameLength, int fileSize);

	/**
	 * length is passed as an IntBuffer, so the native side can report how many bytes it placed in
	 * buffer.
	 */
	int SDF_ReadFile(int sessionHandle, ByteBuffer fileName, int nameLength, int offset, IntBuffer length, ByteBuffer buffer);

	int SDF_WriteFile(int sessionHandle, ByteBuffer fileName, int nameLength, int offset, int length, ByteBuffer buffer);

	int SDF_DeleteFile(int sessionHandle, ByteBuffer fileName, int nameLength);

	/**
	 * Writes the ECC public key held at keyIndex into the given ECCrefPublicKey.
	 */
	int SDF_ExportSignPublicKey_ECC(Pointer sessionHandle, int keyIndex, ECCrefPublicKey publicKey);

	int SDF_ExportEncPublicKey_ECC(Pointer sessionHandle, int keyIndex, ECCrefPublicKey publicKey);

	/**
	 * keyBits must not exceed ECCref_MAX_BITS = 256, because each coordinate and scalar array
	 * holds 32 bytes.
	 */
	int SDF_GenerateKeyPair_ECC(Pointer sessionHandle, int algId, int keyBits,
			ECCrefPublicKey publicKey,
			ECCrefPrivateKey privateKey);

	int SDF_ExternalSign_ECC(int sessionHandle, int algId, ECCrefPrivateKey privateKey,
			ByteBuffer data, int dataLength, ECCSignature signature);

	/**
	 * Checks signature over the first dataLength bytes of data; a nonzero status means it did not
	 * succeed.
	 */
	int SDF_ExternalVerify_ECC(Pointer sessionHandle, int algId,
			ECCrefPublicKey publicKey, byte[] data, int dataLength, ECCSignature signature);

	/**
	 * Writes r and s into signature, which ECCSignature.genEncoded can then DER-encode.
	 */
	int SDF_InternalSign_ECC(Pointer sessionHandle, int keyIndex, byte[] data, int dataLength,
			ECCSignature signature);

	int SDF_InternalVerify_ECC(int sessionHandle, int keyIndex, ByteBuffer data, int dataLength,
			ECCSignature signature);

	/**
	 * Writes the result into encData, whose C buffer holds at most 136 bytes.
	 */
	int SDF_ExternalEncrypt_ECC(int sessionHandle, int algId, ECCrefPublicKey publicKey,
			byte[] data, int dataLength, ECCCipher encData);

	int SDF_ExternalDecrypt_ECC(int sessionHandle, int algId, ECCrefPrivateKey privateKey,
			ECCCipher encData, ByteBuffer data, IntBuffer dataLength);

	int SDF_InternalEncrypt_ECC(int sessionHandle, int keyIndex, int algId, byte[] data,
			int dataLength, ECCCipher encData);

	/**
	 * dataLength receives the number of plaintext bytes written into data.
	 */
	int SDF_InternalDecrypt_ECC(int sessionHandle, int keyIndex, int algId, ECCCipher encData,
			ByteBuffer data, IntByReference dataLength);
}
