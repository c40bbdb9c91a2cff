/*
 * JNA binding to the native SDF device library, with the constants its calls use. A caller opens a
 * device to get a device handle, opens a session on it, and passes the session handle to key,
 * cipher and signature calls. Results come back as an int status, with SDR_OK meaning success. Key
 * material travels in the Structure classes of this package, which JNA writes to native memory
 * before a call and reads back after it. New handles come back through PointerByReference outputs.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.jnSRJ1401.jn;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public interface MyNativeLibrary extends Library{

	/**
	 * Base name JNA resolves to the platform's shared-library file name.
	 */
	public String JNA_LIBRARY_NAME = "SDF_SRJ1401"; 
	/**
	 * The library loads when the interface is first initialised; if it cannot be found, that first
	 * access fails with an UnsatisfiedLinkError.
	 */
	public MyNativeLibrary INSTANCE = (MyNativeLibrary)Native.loadLibrary(JNA_LIBRARY_NAME, MyNativeLibrary.class);
	
	/**
	 * The caller allocates the struct and the device fills it; RSArefPublicKeyLite.genEncoded then
	 * yields bits and modulus.
	 */
	int  SDF_ExportSignPublicKey_RSA(Pointer hSessionHandle ,int uiKeyIndex,RSArefPublicKeyLite pucPublicKey);
	int  SDF_ExportEncPublicKey_RSA(Pointer hSessionHandle, int uiKeyIndex, RSArefPublicKeyLite pucPublicKey);
	int SDF_GenerateKeyPair_RSA(Pointer hSessionHandle ,int uiKeyBits,RSArefPublicKeyLite pucPublicKey , RSArefPrivateKeyLite pucPrivateKey);
	/**
	 * The new key handle is read from phKeyHandle.getValue() and later freed with SDF_DestoryKey.
	 */
	int SDF_GenerateKeyWithIPK_ECC(Pointer hSessionHandle, int uiIPKIndex, int uiKeyBits,ECCCipher pucKey, PointerByReference phKeyHandle);
	int SDF_ImportKeyWithISK_ECC(Pointer  hSessionHandle,int uiISKIndex,ECCCipher  pucKey,PointerByReference  phKeyHandle);
	/**
	 * Same handle output as above, but the key is wrapped under a caller-supplied public key
	 * instead of a key index.
	 */
	int SDF_GenerateKeyWithEPK_ECC (Pointer hSessionHandle,
			int uiKeyBits,
			int uiAlgID,
			ECCrefPublicKey pucPublicKey,
			ECCCipher pucKey,
			PointerByReference phKeyHandle
			);
	
	/**
	 * Fills a caller-allocated ECCrefPublicKey, whose genEncoded extracts the 32-byte halves of x
	 * and y.
	 */
	int  SDF_ExportSignPublicKey_ECC (Pointer hSessionHandle , int uiKeyIndex, ECCrefPublicKey pucPublicKey);
	int SDF_ExportEncPublicKey_ECC (Pointer hSessionHandle , int uiKeyIndex, ECCrefPublicKey pucPublicKey);
	/**
	 * uiAlgID takes one of the SGD_SM2 values; both structs are outputs.
	 */
	int SDF_GenerateKeyPair_ECC (Pointer hSessionHandle ,int uiAlgID, int uiKeyBits, ECCrefPublicKey pucPublicKey, ECCrefPrivateKey pucPrivateKey);
	/**
	 * 打开设备
	 * 设备句柄指向了一个实例地址，我们通过
	 * 传指针占位符的方式，接收设备的实例地址
	 * @param phDeviceHandle-设备句柄
	 * @return 错误码，0表示无错误
	 */
	int SDF_OpenDevice(PointerByReference phDeviceHandle);
	/**
	 * Unlike SDF_OpenDevice, this returns no handle through its parameters; only the path buffer
	 * and its length are passed.
	 */
	int SDF_OpenDeviceWithPath(ByteBuffer devicePath, IntByReference pathLength);
	int SDF_CloseDevice(Pointer hDeviceHandle);
	/**
	 * hDeviceHandle is the value obtained from SDF_OpenDevice's PointerByReference; the session
	 * handle it returns is the first argument of most calls below.
	 */
	int SDF_OpenSession(Pointer hDeviceHandle, PointerByReference phSessionHandle);
	int SDF_CloseSession(Pointer hSessionHandle);
	/**
	 * pucRandom is passed as a raw buffer, so it should hold at least uiLength bytes.
	 */
	int SDF_GenerateRandom(Pointer hSessionHandle, int uiLength, byte[] pucRandom);
	/**
	 * The password goes in as raw bytes with an explicit length; SDF_ReleasePrivateKeyAccessRight
	 * takes the same key index.
	 */
	int SDF_GetPrivateKeyAccessRight(Pointer hSessionHandle , int uiKeyIndex, byte [] pucPassword,  int uiPwdLength);
	int SDF_ReleasePrivateKeyAccessRight(Pointer  hSessionHandle,  int uiKeyIndex);
	
	/**
	 * These entries take the session handle as an int and return key handles through
	 * IntByReference, unlike the Pointer-based calls above.
	 */
	int SDF_GenerateKeyWithIPK_RSA(int hSessionHandle, int uiIPKIndex, int uiKeyBits,ByteBuffer pucKey, IntBuffer puiKeyLength, IntByReference phKeyHandle);
	int SDF_ImportKeyWithISK_RSA(int hSessionHandle, int uiISKIndex, int uiKeyLength, int uiKeyBits, IntByReference phKeyHandle);
	int SDF_ImportKeyWithISK_RSA(int hSessionHandle , int  uiISKIndex, ByteBuffer pucKey, int uiKeyLength, IntByReference phKeyHandle);
	int SDF_GetSymmKeyHandle(int hSessionHandle, int uiKeyIndex, IntByReference phKeyHandle);
	int SDF_GenerateKeyWithKEK(int hSessionHandle,int uiKeyBits,int uiAlgID,int uiKEKIndex,ByteBuffer  pucKey, IntBuffer  puiKeyLength, IntByReference phKeyHandle );
	int SDF_ImportKeyWithKEK(int hSessionHandle, int  uiAlgID,int uiKEKIndex, ByteBuffer pucKey, int   uiKeyLength, IntByReference    phKeyHandle);
	int SDF_ImportKey(int hSessionHandle, byte[] pucKey ,int uiKeyLength, IntByReference phKeyHandle);
	/**
	 * Frees a key handle obtained from one of the PointerByReference outputs.
	 */
	int SDF_DestoryKey(Pointer hSessionHandle, Pointer hKeyHandle);
	int SDF_DelKey(int hSessionHandle, int uiKeyIndex);
	
	/**
	 * Input is a byte array with an explicit length; output is written into pucOutput, with its
	 * length carried by puiOutputLength.
	 */
	int SDF_InternalPublicKeyOperation_RSA(Pointer hSessionHandle, int uiKeyIndex, byte[] pucData, int uiDataLength, ByteBuffer  pucOutput,IntByReference  puiOutputLength);
	int SDF_InternalPrivateKeyOperation_RSA(Pointer hSessionHandle,int uiKeyIndex, byte[] pucData,int  uiDataLength, ByteBuffer pucOutput,IntByReference puiOutputLength);
	int SDF_ExternalPublicKeyOperation_RSA(Pointer hSessionHandle,RSArefPublicKeyLite pucPublicKey, byte[] pucData,int uiDataLength, ByteBuffer pucOutput,IntByReference  puiOutputLength);
	
	/**
	 * uiAlgID picks a symmetric cipher and mode from the SGD_ block constants; pucIV is passed
	 * alongside the key handle.
	 */
	int SDF_Encrypt(Pointer hSessionHandle,Pointer hKeyHandle ,int uiAlgID ,byte[] pucIV, byte[] pucData,int uiDataLength, ByteBuffer pucEncData, IntByReference  puiEncDataLength);
	int SDF_Decrypt(Pointer  hSessionHandle, Pointer hKeyHandle,int uiAlgID,byte[] pucIV, byte [] pucEncData,int uiEncDataLength, ByteBuffer pucData,IntByReference  puiDataLength);
	
	/**
	 * Fills an ECCSignature, which genEncoded converts to DER.
	 */
	int SDF_InternalSign_ECC(Pointer hSessionHandle, int uiKeyIndex,byte [] pucData, int    uiDataLength, ECCSignature pucSignature);
	int SDF_ExternalEncrypt_ECC(int hSessionHandle,int  uiAlgID,ECCrefPublicKey pucPublicKey,byte[] pucData, int uiDataLength, ECCCipher  pucEncData);
	int SDF_InternalEncrypt_ECC(int hSessionHandle,int uiKeyIndex,int  uiAlgID,byte[] pucData,int uiDataLength,ECCCipher  pucEncData);//支持SM2加密
	int SDF_InternalDecrypt_ECC(int hSessionHandle, int uiKeyIndex, int uiAlgID, ECCCipher pucEncData,  ByteBuffer   pucData, IntByReference  puiDataLength);
	/**
	 * Pointer-handle versions of the three ECC calls declared above with int handles.
	 */
	int SDF_ExternalEncrypt_ECC(Pointer hSessionHandle,int  uiAlgID,ECCrefPublicKey pucPublicKey,byte[] pucData, int uiDataLength, ECCCipher  pucEncData);
	int SDF_InternalEncrypt_ECC(Pointer hSessionHandle,int uiKeyIndex,int  uiAlgID,byte[] pucData,int uiDataLength,ECCCipher  pucEncData);//支持SM2加密
	int SDF_InternalDecrypt_ECC(Pointer hSessionHandle, int uiKeyIndex, int uiAlgID, ECCCipher pucEncData,  ByteBuffer   pucData, IntByReference  puiDataLength);
	/**
	 * The signature struct is an input here; the verification result is the returned status.
	 */
	int SDF_ExternalVerify_ECC(Pointer hSessionHandle,int uiAlgID,ECCrefPublicKey pucPublicKey,byte[] pucDataInput, int uiInputLength, ECCSignature pucSignature);
	
	/**
	 * Boolean values as ints, since the native interface has no boolean type.
	 */
	int SGD_TRUE = 1;
	int SGD_FALSE = 0;

	/**
	 * Every error code below is SDR_BASE plus a small offset, for example SDR_KEYNOTEXIST =
	 * 0x01000000 + 8 = 0x01000008.
	 */
	int SDR_OK = 0x0;	/* ok */
	int SDR_BASE = 0x01000000;
	int SDR_UNKNOWERR = SDR_BASE + 0x00000001;	/* unknow error */
	int SDR_NOTSUPPORT = SDR_BASE + 0x00000002;	/* not support */
	int SDR_COMMFAIL = SDR_BASE + 0x00000003;	/* device error */
	int SDR_HARDFAIL = SDR_BASE + 0x00000004;	/* hardware error */
	int SDR_OPENDEVICE = SDR_BASE + 0x00000005;	/* open device error */
	int SDR_OPENSESSION = SDR_BASE + 0x00000006;	/* open session error */
	int SDR_PARDENY = SDR_BASE + 0x00000007;	/* privilege not enough */
	int SDR_KEYNOTEXIST = SDR_BASE + 0x00000008;	/* keyID not exist */
	int SDR_ALGNOTSUPPORT = SDR_BASE + 0x00000009;	/* algorithm not support */
	int SDR_ALGMODNOTSUPPORT = SDR_BASE + 0x0000000A;	/* algorithm mode not support */
	int SDR_PKOPERR = SDR_BASE + 0x0000000B;	/* public key operation errro */
	int SDR_SKOPERR = SDR_BASE + 0x0000000C;	/* private key operation error */
	int SDR_SIGNERR = SDR_BASE + 0x0000000D;	/* sign error */
	int SDR_VERIFYERR = SDR_BASE + 0x0000000E;	/* verify error */
	int SDR_SYMOPERR = SDR_BASE + 0x0000000F;	/* symmetric algorithm error */
	int SDR_STEPERR = SDR_BASE + 0x00000010;	/* coordinate step error */
	int SDR_FILESIZEERR = SDR_BASE + 0x00000011;	/* file size error */
	int SDR_FILENOEXIST = SDR_BASE + 0x00000012;	/* file not exist */
	int SDR_FILEOFSERR = SDR_BASE + 0x00000013;	/* file offset error */
	int SDR_KEYTYPEERR = SDR_BASE + 0x00000014;	/* key type error */
	int SDR_KEYERR = SDR_BASE + 0x00000015;	/* key error */

	/**
	 * 设备管理类错误
	 */
	int SWR_BASE 						= 0x01010000;
	/**
	 * Device-management codes sit in their own ranges above SDR_BASE, at 0x01010000 and
	 * 0x01020000.
	 */
	int SWR_CARD_BASE					= 0x01020000;

	
	/**
	 * Key-type tags numbered 0 to 8.
	 */
	int KEY_TYPE_EXTERNAL_KEY			= 0;					/**< external key */
	int KEY_TYPE_KEK                    = 1;					/**< KEK */
	int KEY_TYPE_SESSION_KEY			= 2;					/**< session key */
	int KEY_TYPE_ECC					= 3;					/**< ECC key */
	int KEY_TYPE_RSA					= 4;					/**< RSA key */
	int KEY_TYPE_RSA_EX					= 5;					/**< RSA key for private and public separately */
	int KEY_TYPE_DSA					= 6;					/**< DSA key */
	int KEY_TYPE_ECDSA					= 7;					/**< ECDSA key */
	int KEY_TYPE_SYMM_KEY				= 8;					/**< symmetric key */
	
	int _SW_SDS_H_ = 1;

	// for hash 
	int SGD_MD5                   = 0x00000080;       //** MD5 消息摘要算法**/
	/**
	 * Each hash ID is a single bit: SM3 0x1, SHA1 0x2, SHA256 0x4, SHA512 0x8, SHA384 0x10, SHA224
	 * 0x20, MD5 0x80.
	 */
	int SGD_SHA1                  = 0x00000002;       //** SHA1 消息摘要算法**/
	int SGD_SHA256                = 0x00000004;       //** SHA256 消息摘要算法**/
	int SGD_SHA384                = 0x00000010;       //** SHA384 消息摘要算法**/
	int SGD_SHA512                = 0x00000008;       //** SHA512 消息摘要算法**/
	int SGD_SHA224                = 0x00000020;       //** SHA224 消息摘要算法**/
	int SGD_SM3                   = 0x00000001;       //** SM3消息摘要算法**/

	//for asymmetric algorithm
	int SGD_RSA			        =  0x00010000;      /**< RSA算法 */
	int SGD_RSA_SIGN		    =  0x00010100;      /**< RSA签名算法 */
	int SGD_RSA_ENC 		    =  0x00010200;      /**< RSA加密算法 */
	/**
	 * The SM2 values share the 0x0002 high part and differ in one low bit (0x100, 0x200, 0x400,
	 * 0x800).
	 */
	int SGD_SM2			        =  0x00020100;      /**< SM2椭圆曲线算法 */
	int SGD_SM2_1			    =  0x00020200;
	int SGD_SM2_2			    =  0x00020400;
	int SGD_SM2_3			    =  0x00020800;


	//for symmetric algorithm
	int SGD_SM1_ECB                     =(0x00000101);       /**< SM1算法ECB加密模式 */
	int SGD_SM1_CBC                     =(0x00000102);       /**< SM1算法CBC加密模式 */
	int SGD_SM1_CFB                     =(0x00000104);       /**< SM1算法CFB加密模式 */
	int SGD_SM1_OFB                     =(0x00000108);       /**< SM1算法OFB加密模式 */
	int SGD_SM1_MAC                     =(0x00000110);       /**< SM1算法MAC运算 */
	int SGD_SM1_CTR                     =(0x00000120);	  //** SM1算法CTR加密模式 */
	int	SGD_SM4_ECB                     =0x0000401;/* SM4分组加密算法,ECB */
	int	SGD_SSF33_ECB                   =0x00000201;/* SSF33分组加密算法,ECB模式*/

	int SGD_SSF33_CBC                   =0x00000202;/* SSF33分组加密算法,CBC模式*/
	int SGD_SSF33_CFB                   =0x00000204;/* SSF33分组加密算法,CFB */
	/**
	 * 1<<10 is 0x400, so this is 0x404: the CFB bit on the same base as the AES entries below.
	 */
	int SGD_AES_CFB                   = (1<<10)+4;/* AES分组加密算法,CFB */
	int SGD_SSF33_OFB                   =0x00000208;/* SSF33分组加密算法,OFB模式*/
	int SGD_SSF33_MAC                   =0x00000210;/* SSF33分组加密算法的MAC模式*/
	int SGD_SSF33_CTR                   =(0x00000220);   //** SSF33算法 CTR加密模式 */
	/*ANSI X9.52 : 3 key 3des*/
	int SGD_3DES_ECB                    =0x00000801;/* triple DES分组加密算法,ECB*/
	int SGD_3DES_CBC                    =0x00000802;/* triple DES分组加密算法,CBC*/
	int SGD_3DES_CFB                    =0x00000804;/* triple DES分组加密算法,CFB*/
	int SGD_3DES_OFB                    =0x00000808;/* triple DES分组加密算法,OFB*/
	int SGD_3DES_MAC                    =0x00000810;/* triple DES分组加密算法,MAC运算*/
	int SGD_3DES_CTR                    =(0x00000820);   //** 3DES算法 CTR加密模式 */

	/* AES 加密算法*/
	int SGD_AES_ECB                    =(0x00000001+(1<<10));/* AES分组加密算法,ECB*/
	int SGD_AES_CBC                    =(0x00000002+(1<<10));/* AES分组加密算法,CBC*/
	int SGD_AES_CTR                    =(0x00000020+(1<<10));/* AES CTR加密算法 */
	int SGD_AES_OFB                    =(0x00000008+(1<<10));/* AES 8比特OFB加密算法 */
	int SGD_AES_MAC                    =(0x00000010+(1<<10));/* AES CBC-MAC算法 */

	/**
	 * Upper limits in bits, converted to byte lengths below by rounding up.
	 */
	int RSAref_MAX_BITS                 =(4096);
	int ExRSAref_MAX_BITS			    =(4096);
	int ECCref_MAX_BITS			        =(256);
	/**
	 * (256 + 7) / 8 = 32 bytes, the width the ECC structs' genEncoded methods take from each
	 * 64-byte field.
	 */
	int ECCref_MAX_LEN				    =((ECCref_MAX_BITS+7) / 8);
	int LiteRSAref_MAX_BITS             =(2048);
	/**
	 * (4096 + 7) / 8 = 512 bytes and (2048 + 7) / 8 = 256 bytes; 256 is the length of the m and e
	 * arrays in the Lite RSA structs.
	 */
	int ExRSAref_MAX_LEN                =((ExRSAref_MAX_BITS+7) / 8);
	int LiteRSAref_MAX_LEN              =((LiteRSAref_MAX_BITS+7) / 8);
	/**
	 * Prime sizes are half the modulus: (4096 + 1) / 2 = 2048 bits and (2048 + 1) / 2 = 1024 bits,
	 * which is 128 bytes, the size of prime1 and the other CRT arrays in RSArefPrivateKeyLite.
	 */
	int ExRSAref_MAX_PBITS			    =((ExRSAref_MAX_BITS+1) / 2);
	int LiteRSAref_MAX_PBITS            =((LiteRSAref_MAX_BITS+1) / 2);

	int ECCref_MAX_CIPHER_LEN		=(136);
	
}
