package cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1308.jn;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * JNA binding to the native SDF_SJJ1308 library. Every call returns 0 (SDR_OK) on success and
 * otherwise an SDR_ error code.
 */
public interface MyNativeLibrary extends Library {
    public static final String JNA_LIBRARY_NAME = "SDF_SJJ1308";
    /**
     * Loaded when the interface is first used; if the library is missing from the JNA search path,
     * class initialisation fails.
     */
    public static final MyNativeLibrary INSTANCE = ((MyNativeLibrary) Native.loadLibrary(JNA_LIBRARY_NAME, MyNativeLibrary.class));
    public static final int LiteRSAref_MAX_BITS = 2048;
    public static final int LiteRSAref_MAX_LEN = 256;
    public static final int LiteRSAref_MAX_PBITS = 1024;
    public static final int ECCref_MAX_BITS = 256;
    /**
     * 32 bytes is ECCref_MAX_BITS / 8, yet the ECC structs here use 64-byte fields and read only
     * their low half.
     */
    public static final int ECCref_MAX_LEN = 32;
    public static final int ECCref_MAX_CIPHER_LEN = 136;
    public static final int ExRSAref_MAX_BITS = 4096;
    /**
     * 4096 / 8 = 512 bytes of modulus and 4096 / 2 = 2048 bits per prime.
     */
    public static final int ExRSAref_MAX_LEN = (ExRSAref_MAX_BITS / 8);
    public static final int ExRSAref_MAX_PBITS = (ExRSAref_MAX_BITS / 2);
    public static final int RSAref_MAX_BITS = 4096;

    /**
     * Algorithm IDs passed through as uiAlgID; they must match the values the native library
     * expects.
     */
    public static final int SGD_3DES_CBC = 2050;
    public static final int SGD_3DES_CFB = 2052;
    public static final int SGD_3DES_CTR = 2080;
    public static final int SGD_3DES_ECB = 2049;
    public static final int SGD_3DES_MAC = 2064;
    public static final int SGD_3DES_OFB = 2056;
    public static final int SGD_AES_CBC = 1026;
    public static final int SGD_AES_CFB = 1028;
    public static final int SGD_AES_CTR = 1056;
    public static final int SGD_AES_ECB = 1025;
    public static final int SGD_AES_MAC = 1040;
    public static final int SGD_AES_OFB = 1032;
    public static final int SGD_FALSE = 0;
    public static final int SGD_MD5 = 128;
    public static final int SGD_RSA = 65536;
    public static final int SGD_RSA_ENC = 66048;
    public static final int SGD_RSA_MAX_BITS = 4096;
    public static final int SGD_RSA_SIGN = 65792;
    public static final int SGD_SHA1 = 2;
    public static final int SGD_SHA224 = 32;
    public static final int SGD_SHA256 = 4;
    public static final int SGD_SHA384 = 16;
    public static final int SGD_SHA512 = 8;
    public static final int SGD_SM1_CBC = 258;
    public static final int SGD_SM1_CFB = 260;
    public static final int SGD_SM1_CTR = 288;
    public static final int SGD_SM1_ECB = 257;
    public static final int SGD_SM1_MAC = 272;
    public static final int SGD_SM1_OFB = 264;
    public static final int SGD_SM2_1 = 131584;
    public static final int SGD_SM2_2 = 132096;
    public static final int SGD_SM2_3 = 133120;
    public static final int SGD_SM3 = 1;
    /**
     * Same value as SGD_AES_ECB, so the number alone does not tell the two apart.
     */
    public static final int SGD_SM4_ECB = 1025;
    public static final int SGD_SSF33_CBC = 514;
    public static final int SGD_SSF33_CFB = 516;
    public static final int SGD_SSF33_CTR = 544;
    public static final int SGD_SSF33_ECB = 513;
    public static final int SGD_SSF33_MAC = 528;
    public static final int SGD_SSF33_OFB = 520;
    public static final int SGD_TRUE = 1;
    public static final int KEY_TYPE_DSA = 6;
    public static final int KEY_TYPE_ECC = 3;
    public static final int KEY_TYPE_ECDSA = 7;
    public static final int KEY_TYPE_EXTERNAL_KEY = 0;
    public static final int KEY_TYPE_KEK = 1;
    public static final int KEY_TYPE_RSA = 4;
    public static final int KEY_TYPE_RSA_EX = 5;
    public static final int KEY_TYPE_SESSION_KEY = 2;
    public static final int KEY_TYPE_SYMM_KEY = 8;
    public static final int SDR_ALGMODNOTSUPPORT = 16777226;
    public static final int SDR_ALGNOTSUPPORT = 16777225;
    /**
     * Error codes are SDR_BASE plus a small offset; for example SDR_UNKNOWERR = SDR_BASE + 1.
     */
    public static final int SDR_BASE = 16777216;
    public static final int SDR_COMMFAIL = 16777219;
    public static final int SDR_FILENOEXIST = 16777234;
    public static final int SDR_FILEOFSERR = 16777235;
    public static final int SDR_FILESIZEERR = 16777233;
    public static final int SDR_HARDFAIL = 16777220;
    public static final int SDR_KEYERR = 16777237;
    public static final int SDR_KEYNOTEXIST = 16777224;
    public static final int SDR_KEYTYPEERR = 16777236;
    public static final int SDR_NOTSUPPORT = 16777218;
    public static final int SDR_OK = 0;
    public static final int SDR_OPENDEVICE = 16777221;
    public static final int SDR_OPENSESSION = 16777222;
    public static final int SDR_PARDENY = 16777223;
    public static final int SDR_PKOPERR = 16777227;
    public static final int SDR_SIGNERR = 16777229;
    public static final int SDR_SKOPERR = 16777228;
    public static final int SDR_STEPERR = 16777232;
    public static final int SDR_SYMOPERR = 16777231;
    public static final int SDR_UNKNOWERR = 16777217;
    public static final int SDR_VERIFYERR = 16777230;
    public static final int SWR_BASE = 16842752;
    public static final int SWR_CARD_BASE = 16908288;
    public static final int _SW_SDS_H_ = 1;

    /**
     * @param hSessionHandle 与设备建立的会话句柄
     * @param uiKeyIndex     密钥索引
     * @param pucPublicKey   [存储结果]ECC签名公钥
     * @return
     */
    int SDF_ExportSignPublicKey_ECC(Pointer hSessionHandle, int uiKeyIndex, ECCrefPublicKey pucPublicKey);

    /**
     * Writes the encryption public key at uiKeyIndex into pucPublicKey; returns 0 on success.
     */
    int SDF_ExportEncPublicKey_ECC(Pointer hSessionHandle, int uiKeyIndex, ECCrefPublicKey pucPublicKey);


    /**
     * Writes the signing public key at uiKeyIndex into pucPublicKey; returns 0 on success.
     */
    int
    SDF_ExportSignPublicKey_RSA(Pointer hSessionHandle, int uiKeyIndex, RSArefPublicKeyLite pucPublicKey);

    /**
     * @param hSessionHandle 句柄
     * @param uiKeyIndex     密钥索引
     * @param pucPublicKey   [存储结果]加密公钥
     * @return
     */
    int SDF_ExportEncPublicKey_RSA(Pointer hSessionHandle, int uiKeyIndex, RSArefPublicKeyLite pucPublicKey);

    /**
     * 产生ECC非对称密钥对，并输出
     *
     * @param hSessionHandle 与设备建立的会话句柄
     * @param uiAlgID        算法标识
     * @param uiKeyBits      密钥长度
     * @param pucPublicKey   [存储结果]ECC公钥结构
     * @param pucPrivateKey  [存储结果]ECC私钥结构
     * @return
     */
    public int SDF_GenerateKeyPair_ECC(Pointer hSessionHandle, int uiAlgID, int uiKeyBits, ECCrefPublicKey pucPublicKey, ECCrefPrivateKey pucPrivateKey);

    /**
     * Fills both structs from the device; the modulus length is limited by the 256-byte fields of
     * RSArefPublicKeyLite.
     */
    public int SDF_GenerateKeyPair_RSA(Pointer hSessionHandle, int uiKeyBits, RSArefPublicKeyLite pucPublicKey, RSArefPrivateKeyLite pucPrivateKey);

    /**
     * 打开设备，并返回设备句柄
     *
     * @param phDeviceHandle 指向设备句柄的指针
     * @return 0:成功;其他：失败
     */
    public int SDF_OpenDevice(PointerByReference phDeviceHandle);

    /**
     * Writes the device path into pucDevicePath; puiPathLength carries the path length.
     */
    public int SDF_OpenDeviceWithPath(ByteBuffer pucDevicePath, IntByReference puiPathLength);

    /**
     * 关闭设备，释放设备句柄
     *
     * @param hDeviceHandle 打开设备时返回的设备句柄
     * @return 0:成功;其他：失败
     */
    public int SDF_CloseDevice(Pointer hDeviceHandle);

    /**
     * 初始化一个与密码设备通信的会话
     *
     * @param hDeviceHandle  打开设备时返回的设备句柄
     * @param phSessionHandle 返回的会话句柄
     * @return 0:成功;其他：失败
     */
    public int SDF_OpenSession(Pointer hDeviceHandle, PointerByReference phSessionHandle);

    /**
     * 关闭该设备会话
     *
     * @param hSessionHandle 打开会话时返回的会话句柄
     * @return 0:成功;其他：失败
     */
    public int SDF_CloseSession(Pointer hSessionHandle);

    /**
     * <p>Title: 产生随机数</p>
     * <p>Description: 产生指定长度的随机数</p>
     *
     * @param uiLength      需要获取的随机数长度
     * @param pucRandom 产生的随机数
     *
     * @return 0:成功;其他：失败
     */
    public int SDF_GenerateRandom(Pointer hSessionHandle, int uiLength, byte[] pucRandom);

    /**
     * 获取使用密钥权限
     * @param hSessionHandle 与设备建立的会话句柄
     * @param uiKeyIndex 密钥索引
     * @param pucPassword 用户提供的私钥使用授权码
     * @param uiPwdLength 私钥使用授权码长度
     * @return
     */
    public int SDF_GetPrivateKeyAccessRight(Pointer hSessionHandle, int uiKeyIndex, byte[] pucPassword, int uiPwdLength);

    /**
     * 释放使用密钥权限
     * @param hSessionHandle 与设备建立的会话句柄
     * @param uiKeyIndex 密钥索引
     * @return
     */
    public int SDF_ReleasePrivateKeyAccessRight(Pointer hSessionHandle, int uiKeyIndex);

    /**
     * 注释: 产生会话密钥并用内部RSA公钥加密输出
     * @param hSessionHandle 会话句柄
     * @param uiISKIndex ISK密钥索引
     * @param uiKeyBits 密钥长度
     * @param pucKey 生成的密钥密文
     * @param puiKeyLength 生成的密钥密文长度
     * @param phKeyHandle 生成的密钥句柄
     * @return
     */
    public int SDF_GenerateKeyWithIPK_RSA(Pointer hSessionHandle, int uiISKIndex, int uiKeyBits, ByteBuffer pucKey, IntBuffer puiKeyLength, PointerByReference phKeyHandle);

    /**
     * 生成会话密钥并用内部ECC公钥加密输出
     * @param hSessionHandle 句柄
     * @param uiISKIndex 需要使用的ISK密钥对索引值
     * @param uiKeyBits 密钥长度
     * @param pucKey 返回的密钥密文结构
     * @param phKeyHandle 返回产生的对称密钥句柄
     * @return
     */
    int SDF_GenerateKeyWithIPK_ECC(Pointer hSessionHandle, int uiISKIndex, int uiKeyBits, ECCCipher pucKey, PointerByReference phKeyHandle);

    /**
     * 注释: 将ECC公钥加密的会话密钥导入到密码设备中
     * @param hSessionHandle 与设备建立的会话句柄
     * @param uiISKIndex 内部ISK密钥索引
     * @param pucKey 公钥加密的会话密钥密文
     * @param phKeyHandle 返回的密钥句柄
     * @return
     */
    int SDF_ImportKeyWithISK_ECC(Pointer hSessionHandle, int uiISKIndex, ECCCipher pucKey, PointerByReference phKeyHandle);

    /**
     * 注释: 生成会话密钥并用外部ECC公钥加密输出
     * @param hSessionHandle 与设备建立的会话句柄
     * @param uiKeyBits 密钥长度
     * @param uiAlgID 算法标识
     * @param pucPublicKey 外部ECC公钥
     * @param pucKey 返回的密钥密文结构
     * @param phKeyHandle 返回的密钥句柄
     * @return
     */
    int SDF_GenerateKeyWithEPK_ECC(Pointer hSessionHandle, int uiKeyBits, int uiAlgID, ECCrefPublicKey pucPublicKey, ECCCipher pucKey, PointerByReference phKeyHandle);

    /**
     * 注释: 将外部公钥加密的会话密钥导入到密码设备中
     * @param hSessionHandle 与设备建立的会话句柄
     * @param uiISKIndex 内部ISK密钥索引
     * @param pucKey 外部公钥加密的会话密钥密文
     * @param uiKeyLength 外部公钥加密的会话密钥密文长度
     * @param phKeyHandle 返回对称密钥句柄
     * @return
     */
    public int SDF_ImportKeyWithISK_RSA(Pointer hSessionHandle, int uiISKIndex, byte[] pucKey, int uiKeyLength, PointerByReference phKeyHandle);

    /**
     * 注释: 将外部公钥加密的会话密钥导入到密码设备中
     * @param hSessionHandle 与设备建立的会话句柄
     * @param uiISKIndex  内部ISK密钥索引
     * @param pucKey 外部公钥加密的会话密钥密文
     * @param uiKeyLength 外部公钥加密的会话密钥密文长度
     * @param phKeyHandle 返回对称密钥句柄
     * @return
     */
    int SDF_ImportKeyWithISK_RSA(Pointer hSessionHandle, int uiISKIndex, ByteBuffer pucKey, int uiKeyLength, PointerByReference phKeyHandle);

    /**
     * 注释: 获取 KEK密钥句柄
     * @param hSessionHandle 与设备建立的会话句柄
     * @param uiKeyIndex 密钥索引
     * @param phKeyHandle 密钥句柄
     * @return
     */
    int SDF_GetSymmKeyHandle(Pointer hSessionHandle, int uiKeyIndex, PointerByReference phKeyHandle);

    /**
     * 注释: 产生随机会话密钥并用外部KEK加密输出
     * @param hSessionHandle 与设备建立的会话句柄
     * @param uiKeyBits 会话密钥长度
     * @param uiAlgID 算法标识
     * @param uiKEKIndex 密钥索引
     * @param pucKey 指向会话密钥密文的指针
     * @param puiKeyLength 会话密钥密文长度
     * @param phKeyHandle 返回会话密钥句柄
     * @return
     */
    int SDF_GenerateKeyWithKEK(Pointer hSessionHandle, int uiKeyBits, int uiAlgID, int uiKEKIndex, ByteBuffer pucKey, IntBuffer puiKeyLength, PointerByReference phKeyHandle);

    /**
     * 注释: 将外部KEK加密的会话密钥导入到密码设备中
     * @param hSessionHandle 与设备建立的会话句柄
     * @param uiAlgID 会话密钥参数标识符
     * @param uiKEKIndex 密钥索引
     * @param pucKey 会话密钥密文
     * @param uiKeyLength 会话密钥密文长度
     * @param phKeyHandle 返回的对称密钥句柄
     * @return
     */
    int SDF_ImportKeyWithKEK(Pointer hSessionHandle, int uiAlgID, int uiKEKIndex, ByteBuffer pucKey, int uiKeyLength, PointerByReference phKeyHandle);

    /**
     * 注释: 明文形式导入会话密钥
     * @param hSessionHandle 与设备建立的会话句柄
     * @param pucKey 外部会话密钥的明文
     * @param uiKeyLength 外部会话密钥的明文长度
     * @param phKeyHandle 返回的对称密钥句柄
     * @return
     */
    public int SDF_ImportKey(Pointer hSessionHandle, byte[] pucKey, int uiKeyLength, PointerByReference phKeyHandle);

    /**
     * 注释: 销毁会话密钥
     * @param hSessionHandle 与设备建立的会话句柄
     * @param hKeyHandle 需要销毁密钥句柄
     * @return
     */
    int SDF_DestoryKey(Pointer hSessionHandle, Pointer hKeyHandle);

    /**
     * 注释: 删除内部密钥
     * @param hSessionHandle 与设备建立的会话句柄
     * @param uiKeyIndex 密钥索引
     * @return 0成功;其他:失败
     */
    public int SDF_DelKey(Pointer hSessionHandle, int uiKeyIndex);

    /**
     * 注释: 内部公钥RSA运算
     * @param hSessionHandle 与设备建立的会话句柄
     * @param uiKeyIndex  密钥索引
     * @param pucData  待运算数据
     * @param uiDataLength 待运算数据长度
     * @param pucOutput 运算结果
     * @param puiOutputLength 运算结果长度
     * @return
     */
    int SDF_InternalPublicKeyOperation_RSA(Pointer hSessionHandle, int uiKeyIndex, byte[] pucData, int uiDataLength, ByteBuffer pucOutput, IntByReference puiOutputLength);

    /**
     * 注释: 内部私钥RSA运算
     * @param hSessionHandle 与设备建立的会话句柄
     * @param uiKeyIndex 密钥索引
     * @param pucData 待运算数据
     * @param uiDataLength 待运算数据长度
     * @param pucOutput 运算结果
     * @param puiOutputLength 运算结果长度
     * @return
     */
    int SDF_InternalPrivateKeyOperation_RSA(Pointer hSessionHandle, int uiKeyIndex, byte[] pucData, int uiDataLength, ByteBuffer pucOutput, IntByReference puiOutputLength);

    /**
     * <p>Title: SDF_Encrypt</p>
     * <p>Description: 使用已经导入设备内的对称密钥或KEK对数据加密</p>
     *
     * @param hSessionHandle      与设备建立的会话句柄
     * @param hKeyHandle      密钥句柄
     * @param uiAlgID         分组密码算法标识
     * @param pucIV           初始向量
     * @param pucData         待加密的明文数据
     * @param uiDataLength    待加密的明文长度
     * @param pucEncData[out] 加密后的数据
     * @param puiEncDataLength[out] 加密后的数据长度指针
     * @return
     */
    public int SDF_Encrypt(Pointer hSessionHandle, Pointer hKeyHandle, int uiAlgID, byte[] pucIV
            , byte[] pucData, int uiDataLength,
                           ByteBuffer pucEncData, IntByReference puiEncDataLength);

    /**
     * <p>Title: </p>
     * <p>Description: 使用已经导入设备内的对称密钥或KEK对数据解密</p>
     *
     * @param hSessionHandle      与设备建立的会话句柄
     * @param hKeyHandle      密钥句柄
     * @param uiAlgID         分组密码算法标识
     * @param pucIV           初始向量
     * @param pucEncData      待解密的密文数据
     * @param uiEncDataLength 待解密的密文长度
     * @param pucData         解密后的明文数据
     * @param puiDataLength   解密后的明文长度指针
     * @return 0:成功;其他：失败
     */
    public int SDF_Decrypt(Pointer hSessionHandle, Pointer hKeyHandle, int uiAlgID, byte[] pucIV
            , byte[] pucEncData, int uiEncDataLength,
                           ByteBuffer pucData, IntByReference puiDataLength);


    /**
     * 注释: 内部ECC签名
     * @param hSessionHandle 与设备建立的会话句柄
     * @param uiKeyIndex 密钥索引
     * @param pucData 待签名数据
     * @param uiDataLength 待签名数据长度
     * @param pucSignature 返回签名值
     * @return
     */
    int SDF_InternalSign_ECC(Pointer hSessionHandle, int uiKeyIndex, byte[] pucData, int uiDataLength, ECCSignature pucSignature);


    /**
     * 注释: 外部ECC加密运算
     * @param hSessionHandle 与设备建立的会话句柄
     * @param uiAlgID 算法标识
     * @param pucPublicKey ECC公钥
     * @param pucData 待加密数据
     * @param uiDataLength 待加密数据长度
     * @param pucEncData 加密结果
     * @return
     */
    int SDF_ExternalEncrypt_ECC(Pointer hSessionHandle, int uiAlgID, ECCrefPublicKey pucPublicKey, byte[] pucData, int uiDataLength, ECCCipher pucEncData);

    /**
     * 注释: 内部ECC加密运算
     * @param hSessionHandle 与设备建立的会话句柄
     * @param uiKeyIndex 密钥索引
     * @param uiAlgID 算法标识
     * @param pucData 待加密数据
     * @param uiDataLength 待加密数据长度
     * @param pucEncData 加密结果
     * @return
     */
    int SDF_InternalEncrypt_ECC(Pointer hSessionHandle, int uiKeyIndex, int uiAlgID, byte[] pucData, int uiDataLength, ECCCipher pucEncData);

    /**
     * 注释: 内部ECC解密运算
     * @param hSessionHandle 与设备建立的会话句柄
     * @param uiKeyIndex 密钥索引
     * @param uiAlgID 算法标识
     * @param pucEncData 待解密数据
     * @param pucData 解密结果
     * @param puiDataLength 解密结果长度
     * @return
     */
    int SDF_InternalDecrypt_ECC(Pointer hSessionHandle, int uiKeyIndex, int uiAlgID, ECCCipher pucEncData, ByteBuffer pucData, IntByReference puiDataLength);
}
