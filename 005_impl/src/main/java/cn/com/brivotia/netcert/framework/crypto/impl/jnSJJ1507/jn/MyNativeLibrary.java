/*
 * Binds the native SDF_SJJ1507 library through JNA and declares its algorithm and curve
 * identifiers, status codes, size limits and the functions this package calls. Callers open a
 * device, open a session on that device handle, and then pass the session handle to every key,
 * random, signing and cipher call. Native structs travel as this package's Structure classes,
 * which JNA writes to native memory before each call and reads back after it, so output keys and
 * signatures arrive in their fields. Each function returns an int status to compare against
 * SDR_OK.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1507.jn;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public interface MyNativeLibrary extends Library {

	public static final String JNA_LIBRARY_NAME = "SDF_SJJ1507";

	/**
	 * Loaded once when the interface is first initialised; if the library is not on the JNA search
	 * path, Native.loadLibrary throws UnsatisfiedLinkError and the interface cannot be used.
	 */
	public static final MyNativeLibrary INSTANCE = (MyNativeLibrary) Native.loadLibrary(JNA_LIBRARY_NAME,
			MyNativeLibrary.class);

	// Algorithm Reference
	public static final int SGD_SM1_ECB = 257; // SM1算法ECB加密模式
	public static final int SGD_SM1_CBC = 258; // SM1算法CBC加密模式
	public static final int SGD_SM1_CFB = 260; // SM1算法CFB加密模式
	public static final int SGD_SM1_OFB = 264; // SM1算法OFB加密模式
	public static final int SGD_SM1_MAC = 272; // SM1算法MAC运算

	/**
	 * In hex the block-cipher identifiers split into algorithm and mode: SM4 ECB 1025 is 0x401 and
	 * SM4 MAC 1040 is 0x410. SM1 uses 0x1xx (257 = 0x101) and SSF33 uses 0x2xx (513 = 0x201). The
	 * low byte 0x01, 0x02, 0x04, 0x08 or 0x10 picks ECB, CBC, CFB, OFB or MAC.
	 */
	public static final int SGD_SM4_ECB = 1025; // SM4算法ECB加密模式
	public static final int SGD_SM4_CBC = 1026; // SM4算法CBC加密模式
	public static final int SGD_SM4_CFB = 1028; // SM4算法CFB加密模式
	public static final int SGD_SM4_OFB = 1032; // SM4算法OFB加密模式
	public static final int SGD_SM4_MAC = 1040; // SM4算法MAC运算

	public static final int SGD_SSF33_ECB = 513; // SSF33算法ECB加密模式
	public static final int SGD_SSF33_CBC = 514; // SSF33算法CBC加密模式
	public static final int SGD_SSF33_CFB = 516; // SSF33算法CFB加密模式
	public static final int SGD_SSF33_OFB = 520; // SSF33算法OFB加密模式
	public static final int SGD_SSF33_MAC = 528; // SSF33算法MAC运算

	public static final int SGD_ZUC_EEA3 = 2049; // ZUC_EEA3算法
	public static final int SGD_ZUC_EIA3 = 2050; // ZUC_EIA3算法
	public static final int SGD_RC4_STREAM = 2052; // RC4流密码算法

	/**
	 * Hash identifiers use the low bits (1, 2, 4). RSA sits at 0x00010000 with its variants in the
	 * low bits. Each SM2 use sets one bit in the 0x0002xx00 range.
	 */
	public static final int SGD_SM3 = 0x00000001; // SM3杂凑算法
	public static final int SGD_SHA1 = 0x00000002; // SHA1杂凑算法
	public static final int SGD_SHA256 = 0x00000004; // SHA256杂凑算法
	public static final int SGD_RSA = 0x00010000; // RSA算法
	public static final int SGD_RSA_SIGN_EX = 0x00010001; // RSA签名
	public static final int SGD_RSA_ENC_EX = 0x00010002; // RSA加密解密
	public static final int SGD_SM2 = 0x00020100; // ECC签名/验签
	public static final int SGD_SM2_1 = 0x00020200; // ECC密钥交换协议
	public static final int SGD_SM2_2 = 0x00020400; // ECC加密/解密
	public static final int SGD_SM2_3 = 0x00020800; // ECC 签名生成

	// 椭圆曲线参数标识
	public static final int NIST_FP_160 = 1;
	public static final int NIST_FP_192 = 2;
	public static final int NIST_FP_224 = 3;
	public static final int NIST_FP_256 = 4;
	public static final int OSCCA_FP_192 = 5;
	public static final int OSCCA_FP_256 = 6;
	public static final int OSCCA_NEWFP_256 = 7;
	/**
	 * Holds the same value, 7, as OSCCA_NEWFP_256, so either constant passes the same curve
	 * identifier.
	 */
	public static final int PARAID = 7;

	// 返回值定义
	public static final int SDR_OK = 0x0; // 成功
	/**
	 * Each error code is SDR_BASE plus a small offset, e.g. SDR_SIGNERR = 0x01000000 + 0x0D =
	 * 0x0100000D, so every code in this table other than SDR_OK has bit 24 set.
	 */
	public static final int SDR_BASE = 0x01000000; // 错误码基础值
	public static final int SDR_UNKNOWERR = SDR_BASE + 0x00000001; // 未知错误
	public static final int SDR_NOTSUPPORT = SDR_BASE + 0x00000002; // 不支持
	public static final int SDR_COMMFAIL = SDR_BASE + 0x00000003; // 通信错误
	public static final int SDR_HARDFAIL = SDR_BASE + 0x00000004; // 硬件错误
	public static final int SDR_OPENDEVICE = SDR_BASE + 0x00000005; // 打开设备错误
	public static final int SDR_OPENSESSION = SDR_BASE + 0x00000006; // 打开会话错误
	public static final int SDR_PARDENY = SDR_BASE + 0x00000007; // 权限不满足
	public static final int SDR_KEYNOTEXIST = SDR_BASE + 0x00000008; // 密钥不存在
	public static final int SDR_ALGNOTSUPPORT = SDR_BASE + 0x00000009; // 不支持的算法
	public static final int SDR_ALGMODNOTSUPPORT = SDR_BASE + 0x0000000A; // 不支持的算法模式
	public static final int SDR_PKOPERR = SDR_BASE + 0x0000000B; // 公钥运算错误
	public static final int SDR_SKOPERR = SDR_BASE + 0x0000000C; // 私钥运算错误
	public static final int SDR_SIGNERR = SDR_BASE + 0x0000000D; // 签名错误
	public static final int SDR_VERIFYERR = SDR_BASE + 0x0000000E; // 验证错误
	public static final int SDR_SYMOPERR = SDR_BASE + 0x0000000F; // 对称运算错误
	public static final int SDR_STEPERR = SDR_BASE + 0x00000010; // 步骤错误
	public static final int SDR_FILESIZEERR = SDR_BASE + 0x00000011; // 文件大小错误
	public static final int SDR_FILENOEXIST = SDR_BASE + 0x00000012; // 文件不存在
	public static final int SDR_FILEOFSERR = SDR_BASE + 0x00000013; // 文件操作偏移量错误
	public static final int SDR_KEYTYPEERR = SDR_BASE + 0x00000014; // 密钥类型错误
	public static final int SDR_KEYERR = SDR_BASE + 0x00000015; // 密钥错误
	public static final int SDR_ENCDATAERR = SDR_BASE + 0x00000016; // 加密数据错误
	public static final int SDR_RANDERR = SDR_BASE + 0x00000017; // 随机数产生错误
	public static final int SDR_PRKRERR = SDR_BASE + 0x00000018; // 私钥使用权限获取失败
	public static final int SDR_MACERR = SDR_BASE + 0x00000019; // MAC运算失败
	public static final int SDR_FILEEXITS = SDR_BASE + 0x0000001A; // 指定文件已存在
	public static final int SDR_FILEWRITEERR = SDR_BASE + 0x0000001B; // 文件写入失败
	public static final int SDR_NUBUFFER = SDR_BASE + 0x0000001C; // 存储空间不足
	public static final int SDR_INARGERR = SDR_BASE + 0x0000001D; // 输入参数错误
	public static final int SDR_OUTARGERR = SDR_BASE + 0x0000001E; // 输出参数错误
	public static final int SDR_HANDLE_CLOSED = SDR_BASE + 0x0000001F;
	public static final int SDR_HANDLE_COUNT = SDR_BASE + 0x00000020; // 句柄数达到上限.

	// 增加的错误代码
	public static final int SDR_NOT_LOGIN = SDR_BASE + 0x00000024; // 设备处于未登录状态
	/**
	 * The offsets in this block are out of numeric order and interleave with the block below (0x45
	 * sits between 0x44 and 0x46). No constant here uses 0x3A-0x3F or 0x4A-0x4F, so check for
	 * collisions before adding a code.
	 */
	public static final int SDR_INPUT_LEN_ERROR = SDR_BASE + 0x00000025; // 参数提供的数据长度有错误
	public static final int SDR_LOGIN_FAILED = SDR_BASE + 0x00000022; // 登陆SKF后台失败
	public static final int SDR_LOGIN_REPEAT = SDR_BASE + 0x00000023; // 登陆SKF后台重复登陆
	public static final int SDR_HANDLE_INVALID = SDR_BASE + 0x00000021; // 句柄为空
	public static final int SDR_HANDLE_INPUT_INVALID = SDR_BASE + 0x00000045; // 入以句柄密钥为空
	public static final int SDR_MECHANISM_INVALID = SDR_BASE + 0x00000027; // 算法小于128比特的SM1（原帕萨特）
	public static final int SDR_HEADBEAT_TEST_ERR = SDR_BASE + 0x00000040; // 心跳测试错误

	public static final int SDR_KEYID_INVALID = SDR_BASE + 0x00000026;
	public static final int SDR_NOT_INITIALIZED = SDR_BASE + 0x00000028;
	public static final int SDR_ALREADY_INITIALIZED = SDR_BASE + 0x00000029;
	public static final int SDR_DEVICEHANDLE_INVALID = SDR_BASE + 0x0000002A;
	public static final int SDR_DEVICE_ERROR = SDR_BASE + 0x0000002B;
	public static final int SDR_KEY_MEM_FULL = SDR_BASE + 0x0000002C;
	public static final int SDR_KEY_GEN_FAIL = SDR_BASE + 0x0000002D;
	public static final int SDR_FILE_OPR_ERR = SDR_BASE + 0x0000002E;
	/**
	 * Offset 0x2F is distinct from SDR_KEYNOTEXIST (0x08), so testing for one status does not
	 * catch the other.
	 */
	public static final int SDR_KEY_NO_EXIST = SDR_BASE + 0x0000002F;
	public static final int SDR_MALLOC_ERR = SDR_BASE + 0x00000030;
	public static final int SDR_DATA_INVALID = SDR_BASE + 0x00000031;
	public static final int SDR_SM2_KEYBITS = SDR_BASE + 0x00000032;
	public static final int SDR_SESSION_INIT = SDR_BASE + 0x00000033;
	public static final int SDR_RANDOM_GEN = SDR_BASE + 0x00000034;
	public static final int SDR_KEYPAIR_LENGTH = SDR_BASE + 0x00000035;
	public static final int SDR_PADDING_RSA = SDR_BASE + 0x00000036;
	public static final int SDR_UNPADDING_RSA = SDR_BASE + 0x00000037;
	public static final int SDR_HANDLE_SYMKEY_INVALID = SDR_BASE + 0x00000038;
	public static final int SDR_READ_INI_ERR = SDR_BASE + 0x00000039;
	public static final int SDR_DATA_TRANS_ERR = SDR_BASE + 0x00000041;
	public static final int SDR_DATA_DEVINFO_ERR = SDR_BASE + 0x00000042;
	public static final int SDR_DATA_GEN_RANDOM_ERR = SDR_BASE + 0x00000043;
	public static final int SDR_DATA_INDEX_OUT_ERR = SDR_BASE + 0x00000044;
	public static final int SDR_DATA_PRI_ACCESS_ERR = SDR_BASE + 0x00000046;
	public static final int SDR_DATA_EXP_PUBKEY_ERR = SDR_BASE + 0x00000047;
	public static final int SDR_DATA_GEN_SESKEY_ERR = SDR_BASE + 0x00000048;
	public static final int SDR_DATA_DIGI_ENEV_ERR = SDR_BASE + 0x00000049;
	public static final int SDR_DATA_GEN_AGREE_KEY_ERR = SDR_BASE + 0x00000050;
	public static final int SDR_DATA_IM_RSA_KEY_ERR = SDR_BASE + 0x00000051;
	public static final int SDR_DATA_IM_ECC_KEY_ERR = SDR_BASE + 0x00000052;
	public static final int SDR_DATA_IM_ECC_ENC_ERR = SDR_BASE + 0x00000053;
	public static final int SDR_DATA_IV_SYM_ERR = SDR_BASE + 0x00000054;
	public static final int SDR_DATA_HASH_INIT_ERR = SDR_BASE + 0x00000055;
	public static final int SDR_DATA_HASH_OP_ERR = SDR_BASE + 0x00000056;
	public static final int SDR_DATA_CREATE_FILE_ERR = SDR_BASE + 0x00000057;
	public static final int SDR_DATA_DELETE_FILE_ERR = SDR_BASE + 0x00000058;

	// SM2算法最大密钥长度定义
	public static final int ECCref_MAX_BITS = 512;
	/**
	 * (512 + 7) / 8 = 64 bytes, the same as the literal 64 used for every coordinate, scalar and
	 * signature half in this package's ECC structures; the +7 rounds bits up to whole bytes.
	 */
	public static final int ECCref_MAX_LEN = ((ECCref_MAX_BITS + 7) / 8);

	// RSA2算法最大密钥长度定义
	public static final int RSAref_MAX_BITS = 2048;
	/**
	 * (2048 + 7) / 8 = 256 bytes, the size of m, e and d in the RSA structures.
	 */
	public static final int RSAref_MAX_LEN = ((RSAref_MAX_BITS + 7) / 8);
	// RSA算法最大的模数位长定义
	public static final int RSAref_MAX_PBITS = 1024;
	/**
	 * (1024 + 7) / 8 = 128 bytes, half of RSAref_MAX_LEN, used for each prime, prime exponent and
	 * coefficient field.
	 */
	public static final int RSAref_MAX_PLEN = ((RSAref_MAX_PBITS + 7) / 8);

	// SM2椭圆曲线密文最大长度
	public static final int ECC_CIPHER_MAX = 1912;

	// 设备资源管理类函数
	public int SDF_OpenDevice(PointerByReference phDeviceHandle);

	/**
	 * Takes the Pointer that SDF_OpenDevice wrote into its PointerByReference, read back with
	 * getValue().
	 */
	public int SDF_CloseDevice(Pointer hDeviceHandle);

	// 会话管理类函数
	public static final int MAX_SESSIONS = 2048;

	/**
	 * The session Pointer written to phSessionHandle is the first argument of every operation
	 * declared below.
	 */
	public int SDF_OpenSession(Pointer hDeviceHandle, PointerByReference phSessionHandle);

	public int SDF_CloseSession(Pointer hSessionHandle);

	// Access Rights
	public int SDF_GenerateRandom(Pointer hSessionHandle, int uiLength, byte[] pucRandom);

	/**
	 * pucPassword goes over as a bare pointer, so uiPwdLength must give its byte count; the same
	 * key index and type are what SDF_ReleasePrivateKeyAccessRight takes.
	 */
	public int SDF_GetPrivateKeyAccessRight(Pointer hSessionHandle, int uiKeyIndex, int uiKeyType, byte[] pucPassword,
			int uiPwdLength);

	public int SDF_ReleasePrivateKeyAccessRight(Pointer hSessionHandle, int uiKeyIndex, int uiKeyType);

	// 密钥管理函数类
	public int SDF_GenerateKeyPair_RSA(Pointer hSessionHandle, int uiKeyBits, RSArefPublicKeyLite pucPublicKey,
			RSArefPrivateKeyLite pucPrivateKey);

	/**
	 * Length out-parameters are an IntBuffer here and an IntByReference elsewhere; JNA passes both
	 * as a pointer to an int, so either carries the length back.
	 */
	public int SDF_GenerateKeyWithIPK_RSA(Pointer hSessionHandle, int uiIPKIndex, int uiKeyBits, ByteBuffer pucKey,
			IntBuffer puiKeyLength, PointerByReference phKeyHandle);

	public int SDF_ImportKeyWithISK_RSA(Pointer hSessionHandle, int uiISKIndex, byte[] pucKey, int uiKeyLength,
			PointerByReference phKeyHandle);
	/**
	 * Overload so the key blob can be a byte[] or a ByteBuffer; JNA passes either as a pointer
	 * with no length, so uiKeyLength alone says how many bytes to read.
	 */
	public int SDF_ImportKeyWithISK_RSA(Pointer hSessionHandle, int uiISKIndex, ByteBuffer pucKey, int uiKeyLength,
			PointerByReference phKeyHandle);

	/**
	 * JNA reads the native struct back into bits, m and e after the call, ready for
	 * RSArefPublicKeyLite.genEncoded.
	 */
	public int SDF_ExportSignPublicKey_RSA(Pointer hSessionHandle, int uiKeyIndex,
			RSArefPublicKeyLite pucPublicKey);

	public int SDF_ExportEncPublicKey_RSA(Pointer hSessionHandle, int uiKeyIndex,
			RSArefPublicKeyLite pucPublicKey);

	/**
	 * Fills both structures in one call; their genEncoded methods then use only the trailing 32
	 * bytes of each 64-byte field.
	 */
	public int SDF_GenerateKeyPair_ECC(Pointer hSessionHandle, int uiAlgID, int uiKeyBits,
			ECCrefPublicKey pucPublicKey, ECCrefPrivateKey pucPrivateKey);

	/**
	 * Argument order is uiKeyBits then uiAlgID, the reverse of SDF_GenerateKeyPair_ECC; both are
	 * int, so a swap still compiles.
	 */
	public int SDF_GenerateKeyWithEPK_ECC(Pointer hSessionHandle, int uiKeyBits, int uiAlgID,
			ECCrefPublicKey pucPublicKey, ECCCipher pucKey,
			PointerByReference phKeyHandle);

	public int SDF_GenerateKeyWithIPK_ECC(Pointer hSessionHandle, int uiIPKIndex, int uiKeyBits,
			ECCCipher pucKey, PointerByReference phKeyHandle);

	public int SDF_ImportKeyWithISK_ECC(Pointer hSessionHandle, int uiISKIndex, ECCCipher pucKey,
			PointerByReference phKeyHandle);

	/**
	 * The filled ECCrefPublicKey gives the 64-byte x-then-y form through genEncoded.
	 */
	public int SDF_ExportSignPublicKey_ECC(Pointer hSessionHandle, int uiKeyIndex,
			ECCrefPublicKey pucPublicKey);

	public int SDF_ExportEncPublicKey_ECC(Pointer hSessionHandle, int uiKeyIndex,
			ECCrefPublicKey pucPublicKey);

	/**
	 * Same uiKeyBits-then-uiAlgID order as SDF_GenerateKeyWithEPK_ECC.
	 */
	public int SDF_GenerateKeyWithKEK(Pointer hSessionHandle, int uiKeyBits, int uiAlgID, int uiKEKIndex,
			ByteBuffer pucKey, IntBuffer puiKeyLength, PointerByReference phKeyHandle);

	public int SDF_ImportKeyWithKEK(Pointer hSessionHandle, int uiAlgID, int uiKEKIndex, ByteBuffer pucKey,
			int uiKeyLength, PointerByReference phKeyHandle);

	public int SDF_ImportKey(Pointer hSessionHandle, byte[] pucKey, int uiKeyLength,
			PointerByReference phKeyHandle);

	/**
	 * The handle returned through phKeyHandle is the kind SDF_Encrypt and SDF_Decrypt take as
	 * hKeyHandle.
	 */
	public int SDF_GetSymmKeyHandle(Pointer hSessionHandle, int uiKeyIndex, PointerByReference phKeyHandle);

	/**
	 * Takes a key handle obtained through any phKeyHandle out-parameter above.
	 */
	public int SDF_DestroyKey(Pointer hSessionHandle, Pointer hKeyHandle);

	// 删除密钥文件接口
	public int SDF_DelKey(Pointer hSessionHandle, Pointer hKeyHandle);

	// 非对称算法运算类函数
	public int SDF_InternalPublicKeyOperation_RSA(Pointer hSessionHandle, int uiKeyIndex,
			byte[] pucDataInput, int uiInputLength, ByteBuffer pucDataOutput,
			IntByReference puiOutputLength);

	/**
	 * The result lands in pucDataOutput and its byte count in puiOutputLength; use that count, not
	 * the buffer's capacity, to know how many bytes are valid.
	 */
	public int SDF_InternalPrivateKeyOperation_RSA(Pointer hSessionHandle, int uiKeyIndex,
			byte[] pucDataInput, int uiInputLength, ByteBuffer pucDataOutput,
			IntByReference puiOutputLength);

	/**
	 * Takes the public key as a struct rather than a key index, so an RSArefPublicKeyLite filled
	 * by SDF_ExportSignPublicKey_RSA can be passed straight in.
	 */
	public int SDF_ExternalPublicKeyOperation_RSA(Pointer hSessionHandle,
			RSArefPublicKeyLite pucPublicKey, byte[] pucDataInput, int uiInputLength,
			ByteBuffer pucDataOutput, IntByReference puiOutputLength);

	/**
	 * pucData is passed without its length, so uiDataLength must match it; r and s arrive in
	 * pucSignature, whose genEncoded gives the DER form.
	 */
	public int SDF_InternalSign_ECC(Pointer hSessionHandle, int uiISKIndex, byte[] pucData,
			int uiDataLength, ECCSignature pucSignature);

	public int SDF_ExternalEncrypt_ECC(Pointer hSessionHandle, int uiAlgID,
			ECCrefPublicKey pucPublicKey, byte[] pucData, int uiDataLength,
			ECCCipher pucEncData);

	public int SDF_InternalEncrypt_ECC(Pointer hSessionHandle, int uiISKIndex, int uiAlgID,
			byte[] pucData, int uiDataLength, ECCCipher pucEncData);

	/**
	 * The ECCCipher is an input here; the plaintext goes into pucData and its length comes back
	 * through puiDataLength.
	 */
	public int SDF_InternalDecrypt_ECC(Pointer hSessionHandle, int uiISKIndex, int uiAlgID,
			ECCCipher pucEncData, ByteBuffer pucData, IntByReference puiDataLength);

	// 对称算法运算类函数

	public int SDF_Encrypt(Pointer hSessionHandle, Pointer hKeyHandle, int uiAlgID, byte[] pucIV,
			byte[] pucData, int uiDataLength, ByteBuffer pucEncData, IntByReference puiEncDataLength);
	
	/**
	 * Takes the same key handle, algorithm identifier and pucIV as the matching SDF_Encrypt call;
	 * arrays go over without lengths, so uiEncDataLength alone says how much to read.
	 */
	public int SDF_Decrypt(Pointer hSessionHandle, Pointer hKeyHandle, int uiAlgID,
			byte[] pucIV, byte[] pucEncData, int uiEncDataLength, ByteBuffer pucData,
			IntByReference puiDataLength);

}
