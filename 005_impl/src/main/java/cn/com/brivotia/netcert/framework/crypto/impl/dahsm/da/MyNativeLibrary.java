package cn.com.brivotia.netcert.framework.crypto.impl.dahsm.da;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * JNA maps these methods by name to functions in the native library; parameter types and order
 * must match the C signatures.
 */
public interface MyNativeLibrary extends Library {
	
	String JNA_LIBRARY_NAME = "dasdf";
	
	/**
	 * The library loads when the interface is first used; if it is missing, class initialization
	 * fails and every later use of INSTANCE fails too.
	 */
	MyNativeLibrary INSTANCE = (MyNativeLibrary) Native.loadLibrary(JNA_LIBRARY_NAME, MyNativeLibrary.class);
	    
    //错误码
    final static int SDR_OK = 0;
    /**
     * Every nonzero code is SDR_BASE plus a small offset, so a return value other than SDR_OK (0)
     * means failure.
     */
    final static int SDR_BASE = 0x01000000;
    final static int SDR_UNKNOWERR = SDR_BASE + 0x00000001;
    final static int SDR_NOTSUPPORT = SDR_BASE + 0x00000002;
    final static int SDR_COMMFAIL = SDR_BASE + 0x00000003;
    final static int SDR_HARDFAIL = SDR_BASE + 0x00000004;
    final static int SDR_OPENDEVICE = SDR_BASE + 0x00000005;
    final static int SDR_OPENSESSION = SDR_BASE + 0x00000006;
    final static int SDR_PARDENY = SDR_BASE + 0x00000007;
    final static int SDR_KEYNOTEXIST = SDR_BASE + 0x00000008;
    final static int SDR_ALGNOTSUPPORT = SDR_BASE + 0x00000009;
    final static int SDR_ALGMODNOTSUPPORT = SDR_BASE + 0x0000000A;
    final static int SDR_PKOPERR = SDR_BASE + 0x0000000B;
    final static int SDR_SKOPERR = SDR_BASE + 0x0000000C;
    final static int SDR_SIGNERR = SDR_BASE + 0x0000000D;
    final static int SDR_VERIFYERR = SDR_BASE + 0x0000000E;
    final static int SDR_SYMOPERR = SDR_BASE + 0x0000000F;
    final static int SDR_STEPERR = SDR_BASE + 0x00000010;
    final static int SDR_FILESIZEERR = SDR_BASE + 0x00000011;
    final static int SDR_FILENOEXIST = SDR_BASE + 0x00000012;
    final static int SDR_FILEOFSERR = SDR_BASE + 0x00000013;
    final static int SDR_KEYTYPEERR = SDR_BASE + 0x00000014;
    final static int SDR_KEYERR = SDR_BASE + 0x00000015;
    final static int SDR_ENCDATAERR = SDR_BASE + 0x00000016;
    final static int SDR_CLOSESESSION = SDR_BASE + 0x00000017;
    
    /**
     * These offsets are not in order of name: SM3 init is 0x23 and SHA1 init is 0x24, so keep the
     * values and not the order of the lines.
     */
    final static int SDR_SHA1_INIT_ERR = SDR_BASE + 0x00000024;
    final static int SDR_SM3_INIT_ERR = SDR_BASE + 0x00000023;
    final static int SDR_SHA256_INIT_ERR = SDR_BASE + 0x00000025;
    final static int SDR_SHA1_UPDATE_ERR = SDR_BASE + 0x00000027;
    final static int SDR_SM3_UPDATE_ERR = SDR_BASE + 0x00000026;
    final static int SDR_SHA256_UPDATE_ERR = SDR_BASE + 0x00000028;
    final static int SDR_SM3_FINAL_ERR = SDR_BASE + 0x00000029;
    final static int SDR_SHA1_FINAL_ERR = SDR_BASE + 0x0000002A;
    final static int SDR_SHA256_FINAL_ERR = SDR_BASE + 0x0000002B;

    /**
     * Offsets 0x18 to 0x22 are defined after 0x23 to 0x2B; the values must not collide when new
     * codes are added.
     */
    final static int SDR_DATA_LENGTH_ERR = SDR_BASE + 0x00000018;
    final static int SDR_BUFFER_TOO_SMALL = SDR_BASE + 0x00000019;
    final static int SDR_GEN_RSA_KEY_ERR = SDR_BASE + 0x0000001A;
    final static int SDR_GEN_ECC_KEY_ERR = SDR_BASE + 0x0000001B;
    final static int SDR_GEN_SYMM_KEY_ERR = SDR_BASE + 0x0000001C;
    final static int SDR_GEN_RADOM_ERR = SDR_BASE + 0x0000001D;
    final static int SDR_ENC_SYMM_KEY_ERR = SDR_BASE + 0x0000001E;
    final static int SDR_MEMORY_ERR = SDR_BASE + 0x0000001F;
    final static int SDR_KEY_EXH_ERR = SDR_BASE + 0x00000020;
    final static int SDR_ENC_ERROR = SDR_BASE + 0x00000021;
    final static int SDR_DEC_ERROR = SDR_BASE + 0x00000022;
    final static int SDR_URFBC_ERR = SDR_BASE + 0x0000002C;
    final static int SDR_UWFBC_ERR = SDR_BASE + 0x0000002D;
    final static int SDR_URFBC_ERR_ReadIndex = SDR_BASE + 0x0000002E;
    final static int SDR_UWFBC_ERR_Create = SDR_BASE + 0x0000002F;
    final static int SDR_UNKNOWFile_ERR = SDR_BASE + 0x00000030;
    final static int SDR_URFBC_Number_ERR = SDR_BASE + 0x00000031;
    final static int SDR_KEY_LENGTH_ERR = SDR_BASE + 0x00000032;
    final static int SDR_INSERTLIST_ERR = SDR_BASE + 0x00000033;
    final static int SDF_OFFSET_ERROR = SDR_BASE + 0x00000034;
    final static int SDF_SESSIONHANDLE_ERR = SDR_BASE + 0x00000035;
    final static int SDF_KEYHANDLE_ERR = SDR_BASE + 0x00000036;
    final static int SDF_PARAMETER_ERR = SDR_BASE + 0x00000037;
    /**
     * This code sits at 0x90, well apart from the other offsets.
     */
    final static int SDR_CLOSEDEVICE = SDR_BASE + 0x00000090;

    /**
     * Only these four codes are declared public, though interface fields are public anyway.
     */
    public final static int SDF_IMPORTKEYPAIR_ERR = SDR_BASE + 0x0000003B;
    public final static int SDF_FILEINDEX_TOO_LONG = SDR_BASE + 0x00000038;
    public final static int SDF_DER_DECODE_ERR = SDR_BASE + 0x00000039;
    public final static int SDF_MANAGEMENT_DENY_ERR = SDR_BASE + 0x0000003A;

   /**
    * 设备打开
    * @param deviceHandle 返回的设备句柄
    * @return 0:成功，其他：错误码
    */
   public int SDF_OpenDevice(PointerByReference deviceHandle); 

   /**
    * 设备打开
    * @param deviceHandle 返回的设备句柄
    * @param pbEncryptionKey 设备密钥，可使用 Native.toByteBuffer(pbKey) 或 ByteBuffer.wrap(pbKey) 转换
    * @param uiEncKeyLen 密钥长度
    * @return 0:成功，其他：错误码
    */
    public int SDF_OpenDeviceEx(PointerByReference deviceHandle, ByteBuffer pbEncryptionKey,int uiEncKeyLen);
    
    /**
     * 设备关闭
    * @param deviceHandle 设备句柄
    * @return 0:成功，其他：错误码
     */
    public int SDF_CloseDevice(Pointer deviceHandle);

    /**
    * 会话打开
    * @param deviceHandle 设备句柄
    * @param pSessionHandle 会话句柄
    * @return 0:成功，其他：错误码
    */
    public int SDF_OpenSession(Pointer deviceHandle, PointerByReference pSessionHandle);

    /**
     * 会话关闭
    * @param sessionHandle 会话句柄
    * @return 0:成功，其他：错误码
     */
   public int SDF_CloseSession(Pointer sessionHandle);

    /**
    * 提供高质量随机数的产生
    * @param sessionHandle 会话句柄
    * @param length   指定生成的随机数长度
    * @param randomData 存放产生的随机数
    * @return 0:成功，其他：错误码
    */
   public int SDF_GenerateRandom(Pointer sessionHandle, int length, byte[] randomData);

    /**
     * 获取密钥访问权限
    * @param sessionHandle 会话句柄
    * @param uiKeyIndex   密钥索引值
    * @param pucPassword  使用权限标识码
    * @param uiPwdLength  权限标识码长度
    * @return 0:成功，其他：错误码
     */
    public int SDF_GetPrivateKeyAccessRight(Pointer sessionHandle, int uiKeyIndex, byte[] pucPassword, int uiPwdLength);

    /**
     * 释放密钥访问权限
    * @param sessionHandle 会话句柄
    * @param uiKeyIndex   密钥索引值
    * @return 0:成功，其他：错误码
     */
    public int SDF_ReleasePrivateKeyAccessRight(Pointer sessionHandle, int uiKeyIndex);

   /**
    * 导出内部存储的RSA签名公钥
    * @param sessionHandle 会话句柄
    * @param uiKeyIndex   密钥索引值
    * @param pucPublicKey 返回公钥
    * @return 0:成功，其他：错误码
    */
   public int SDF_ExportSignPublicKey_RSA(Pointer sessionHandle, int uiKeyIndex, RSArefPublicKeyLite pucPublicKey);

   /**
    * 导出内部存储的RSA加密公钥
    * @param sessionHandle 会话句柄
    * @param uiKeyIndex   密钥索引值
    * @param pucPublicKey 返回公钥
    * @return 0:成功，其他：错误码
    */
   public int SDF_ExportEncPublicKey_RSA(Pointer sessionHandle, int uiKeyIndex, RSArefPublicKeyLite pucPublicKey);


    /**
     * 产生RSA非对称密钥对并输出
     * @param sessionHandle 会话句柄
     * @param uiKeyBits    密钥模数的长度
     * @param pucPublicKey 返回公钥
     * @param pucPrivateKey 返回私钥
     * @return 0:成功，其他：错误码
     */   
   public int SDF_GenerateKeyPair_RSA(Pointer sessionHandle, int uiKeyBits, RSArefPublicKeyLite pucPublicKey, RSArefPrivateKeyLite pucPrivateKey);

   /**
    * 产生会话密钥并用内部RSA公钥加密输出，同时返回密钥句柄
    * @param sessionHandle 会话句柄
    * @param uiIPKIndex   密钥索引值
    * @param uiKeyBits    生成密钥长度
    * @param pucKey       返回加密后的密钥密文
    * @param puiKeyLength 加密返回密钥密文的长度
    * @param phKeyHandle  密钥句柄
    * @return 0:成功，其他：错误码
    */
   public int SDF_GenerateKeyWithIPK_RSA(Pointer sessionHandle, int uiIPKIndex, int uiKeyBits, ByteBuffer pucKey, IntBuffer puiKeyLength, PointerByReference phKeyHandle);

   /**
    * 产生会话密钥并用外部RSA公钥加密输出，同时返回密钥句柄
    * @param sessionHandle 会话句柄
    * @param uiKeyBits    生成密钥长度
    * @param pucPublicKey 外部RSA公钥
    * @param pucKey       返回加密后的密钥密文
    * @param puiKeyLength 返回加密后的密钥密文的长度
    * @param phKeyHandle  密钥句柄
    * @return 0:成功，其他：错误码
    */
   public int SDF_GenerateKeyWithEPK_RSA(Pointer sessionHandle, int uiKeyBits, RSArefPublicKeyLite pucPublicKey, ByteBuffer pucKey, IntBuffer puiKeyLength, PointerByReference phKeyHandle);

    /**
     *  导入会话密钥并用内部RSA私钥解密
     * @param sessionHandle 会话句柄
     * @param uiISKIndex   密钥索引值
     * @param pucKey       加密的会话密钥
     * @param uiKeyLength  会话密钥长度
     * @param phKeyHandle  密钥句柄
     * @return 0:成功，其他：错误码
     */
    public int SDF_ImportKeyWithISK_RSA(Pointer sessionHandle, int uiISKIndex, ByteBuffer pucKey, int uiKeyLength, PointerByReference phKeyHandle);

    /**
     *  导出内部存储的ECC签名公钥
     * @param sessionHandle 会话句柄
     * @param uiKeyIndex   密钥索引值
     * @param pucPublicKey 返回公钥
     * @return 0:成功，其他：错误码
     */
   public int SDF_ExportSignPublicKey_ECC(Pointer sessionHandle, int uiKeyIndex, ECCrefPublicKey pucPublicKey);

    /**
     * 导出内部存储的ECC加密公钥
     * @param sessionHandle 会话句柄
     * @param uiKeyIndex   密钥索引值
     * @param pucPublicKey 返回公钥
     * @return 0:成功，其他：错误码
     */
    public int SDF_ExportEncPublicKey_ECC(Pointer sessionHandle, int uiKeyIndex, ECCrefPublicKey pucPublicKey);



    /**
     *  产生ECC非对称密钥对并输出
     * @param sessionHandle 会话句柄
     * @param uiAlgID      算法标识
     * @param uiKeyBits    密钥模数长度
     * @param pucPublicKey 返回公钥
     * @param pucPrivateKey 返回私钥
     * @return 0:成功，其他：错误码
     */
   public int SDF_GenerateKeyPair_ECC(Pointer sessionHandle, int uiAlgID, int uiKeyBits, ECCrefPublicKey pucPublicKey, ECCrefPrivateKey pucPrivateKey);

    /**
     * 产生会话密钥并用内部ECC加密公钥输出，同时返回密钥句柄
     * @param sessionHandle 会话句柄
     * @param uiIPKIndex   密钥索引值
     * @param uiKeyBits    生成密钥长度
     * @param pucKey       返回加密后的密钥密文
     * @param phKeyHandle  密钥句柄
     * @return 0:成功，其他：错误码
     */
   public int SDF_GenerateKeyWithIPK_ECC(Pointer sessionHandle, int uiIPKIndex, int uiKeyBits, ECCCipher pucKey, PointerByReference phKeyHandle);

    /**
     * 产生会话密钥并用外部ECC加密公钥输出，同时返回密钥句柄
     * @param sessionHandle 会话句柄
     * @param uiKeyBits    产生密钥数据长度
     * @param uiAlgID      算法标识
     * @param pucPublicKey 标准ECC公钥数据结构
     * @param pucKey       返回加密后的密钥密文
     * @param phKeyHandle  密钥句柄
     * @return 0:成功，其他：错误码
     */
   public int SDF_GenerateKeyWithEPK_ECC(Pointer sessionHandle, int uiKeyBits, int uiAlgID, ECCrefPublicKey pucPublicKey, ECCCipher pucKey, PointerByReference phKeyHandle);

    /**
     * 导入会话密钥并用内部ECC私钥解密
     * @param sessionHandle 会话句柄
     * @param uiISKIndex   密钥索引值
     * @param pucKey       加密的会话密钥
     * @param phKeyHandle  密钥句柄
     * @return 0:成功，其他：错误码
     */
   public int SDF_ImportKeyWithISK_ECC(Pointer sessionHandle, int uiISKIndex, ECCCipher pucKey, PointerByReference phKeyHandle);

   /**
     * 导入对称密钥
     * @param sessionHandle 会话句柄
     * @param pucKey       对称密钥值
     * @param uiKeyLength  密钥长度
     * @param phKeyHandle  密钥句柄
     * @return 0:成功，其他：错误码
     */
   public int SDF_ImportKey(Pointer sessionHandle, byte[] pucKey, int uiKeyLength, PointerByReference phKeyHandle);

   /**
    * 销毁会话密钥
    * @param sessionHandle 会话句柄
    * @param hKeyHandle  密钥句柄
    * @return 0:成功，其他：错误码
    */
   public int SDF_DestroyKey(Pointer sessionHandle, Pointer hKeyHandle);


    /**
     * 外部公钥RSA运算
     * @param sessionHandle 会话句柄
     * @param pucPublicKey 公钥结构
     * @param pucDataInput 输入数据缓冲区地址
     * @param uiInputLength 输入数据长度
     * @param pucDataOutput 输出数据缓冲区地址
     * @param puiOutputLength 输出数据长度
     * @return 0:成功，其他：错误码
     */
   public int SDF_ExternalPublicKeyOperation_RSA(Pointer sessionHandle, RSArefPublicKeyLite pucPublicKey, byte[] pucDataInput, int uiInputLength, ByteBuffer pucDataOutput, IntByReference puiOutputLength);

    /**
     * 内部公钥RSA运算
     * @param sessionHandle 会话句柄
     * @param uiKeyIndex   密钥索引值
     * @param pucDataInput 输入数据缓冲区地址
     * @param uiInputLength 输入数据长度
     * @param pucDataOutput 输出数据缓冲区地址
     * @param puiOutputLength 输出数据长度
     * @return 0:成功，其他：错误码
     */
   public int SDF_InternalPublicKeyOperation_RSA(Pointer sessionHandle, int uiKeyIndex, byte[] pucDataInput, int uiInputLength, ByteBuffer pucDataOutput, IntByReference puiOutputLength);

    /**
     * 内部私钥RSA运算 
     * @param sessionHandle 会话句柄
     * @param uiKeyIndex   密钥索引值
     * @param pucDataInput 输入数据缓冲区地址
     * @param uiInputLength 输入数据长度
     * @param pucDataOutput 输出数据缓冲区地址
     * @param puiOutputLength 输出数据长度
     * @return 0:成功，其他：错误码
     */
   public int SDF_InternalPrivateKeyOperation_RSA(Pointer sessionHandle, int uiKeyIndex, byte[] pucDataInput, int uiInputLength, ByteBuffer pucDataOutput, IntByReference puiOutputLength);


    /**
     *  外部公钥ECC验证 
     * @param sessionHandle 会话句柄
     * @param uiAlgID      算法标识
     * @param pucPublicKey ECC公钥结构 
     * @param pucDataInput 输入数据缓冲区地址 
     * @param uiInputLength 输入数据长度 
     * @param pucSignature 签名值 
     * @return 0:成功，其他：错误码
     */
   public int SDF_ExternalVerify_ECC(Pointer sessionHandle, int uiAlgID, ECCrefPublicKey pucPublicKey, byte[] pucDataInput, int uiInputLength, ECCSignature pucSignature);

    /**
     *  内部私钥ECC签名 
     * @param sessionHandle 会话句柄 
     * @param uiISKIndex   密钥索引值 
     * @param pucData      待签名数据 
     * @param uiDataLength  待签名数据长度 
     * @param pucSignature 签名值 
     * @return 0:成功，其他：错误码
     */
   public int SDF_InternalSign_ECC(Pointer sessionHandle, int uiISKIndex, byte[] pucData, int uiDataLength, ECCSignature pucSignature);

    /**
     * 加密 
     * @param sessionHandle 会话句柄 
     * @param hKeyHandle   密钥句柄 
     * @param uiAlgID      算法标识符 
     * @param pucIV        初始化向量 
     * @param pucData      明文数据 
     * @param uiDataLength  明文长度 
     * @param pucEncData   密文数据 
     * @param puiEncDataLength 密文长度 
     * @return 0:成功，其他：错误码
     */
   public int SDF_Encrypt(Pointer sessionHandle, Pointer hKeyHandle, int uiAlgID, byte[] pucIV, byte[] pucData, int uiDataLength, java.nio.ByteBuffer pucEncData, IntByReference puiEncDataLength);

    /**
     * 解密
     * @param sessionHandle 会话句柄 
     * @param hKeyHandle   密钥句柄 
     * @param uiAlgID      算法标识符 
     * @param pucIV        初始化向量
     * @param pucEncData   密文数据
     * @param uiEncDataLength 密文长度 
     * @param pucData      解密明文数据缓冲区 
     * @param puiDataLength 解密明文长度 
     * @return 0:成功，其他：错误码
     */
   public int SDF_Decrypt(Pointer sessionHandle, Pointer hKeyHandle, int uiAlgID, byte[] pucIV, byte[] pucEncData, int uiEncDataLength, java.nio.ByteBuffer pucData, IntByReference puiDataLength);


     //对称算法标识
     final static int SGD_SM1_ECB = 0x00000101; // SM1算法ECB加密模式
     /**
      * Within each cipher family the low bits select the mode: 0x01 ECB, 0x02 CBC, 0x04 CFB, 0x08
      * OFB, 0x10 MAC.
      */
     final static int SGD_SM1_CBC = 0x00000102; // SM1算法CBC加密模式
     final static int SGD_SM1_CFB = 0x00000104; // SM1算法CFB加密模式
     final static int SGD_SM1_OFB = 0x00000108; // SM1算法OFB加密模式
     final static int SGD_SM1_MAC = 0x00000110; // SM1算法MAC运算
     final static int SGD_SSF33_ECB = 0x00000201; // SSF33算法ECB加密模式
     final static int SGD_SSF33_CBC = 0x00000202; // SSF33算法CBC加密模式
     final static int SGD_SSF33_CFB = 0x00000204; // SSF33算法CFB加密模式
     final static int SGD_SSF33_OFB = 0x00000208; // SSF33算法OFB加密模式
     final static int SGD_SSF33_MAC = 0x00000210; // SSF33算法MAC加密模式
     /**
      * For example SM4 uses family 0x0400, so SM4 CBC is 0x0400 | 0x02 = 0x402.
      */
     final static int SGD_SM4_ECB = 0x00000401; // SM4算法ECB加密模式
     final static int SGD_SM4_CBC = 0x00000402; // SM4算法CBC加密模式
     final static int SGD_SM4_CFB = 0x00000404; // SM4算法CFB加密模式
     final static int SGD_SM4_OFB = 0x00000408; // SM4算法OFB加密模式
     final static int SGD_SM4_MAC = 0x00000410; // SM4算法MAC加密模式
     final static int SGD_AES_ECB = 0x00004001; // AES算法ECB加密模式
     final static int SGD_AES_CBC = 0x00004002; // AES算法CBC加密模式
     final static int SGD_AES_MAC = 0x00004010; // AES算法MAC加密模式
     final static int SGD_3DES_ECB = 0x00002001; // 3DES算法ECB加密模式
     final static int SGD_3DES_CBC = 0x00002002; // 3DES算法CBC加密模式
     final static int SGD_3DES_MAC = 0x00002010; // 3DES算法MAC加密模式
     final static int SGD_ZUC_EEA3 = 0x00000801; // ZUC机密性算法128-EEA3
     final static int SGD_ZUC_EIA3 = 0x00000802; // ZUC完整性算法128-EIA3
     //非对称算法标识
     final static int SGD_RSA = 0x00010000; // RSA算法
     /**
      * These values have the top bit set, so they are negative as Java ints and should be compared
      * with ==, not with < or >.
      */
     final static int SGD_ECC_CV1_160 = 0x80000001;
     final static int SGD_ECC_CV2_192 = 0x80000002;
     final static int SGD_ECC_CV3_224 = 0x80000003;
     final static int SGD_ECC_CV4_256 = 0x80000004;
     final static int SGD_ECC_CV5_192 = 0x80000005;
     final static int SGD_ECC_CV6_256 = 0x80000006;
     final static int SGD_ECC_CV7_256 = 0x80000007;
     //非对称算法标识（新增部分）
     final static int SGD_SM2_1 = 0x00020100; // SM2签名算法
     final static int SGD_SM2_2 = 0x00020200; // SM2密钥交换算法
     final static int SGD_SM2_3 = 0x00020400; // SM2加密算法
     //杂凑算法标识
     final static int SGD_SM3 = 0x00000001; // SM3杂凑算法
     final static int SGD_SHA1 = 0x00000002; // SHA1杂凑算法
     final static int SGD_SHA256 = 0x00000004; // SHA256杂凑算法
     
     

   /**
     * ECCref_MAX_BITS：ECC公私密钥最大模长(bit)
     * ECCref_MAX_LEN：公私密钥保存的字节数，为ECCref_MAX_BITS/8
     */

     final static int ECCref_MAX_BITS = 512;
     /**
      * (512 + 7) / 8 = 64 bytes; the +7 rounds up when the bit count is not a multiple of 8.
      */
     final static int ECCref_MAX_LEN = ((ECCref_MAX_BITS + 7) / 8);

     final static int KEY_USAGE_ENCRYPT = 1;
     final static int KEY_USAGE_SIGN = 2;
     final static int KEY_ENC_KEY_LENGTH = 16;   //密钥加密密钥的长度

     final static int RSAref_MAX_BITS = 2048;
     /**
      * (2048 + 7) / 8 = 256 bytes for the modulus and exponents.
      */
     final static int RSAref_MAX_LEN = ((RSAref_MAX_BITS + 7) / 8);
     /**
      * (2048 + 1) / 2 = 1024 bits per prime, which gives RSAref_MAX_PLEN = 128 bytes.
      */
     final static int RSAref_MAX_PBITS = ((RSAref_MAX_BITS + 1) / 2);
     final static int RSAref_MAX_PLEN = ((RSAref_MAX_PBITS + 7) / 8);
     /**
      * 0xFFFFFFFF is -1 as a Java int.
      */
     final static int ALGO_NOT_SUPPORT = 0xFFFFFFFF; // 设备不支持的算法
     final static int SYMM_KEY_LENGTH = 16; // AES/SM1等密钥长度
     final static int SYMM_3DES_KEY_LENGTH = 24; // 3DES密钥长度
}
