/*
 * Binds the functions of the native library hsmapi_c through JNA and collects the integer codes
 * they use: status values, algorithm identifiers, key types and size limits. Each method maps by
 * name to a native function returning an int status, with SDR_OK (0) as the success value. Results
 * come back through the structure, array, buffer or by-reference arguments. A device handle from
 * SDF_OpenDevice is passed to SDF_OpenSession, and the session handle it yields is the first
 * argument of the Pointer-based calls. The ECC and RSA structures of this package carry keys and
 * signatures across the boundary.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.wstSHJ0901C.wst;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * JNA builds a proxy for this interface. The declared Java parameter types decide how each
 * argument is converted, so every signature must match its native prototype.
 */
public interface MyNativeLibrary extends Library {

	// 接口函数返回值定义
	public static final int SDR_OK				= 0x0;
	/**
	 * Error codes are this base plus a small offset, for example SDR_KEYNOTEXIST = 0x01000000 +
	 * 0x8 = 0x01000008. The last one, SDR_KEYERR, is 0x01000015.
	 */
	public static final int SDR_BASE			= 0x01000000;
	public static final int SDR_UNKNOWERR 			= SDR_BASE + 0x00000001;
	public static final int SDR_NOTSUPPORT 			= SDR_BASE + 0x00000002;
	public static final int SDR_COMMFAIL 			= SDR_BASE + 0x00000003;
	public static final int SDR_HARDFAIL 			= SDR_BASE + 0x00000004;
	public static final int SDR_OPENDEVICE 			= SDR_BASE + 0x00000005;
	public static final int SDR_OPENSESSION 			= SDR_BASE + 0x00000006;
	public static final int SDR_PARDENY 			= SDR_BASE + 0x00000007;
	public static final int SDR_KEYNOTEXIST 			= SDR_BASE + 0x00000008;
	public static final int SDR_ALGNOTSUPPORT 		    = SDR_BASE + 0x00000009;
	public static final int SDR_ALGMODNOTSUPPORT 	= SDR_BASE + 0x0000000A;
	public static final int SDR_PKOPERR 			= SDR_BASE + 0x0000000B;
	public static final int SDR_SKOPERR 			= SDR_BASE + 0x0000000C;
	public static final int SDR_SIGNERR 			= SDR_BASE + 0x0000000D;
	public static final int SDR_VERIFYERR 			= SDR_BASE + 0x0000000E;
	public static final int SDR_SYMOPERR 			= SDR_BASE + 0x0000000F;
	public static final int SDR_STEPERR 			= SDR_BASE + 0x00000010;
	public static final int SDR_FILESIZEERR 			= SDR_BASE + 0x00000011;
	public static final int SDR_FILENOEXIST 			= SDR_BASE + 0x00000012;
	public static final int SDR_FILEOFSERR 			= SDR_BASE + 0x00000013;
	public static final int SDR_KEYTYPEERR 			= SDR_BASE + 0x00000014;
	public static final int SDR_KEYERR 			= SDR_BASE + 0x00000015;

	/**
	 * Further bases, with no codes derived from them here.
	 */
	public static final int SWR_BASE 			            = 0x01010000;
	public static final int SWR_CARD_BASE 			= 0x01020000;

	// 基础类型
	public static final int _SW_SDS_H_ 				= 0x00000001;

	public static final int SGD_TRUE 				= 1;
	public static final int SGD_FALSE 				= 0;

	/**
	 * The hash identifiers are distinct single bits: 0x1, 0x2, 0x4 and so on up to 0x80.
	 */
	public static final int SGD_SM3 				= 0x1;
	public static final int SGD_SHA1 			= 0x00000002;
	public static final int SGD_SHA256 			= 0x00000004;
	public static final int SGD_SHA512 			= 0x00000008;
	public static final int SGD_SHA384 			= 0x00000010;
	public static final int SGD_SHA224 			= 0x00000020;
	public static final int SGD_MD5 			= 0x00000080;

	public static final int SGD_SM2_1 			= 0x00020100;
	public static final int SGD_SM2_2 			= 0x00020200;
	public static final int SGD_SM2_3 			= 0x00020400;
	
	/**
	 * Has the same value, 0x401, as SGD_AES_ECB below, so the two cannot be separate case labels
	 * in one switch.
	 */
	public static final int SGD_SM4_ECB 			= 0x00000401;

	public static final int SGD_RSA 			= 0x00010000;

	public static final int SGD_RSA_SIGN			= 0x00010100;
	public static final int SGD_RSA_ENC 			= 0x00010200;
	public static final int ECCref_MAX_BITS 			= 256;

	/**
	 * (256 + 7) / 8 = 32 bytes, because integer division rounds the bit size up to whole bytes.
	 */
	public static final int ECCref_MAX_LEN				= (ECCref_MAX_BITS + 7) / 8;
	public static final int LiteRSAref_MAX_BITS 		= 2048;
	/**
	 * (2048 + 7) / 8 = 256 bytes, the size of the m, e and d fields in the Lite RSA structures.
	 */
	public static final int LiteRSAref_MAX_LEN 			= ((LiteRSAref_MAX_BITS + 7) / 8);
	/**
	 * (2048 + 1) / 2 = 1024 bits, which is 128 bytes, the size of the prime and CRT fields in
	 * RSArefPrivateKeyLite.
	 */
	public static final int LiteRSAref_MAX_PBITS  	= (LiteRSAref_MAX_BITS + 1) / 2;
	public static final int ExRSAref_MAX_BITS  	= 4096;
	/**
	 * (4096 + 7) / 8 = 512 bytes. The matching PBITS is (4096 + 1) / 2 = 2048.
	 */
	public static final int ExRSAref_MAX_LEN 			= ((ExRSAref_MAX_BITS + 7) / 8);
	public static final int ExRSAref_MAX_PBITS  	= (ExRSAref_MAX_BITS + 1) / 2;

	public static final int RSAref_MAX_BITS        	= 4096;
	public static final int OSCCA_FP_256 		   		= 6;
	public static final int OSCCA_NEW_FP_256 		= 7;

	// ECC 密文结构
	public static final int ECCref_MAX_CIPHER_LEN 			= 136;
	
	// 对称算法标识 
	public static final int SGD_SM1_ECB 				= 0x00000101;
	/**
	 * The symmetric IDs share a pattern. The byte above the lowest gives the cipher family (0x1
	 * SM1, 0x2 SSF33, 0x4 AES, 0x8 3DES), and the lowest byte gives the mode bit (0x01 ECB, 0x02
	 * CBC, 0x04 CFB, 0x08 OFB, 0x10 MAC, 0x20 CTR).
	 */
	public static final int SGD_SM1_CBC 				= 0x00000102;
	public static final int SGD_SM1_CFB 				= 0x00000104;
	public static final int SGD_SM1_OFB 				= 0x00000108;
	public static final int SGD_SM1_MAC 				= 0x00000110;
	public static final int SGD_SM1_CTR 				= 0x00000120;
	public static final int SGD_SSF33_ECB 				= 0x00000201;
	public static final int SGD_SSF33_CBC 				= 0x00000202;
	public static final int SGD_SSF33_CFB 				= 0x00000204;
	public static final int SGD_SSF33_OFB 				= 0x00000208;
	public static final int SGD_SSF33_MAC 				= 0x00000210;
	public static final int SGD_SSF33_CTR 				= 0x00000220;
	public static final int SGD_AES_ECB 				= 0x00000401;
	public static final int SGD_AES_CBC 				= 0x00000402;
	public static final int SGD_AES_CFB 				= 0x00000404;
	public static final int SGD_AES_OFB 				= 0x00000408;
	public static final int SGD_AES_MAC 				= 0x00000410;
	public static final int SGD_AES_CTR 				= 0x00000420;
	public static final int SGD_3DES_ECB 				= 0x00000801;
	public static final int SGD_3DES_CBC 				= 0x00000802;
	public static final int SGD_3DES_CFB 				= 0x00000804;
	public static final int SGD_3DES_OFB 				= 0x00000808;
	public static final int SGD_3DES_MAC 				= 0x00000810;
	public static final int SGD_3DES_CTR 				= 0x00000820;

	// 密钥类型定义 
	public static final int KEY_TYPE_EXTERNAL_KEY 	= 0x00000000;
	/**
	 * The key type codes are distinct values 0 to 8 but are not listed in numeric order.
	 * KEY_TYPE_ECC is 3.
	 */
	public static final int KEY_TYPE_KEK 			= 0x00000001;
	public static final int KEY_TYPE_SESSION_KEY 	= 0x00000002;
	public static final int KEY_TYPE_RSA 			= 0x00000004;
	public static final int KEY_TYPE_RSA_EX 			= 0x00000005;
	public static final int KEY_TYPE_DSA 			= 0x00000006;
	public static final int KEY_TYPE_ECC 			= 0x00000003;
	public static final int KEY_TYPE_ECDSA 			= 0x00000007;
	public static final int KEY_TYPE_SYMM_KEY 		= 0x00000008;
	
	/**
	 * JNA maps this name to the platform file name, for example libhsmapi_c.so on Linux or
	 * hsmapi_c.dll on Windows.
	 */
	String JNA_LIBRARY_NAME = "hsmapi_c";
	/**
	 * Loaded once, when the interface is initialized. If the library cannot be found, loadLibrary
	 * throws UnsatisfiedLinkError and initialization fails, so later uses of INSTANCE throw
	 * NoClassDefFoundError.
	 */
	MyNativeLibrary INSTANCE = (MyNativeLibrary)Native.loadLibrary(JNA_LIBRARY_NAME, MyNativeLibrary.class);
	
	// 客户端接口函数
	int SDF_OpenDevice(PointerByReference phDeviceHandle);
	/**
	 * Takes the same PointerByReference out-parameter as SDF_OpenDevice. After SDR_OK, read the
	 * handle with getValue().
	 */
	int SDF_OpenDeviceWithPath(ByteBuffer objPath, PointerByReference phDeviceHandle);
	int SDF_CloseDevice(Pointer hDeviceHandle);
	/**
	 * Takes the device handle value (the getValue() of the reference filled when opening), not the
	 * reference itself, and writes the new session handle into phSessionHandle.
	 */
	int SDF_OpenSession(Pointer hDeviceHandle, PointerByReference phSessionHandle);
	int SDF_CloseSession(Pointer hSessionHandle);
	int SDF_GetDeviceInfo(int hSessionHandle, DEVICEINFO pstDeviceInfo);
	/**
	 * JNA copies pucRandom to native memory before the call and back after it, so the bytes appear
	 * in the array. The array should hold at least uiLength bytes.
	 */
	int SDF_GenerateRandom(Pointer hSessionHandle, int uiLength, byte[] pucRandom);
	/**
	 * Both overloads bind to the same native symbol, and JNA picks the conversion from the
	 * declared array type. uiPwdLength is passed separately and is not derived from the array.
	 */
	int SDF_GetPrivateKeyAccessRight(int hSessionHandle, int uiKeyIndex, char[] pucPassword, int uiPwdLength);
	int SDF_GetPrivateKeyAccessRight(Pointer hSessionHandle, int uiKeyIndex, byte[] pucPassword, int uiPwdLength);
	int SDF_ReleasePrivateKeyAccessRight(Pointer hSessionHandle, int uiKeyIndex);
	int SDF_GetKeyStatus(int uiKeyIndex, int uiKeyType, IntBuffer pulLeftTimes, IntBuffer puiUsageState);
	
	int SDF_ExportSignPublicKey_RSA(Pointer hSessionHandle, int uiKeyIndex, RSArefPublicKeyLite pucPublicKey);
	int SDF_ExportEncPublicKey_RSA(Pointer hSessionHandle, int uiKeyIndex, RSArefPublicKeyLite pucPublicKey);
	/**
	 * Native code fills both structures, and JNA reads them back into the Java fields after the
	 * call returns.
	 */
	int SDF_GenerateKeyPair_RSA(Pointer hSessionHandle, int uiKeyBits, RSArefPublicKeyLite pucPublicKey, RSArefPrivateKeyLite pucPrivateKey);
	int SDF_GenerateKeyWithIPK_RSA(int hSessionHandle, int uiIPKIndex, int uiKeyBits, ByteBuffer pucKey, IntBuffer puiKeyLength, IntByReference phKeyHandle);
	/**
	 * The new key comes back encrypted in pucKey and as a handle in phKeyHandle. That handle's
	 * value is what SDF_Encrypt, SDF_Decrypt and SDF_DestoryKey take as a Pointer.
	 */
	int SDF_GenerateKeyWithIPK_ECC(Pointer hSessionHandle, int uiIPKIndex, int uiKeyBits, ECCCipher pucKey, PointerByReference phKeyHandle);
	int SDF_ImportKeyWithISK_ECC(Pointer hSessionHandle, int uiISKIndex, ECCCipher pucKey, PointerByReference phKeyHandle);
	int SDF_GenerateKeyWithEPK_ECC(Pointer hSessionHandle, int uiKeyBits, int uiAlgID, ECCrefPublicKey pucPublicKey, ECCCipher pucKey, PointerByReference phKeyHandle);
	int SDF_ImportKeyWithISK_RSA(int hSessionHandle, int uiISKIndex, int pucKey, int uiKeyLength, IntByReference phKeyHandle);
	int SDF_ImportKeyWithISK_RSA(int hSessionHandle, int uiISKIndex, ByteBuffer pucKey, int uiKeyLength, IntByReference phKeyHandle);
	int SDF_GetSymmKeyHandle(int hSessionHandle, int uiKeyIndex, IntByReference phKeyHandle);
	int SDF_GenerateKeyWithKEK(int hSessionHandle, int uiKeyBits, int uiAlgID, int uiKEKIndex, ByteBuffer pucKey, IntBuffer puiKeyLength, IntByReference phKeyHandle);
	int SDF_ImportKeyWithKEK(int hSessionHandle, int uiAlgID, int uiKEKIndex, ByteBuffer pucKey, int uiKeyLength, IntByReference phKeyHandle);
	int SDF_ImportKey(int hSessionHandle, byte[] pucKey, int uiKeyLength, IntByReference phKeyHandle);
	/**
	 * Takes the handle value, not the PointerByReference that the key functions filled.
	 */
	int SDF_DestoryKey(Pointer hSessionHandle, Pointer phKeyHandle);
	
	int SDF_DelKey(int hSessionHandle, int uiKeyType);
	int SDF_InternalPublicKeyOperation_RSA(Pointer hSessionHandle, int uiKeyIndex, byte[] pucDataInput, int uiInputLength, ByteBuffer pucDataOutput, IntByReference puiOutputLength);
	int SDF_InternalPrivateKeyOperation_RSA(Pointer hSessionHandle, int uiKeyIndex, byte[] pucDataInput, int uiInputLength, ByteBuffer pucDataOutput, IntByReference puiOutputLength);
	int SDF_Sign_RSA(Pointer hSessionHandle, int uiKeyIndex, int uiAlgID, int uiPadding, byte[] pucData, int uiDataLength, byte[] pucSignData, IntByReference puiSignDataLength, ByteBuffer pucSignature);
				
	/**
	 * If native code updates the IV, JNA copies the change back into pucIV after the call.
	 */
	int SDF_Encrypt(Pointer hSessionHandle, Pointer phKeyHandle, int uiAlgID, byte[] pucIV, byte[] pucData, int uiDataLength, ByteBuffer pucEncData, IntByReference puiEncDataLength);
	int SDF_Decrypt(Pointer hSessionHandle, Pointer phKeyHandle, int uiAlgID, byte[] pucIV, byte[] pucEncData, int uiEncDataLength, ByteBuffer pucData, IntByReference puiDataLength);
	int SDF_CalculateMAC(int hSessionHandle, int phKeyHandle, int uiAlgID, ByteBuffer pucIV, ByteBuffer puData, int uiDataLength, ByteBuffer pucMAC, IntBuffer puiMacLength);
		
	/**
	 * The three hash calls have only the session handle in common, so the running digest state
	 * lives in the session. Init comes first, Update may follow any number of times, and Final
	 * then writes the digest and its length.
	 */
	int SDF_HashInit(Pointer hSessionHandle, int uiAlgID, ECCrefPublicKey pucPublicKey, ByteBuffer pucID, int uiIDLength);
	int SDF_HashUpdate(Pointer hSessionHandle, ByteBuffer pucData, int uiDataLength);
	int SDF_HashFinal(Pointer hSessionHandle, ByteBuffer pucHash, IntBuffer puiHashLength);
	
	int SDF_CreateFile(int hSessionHandle, ByteBuffer pucFileName, int uiNameLen, int uiFileSize);
	int SDF_ReadFile(int hSessionHandle, ByteBuffer pucFileName, int uiOffset, int uiFileSize, IntBuffer puiReadLength, ByteBuffer pucBuffer);
	int SDF_WriteFile(int hSessionHandle, ByteBuffer pucFileName, int uiOffset, int uiFileSize, int uiWriteLength, ByteBuffer pucBuffer);
	int SDF_DeleteFile(int hSessionHandle, ByteBuffer pucFileName, int uiNameLen);
		
	/**
	 * The filled structure keeps each coordinate in a 64-byte field, and genEncoded takes the last
	 * 32 bytes of each.
	 */
	int SDF_ExportSignPublicKey_ECC(Pointer hSessionHandle, int uiKeyIndex, ECCrefPublicKey pucPublicKey);
	int SDF_ExportEncPublicKey_ECC(Pointer hSessionHandle, int uiKeyIndex, ECCrefPublicKey pucPublicKey);
	int SDF_GenerateKeyPair_ECC(Pointer hSessionHandle, int uiAlgID, int uiKeyBits, ECCrefPublicKey pucPublicKey, ECCrefPrivateKey pucPrivateKey);
	
	/**
	 * The result lands in pucSignature, and ECCSignature.genEncoded turns it into a DER SEQUENCE
	 * of r and s.
	 */
	int SDF_ExternalSign_ECC(int hSessionHandle, int uiAlgID, ECCrefPrivateKey pucPrivateKey, ByteBuffer pucData, int uiDataLength, ECCSignature pucSignature);
	int SDF_ExternalVerify_ECC(Pointer hSessionHandle, int uiAlgID, ECCrefPublicKey pucPublicKey, byte[] pucData, int uiDataLength, ECCSignature pucSignature);
	
	/**
	 * Signs with the key held at index uiISKIndex in the device instead of a private key passed
	 * in. The data goes in as a byte[] with an explicit length.
	 */
	int SDF_InternalSign_ECC(Pointer hSessionHandle, int uiISKIndex, byte[] pucData, int uiDataLength, ECCSignature pucSignature);
	int SDF_InternalVerify_ECC(int hSessionHandle, int uiIPKIndex, ByteBuffer pucData, int uiDataLength, ECCSignature pucSignature);
	
	int SDF_ExternalEncrypt_ECC(int hSessionHandle, int uiAlgID, ECCrefPublicKey pucPublicKey, byte[] pucData, int uiDataLength, ECCCipher pucEncData);
	/**
	 * An ECCrefPrivateKey built with the two-argument constructor needs D to be exactly 64 bytes.
	 */
	int SDF_ExternalDecrypt_ECC(int hSessionHandle, int uiAlgID, ECCrefPrivateKey pucPrivateKey, ECCCipher pucEncData, ByteBuffer pucData, IntBuffer puiDataLength);
	int SDF_InternalEncrypt_ECC(int hSessionHandle, int uiISKIndex, int uiAlgID, byte[] pucData, int uiDataLength, ECCCipher pucEncData);

	int SDF_InternalDecrypt_ECC(int hSessionHandle, int uiIPKIndex, int uiAlgID, ECCCipher pucEncData, ByteBuffer pucData, IntByReference puiDataLength);

}
