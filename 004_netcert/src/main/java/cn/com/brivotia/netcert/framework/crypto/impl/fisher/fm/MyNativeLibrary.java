package cn.com.brivotia.netcert.framework.crypto.impl.fisher.fm;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * Fisher+ SDF接口配置。
 * 
 * 
 */
public interface MyNativeLibrary extends Library {
	/**
	 * Native.loadLibrary maps this base name to the platform file name, for example libsgd.so on
	 * Linux or sgd.dll on Windows.
	 */
	String JNA_LIBRARY_NAME = "sgd";
	/**
	 * Loaded once, when the interface is first used; if the library cannot be found, class
	 * initialization fails and every later use of the interface fails as well.
	 */
	MyNativeLibrary INSTANCE = (MyNativeLibrary) Native.loadLibrary(JNA_LIBRARY_NAME,
			MyNativeLibrary.class);

	/** 错误代码和返回信息。  SDF规定：如果操作成功，返回0x0000 0000returnCode。 */
	public static final int SWR_BASE = 0x01010000;

	/**
	 * An error has been occurred, but the case code is unknown
	 */
	public static final int SDR_UNKNOWERR    = 0x01000001;
	/**
	 * These device error codes are SDR_BASE plus a small offset, for example SDR_KEYNOTEXIST is
	 * 0x01000000 + 8.
	 */
	public static final int SDR_NOTSUPPORT   = 0x01000002;
	public static final int SDR_COMMFAIL     = 0x01000003;
	public static final int SDR_HARDFAIL     = 0x01000004;
	public static final int SDR_OPENDEVICE   = 0x01000005;
	public static final int SDR_OPENSESSION  = 0x01000006;
	public static final int SDR_PARDENY      = 0x01000007;
	public static final int SDR_KEYNOTEXIST  = 0x01000008;
	public static final int SDR_ALGNOTSUPPORT= 0x01000009;
	public static final int SDR_ALGMODNOTSUPPORT  = 0x0100000A;
	public static final int SDR_PKOPERR           = 0x0100000B;
	public static final int SDR_SKOPERR           = 0x0100000C;
	public static final int SDR_SIGNERR           = 0x0100000D;
	public static final int SDR_VERIFYERR         = 0x0100000E;
	public static final int SDR_SYMOPERR          = 0x0100000F;
	public static final int SDR_STEPERR           = 0x01000010;
	public static final int SDR_FILESIZEERR       = 0x01000011;
	public static final int SDR_FILENOEXIST       = 0x01000012;
	public static final int SDR_FILEOFSERR      = 0x01000013;
	public static final int SDR_KEYTYPEERR = 0x01000014;
	public static final int SDR_KEYERR = 0x01000015;

	/** 设备标准规定：如果操作错误，将以单字节形式返回SW1、SW2. */
	public static final int SWR_CARD_BASE = 0x01020000;

	/**
	 * Base for the SDR_* error codes above; SDR_OK (0) is the only success value.
	 */
	public final static int SDR_BASE = 0x01000000;

	public static final int SGD_TRUE = 0x00000001;
	public static final int SGD_FALSE = 0x00000000;

	/** 密钥类型。 */
	public static final int KEY_TYPE_EXTERNAL_KEY = 0;
	public static final int KEY_TYPE_KEK = 1;
	public static final int KEY_TYPE_SESSION_KEY = 2;
	public static final int KEY_TYPE_ECC = 3;
	public static final int KEY_TYPE_RSA = 4;
	public static final int KEY_TYPE_RSA_EX = 5;
	public static final int KEY_TYPE_DSA = 6;
	public static final int KEY_TYPE_ECDSA = 7;
	public static final int KEY_TYPE_SYMM_KEY = 8;

	/** 密钥结构长度。 */
	public static final int RSAref_MAX_BITS = 4096;
	public static final int SGD_RSA_MAX_BITS = 4096;
	public static final int LiteRSAref_MAX_BITS = 2048;
	public static final int LiteRSAref_MAX_LEN = 256;
	public static final int LiteRSAref_MAX_PBITS = 1024;
	public static final int ExRSAref_MAX_BITS = 4096;
	public static final int ExRSAref_MAX_LEN = 512;
	public static final int ExRSAref_MAX_PBITS = 2048;
	/**
	 * ECCref_MAX_LEN is ECCref_MAX_BITS / 8 = 32, which matches the 32-byte arrays in the ECC
	 * structs.
	 */
	public static final int ECCref_MAX_BITS = 256;
	public static final int ECCref_MAX_LEN = 32;
	/**
	 * ECCCipher.C is sized as round(136 / 2) * 2 = 136 bytes from this value; changing it changes
	 * the native struct size.
	 */
	public static final int ECCref_MAX_CIPHER_LEN = 136;

	/**算法标识 */
	public static final int SGD_SM1_ECB	= 0x00000101;
	public static final int SGD_SM1_CBC	= 0x00000102;
	public static final int SGD_SM1_CFB	= 0x00000104;
	public static final int SGD_SM1_OFB	= 0x00000108;
	public static final int SGD_SM1_MAC	= 0x00000110;
	public static final int SGD_SM1_CTR	=	0x00000120;

	public static final int SGD_SSF33_ECB   =0x00000201;
	public static final int SGD_SSF33_CBC   =0x00000202;
	public static final int SGD_SSF33_CFB      =0x00000204;
	public static final int SGD_SSF33_OFB      =0x00000208;
	public static final int SGD_SSF33_MAC      =0x00000210;
	public static final int SGD_SSF33_CTR      =0x00000220;

	/**
	 * The AES and SM4 mode IDs below share the same values, so a returned or passed ID alone
	 * cannot tell the two apart.
	 */
	public static final int SGD_AES_ECB      =0x00000401;
	public static final int SGD_AES_CBC      =0x00000402;
	public static final int SGD_AES_CFB      =0x00000404;
	public static final int SGD_AES_OFB      =0x00000408;
	public static final int SGD_AES_MAC      =0x00000410;
	public static final int SGD_AES_CTR      =0x00000420;

	/**
	 * Identical to the SGD_AES_* values; a switch on both sets of names would not compile because
	 * of duplicate case labels.
	 */
	public static final int SGD_SM4_ECB      =0x00000401;
	public static final int SGD_SM4_CBC      =0x00000402;
	public static final int SGD_SM4_CFB      =0x00000404;
	public static final int SGD_SM4_OFB      =0x00000408;
	public static final int SGD_SM4_MAC      =0x00000410;

	public static final int SGD_3DES_ECB      =0x00000801;
	public static final int SGD_3DES_CBC      =0x00000802;
	public static final int SGD_3DES_CFB      =0x00000804;
	public static final int SGD_3DES_OFB      =0x00000808;
	public static final int SGD_3DES_MAC      =0x00000810;
	public static final int SGD_3DES_CTR      =0x00000820;

	//131584
	public static final int SGD_SM2_1 = 0x00020200;//签名算法。
	//131584
	public static final int SGD_SM2_2 = 0x00020200;//密钥协商，计算参数，返回协商句柄。
	//133120
	public static final int SGD_SM2_3 = 0x00020800;//加密算法。
	//65792
	public static final int SGD_RSA_SIGN =  0x00010100;//RSA的消息签名算法
	//66048
	public static final int SGD_RSA_ENC	 =  0x00010200;//	RSA的密钥交换算法


	public static final int SGD_RSA				=0x00010000;  //RSA算法
	public static final int SGD_SHA1				=0x00000002; //SHA1杂凑算法
	public static final int SGD_SHA256			=0x00000004; //SHA256杂凑算法
	public static final int SGD_SHA224			=0x00000020; //SHA224杂凑算法
	public static final int SGD_SHA384			=0x00000010; //SHA384杂凑算法
	public static final int SGD_SHA512			=0x00000008; //SHA512杂凑算法
	public static final int SGD_SM3				=0x00000001; //SM3杂凑算法
	public static final int SGD_MD5			=0x00000080; //MD5杂凑算法

	public static final int _SW_SDS_H_ = 1;

	/** Define SDR_OK for success. */
	public static final int SDR_OK = 0x0;


	/**
	 * Every int method here returns SDR_OK (0) on success and an error code otherwise; handles
	 * come back through IntByReference.
	 */
	int SDF_OpenDevice(IntByReference phDeviceHandle);


	/**
	 * The device path is passed as raw bytes; any termination the native side expects is set up by
	 * the caller in the buffer.
	 */
	int SDF_OpenDeviceWithPath(ByteBuffer devicePath, IntByReference deviceHandle) ;
	/**
	 * 关闭设备，释放设备资源。
	 * 
	 * @param hDeviceHandle
	 *            已打开的设备句柄。
	 * @return 0成功，否则错误代码。
	 */
	int SDF_CloseDevice(int hDeviceHandle);

	/**
	 * 创建与密码设备的会话。
	 * 
	 * @param hDeviceHandle
	 *            已打开的设备句柄。
	 * @param phSessionHandle
	 *            返回的会话句柄。
	 * @return 0成功，否则错误代码。
	 */
	int SDF_OpenSession(int hDeviceHandle,
			IntByReference phSessionHandle);

	/**
	 * 关闭与设备的会话。
	 * 
	 * @param hSessionHandle
	 *            已创建的会话句柄。
	 * @return 0成功，否则错误代码。
	 */
	int SDF_CloseSession(int hSessionHandle);

	/**
	 * 获取密码设备能力描述。
	 * 
	 * @param hSessionHandle
	 *            已打开的会话句柄。
	 * @param pstDeviceInfo
	 *            设备信息。
	 * @return 0成功，否则错误代码。
	 */
	int SDF_GetDeviceInfo(int hSessionHandle,
			DEVICEINFO pstDeviceInfo);

	/**
	 * 生成随机数。
	 * 
	 * @param hSessionHandle
	 *            已打开的会话句柄。
	 * @param uiLength
	 *            产生的随机数长度。
	 * @param pucRandom
	 *            返回的随机数。
	 * @return 0成功，否则错误代码。
	 */
	int SDF_GenerateRandom(int hSessionHandle,
			int uiLength, byte[] pucRandom); // uint8_t *

	/**
	 * 获取私钥使用许可。
	 * 
	 * @param hSessionHandle
	 *            已建立的会话句柄。
	 * @param uiKeyIndex
	 *            密钥索引值，取值为1~密码设备存储私钥的最大个数。
	 * @param pucPassword
	 *            使用私钥权限的标识码。
	 * @param uiPwdLength
	 *            私钥访问授权码长度。
	 * @return 0成功，否则错误代码。
	 */
	int SDF_GetPrivateKeyAccessRight(int hSessionHandle,
			int uiKeyIndex, byte[] pucPassword, int uiPwdLength);

	/**
	 * 释放私钥使用许可。
	 * 
	 * @param hSessionHandle
	 *            已建立的会话句柄。
	 * @param uiKeyIndex
	 *            密钥索引值，取值为1~密码设备存储私钥的最大个数。
	 * @return 0成功，否则错误代码。
	 */
	int SDF_ReleasePrivateKeyAccessRight(
			int hSessionHandle, int uiKeyIndex);

	/**
	 * 获取RSA签名公钥。
	 * 
	 * @param hSessionHandle
	 *            已建立的会话句柄。
	 * @param uiKeyIndex
	 *            密钥索引值，取值为1~密码设备存储密钥的最大个数。
	 * @param pucPublicKey
	 *            存储公钥结构，公钥的详细内容见结构RSArefPublicKeyLite。
	 * @return 0成功，否则错误代码。
	 */
	int SDF_ExportSignPublicKey_RSA(int hSessionHandle,
			int uiKeyIndex, RSArefPublicKeyLite pucPublicKey);

	/**
	 * 获取RSA加密公钥。
	 * 
	 * @param hSessionHandle
	 *            已建立的会话句柄。
	 * @param uiKeyIndex
	 *            密钥索引值，取值为1~密码设备存储密钥的最大个数。
	 * @param pucPublicKey
	 *            存储公钥结构，公钥的详细内容见结构RSArefPublicKeyLite。
	 * @return 0成功，否则错误代码。
	 */
	int SDF_ExportEncPublicKey_RSA(int hSessionHandle,
			int uiKeyIndex, RSArefPublicKeyLite pucPublicKey);

	/**
	 * 生成指定大小的RSA签名密钥对。
	 * 
	 * @param hSessionHandle
	 *            已建立的会话句柄。
	 * @param uiKeyBits
	 *            密钥模长，以bit为单位。
	 * @param pucPublicKey
	 *            输出参数，存储公钥结构，公钥的详细内容见结构RSArefPublicKeyLite。
	 * @param pucPrivateKey
	 *            输出参数，存储私钥结构，私钥的详细内容见结构RSArefPrivateKeyLite。
	 * @return 0成功，否则错误代码。
	 */
	int SDF_GenerateKeyPair_RSA(int hSessionHandle,
			int uiKeyBits, RSArefPublicKeyLite pucPublicKey,
			RSArefPrivateKeyLite pucPrivateKey);

	/**
	 * 生成密钥，使用内部存储的RSA公钥加密。
	 * 
	 * @param hSessionHandle
	 *            已建立的会话句柄。
	 * @param keyBits   密钥长度。
	 * @param uiIPKIndex
	 *            内部公钥索引值，取值为1~密码设备存储的最大内部公钥个数。
	 * @param pucKey
	 *            输出参数，生成的密钥密文。
	 * @param pucKeyLength
	 *            输出参数， 生成的密钥密文长度。
	 * @param phKeyHandle
	 *            输出参数，生成的密钥句柄。
	 * @return 0成功，否则错误代码。
	 */
	int SDF_GenerateKeyWithIPK_RSA(int hSessionHandle,
			int keyBits, int uiIPKIndex, ByteBuffer pucKey, IntBuffer pucKeyLength,
			IntByReference phKeyHandle);


	/**
	 * pucKey is filled by the device with the ECC-wrapped key; its arrays must keep their fixed
	 * sizes.
	 */
	int SDF_GenerateKeyWithIPK_ECC(int hSessionHandle,
			int uiKeyBits, int uiIPKIndex, ECCCipher pucKey,
			IntByReference phKeyHandle);

	/**
	 * pucKey carries ECC ciphertext for the device to unwrap with the internal key at uiISKIndex.
	 */
	int SDF_ImportKeyWithISK_ECC(int hSessionHandle,
			int uiISKIndex, ECCCipher pucKey, IntByReference phKeyHandle);

	/**
	 * The caller's public key goes in, and the wrapped key comes back in pucKey together with a
	 * session key handle.
	 */
	int SDF_GenerateKeyWithEPK_ECC(int hSessionHandle,
			int keyBits,int uiISKIndex, ECCrefPublicKey pucPublicKey, 
			ECCCipher pucKey, IntByReference phKeyHandle);

	/**
	 * uiKeyLength gives how many bytes of pucKey hold the RSA-wrapped key.
	 */
	int SDF_ImportKeyWithISK_RSA(int hSessionHandle,
			int uiISKIndex, ByteBuffer pucKey, int uiKeyLength,
			IntByReference phKeyHandle);


	/**
	 * 生成密钥，使用指定编号的对称密钥加密。
	 * 
	 * @param hSessionHandle
	 *            已建立的会话句柄。
	 * @param keyBits
	 *            密钥长度。
	 * @param algId
	 *            密钥算法标识。
	 * @param uiKEKIndex
	 *            KEK索引值，取值为1~密码设备存储KEK的最大个数。
	 * @param pucKey
	 *            输出参数，生成的密钥密文。
	 * @param uiKeyLength
	 *            输出参数， 生成的密钥密文长度。
	 * @param phKeyHandle
	 *            输出参数，生成的密钥句柄。
	 * @return 0成功，否则错误代码。
	 */
	int SDF_GenerateKeyWithKEK(int hSessionHandle,
			int keyBits, int algId, int uiKEKIndex, ByteBuffer pucKey, IntBuffer uiKeyLength, IntByReference phKeyHandle);

	/**
	 * 导入密钥。
	 * @param hSessionHandle 打开的会话句柄。
	 * @param uiAlgID		密钥算法标识。
	 * @param uiKEKIndex	KEK索引值，取值为1~密码设备存储KEK的最大个数。
	 * @param pucKey		双办方协商的密钥密文。
	 * @param uiKeyLength	密钥数据长度。
	 * @param phKeyHandle	导入后会话密钥的句柄。
	 * @return 0: 成功 否则: 错误代码。
	 */
	int SDF_ImportKeyWithKEK(int hSessionHandle,
			int uiAlgID, int uiKEKIndex, ByteBuffer pucKey, int uiKeyLength,
			IntByReference phKeyHandle);
	/**
	 * 导入密钥。
	 * @param hSessionHandle 打开的会话句柄。
	 * @param pucKey		双办方协商的密钥密文。
	 * @param uiKeyLength	密钥数据长度。
	 * @param phKeyHandle	导入后会话密钥的句柄。
	 * @return 0: 成功 否则: 错误代码。
	 */
	int SDF_ImportKey(int hSessionHandle
			, byte[] pucKey
			, int uiKeyLength
			, IntByReference phKeyHandle) ;

	/**
	 * 销毁密钥句柄。
	 * 
	 * @param hSessionHandle
	 *            打开的会话句柄。
	 * @param hKeyHandle
	 *            密钥句柄。
	 * @return 0: 成功 否则: 错误代码。
	 */
	int SDF_DestroyKey(int hSessionHandle, int hKeyHandle);

	/**
	 * 删除密钥。
	 * @param hSessionHandle 打开的会话句柄。
	 * @param phKeyHandle 密钥句柄。
	 * @return 0: 成功 否则: 错误代码。
	 */
	int SDF_DelKey(int hSessionHandle
			, int phKeyHandle) ;

	/**
	 * 内部公钥RSA运算。
	 * 
	 * @param hSessionHandle
	 *            打开会话句柄。
	 * @param iobject
	 *            RSA密钥对索引号。
	 * @param input
	 *            输入的数据。
	 * @param uiInputLength
	 *            输入数据长度，必须为模长(512或者1024或者2048)的长度，不足左补零。
	 * @param output
	 *            经过运算的数据。
	 * @param puiOutputLength
	 *            运算后的数据长度。
	 * @return 0: 成功 否则: 错误代码。
	 */
	int SDF_InternalPublicKeyOperation_RSA(int hSessionHandle, int iobject, int keyHandle, byte[] input,
																												int uiInputLength, ByteBuffer output,
																												IntByReference puiOutputLength);

	/**
	 * 内部私钥RSA运算。
	 * 
	 * @param hSessionHandle
	 *            打开会话句柄。
	 * @param uintKeyIndex
	 *            密钥对索引号。
	 * @param input
	 *            输入的数据。
	 * @param uiInputLength
	 *            输入数据长度，必须为模长(512或者1024或者2048)的长度，不足左补零。
	 * @param output
	 *            经过运算的数据。
	 * @param puiOutputLength
	 *            运算后的数据长度。
	 * @return 0: 成功 否则: 错误代码。
	 */
	int SDF_InternalPrivateKeyOperation_RSA(
			int hSessionHandle, int uintKeyIndex, int keyHanlde, byte[] input, int uiInputLength,
			ByteBuffer output, IntByReference puiOutputLength);

	/**
	 * 对称加密。包括DES、AES等。
	 * 
	 * @param hSessionHandle
	 *            打开会话句柄。
	 * @param hKeyHandle
	 *            对称密钥句柄。
	 * @param uiAlgID
	 *            加密的算法标识，SGD_DES_ECB,SGD_DES_CBC,SGD_AES_ECB,SGD_AES_CBC等等。
	 * @param pucIV
	 *            初始化向量。
	 * @param pucData
	 *            待加密的数据。
	 * @param uiDataLength
	 *            待加密的数据长度。
	 * @param pucEncData
	 *            加密后的密文。
	 * @param puiEncDataLength
	 *            加密后的密文的长度。
	 * @return 0: 成功 否则: 错误代码。
	 */
	int SDF_Encrypt(
			int hSessionHandle
			, int hKeyHandle
			, int uiAlgID
			, byte[] pucIV
			, byte[] pucData
			, int uiDataLength
			, ByteBuffer pucEncData
			, IntByReference puiEncDataLength);

	/**
	 * 多包/单包数据解密。
	 * 
	 * @param hSessionHandle
	 *            打开会话句柄。
	 * @param hKeyHandle
	 *            解密密钥句柄。
	 * @param rgucIV
	 *            初始向量。当算法为ECB时没有初始向量。
	 * @param pucEncData
	 *            密文。
	 * @param uiEncDataLength
	 *            密文长度。
	 * @return 0: 成功 否则: 错误代码。
	 */
	int SDF_Decrypt(
			int hSessionHandle
			, int hKeyHandle
			, int uiAlgID
			, byte[] rgucIV
			, byte[] pucEncData
			, int uiEncDataLength
			, ByteBuffer pucData
			, IntByReference puiDataLength);

	/**
	 * 计算MAC。
	 * 
	 * @param hSessionHandle
	 *            打开会话句柄。
	 * @param hKeyHandle
	 *            密钥句柄。
	 * @param uiAlgID
	 *            算法标识值。
	 * @param pucIV
	 *            初始化向量。
	 * @param pucData
	 *            用于计算MAC的数据。
	 * @param uiDataLength
	 *            计算MAC的数据块长度。
	 * @param pucMAC
	 *            输出参数，生成的MAC值。
	 * @param puiMACLength
	 *            输出参数，MAC长度。
	 * @return 0: 成功 否则: 错误代码。
	 */
	int SDF_CalculateMAC(
			int hSessionHandle
			, int hKeyHandle
			, int uiAlgID
			, ByteBuffer pucIV
			, ByteBuffer pucData
			, int uiDataLength
			, ByteBuffer pucMAC
			, IntBuffer puiMACLength);

	/**
	 * 杂凑运算初始化。
	 * 
	 * @param hSessionHandle
	 *            已打开的会话句柄。
	 * @param uiAlgID
	 *            用于杂凑的算法标识值。
	 * @param pucPublicKey
	 *            签名者公钥，与算法标识和签名者ID一起生成杂凑预处理结果。
	 * @param pucID
	 *            签名者的ID值，与算法标识和签名者公钥一起生成杂凑预处理结果。
	 * @param uiIDLength
	 *            签名者ID的长度。
	 * @return 0: 成功 否则: 错误代码。
	 */
	int SDF_HashInit(int hSessionHandle, int uiAlgID,
			ECCrefPublicKey pucPublicKey, ByteBuffer pucID, int uiIDLength);

	/**
	 * 多包杂凑运算。
	 * 
	 * @param hSessionHandle
	 *            已打开的会话句柄。
	 * @param pucData
	 *            待杂凑的数据。
	 * @param uiDataLength
	 *            数据长度。
	 * @return 0: 成功 否则: 错误代码。
	 */
	int SDF_HashUpdate(int hSessionHandle, ByteBuffer pucData,
			int uiDataLength);

	/**
	 * 杂凑运算结束并返回杂凑结果。
	 * 
	 * @param hSessionHandle
	 *            已打开的会话句柄。
	 * @param pucHash
	 *            杂凑结果。
	 * @param puiHashLength
	 *            杂凑结果的长度。
	 * @return 0: 成功 否则: 错误代码。
	 */
	int SDF_HashFinal(int hSessionHandle, ByteBuffer pucHash,
			IntBuffer puiHashLength);

	/**
	 * 创建文件。支持对称密钥文件、RSA密钥文件、ECC密钥文件、证书文件和数据文件的创建。
	 * 
	 * @param hSessionHandle
	 *            会话句柄。
	 * @param pucFileName
	 *            文件名称，对称密钥文件名称为64字节，RSA密钥名称为32字节，ECC密钥名称为32字节、证书文件名称32字节、数据文件名称32字节。
	 * @param uiNameLen
	 *            文件名称长度，用户自定义文件名称区最大长度不能超过64。出于安全考虑，密码卡不允许创建SDF规范中的文件名称，比如密钥文件名（如SYMM_E）等等。
	 * @param uiFileSize
	 *            文件大小，以字节为单位。
	 * @return 0: 成功 否则: 错误代码。
	 */
	int SDF_CreateFile(int hSessionHandle,
			ByteBuffer pucFileName, int uiNameLen, int uiFileSize);

	/**
	 * 读取文件中的内容。
	 * 
	 * @param hSessionHandle
	 *            会话句柄。
	 * @param fileName
	 *            要读取的文件名称。
	 * @param offest
	 *            读取文件内容的偏移位置。
	 * @param size
	 *            在文件中读取的内容长度。
	 * @param readLen
	 *            实际在文件中读取的内容长度。
	 * @param readData
	 *            用于存放读取内容的缓冲区。
	 * @return 0: 成功 否则: 错误代码。
	 */
	int SDF_ReadFile(int hSessionHandle,
			ByteBuffer fileName, int offest, int size, IntBuffer readLen,
			ByteBuffer readData);

	/**
	 * 写文件内容。
	 * 
	 * @param hSessionHandle
	 *            会话句柄。
	 * @param fileName
	 *            要写文件名称。
	 * @param offest
	 *            写文件内容偏移位置。
	 * @param size
	 *            写文件内容的长度。
	 * @param dataLen
	 *            写入数据的长度。
	 * @param writeData
	 *            存放写入数据的缓冲区。
	 * @return 0: 成功 否则: 错误代码。
	 */
	int SDF_WriteFile(int hSessionHandle,
			ByteBuffer fileName, int offest, int size, int dataLen,
			ByteBuffer writeData);

	/**
	 * 删除文件。
	 * 
	 * @param hSessionHandle
	 *            会话句柄。
	 * @param pucFileName
	 *            要删除的文件名称。
	 * @param uiNameLen
	 *            文件名称长度。
	 * @return 0: 成功 否则: 错误代码。
	 */
	int SDF_DeleteFile(int hSessionHandle,
			ByteBuffer pucFileName, int uiNameLen);

	/**
	 * 获取ECC签名公钥。
	 * 
	 * @param hSessionHandle
	 *            已建立的会话句柄。
	 * @param uiKeyIndex
	 *            密钥索引值，取值为1~密码设备存储密钥的最大个数。
	 * @param pucPublicKey
	 *            存储公钥结构，公钥的详细内容见结构ECCrefPublicKey。
	 * @return 0成功，否则错误代码。
	 */
	int SDF_ExportSignPublicKey_ECC(int hSessionHandle,
			int uiKeyIndex, ECCrefPublicKey pucPublicKey);

	/**
	 * 获取ECC加密公钥。
	 * 
	 * @param hSessionHandle
	 *            已建立的会话句柄。
	 * @param uiKeyIndex
	 *            密钥索引值，取值为1~密码设备存储密钥的最大个数。
	 * @param pucPublicKey
	 *            存储公钥结构，公钥的详细内容见结构ECCrefPublicKey。
	 * @return 0成功，否则错误代码。
	 */
	int SDF_ExportEncPublicKey_ECC(int hSessionHandle,
			int uiKeyIndex, ECCrefPublicKey pucPublicKey);

	/**
	 * 生成指定模长的ECC密钥对。
	 * 
	 * @param hSessionHandle
	 *            已建立的会话句柄。
	 * @param uiAlgID
	 *            密钥对的使用算法标识，签名SGD_SM2_1、加密SGD_SM2_3、密钥交换SGD_SM2_2。
	 * @param uiKeyBits
	 *            密钥模长。
	 * @param pucPublicKey
	 *            存储公钥结构，公钥的详细内容见结构ECCrefPublicKey。
	 * @param pucPrivateKey
	 *            存储私钥结构，私钥的详细内容见结构ECCrefPrivateKey。
	 * @return 0: 成功 否则: 错误代码。
	 */
	int SDF_GenerateKeyPair_ECC(int hSessionHandle,
			int uiAlgID, int uiKeyBits, ECCrefPublicKey pucPublicKey,
			ECCrefPrivateKey pucPrivateKey);

	/**
	 * 使用ECC的外部私钥计算签名。
	 * 
	 * @param hSessionHandle
	 *            已建立的会话句柄。
	 * @param uiAlgID
	 *            签名使用算法的标识，当前签名使用SGD_SM2_1。
	 * @param pucPrivateKey
	 *            签名者私钥，保证是签名私钥。
	 * @param pucData
	 *            待签名的数据，一般是一个摘要值。
	 * @param uiDataLength
	 *            待签名数据长度，一般长度为32，最多64。
	 * @param pucSignature
	 *            结果为数据的签名值。
	 * @return 0: 成功 否则: 错误代码。
	 */
	int SDF_ExternalSign_ECC(int hSessionHandle,
			int uiAlgID, ECCrefPrivateKey pucPrivateKey, ByteBuffer pucData,
			int uiDataLength, ECCSignature pucSignature);

	/**
	 * 使用ECC的外部公钥验证签名。
	 * 
	 * @param hSessionHandle
	 *            已建立的会话句柄。
	 * @param uiAlgID
	 *            验证签名使用算法的标识，当前验证签名使用SGD_SM2_1。
	 * @param pucPublicKey
	 *            签名者的公钥，保证是签名公钥。
	 * @param pucDataInput
	 *            待验证签名的数据，一般是摘要值。
	 * @param uiInputLength
	 *            待验签数据长度，一般长度为32，最多64。
	 * @param pucSignature
	 *            签名值。
	 * @return 0: 成功 否则: 错误代码。
	 */
	int SDF_ExternalVerify_ECC(int hSessionHandle,
			int uiAlgID, ECCrefPublicKey pucPublicKey, byte[] pucDataInput,
			int uiInputLength, ECCSignature pucSignature);

	/**
	 * 使用密码设备内部私钥计算签名。
	 * 
	 * @param hSessionHandle
	 *            已建立的会话句柄。
	 * @param uiISKIndex
	 *            密码设备内存储私钥的索引值，取值为1～密码设备存私钥的最大个数。
	 * @param pucData
	 *            待签名的数据。
	 * @param uiDataLength
	 *            待签名数据长度。
	 * @param pucSignature
	 *            输出参数，签名值。
	 * @return 0: 成功 否则: 错误代码。
	 */
	int SDF_InternalSign_ECC(int hSessionHandle,
			int uiISKIndex, byte[] pucData, int uiDataLength, ECCSignature pucSignature);

	/**
	 * 使用密码设备内部公钥验证签名。
	 * 
	 * @param hSessionHandle
	 *            已建立的会话句柄。
	 * @param uiISKIndex
	 *            密码设备内存储公钥的索引值，取值为1～密码设备存储私钥的最大个数。
	 * @param pucDataInput
	 *            待验证签名的原始数据。
	 * @param uiInputLength
	 *            待签名数据长度。
	 * @param pucSignature
	 *            签名值。
	 * @return 0: 成功 否则: 错误代码。
	 */
	int SDF_InternalVerify_ECC(int hSessionHandle,
			int uiISKIndex, ByteBuffer pucDataInput, int uiInputLength,
			ECCSignature pucSignature);

	/**
	 * 使用外部公钥ECC算法加密数据。
	 * 
	 * @param hSessionHandle
	 *            已建立的会话句柄。
	 * @param uiAlgID
	 *            加密算法，当前使用SGD_SM2_3。
	 * @param pucPublicKey
	 *            加密者公钥，不保证是加密公钥，由应用调用者保证加密公钥。
	 * @param pucData
	 *            待加密的数据。
	 * @param uiDataLength
	 *            待加密数据长度。
	 * @param pucEncData
	 *            ECC加密结果。
	 * @return 0: 成功 否则: 错误代码。
	 */

	int SDF_ExternalEncrypt_ECC(int hSessionHandle,
			int uiAlgID, ECCrefPublicKey pucPublicKey, byte[] pucData,
			int uiDataLength, ECCCipher pucEncData);

	/**
	 * 使用外部ECC的私钥解密数据。
	 * 
	 * @param hSessionHandle
	 *            已建立的会话句柄。
	 * @param uiAlgID
	 *            解密使用的算法标识，当前使用SGD_SM2_3。
	 * @param pucPrivateKey
	 *            解密者私钥，不保证是签名私钥，由应用调用者保证加密私钥。
	 * @param pucEncData
	 *            待解密的ECC加密数据。
	 * @param pucData
	 *            解密后的结果(该指针应在外部被分配内存)。
	 * @param puiDataLength
	 *            解密后的数据长度。
	 * @return 0: 成功 否则: 错误代码。
	 */

	int SDF_ExternalDecrypt_ECC(int hSessionHandle,
			int uiAlgID, ECCrefPrivateKey pucPrivateKey, ECCCipher pucEncData,
			ByteBuffer pucData, IntBuffer puiDataLength);

	/**
	 * 使用密码设备内部公钥ECC算法加密数据。
	 * 
	 * @param hSessionHandle
	 *            已建立的会话句柄。
	 * @param uiISKIndex
	 *            密码设备内存储公钥的索引值。
	 * @param uiAlgID
	 *            加密使用的算法标识，当前使用SGD_SM2_3。
	 * @param pucData
	 *            待加密的数据。
	 * @param uiDataLength
	 *            待加密数据长度。
	 * @param pucEncData
	 *            加密结果。
	 * @return 0: 成功 否则: 错误代码。
	 */
	int SDF_InternalEncrypt_ECC(int hSessionHandle,
			int uiISKIndex, int uiAlgID, byte[] pucData, int uiDataLength,
			ECCCipher pucEncData);

	/**
	 * 使用密码设备私钥解密数据。
	 * 
	 * @param hSessionHandle
	 *            已建立的会话句柄。
	 * @param uiISKIndex
	 *            密码设备内存储私钥的索引值。
	 * @param uiAlgID
	 *            加密使用的算法标识。
	 * @param pucEncData
	 *            待解密数据。
	 * @param pucData
	 *            解密后的数据(指针需要外部被分配内存空间)。
	 * @param puiDataLength
	 *            解密后数据长度。
	 * @return 0: 成功 否则: 错误代码。
	 */
	int SDF_InternalDecrypt_ECC(int hSessionHandle,
			int uiISKIndex, int uiAlgID, ECCCipher pucEncData,
			ByteBuffer pucData,
			IntByReference puiDataLength);

}
