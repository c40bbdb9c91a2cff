/*
 * Declares the JNA binding for the native SDF_SJY42C library; each method maps by name onto a
 * native function that returns an int status, where SDR_OK means success and other values match
 * the SDR_ codes below. A device handle from SDF_OpenDevice feeds SDF_OpenSession, and the session
 * handle it returns is the first argument of the key, cipher, sign, verify and random calls.
 * Results come back through IntByReference, ByteBuffer, byte arrays and this package's Structure
 * classes, which JNA writes to native memory before a call and reads back after it.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.jnSJY42C.jn;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public abstract interface MyNativeLibrary extends Library
{
	public static final String JNA_LIBRARY_NAME = "SDF_SJY42C";
	/**
	 * The library loads while the interface is initialized, so a missing or unloadable library
	 * fails on first access to this interface. The literal repeats JNA_LIBRARY_NAME, so keep the
	 * two in step.
	 */
	public static final MyNativeLibrary INSTANCE = (MyNativeLibrary)Native.loadLibrary("SDF_SJY42C", MyNativeLibrary.class);

	/**
	 * The device fills the passed struct; JNA passes a plain Structure parameter as a pointer and
	 * copies the native writes back into its fields.
	 */
	public abstract int SDF_ExportSignPublicKey_RSA(int sessionHandle, int keyIndex, RSArefPublicKeyLite publicKey);

	public abstract int SDF_ExportEncPublicKey_RSA(int sessionHandle, int keyIndex, RSArefPublicKeyLite publicKey);

	/**
	 * The caller allocates both structs; their 256-byte modulus buffers hold at most 2048 bits,
	 * which is LiteRSAref_MAX_BITS.
	 */
	public abstract int SDF_GenerateKeyPair_RSA(int sessionHandle, int keyBits, RSArefPublicKeyLite publicKey, RSArefPrivateKeyLite privateKey);

	/**
	 * Each IntByReference argument is an out parameter that receives a handle or length from the
	 * native side.
	 */
	public abstract int SDF_GenerateKeyWithIPK_ECC(int sessionHandle, int keyIndex, int keyBits, ECCCipher key, IntByReference keyHandle);

	public abstract int SDF_ImportKeyWithISK_ECC(int sessionHandle, int keyIndex, ECCCipher key, IntByReference keyHandle);

	public abstract int SDF_GenerateKeyWithEPK_ECC(int sessionHandle, int keyBits, int algId, ECCrefPublicKey publicKey, ECCCipher key, IntByReference keyHandle);

	public abstract int SDF_ExportSignPublicKey_ECC(int sessionHandle, int keyIndex, ECCrefPublicKey publicKey);

	public abstract int SDF_ExportEncPublicKey_ECC(int sessionHandle, int keyIndex, ECCrefPublicKey publicKey);

	public abstract int SDF_GenerateKeyPair_ECC(int sessionHandle, int algId, int keyBits, ECCrefPublicKey publicKey, ECCrefPrivateKey privateKey);

	public abstract int SDF_OpenDevice(IntByReference deviceHandle);

	/**
	 * The path is passed as raw bytes in a ByteBuffer rather than as a String.
	 */
	public abstract int SDF_OpenDeviceWithPath(ByteBuffer path, IntByReference deviceHandle);

	public abstract int SDF_CloseDevice(int deviceHandle);

	public abstract int SDF_OpenSession(int deviceHandle, IntByReference sessionHandle);

	public abstract int SDF_CloseSession(int sessionHandle);

	/**
	 * JNA copies the array to native memory and back around the call, so random receives the
	 * output and should hold at least length bytes.
	 */
	public abstract int SDF_GenerateRandom(int sessionHandle, int length, byte[] random);

	/**
	 * passwordLength gives the number of password bytes to use, separate from the array's own
	 * length.
	 */
	public abstract int SDF_GetPrivateKeyAccessRight(int sessionHandle, int keyIndex, byte[] password, int passwordLength);

	public abstract int SDF_ReleasePrivateKeyAccessRight(int sessionHandle, int keyIndex);

	/**
	 * For a ByteBuffer output paired with an IntBuffer or IntByReference, the length argument
	 * reports how many bytes the native side produced.
	 */
	public abstract int SDF_GenerateKeyWithIPK_RSA(int sessionHandle, int keyIndex, int keyBits, ByteBuffer key, IntBuffer keyLength, IntByReference keyHandle);

	/**
	 * Two overloads share this native name; JNA picks one by Java argument types, and this one
	 * passes key as a plain int where the other passes a buffer.
	 */
	public abstract int SDF_ImportKeyWithISK_RSA(int sessionHandle, int keyIndex, int key, int keyLength, IntByReference keyHandle);

	public abstract int SDF_ImportKeyWithISK_RSA(int sessionHandle, int keyIndex, ByteBuffer key, int keyLength, IntByReference keyHandle);

	public abstract int SDF_GetSymmKeyHandle(int sessionHandle, int keyIndex, IntByReference keyHandle);

	public abstract int SDF_GenerateKeyWithKEK(int sessionHandle, int keyBits, int algId, int kekIndex, ByteBuffer key, IntBuffer keyLength, IntByReference keyHandle);

	public abstract int SDF_ImportKeyWithKEK(int sessionHandle, int algId, int kekIndex, ByteBuffer key, int keyLength, IntByReference keyHandle);

	public abstract int SDF_ImportKey(int sessionHandle, byte[] key, int keyLength, IntByReference keyHandle);

	public abstract int SDF_DestoryKey(int sessionHandle, int keyHandle);

	public abstract int SDF_DelKey(int sessionHandle, int keyHandle);

	public abstract int SDF_InternalPublicKeyOperation_RSA(int sessionHandle, int keyIndex, byte[] input, int inputLength, ByteBuffer output, IntByReference outputLength);

	public abstract int SDF_InternalPrivateKeyOperation_RSA(int sessionHandle, int keyIndex, byte[] input, int inputLength, ByteBuffer output, IntByReference outputLength);

	public abstract int SDF_Encrypt(int sessionHandle, int keyHandle, int algId, byte[] iv, byte[] data, int dataLength, ByteBuffer encData, IntByReference encDataLength);

	public abstract int SDF_Decrypt(int sessionHandle, int keyHandle, int algId, byte[] iv, byte[] encData, int encDataLength, ByteBuffer data, IntByReference dataLength);

	/**
	 * The signature struct receives r and s; ECCSignature.genEncoded then turns them into DER.
	 */
	public abstract int SDF_InternalSign_ECC(int sessionHandle, int keyIndex, byte[] data, int dataLength, ECCSignature signature);

	public abstract int SDF_ExternalEncrypt_ECC(int sessionHandle, int algId, ECCrefPublicKey publicKey, byte[] data, int dataLength, ECCCipher encData);

	public abstract int SDF_InternalEncrypt_ECC(int sessionHandle, int keyIndex, int algId, byte[] data, int dataLength, ECCCipher encData);

	public abstract int SDF_InternalDecrypt_ECC(int sessionHandle, int keyIndex, int algId, ECCCipher encData, ByteBuffer data, IntByReference dataLength);

	/**
	 * No out parameter is passed, so the outcome is read only from the returned status code.
	 */
	public abstract int SDF_ExternalVerify_ECC(int sessionHandle, int algId, ECCrefPublicKey publicKey, byte[] data, int dataLength, ECCSignature signature);

	public static final int _SW_SDS_H_ = 1;
	/**
	 * SDR_OK is zero and each SDR_ error is SDR_BASE plus an offset, from 1 for SDR_UNKNOWERR
	 * through 21 for SDR_KEYERR.
	 */
	public static final int SDR_OK = 0;
	public static final int SDR_BASE = 16777216;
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
	 * SWR_BASE and SWR_CARD_BASE sit 65536 and 131072 above SDR_BASE, starting separate ranges
	 * above the SDR_ codes.
	 */
	public static final int SWR_BASE = 16842752;
	public static final int SWR_CARD_BASE = 16908288;
	/**
	 * Each _MAX_LEN is the matching _MAX_BITS divided by 8, so LiteRSAref_MAX_LEN of 256 matches
	 * the 256-byte m, e and d arrays of the Lite RSA structs, LiteRSAref_MAX_PBITS of 1024 matches
	 * their 128-byte prime fields, and ECCref_MAX_LEN of 32 is the byte count the ECC genEncoded
	 * methods read from their 64-byte buffers.
	 */
	public static final int RSAref_MAX_BITS = 4096;
	public static final int LiteRSAref_MAX_BITS = 2048;
	public static final int LiteRSAref_MAX_LEN = 256;
	public static final int LiteRSAref_MAX_PBITS = 1024;
	public static final int ExRSAref_MAX_BITS = 4096;
	public static final int ExRSAref_MAX_LEN = 512;
	public static final int ExRSAref_MAX_PBITS = 2048;
	public static final int ECCref_MAX_BITS = 256;
	public static final int ECCref_MAX_LEN = 32;
	public static final int ECCref_MAX_CIPHER_LEN = 136;
	/**
	 * Symmetric ids add a mode value (ECB 1, CBC 2, CFB 4, OFB 8, MAC 16, CTR 32) to an algorithm
	 * base (SM1 256, SSF33 512, AES 1024, 3DES 2048); for example SGD_AES_CBC is 1024 + 2 = 1026,
	 * and SGD_SM4_ECB is 1280 + 1.
	 */
	public static final int SGD_SM1_ECB = 257;
	public static final int SGD_SM1_CBC = 258;
	public static final int SGD_SM1_CFB = 260;
	public static final int SGD_SM1_OFB = 264;
	public static final int SGD_SM1_MAC = 272;
	public static final int SGD_SM1_CTR = 288;
	public static final int SGD_SM4_ECB = 1281;
	/**
	 * Each hash id is a distinct single bit, so no two overlap; SHA384 is 16 and SHA512 is 8,
	 * which is not in ascending size order.
	 */
	public static final int SGD_SM3 = 1;
	public static final int SGD_SHA1 = 2;
	public static final int SGD_SHA256 = 4;
	public static final int SGD_SHA384 = 16;
	public static final int SGD_SHA512 = 8;
	public static final int SGD_SHA224 = 32;
	public static final int SGD_MD5 = 128;
	public static final int SGD_SSF33_ECB = 513;
	public static final int SGD_SSF33_CBC = 514;
	public static final int SGD_SSF33_CFB = 516;
	public static final int SGD_SSF33_OFB = 520;
	public static final int SGD_SSF33_MAC = 528;
	public static final int SGD_SSF33_CTR = 544;
	public static final int SGD_AES_ECB = 1025;
	public static final int SGD_AES_CBC = 1026;
	public static final int SGD_AES_CFB = 1028;
	public static final int SGD_AES_OFB = 1032;
	public static final int SGD_AES_MAC = 1040;
	public static final int SGD_AES_CTR = 1056;
	public static final int SGD_3DES_ECB = 2049;
	public static final int SGD_3DES_CBC = 2050;
	public static final int SGD_3DES_CFB = 2052;
	public static final int SGD_3DES_OFB = 2056;
	public static final int SGD_3DES_MAC = 2064;
	public static final int SGD_3DES_CTR = 2080;
	/**
	 * SGD_RSA_SIGN and SGD_RSA_ENC are SGD_RSA plus 256 and 512, and the three SM2 ids are 131072
	 * plus 256, 512 and 1024.
	 */
	public static final int SGD_RSA = 65536;
	public static final int SGD_RSA_SIGN = 65792;
	public static final int SGD_RSA_ENC = 66048;
	public static final int SGD_RSA_MAX_BITS = 4096;
	public static final int SGD_SM2_1 = 131328;
	public static final int SGD_SM2_2 = 131584;
	public static final int SGD_SM2_3 = 132096;
	public static final int SGD_TRUE = 1;
	public static final int SGD_FALSE = 0;
	public static final int KEY_TYPE_EXTERNAL_KEY = 0;
	public static final int KEY_TYPE_KEK = 1;
	public static final int KEY_TYPE_SESSION_KEY = 2;
	public static final int KEY_TYPE_ECC = 3;
	public static final int KEY_TYPE_RSA = 4;
	public static final int KEY_TYPE_RSA_EX = 5;
	public static final int KEY_TYPE_DSA = 6;
	public static final int KEY_TYPE_ECDSA = 7;
	public static final int KEY_TYPE_SYMM_KEY = 8;
}
