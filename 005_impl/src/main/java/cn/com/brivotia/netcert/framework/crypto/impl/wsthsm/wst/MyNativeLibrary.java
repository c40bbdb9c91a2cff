/*
 * Binds the native library hsmapi through JNA and lists the algorithm IDs, status codes, size
 * limits and key-type numbers used with it. Each abstract method maps to the native function of
 * the same name and returns an int status. JNA writes Structure arguments to native memory before
 * a call and reads them back afterwards, so output keys, signatures and ciphertexts hold their
 * results on return. Device and session handles come back through PointerByReference
 * out-parameters and are then passed as Pointer.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.wsthsm.wst;

import com.sun.jna.ptr.IntByReference;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * HSM native接口
 *
 */
public interface MyNativeLibrary extends com.sun.jna.Library {

	/**
	 * Base name handed to JNA, which adds the platform's prefix and suffix when searching, such as
	 * libhsmapi.so on Linux or hsmapi.dll on Windows.
	 */
	public static final String JNA_LIBRARY_NAME = "hsmapi";
	/**
	 * Loaded once, when the interface is first initialised; if JNA cannot load the library, its
	 * UnsatisfiedLinkError surfaces at that first use and later uses fail with
	 * NoClassDefFoundError.
	 */
	public static final MyNativeLibrary INSTANCE = (MyNativeLibrary) com.sun.jna.Native.loadLibrary(JNA_LIBRARY_NAME,
			MyNativeLibrary.class);
	public static final int SGD_RSA = 0x00010000;
	public static final int SGD_RSA_SIGN = 0x00010100;
	public static final int SGD_RSA_ENC = 0x00010200;

	/**
	 * In the SM1, SSF33, AES and 3DES groups the low byte follows the mode in the name (0x01 ECB,
	 * 0x02 CBC, 0x04 CFB, 0x08 OFB, 0x10 MAC, 0x20 CTR), and the next byte tells the group (0x01,
	 * 0x02, 0x04, 0x08).
	 */
	public static final int SGD_SM1_ECB = 0x00000101;
	public static final int SGD_SM1_CBC = 0x00000102;
	public static final int SGD_SM1_CFB = 0x00000104;
	public static final int SGD_SM1_OFB = 0x00000108;
	public static final int SGD_SM1_MAC = 0x00000110;
	public static final int SGD_3DES_ECB = 0x00000801;
	public static final int SGD_3DES_CBC = 0x00000802;
	/**
	 * Written in decimal: 1025, 1026, 1028, 1032 and 1056 are 0x401, 0x402, 0x404, 0x408 and
	 * 0x420, the same pattern.
	 */
	public static final int SGD_AES_ECB = 1025;
	public static final int SGD_AES_CBC = 1026;
	public static final int SGD_AES_CFB = 1028;
	public static final int SGD_AES_OFB = 1032;
	public static final int SGD_3DES_CFB = 0x804;
	public static final int SGD_3DES_OFB = 0x808;
	public static final int SGD_3DES_MAC = 0x810;
	public static final int SGD_AES_MAC = 0x410;
	public static final int SGD_AES_CTR = 1056;
	public static final int SGD_SM1_CTR = 0x120;
	public static final int SGD_3DES_CTR = 0x820;
	public static final int SGD_SSF33_ECB = 0x201;
	public static final int SGD_SSF33_CBC = 0x202;
	public static final int SGD_SSF33_CFB = 0x204;
	public static final int SGD_SSF33_OFB = 0x208;
	public static final int SGD_SSF33_CTR = 0x220;
	public static final int SGD_SSF33_MAC = 0x210;
	/**
	 * Hash IDs each set a single bit: SM3 0x01, SHA1 0x02, SHA256 0x04, SHA512 0x08, SHA384 0x10,
	 * SHA224 0x20, MD5 0x80.
	 */
	public static final int SGD_MD5 = 0x00000080;
	public static final int SGD_SHA1 = 0x00000002;
	public static final int SGD_SHA224 = 0x00000020;
	public static final int SGD_SHA256 = 0x00000004;
	public static final int SGD_SHA384 = 0x00000010;
	public static final int SGD_SHA512 = 0x00000008;
	public static final int SGD_SM3 = 1;
	/**
	 * Status codes are SDR_BASE plus an offset, for example SDR_UNKNOWERR is 0x01000000 + 0x01 and
	 * SDR_KEYERR is + 0x15; they are listed out of numeric order.
	 */
	public static final int SDR_VERIFYERR = 0x0100000E;
	public static final int SDR_SYMOPERR = 0x0100000F;
	public static final int SDR_STEPERR = 0x01000010;
	public static final int SDR_SIGNERR = 0x0100000D;
	public static final int SDR_UNKNOWERR = 0x01000001;
	public static final int SDR_NOTSUPPORT = 0x01000002;
	public static final int SDR_COMMFAIL = 0x01000003;
	public static final int SDR_HARDFAIL = 0x01000004;
	public static final int SDR_OPENDEVICE = 0x01000005;
	public static final int SDR_OPENSESSION = 0x01000006;
	public static final int SDR_PARDENY = 0x01000007;
	public static final int SDR_KEYNOTEXIST = 0x01000008;
	public static final int SDR_ALGNOTSUPPORT = 0x01000009;
	public static final int SDR_ALGMODNOTSUPPORT = 0x0100000A;
	public static final int SDR_PKOPERR = 0x0100000B;
	public static final int SDR_SKOPERR = 0x0100000C;
	public static final int SDR_FILEOFSERR = 0x01000013;
	public static final int SDR_FILENOEXIST = 0x01000012;
	public static final int SDR_FILESIZEERR = 0x01000011;
	public static final int SDR_KEYTYPEERR = 0x01000014;
	public static final int SDR_KEYERR = 0x01000015;
	public static final int SDR_BASE = 0x01000000;
	/**
	 * SWR_BASE and SWR_CARD_BASE lie 0x10000 and 0x20000 above SDR_BASE, beyond every SDR_ code
	 * listed here.
	 */
	public static final int SWR_BASE = 0x01010000;
	public static final int SWR_CARD_BASE = 0x01020000;
	public static final int _SW_SDS_H_ = 1;
	public static final int RSAref_MAX_BITS = 4096;

	public static final int ECCref_MAX_BITS = 256;
	/**
	 * 32 is 256 / 8, the size of the coordinate, scalar and r/s arrays in this package's ECC
	 * structures.
	 */
	public static final int ECCref_MAX_LEN = 32;
	public static final int ECCref_MAX_CIPHER_LEN = 136;
	public static final int OSCCA_FP_256 = 6;
	public static final int OSCCA_NEW_FP_256 = 7;

	/**
	 * SM2 IDs add 0x100, 0x200 and 0x400 to 0x00020000, just as SGD_RSA_SIGN and SGD_RSA_ENC add
	 * 0x100 and 0x200 to SGD_RSA.
	 */
	public static final int SGD_SM2_1 = 0x00020100;
	public static final int SGD_SM2_2 = 0x00020200;
	public static final int SGD_SM2_3 = 0x00020400;

	public static final int SGD_TRUE = 0x00000001;
	public static final int SGD_FALSE = 0x00000000;

	public static final int ExRSAref_MAX_BITS = 4096;
	public static final int ExRSAref_MAX_PBITS = 2048;
	public static final int ExRSAref_MAX_LEN = 512;

	/**
	 * These match the Lite RSA structures: 2048 / 8 gives the 256-byte m, e and d, and 1024 / 8
	 * gives the 128-byte prime, exponent and coefficient arrays.
	 */
	public static final int LiteRSAref_MAX_BITS = 2048;
	public static final int LiteRSAref_MAX_PBITS = 1024;
	public static final int LiteRSAref_MAX_LEN = 256;
	public static final int KEY_TYPE_KEK = 1;
	public static final int KEY_TYPE_SESSION_KEY = 2;
	public static final int KEY_TYPE_EXTERNAL_KEY = 0;
	public static final int KEY_TYPE_RSA_EX = 5;
	public static final int KEY_TYPE_RSA = 4;
	public static final int KEY_TYPE_ECDSA = 7;
	public static final int KEY_TYPE_ECC = 3;

	public static final int KEY_TYPE_DSA = 6;
	public static final int KEY_TYPE_SYMM_KEY = 8;

	/**
	 * The device handle is written into phDeviceHandle; getValue() yields the Pointer that
	 * SDF_OpenSession and SDF_CloseDevice take.
	 */
	public abstract int SDF_OpenDevice(com.sun.jna.ptr.PointerByReference phDeviceHandle);

	public abstract int SDF_OpenDeviceWithPath(ByteBuffer arg0, IntByReference arg1);

	public abstract int SDF_CloseDevice(com.sun.jna.Pointer hDeviceHandle);

	/**
	 * The session handle written into phSessionHandle is the first argument of the other
	 * Pointer-based calls and is released with SDF_CloseSession.
	 */
	public abstract int SDF_OpenSession(com.sun.jna.Pointer hDeviceHandle,
			com.sun.jna.ptr.PointerByReference phSessionHandle);

	public abstract int SDF_CloseSession(com.sun.jna.Pointer hSessionHandle);

	public abstract int SDF_GetDeviceInfo(int arg0, cn.com.brivotia.netcert.framework.crypto.impl.wsthsm.wst.DEVICEINFO arg1);

	/**
	 * JNA copies pucRandom to native memory for the call and back afterwards, so the caller's
	 * array holds what the native side wrote.
	 */
	public abstract int SDF_GenerateRandom(com.sun.jna.Pointer hSessionHandle, int iRandomLength, byte[] pucRandom);

	/**
	 * Two overloads share one native symbol, and Java picks one by argument types; JNA passes
	 * char[] as a wide-character array, whereas the other overload passes byte[] and a Pointer
	 * session.
	 */
	public abstract int SDF_GetPrivateKeyAccessRight(int arg0, int arg1, char[] arg2, int arg3);

	public abstract int SDF_GetPrivateKeyAccessRight(com.sun.jna.Pointer hSessionHandle, int uiKeyIndex, byte[] pucPassword,
			int uiPwdLength);

	public abstract int SDF_ReleasePrivateKeyAccessRight(com.sun.jna.Pointer hSessionHandle, int uiKeyIndex);

	public abstract int SDF_GetKeyStatus(int arg0, int arg1, IntBuffer arg2, IntBuffer arg3);

	/**
	 * pucPublicKey is an output; after the call its fields hold the exported key, and genEncoded
	 * turns it into 260 bytes.
	 */
	public abstract int SDF_ExportSignPublicKey_RSA(com.sun.jna.Pointer hSessionHandle, int uiKeyIndex,
			cn.com.brivotia.netcert.framework.crypto.impl.wsthsm.wst.RSArefPublicKeyLite pucPublicKey);

	public abstract int SDF_ExportEncPublicKey_RSA(com.sun.jna.Pointer hSessionHandle, int uiKeyIndex,
			cn.com.brivotia.netcert.framework.crypto.impl.wsthsm.wst.RSArefPublicKeyLite pucPublicKey);

	public abstract int SDF_GenerateKeyPair_RSA(com.sun.jna.Pointer hSessionHandle, int uiKeyBits,
			cn.com.brivotia.netcert.framework.crypto.impl.wsthsm.wst.RSArefPublicKeyLite pucPublicKey,
			cn.com.brivotia.netcert.framework.crypto.impl.wsthsm.wst.RSArefPrivateKeyLite pucPrivateKey);

	public abstract int SDF_GenerateKeyWithIPK_RSA(int arg0, int arg1, int arg2, ByteBuffer arg3, IntBuffer arg4,
			IntByReference arg5);

	/**
	 * pucKey is read back after the call, and phKeyHandle receives a key handle;
	 * SDF_ImportKeyWithISK_ECC takes an ECCCipher in the same role and returns a handle the same
	 * way.
	 */
	public abstract int SDF_GenerateKeyWithIPK_ECC(com.sun.jna.Pointer hSessionHandle, int uiISKIndex, int uiKeyBits,
			cn.com.brivotia.netcert.framework.crypto.impl.wsthsm.wst.ECCCipher pucKey,
			com.sun.jna.ptr.PointerByReference phKeyHandle);

	public abstract int SDF_ImportKeyWithISK_ECC(com.sun.jna.Pointer hSessionHandle, int uiISKIndex,
			cn.com.brivotia.netcert.framework.crypto.impl.wsthsm.wst.ECCCipher pucKey, com.sun.jna.ptr.PointerByReference phKeyHandle);

	public abstract int SDF_GenerateKeyWithEPK_ECC(com.sun.jna.Pointer hSessionHandle, int uiKeyBits,
			int uiAlgID, cn.com.brivotia.netcert.framework.crypto.impl.wsthsm.wst.ECCrefPublicKey pucPublicKey,
			cn.com.brivotia.netcert.framework.crypto.impl.wsthsm.wst.ECCCipher ppucKey,
			com.sun.jna.ptr.PointerByReference phKeyHandle);

	public abstract int SDF_ImportKeyWithISK_RSA(int arg0, int arg1, int arg2, int arg3, IntByReference arg4);

	public abstract int SDF_ImportKeyWithISK_RSA(int arg0, int arg1, ByteBuffer arg2, int arg3, IntByReference arg4);

	public abstract int SDF_GetSymmKeyHandle(int arg0, int arg1, IntByReference arg2);

	public abstract int SDF_GenerateKeyWithKEK(int arg0, int arg1, int arg2, int arg3, ByteBuffer arg4, IntBuffer arg5,
			IntByReference arg6);

	public abstract int SDF_ImportKeyWithKEK(int arg0, int arg1, int arg2, ByteBuffer arg3, int arg4, IntByReference arg5);

	public abstract int SDF_ImportKey(int arg0, byte[] arg1, int arg2, IntByReference arg3);

	public abstract int SDF_DestoryKey(com.sun.jna.Pointer hSessionHandle, com.sun.jna.Pointer hKeyHandle);

	public abstract int SDF_DelKey(int arg0, int arg1);

	/**
	 * Output bytes go into the ByteBuffer, and their count comes back through pulOutputLength.
	 */
	public abstract int SDF_InternalPublicKeyOperation_RSA(com.sun.jna.Pointer hSessionHandle, int uiKeyIndex, byte[] pucDataInput,
			int uiInputLength, ByteBuffer pucDataOutput, IntByReference pulOutputLength);

	public abstract int SDF_InternalPrivateKeyOperation_RSA(com.sun.jna.Pointer hSessionHandle, int uiKeyIndex, byte[] pucDataInput,
			int uiInputLength, ByteBuffer pucDataOutput, IntByReference pulOutputLength);

	public abstract int SDF_Sign_RSA(com.sun.jna.Pointer hSessionHandle, int uiKeyIndex, int uiAlgID, int uiPrvKeyDataLen,
			byte[] pucPrvKeyData, int uiDataLength, byte[] pucData, IntByReference pulSignatureLength, ByteBuffer sString);

	/**
	 * hKeyHandle is a key handle from one of the phKeyHandle out-parameters, and uiAlgID selects
	 * algorithm and mode as the symmetric SGD_ IDs above do.
	 */
	public abstract int SDF_Encrypt(com.sun.jna.Pointer hSessionHandle, com.sun.jna.Pointer hKeyHandle,
			int uiAlgID, byte[] pucIV, byte[] pucData, int uiDataLength, ByteBuffer pucEncData,
			IntByReference puiEncDataLength);

	public abstract int SDF_Decrypt(com.sun.jna.Pointer hSessionHandle, com.sun.jna.Pointer hKeyHandle,
			int uiAlgID, byte[] pucIV, byte[] pucEncData, int uiEncDataLength, ByteBuffer pucData,
			IntByReference puiDataLength);

	public abstract int SDF_CalculateMAC(int arg0, int arg1, int arg2, ByteBuffer arg3, ByteBuffer arg4, int arg5,
			ByteBuffer arg6, IntBuffer arg7);

	public abstract int SDF_HashInit(int hSessionHandle, int uiAlgID,
			cn.com.brivotia.netcert.framework.crypto.impl.wsthsm.wst.ECCrefPublicKey pucPublicKey, ByteBuffer pucID,
			int uiIDLength);

	public abstract int SDF_HashUpdate(int arg0, ByteBuffer arg1, int arg2);

	public abstract int SDF_HashFinal(int arg0, ByteBuffer arg1, IntBuffer arg2);

	public abstract int SDF_CreateFile(int arg0, ByteBuffer arg1, int arg2, int arg3);

	public abstract int SDF_ReadFile(int arg0, ByteBuffer arg1, int arg2, int arg3, IntBuffer arg4, ByteBuffer arg5);

	public abstract int SDF_WriteFile(int arg0, ByteBuffer arg1, int arg2, int arg3, int arg4, ByteBuffer arg5);

	public abstract int SDF_DeleteFile(int arg0, ByteBuffer arg1, int arg2);

	/**
	 * pucPublicKey is filled on return; genEncoded then gives the 64-byte x followed by y.
	 */
	public abstract int SDF_ExportSignPublicKey_ECC(com.sun.jna.Pointer hSessionHandle, int uiKeyIndex,
			cn.com.brivotia.netcert.framework.crypto.impl.wsthsm.wst.ECCrefPublicKey pucPublicKey);

	public abstract int SDF_ExportEncPublicKey_ECC(com.sun.jna.Pointer hSessionHandle, int uiKeyIndex,
			cn.com.brivotia.netcert.framework.crypto.impl.wsthsm.wst.ECCrefPublicKey pucPublickey);

	/**
	 * Fills both structures; the private key's genEncoded then returns only its 32-byte D.
	 */
	public abstract int SDF_GenerateKeyPair_ECC(com.sun.jna.Pointer hSessionHandle, int uiAlgID, int uiKeyBits,
			cn.com.brivotia.netcert.framework.crypto.impl.wsthsm.wst.ECCrefPublicKey pucPublicKey,
			cn.com.brivotia.netcert.framework.crypto.impl.wsthsm.wst.ECCrefPrivateKey pucPrivateKey);

	public abstract int SDF_ExternalSign_ECC(int arg0, int arg1,
			cn.com.brivotia.netcert.framework.crypto.impl.wsthsm.wst.ECCrefPrivateKey arg2, ByteBuffer arg3, int arg4,
			ECCSignature arg5);

	/**
	 * All ECC arguments here are inputs; the outcome comes back only as the returned status.
	 */
	public abstract int SDF_ExternalVerify_ECC(com.sun.jna.Pointer hSessionHandle, int uiAlgID,
			cn.com.brivotia.netcert.framework.crypto.impl.wsthsm.wst.ECCrefPublicKey pucPublicKey, byte[] pucDataInput,
			int uiInputLength, cn.com.brivotia.netcert.framework.crypto.impl.wsthsm.wst.ECCSignature pucSignature);

	/**
	 * pucSignature is filled on return, and its genEncoded turns r and s into a DER SEQUENCE of
	 * two INTEGERs.
	 */
	public abstract int SDF_InternalSign_ECC(com.sun.jna.Pointer hSessionHandle, int uiISKIndex, byte[] pucData,
			int uiDataLength, cn.com.brivotia.netcert.framework.crypto.impl.wsthsm.wst.ECCSignature pucSignature);

	public abstract int SDF_InternalVerify_ECC(int arg0, int arg1, ByteBuffer arg2, int arg3,
			ECCSignature arg4);

	public abstract int SDF_ExternalEncrypt_ECC(int arg0, int arg1,
			cn.com.brivotia.netcert.framework.crypto.impl.wsthsm.wst.ECCrefPublicKey arg2, byte[] arg3, int arg4,
			ECCCipher arg5);

	public abstract int SDF_ExternalDecrypt_ECC(int arg0, int arg1,
			cn.com.brivotia.netcert.framework.crypto.impl.wsthsm.wst.ECCrefPrivateKey arg2, ECCCipher arg3,
			ByteBuffer arg4, IntBuffer arg5);

	public abstract int SDF_InternalEncrypt_ECC(int arg0, int arg1, int arg2, byte[] arg3, int arg4,
			ECCCipher arg5);

	public abstract int SDF_InternalDecrypt_ECC(int arg0, int arg1, int arg2,
			ECCCipher arg3, ByteBuffer arg4, IntByReference arg5);
}
