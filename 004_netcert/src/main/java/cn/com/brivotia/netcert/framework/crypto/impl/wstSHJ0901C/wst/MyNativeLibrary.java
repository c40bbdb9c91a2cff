/*
 * Binds a native device library through JNA. INSTANCE is a proxy whose SDF_ methods forward to
 * native functions of the same names, and the constants supply return codes, size limits, key
 * types and algorithm identifiers for their arguments. Callers open a device, open a session with
 * the device handle, pass the session handle to key, sign, cipher, hash and file calls, then close
 * the session before the device. Key handles returned through IntByReference go back into
 * SDF_Encrypt, SDF_Decrypt, SDF_CalculateMAC and SDF_DestoryKey. Results come back in
 * caller-supplied buffers and structures, and every method returns an int code.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.wstSHJ0901C.wst;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * hsmapi_c 本地库接口.
 *
 */
public interface MyNativeLibrary extends Library {

    /**
     * Native.loadLibrary maps this name to the platform's file name for the library (a lib prefix
     * and .so suffix on Linux, for example) and searches JNA's library path for it.
     */
    String JNA_LIBRARY_NAME = "hsmapi_c";
    /**
     * Loaded once, when the interface is initialized. If the library cannot be found, loading
     * throws UnsatisfiedLinkError, initialization fails, and later uses raise
     * NoClassDefFoundError. The int fields here are compile-time constants that get inlined, so
     * reading them does not trigger this load; touching INSTANCE does.
     */
    MyNativeLibrary INSTANCE = (MyNativeLibrary) Native.loadLibrary(JNA_LIBRARY_NAME, MyNativeLibrary.class);

    int _SW_SDS_H_ = 1;

    /**
     * Zero marks success; the SDR_ codes below are the non-zero values an SDF_ method's int result
     * is matched against.
     */
    int SDR_OK            = 0x0;
    /**
     * Error codes are SDR_BASE plus a small offset, so SDR_KEYNOTEXIST = 0x01000000 + 0x08 =
     * 0x01000008, and the last one, SDR_KEYERR, is 0x01000015.
     */
    int SDR_BASE          = 0x01000000;
    int SDR_UNKNOWERR     = SDR_BASE + 0x00000001;
    int SDR_NOTSUPPORT    = SDR_BASE + 0x00000002;
    int SDR_COMMFAIL      = SDR_BASE + 0x00000003;
    int SDR_HARDFAIL      = SDR_BASE + 0x00000004;
    int SDR_OPENDEVICE    = SDR_BASE + 0x00000005;
    int SDR_OPENSESSION   = SDR_BASE + 0x00000006;
    int SDR_PARDENY       = SDR_BASE + 0x00000007;
    int SDR_KEYNOTEXIST   = SDR_BASE + 0x00000008;
    int SDR_ALGNOTSUPPORT = SDR_BASE + 0x00000009;
    int SDR_ALGMODNOTSUPPORT = SDR_BASE + 0x0000000A;
    int SDR_PKOPERR       = SDR_BASE + 0x0000000B;
    int SDR_SKOPERR       = SDR_BASE + 0x0000000C;
    int SDR_SIGNERR       = SDR_BASE + 0x0000000D;
    int SDR_VERIFYERR     = SDR_BASE + 0x0000000E;
    int SDR_SYMOPERR      = SDR_BASE + 0x0000000F;
    int SDR_STEPERR       = SDR_BASE + 0x00000010;
    int SDR_FILESIZEERR   = SDR_BASE + 0x00000011;
    int SDR_FILENOEXIST   = SDR_BASE + 0x00000012;
    int SDR_FILEOFSERR    = SDR_BASE + 0x00000013;
    int SDR_KEYTYPEERR    = SDR_BASE + 0x00000014;
    int SDR_KEYERR        = SDR_BASE + 0x00000015;

    /**
     * SWR_BASE (0x01010000) and SWR_CARD_BASE (0x01020000) start two ranges above every SDR code,
     * which reach at most 0x01000015. No single codes in those ranges are named here, so a result
     * at or above them can only be sorted by range.
     */
    int SWR_BASE          = 0x01010000;
    int SWR_CARD_BASE     = 0x01020000;

    /* 密钥长度定义 */
    int RSAref_MAX_BITS     = 4096;
    /**
     * Same 4096-bit limit as RSAref_MAX_BITS.
     */
    int SGD_RSA_MAX_BITS    = 4096;
    int LiteRSAref_MAX_BITS = 2048;
    /**
     * 256 bytes = 2048 / 8, the size of m, e and d in RSArefPrivateKeyLite and of m and e in
     * RSArefPublicKeyLite.
     */
    int LiteRSAref_MAX_LEN  = 256;
    /**
     * 1024 prime bits is half the 2048-bit modulus, or 128 bytes, the size of the prime1, prime2,
     * pexp1, pexp2 and coef arrays.
     */
    int LiteRSAref_MAX_PBITS = 1024;
    int ExRSAref_MAX_BITS   = 4096;
    /**
     * The Ex limits double the Lite ones: 4096 bits, 512 bytes and 2048-bit primes.
     */
    int ExRSAref_MAX_LEN    = 512;
    int ExRSAref_MAX_PBITS  = 2048;
    int ECCref_MAX_BITS     = 256;
    /**
     * 32 bytes = 256 / 8, the width genEncoded copies out of each 64-byte ECC field (x, y, r, s
     * and D).
     */
    int ECCref_MAX_LEN      = 32;
    int ECCref_MAX_CIPHER_LEN = 136;

    /* 曲线类型 */
    int OSCCA_FP_256      = 6;
    int OSCCA_NEW_FP_256  = 7;

    /* 密钥类型 */
    int KEY_TYPE_EXTERNAL_KEY = 0;
    /**
     * Key-type codes run from 0 to 8, one value per key kind, for int key-type arguments such as
     * uiKeyType of SDF_GetKeyStatus.
     */
    int KEY_TYPE_KEK          = 1;
    int KEY_TYPE_SESSION_KEY  = 2;
    int KEY_TYPE_ECC          = 3;
    int KEY_TYPE_RSA          = 4;
    int KEY_TYPE_RSA_EX       = 5;
    int KEY_TYPE_DSA          = 6;
    int KEY_TYPE_ECDSA        = 7;
    int KEY_TYPE_SYMM_KEY     = 8;

    /* 非对称算法运算类型 */
    int SGD_RSA           = 0x00010000;
    /* RSA签名算法 */
    int SGD_RSA_SIGN      = 0x00010100;
    /* RSA加密算法 */
    int SGD_RSA_ENC       = 0x00010200;
    /* SM2签名算法 */
    int SGD_SM2_1         = 0x00020100;
    /*sm2密钥交换协议*/
    int SGD_SM2_2         = 0x00020200;
    /*sm2加密算法*/
    int SGD_SM2_3         = 0x00020400;

    /* 杂凑算法 */
    int SGD_SM3           = 0x00000001;
    /**
     * Hash identifiers each take one bit of the low byte (SM3 0x01, SHA1 0x02, SHA256 0x04, SHA512
     * 0x08, SHA384 0x10, SHA224 0x20, MD5 0x80), well below asymmetric ones such as SGD_SM2_1 =
     * 0x00020100. One of them goes to SDF_HashInit as uiAlgID. SDF_HashUpdate may then be called
     * repeatedly, and SDF_HashFinal writes the digest, all on the same session handle.
     */
    int SGD_SHA1          = 0x00000002;
    int SGD_SHA256        = 0x00000004;
    int SGD_MD5           = 0x00000080;
    int SGD_SHA224        = 0x00000020;
    int SGD_SHA384        = 0x00000010;
    int SGD_SHA512        = 0x00000008;

    /*分组对称算法模式类型编码*/
    int SGD_SM1_ECB       = 0x00000101; /* SM1算法ECB加密模式 */
    /**
     * Symmetric mode codes put an algorithm byte in bits 8–15 (SM1 0x01, SSF33 0x02, AES 0x04,
     * 3DES 0x08) and a mode bit in the low byte (ECB 0x01, CBC 0x02, CFB 0x04, OFB 0x08, MAC 0x10,
     * CTR 0x20). For example, SGD_SM1_CBC = 0x0100 | 0x02 = 0x0102. They are the kind of value
     * given as uiAlgID to SDF_Encrypt, SDF_Decrypt and SDF_CalculateMAC.
     */
    int SGD_SM1_CBC       = 0x00000102; /* SM1算法CBC加密模式 */
    int SGD_SM1_CFB       = 0x00000104; /* SM1算法CFB加密模式 */
    int SGD_SM1_OFB       = 0x00000108; /* SM1算法OFB加密模式 */
    int SGD_SM1_MAC       = 0x00000110; /* SM1算法MAC运算 */
    int SGD_SM1_CTR       = 0x00000120; /* SM1算法CTR加密模式 */
    int SGD_SSF33_ECB     = 0x00000201; /* SSF33算法ECB加密模式 */
    int SGD_SSF33_CBC     = 0x00000202; /* SSF33算法CBC加密模式 */
    int SGD_SSF33_CFB     = 0x00000204; /* SSF33算法CFB加密模式 */
    int SGD_SSF33_OFB     = 0x00000208; /* SSF33算法OFB加密模式 */
    int SGD_SSF33_MAC     = 0x00000210; /* SSF33算法MAC运算 */
    int SGD_SSF33_CTR     = 0x00000220; /* SSF33算法CTR加密模式 */

    /**
     * AES uses algorithm byte 0x04, so SGD_AES_CTR = 0x0400 | 0x20 = 0x0420.
     */
    int SGD_AES_ECB       = 0x00000401; /* AES算法ECB加密模式 */
    int SGD_AES_CBC       = 0x00000402; /* AES算法CBC加密模式 */
    int SGD_AES_CFB       = 0x00000404; /* AES算法CFB加密模式 */
    int SGD_AES_OFB       = 0x00000408; /* AES算法OFB加密模式 */
    int SGD_AES_MAC       = 0x00000410; /* AES算法MAC运算 */
    int SGD_AES_CTR       = 0x00000420; /* AES算法CTR加密模式 */

    int SGD_SM4_ECB       = 0x00000401; /* SM4算法ECB加密模式 */

    /**
     * 3DES uses algorithm byte 0x08, so SGD_3DES_MAC = 0x0800 | 0x10 = 0x0810.
     */
    int SGD_3DES_ECB      = 0x00000801; /* 3DES算法ECB加密模式 */
    int SGD_3DES_CBC      = 0x00000802; /* 3DES算法CBC加密模式 */
    int SGD_3DES_CFB      = 0x00000804; /* 3DES算法CFB加密模式 */
    int SGD_3DES_OFB      = 0x00000808; /* 3DES算法OFB加密模式 */
    int SGD_3DES_MAC      = 0x00000810; /* 3DES算法MAC运算 */
    int SGD_3DES_CTR      = 0x00000820; /* 3DES算法CTR加密模式 */

    /* 设备状态 */
    int SGD_TRUE = 0x00000001;
    /**
     * The device-state values: SGD_TRUE is 1 and SGD_FALSE is 0.
     */
    int SGD_FALSE = 0x00000000;


    /***************************************************************************/
	 //1.设备管理,
	/*
     * 打开设备
     */
    int SDF_OpenDevice(IntByReference phDeviceHandle);
	/**
	 * 通过设备路径打开设备获得设备句柄
	 * @param filename
	 * @param phDeviceHandle
	 * @return
	 */
	int SDF_OpenDeviceWithPath(ByteBuffer filename,IntByReference phDeviceHandle);
	/*
     * 关闭设备
     */
    int SDF_CloseDevice(int hDeviceHandle);

    /*
     * 创建与设备的会话
     */
    int SDF_OpenSession(int hDeviceHandle, IntByReference phSessionHandle);

    /*
     * 关闭与设备的会话
     */
    int SDF_CloseSession(int hSessionHandle);

    /*
      获取设备信息
     */
    int SDF_GetDeviceInfo(int hDeviceHandle, DEVICEINFO pstDeviceInfo);

    /*
     * 获取随机数
     */
    int SDF_GenerateRandom(int hDeviceHandle, int uiLength, byte[] pucRandom);

    /*
     * 获取指定密钥的密钥使用权限。
     */
    int SDF_GetPrivateKeyAccessRight(int hSessionHandle, int uiKeyIndex, char[] pucPassword, int uiPwdLength);
    /**
     * JNA binds both overloads to the one native SDF_GetPrivateKeyAccessRight. The char[] form
     * passes the password as wide characters, while this byte[] form passes its bytes as they are.
     * The right covers this session and key index until SDF_ReleasePrivateKeyAccessRight is called
     * with the same pair.
     */
    int SDF_GetPrivateKeyAccessRight(int hSessionHandle, int uiKeyIndex, byte[] pucPassword, int uiPwdLength);

    /*
     * 释放指定密钥的密钥使用权限。
     */
    int SDF_ReleasePrivateKeyAccessRight(int hSessionHandle, int uiKeyIndex);

    /*
     * 获取指定类型密钥的状态
     */
    int SDF_GetKeyStatus(int hSessionHandle, int uiKeyType, IntBuffer puiTotalCount, IntBuffer puiFreeCount);

    /*
     * 获取指定的RSA签名公钥
     */
    int SDF_ExportSignPublicKey_RSA(int hSessionHandle, int uiKeyIndex, RSArefPublicKeyLite pucPublicKey);

    /*
     * 获取指定的RSA加密公钥
     */
    int SDF_ExportEncPublicKey_RSA(int hSessionHandle, int uiKeyIndex, RSArefPublicKeyLite pucPublicKey);

    /**
     * 生成RSA公私钥对，并输出。
     */
    int SDF_GenerateKeyPair_RSA(int hSessionHandle, int uiKeyBits, RSArefPublicKeyLite pucPublicKey, RSArefPrivateKeyLite pucPrivateKey);

    /**
     * 生产指定长度会话密钥，通过指定的RSA公钥加密输出。
     */
    int SDF_GenerateKeyWithIPK_RSA(int hSessionHandle, int uiIPKIndex, int uiKeyBits, ByteBuffer pucKey, IntBuffer puiKeyLength, IntByReference phKeyHandle);
    /**
     * 生成会话密钥并用内部ECC公钥加密输出
     *
     * @param hSessionHandle
     * @param uiIPKIndex
     * @param uiKeyBits
     * @param pucKey
     * @param phKeyHandle 密钥句柄
     * @return
     */
    int SDF_GenerateKeyWithIPK_ECC(int hSessionHandle,int uiIPKIndex,int uiKeyBits,ECCCipher pucKey,IntByReference phKeyHandle);
    /**
     * 使用内部ECC私钥解密并导入会话密钥
	 * @param hSessionHandle
	 * @param uiIPKIndex
	 * @param pucKey
	 * @param phKeyHandle
	 * @return
     */
    int SDF_ImportKeyWithISK_ECC(int hSessionHandle,int uiIPKIndex, ECCCipher pucKey,IntByReference phKeyHandle);
    /**
	 * 生产指定长度会话密钥，通过输入的ECC公钥加密输出
	 * @param hSessionHandle
	 * @param uiKeyBits
	 * @param uiAlgID
	 * @param pucPublicKey
	 * @param pucEncDataOut
	 * @param phKeyHandle
	 * @return
     */
    int SDF_GenerateKeyWithEPK_ECC(int hSessionHandle,int uiKeyBits,int uiAlgID,ECCrefPublicKey pucPublicKey,ECCCipher pucEncDataOut,IntByReference phKeyHandle);
    /**
     * 使用内部存储的RSA私钥解密并导入输入的RSA加密秘钥。生成会话密钥并输出该密钥句柄。不需要输入密钥值进行解密，直接在设备内完成
     */
    int SDF_ImportKeyWithISK_RSA(int hSessionHandle, int uiISKIndex, int uiAlgId, int uiKeyLength, IntByReference phKeyHandle);
	/**
	 * 直接把LMK加密的密钥密文导入到设备内
	 * @param hSessionHandle
	 * @param uiIKIndex
	 * @param pucKey
	 * @param uiKeyLength
	 * @param phKeyHandle
	 * @return
     */
	 int SDF_ImportKeyWithISK_RSA(int hSessionHandle,int uiIKIndex,ByteBuffer pucKey, int uiKeyLength,IntByReference phKeyHandle);
    /**
     * 获取对称密钥句柄
     */
    int SDF_GetSymmKeyHandle(int hSessionHandle, int uiKeyIndex, IntByReference phKeyHandle);

    /**
     * 产生会话密钥并使用密钥加密密钥加密输出
     */
    int SDF_GenerateKeyWithKEK(int hSessionHandle, int uiKeyBits, int uiAlgID, int uiKEKIndex, ByteBuffer pucKey, IntBuffer puiKeyLength, IntByReference phKeyHandle);

    /**
     * 将外部输入的密钥加密密钥加密的密钥密文导入并解密到设备内
     */
    int SDF_ImportKeyWithKEK(int hSessionHandle, int uiAlgID, int uiKEKIndex, ByteBuffer pucKey, int uiKeyLength, IntByReference phKeyHandle);

    /**
     * 明文密钥导入
     */
    int SDF_ImportKey(int hSessionHandle, byte[] pucKey, int uiKeyLength, IntByReference phKeyHandle);

    /**
     * 销毁会话密钥，并释放为密钥句柄分配的内存等资源
     */
    int SDF_DestoryKey(int hSessionHandle, int hKeyHandle);
    /**
     * 删除密钥
     */
    int SDF_DelKey(int hSessionHandle,int keyIndex);

    /******************************************************************/
    //非对称算法运算接口
    /**
     * 使用内部指定的RSA公钥对输入数据进行运算，不对数据做任何填充，即原始数据运算。
     */
    int SDF_InternalPublicKeyOperation_RSA(int hSessionHandle, int uiKeyIndex, byte[] pucDataInput, int uiInputLength, ByteBuffer pucDataOutput, IntByReference puiOutputLength);

    /**
     * 使用内部指定的RSA私钥进行非对称运算
     */
    int SDF_InternalPrivateKeyOperation_RSA(int hSessionHandle, int uiKeyIndex, byte[] pucDataInput, int uiInputLength, ByteBuffer pucDataOutput, IntByReference puiOutputLength);

    /**
     * 使用内部制定的RSA私钥对输入数据进行带敏感信息的签名运算
     */
    int SDF_Sign_RSA(int hSessionHandle, int uiKeyIndex, int uiAlgID, int uiKeyBits, byte[] pucData, int uiDataLength, byte[] pucID, IntByReference puiSignatureLength, ByteBuffer pucSignature);

    /**
     * 对称加密
     */
    int SDF_Encrypt(int hSessionHandle, int hKeyHandle, int uiAlgID, byte[] pucIV, byte[] pucData, int uiDataLength, ByteBuffer pucEncData, IntByReference puiEncDataLength);

    /**
     * 对称解密
     */
    int SDF_Decrypt(int hSessionHandle, int hKeyHandle, int uiAlgID, byte[] pucIV, byte[] pucEncData, int uiEncDataLength, ByteBuffer pucData, IntByReference puiDataLength);
    /**
     * 对称运算， 利用对称算法计算MAC
     * @param hSessionHandle 与设备的会话句柄
     * @param hKeyHandle 计算MAC的密钥句柄，该密钥必须具有MAC功能
     * @param uiAlgID 运算标识，包括MAC算法标识和运算填充方式标识
     * @param pucIV MAC运算辅助参数(初始向量)
     * @param pucData 运算数据缓冲区
     * @param uiDataLength 运算数据缓冲区长度(字节为单位)
     * @param pucMAC 输出，MAC运算结果
     * @param puiMACLength 输出，MAC运算结果长度
     * @return
     */
    int SDF_CalculateMAC(int hSessionHandle,int hKeyHandle,int uiAlgID,ByteBuffer pucIV,ByteBuffer pucData, int uiDataLength, ByteBuffer pucMAC, IntBuffer puiMACLength);



    /******************************************************************/
    //杂凑运算接口
    /*
      初始化多功能运算多步运算
      uiAlgID：算法标识
      pucPublicKey：运算公钥，算法标识值不支持ECC算法时，可赋空值
      pucID：签名者ID，算法标识值不支持带ID的SM2运算时，可赋空值
      uiIDLength：签名者ID长度,算法标识值不支持带ID的SM2运算时，可赋空值
     */
    int SDF_HashInit(int hSessionHandle,int uiAlgID, ECCrefPublicKey pucPublicKey, ByteBuffer pucID, int uiIDLength);
    /*
      多功能运算多步运算中间运算
      pucData：多步运算数据输入缓冲区
      uiDataLength：多步运算数据长度
    */
    int SDF_HashUpdate(int hSessionHandle,ByteBuffer pucData, int uiDataLength);
    /*
      多功能运算多步运算结束，输出杂凑值
    */
    int SDF_HashFinal(int hSessionHandle, ByteBuffer pucHash, IntBuffer puiHashLength);



    /******************************************************************/
    //用户文件操作接口
    /*
     *	创建文件
     */
    int SDF_CreateFile(int hSessionHandle,ByteBuffer pucFileName,int uiNameLength,int uiFileSize);
    /*
     * 设备中读取指定文件，返回读取的数据
     */
    int SDF_ReadFile(int hSessionHandle,ByteBuffer pucFileName,int uiOffset,int uiReadLength,IntBuffer puiReadLength,ByteBuffer pcBuffer);
    /*
     *将信息写入设备指定的文件
     */
    int SDF_WriteFile(int hSessionHandle,ByteBuffer pucFileName,int uiOffset, int uiWriteLength,int uiLength,ByteBuffer pucBuffer);
    /*
     *删除指定文件
     */
    int SDF_DeleteFile(int hSessionHandle,ByteBuffer pucFileName,int uiNameLen);




    /******************************************************************/
    //椭圆曲线非对称算法接口



    /**
     * 从设备导出签名用ECC公钥
     */
    int SDF_ExportSignPublicKey_ECC(int hSessionHandle, int uiKeyIndex, ECCrefPublicKey pucPublicKey);

    /**   
     * 从设备导出加密用ECC公钥   
     */
    int SDF_ExportEncPublicKey_ECC(int hSessionHandle, int uiKeyIndex, ECCrefPublicKey pucPublicKey);
 
    /**
     * 生成指定的ECC密钥对
     */
    int SDF_GenerateKeyPair_ECC(int hSessionHandle, int uiAlgID, int uiKeyBits, ECCrefPublicKey pucPublicKey, ECCrefPrivateKey pucPrivateKey);

    /**
     * 通过输入的ECC签名私钥对数据进行签名
     * 需要外部密钥提供
     */
    int SDF_ExternalSign_ECC(int hSessionHandle, int uiAlgID, ECCrefPrivateKey pucPrivateKey, ByteBuffer pucData, int uiDataLength, ECCSignature pucSignature);

    /**
     * 通过输入的ECC签名公钥对数据进行签名验证
     * 签名验证，外部密钥提供
     */
    int SDF_ExternalVerify_ECC(int hSessionHandle, int uiAlgID, ECCrefPublicKey pucPublicKey, byte[] pucDataInput, int uiInputLength, ECCSignature pucSignature);
 
    /**  
     * 通过设备内部存储的ECC签名私钥对数据进行签名  
     */
    int SDF_InternalSign_ECC(int hSessionHandle, int uiKeyIndex, byte[] pucData, int uiDataLength, ECCSignature pucSignature);

    /**
     * 通过设备内部存储的ECC签名公钥对数据进行签名验证
     * @param pucSignature 签名结构
     */
    int SDF_InternalVerify_ECC(int hSessionHandle, int uiKeyIndex, ByteBuffer pucData, int uiDataLength, ECCSignature pucSignature);

    /**
     *  使用外部输入的ECC公钥对数据进行加密
     */
    int SDF_ExternalEncrypt_ECC(int hSessionHandle, int uiAlgID, ECCrefPublicKey pucPublicKey, byte[] pucData, int uiDataLength, ECCCipher pucEncData);
 
    /**
     * 使用外部输入的ECC私钥对数据进行解密
     */
    int SDF_ExternalDecrypt_ECC(int hSessionHandle, int uiAlgID, ECCrefPrivateKey pucPrivateKey,ECCCipher pucEncData , ByteBuffer pucDataOutput, IntBuffer puiOutputLength);

    /**
     * 利用内部ECC密钥加密  
     *
     * @param pucData 明文
     */
    int SDF_InternalEncrypt_ECC(int hSessionHandle, int uiIPKIndex, int uiAlgID, byte[] pucData, int uiDataLength, ECCCipher pucEncData);

    /**
     * 利用内部ECC密钥解密  
     *
     * @param pucData 明文
     * @param pucEncData 密文
     */
    int SDF_InternalDecrypt_ECC(int hSessionHandle, int uiIPKIndex, int uiAlgID, ECCCipher pucEncData, ByteBuffer pucData, IntByReference puiDataLength);
}
