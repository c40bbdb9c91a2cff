/*
 * Binds the native hsmapi library through JNA and holds the integer constants its calls use:
 * algorithm identifiers, size limits, status codes and key types. Each native function returns an
 * int status that callers compare with SDR_OK and the SDR_* codes. A caller opens a device to get
 * a device handle, opens a session on it, and passes that session handle to the key, cipher, hash
 * and file calls. Key handles returned through IntByReference outputs feed the symmetric calls,
 * and the ECC and RSA Structure classes carry records in and out.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.wsthsm.wst;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public interface MyNativeLibrary extends Library {
	public static final String JNA_LIBRARY_NAME = "hsmapi";
	
	/**
	 * The library loads when the interface is first initialised. If it cannot be found, JNA throws
	 * at that point and INSTANCE is unusable. Each method name must match an exported native
	 * symbol, because JNA binds by name.
	 */
	public static final MyNativeLibrary INSTANCE = (MyNativeLibrary)Native.loadLibrary(JNA_LIBRARY_NAME, MyNativeLibrary.class);
	
    public static final int _SW_SDS_H_ = 0x01;

    public static final int OSCCA_NEW_FP_256 = 0x07;
    public static final int OSCCA_FP_256 = 0x06;
    
    public static final int SGD_TRUE = 1;
    public static final int SGD_FALSE = 0;
    
    /*****密码算法标识*****/
    public static final int SGD_SM1_ECB = 0x00000101;
    /**
     * Each symmetric ID combines a cipher bit in the second byte (SM1 0x01, SSF33 0x02, AES 0x04,
     * 3DES 0x08) with a mode bit in the low byte (ECB 0x01, CBC 0x02, CFB 0x04, OFB 0x08, MAC
     * 0x10, CTR 0x20). For example, SGD_AES_CBC is 0x0400 | 0x02 = 0x402.
     */
    public static final int SGD_SM1_CBC = 0x00000102;
    public static final int SGD_SM1_CFB = 0x00000104;
    public static final int SGD_SM1_OFB = 0x00000108;
    public static final int SGD_SM1_MAC = 0x00000110;
    public static final int SGD_SM1_CTR = 0x00000120;
    
    public static final int SGD_SSF33_ECB = 0x00000201;
    public static final int SGD_SSF33_CBC = 0x00000202;
    public static final int SGD_SSF33_CFB = 0x00000204;
    public static final int SGD_SSF33_OFB = 0x00000208;
    public static final int SGD_SSF33_MAC = 0x00000210;
    public static final int SGD_SSF33_CTR = 0x00000220;
    
    public static final int SGD_AES_ECB = 0x00000401;
    public static final int SGD_AES_CBC = 0x00000402;
    public static final int SGD_AES_CFB = 0x00000404;
    public static final int SGD_AES_OFB = 0x00000408;
    public static final int SGD_AES_MAC = 0x00000410;
    public static final int SGD_AES_CTR = 0x00000420;
    
    public static final int SGD_3DES_ECB = 0x00000801;
    public static final int SGD_3DES_CBC = 0x00000802;
    public static final int SGD_3DES_CFB = 0x00000804;
    public static final int SGD_3DES_OFB = 0x00000808;
    public static final int SGD_3DES_MAC = 0x00000810;
    public static final int SGD_3DES_CTR = 0x00000820;
    
    /**
     * The hash IDs are single bits in the low byte. SHA512 is 0x08 and SHA384 is 0x10, so their
     * bit order does not follow digest size.
     */
    public static final int SGD_SM3 = 0x00000001;
    public static final int SGD_SHA1 = 0x00000002;
    public static final int SGD_SHA256 = 0x00000004;
    public static final int SGD_SHA384 = 0x00000010;
    public static final int SGD_SHA512 = 0x00000008;
    public static final int SGD_SHA224 = 0x00000020;
    public static final int SGD_MD5 = 0x00000080;
    
    /**
     * The SM2 IDs share the 0x00020000 base and differ in bits 0x100, 0x200 and 0x400, the same
     * bits SGD_RSA_SIGN and SGD_RSA_ENC add to SGD_RSA.
     */
    public static final int SGD_SM2_1 = 0x00020100;
    public static final int SGD_SM2_2 = 0x00020200;
    public static final int SGD_SM2_3 = 0x00020400;
    
    // RSAref
    public static final int RSAref_MAX_BITS		= 4096;
    public static final int ExRSAref_MAX_BITS	= 4096;
    public static final int SGD_RSA_MAX_BITS	= 4096;

    public static final int SGD_RSA				= 0x00010000;
    /**
     * SGD_RSA | 0x100 gives 0x00010100, and the encryption variant on the next line gives
     * 0x00010200.
     */
    public static final int SGD_RSA_SIGN        = (SGD_RSA | 0x100);
    public static final int SGD_RSA_ENC         = (SGD_RSA | 0x200);
    
    public static final int LiteRSAref_MAX_BITS = 2048;
    /**
     * (2048 + 7) / 8 = 256 bytes for each Lite modulus and exponent, where + 7 rounds bits up to
     * whole bytes. (2048 + 1) / 2 = 1024 bits for each prime, which RSArefPrivateKeyLite divides
     * by 8 to get 128-byte CRT fields.
     */
    public static final int LiteRSAref_MAX_LEN = ((LiteRSAref_MAX_BITS + 7) / 8);
    public static final int LiteRSAref_MAX_PBITS = ((LiteRSAref_MAX_BITS + 1) / 2);
    /**
     * The Ex limits apply the same formulas to 4096 bits, giving 2048 prime bits and 512 bytes.
     */
    public static final int ExRSAref_MAX_PBITS = ((ExRSAref_MAX_BITS + 1) / 2);
    public static final int ExRSAref_MAX_LEN = ((ExRSAref_MAX_BITS + 7) / 8);
    
    // ECCref
	public static final int ECCref_MAX_BITS		= 256;
	/**
	 * (256 + 7) / 8 = 32, which matches the 32-byte x, y, D, r and s arrays in the ECC Structure
	 * classes.
	 */
	public static final int ECCref_MAX_LEN		= ((ECCref_MAX_BITS+7) / 8);
	public static final int ECCref_MAX_CIPHER_LEN	= 136;
	
	// SDR
    public static final int SWR_BASE			= 0x01010000;
    /**
     * The SWR bases sit at 0x01010000 and 0x01020000, above the SDR_BASE + 1 to + 21 range, so
     * they cannot collide with those codes.
     */
    public static final int SWR_CARD_BASE		= 0x01020000;
    public static final int SDR_BASE			= 0x01000000;
    
    public static final int SDR_OK				= 0x0;
    /**
     * Only SDR_OK is zero. Each error is SDR_BASE plus an offset; for example, SDR_KEYNOTEXIST is
     * 0x01000000 + 8 = 0x01000008, so subtracting SDR_BASE recovers the offset.
     */
    public static final int SDR_UNKNOWERR		= (SDR_BASE + 1);
    public static final int SDR_NOTSUPPORT		= (SDR_BASE + 2);
    public static final int SDR_COMMFAIL		= (SDR_BASE + 3);
    public static final int SDR_HARDFAIL		= (SDR_BASE + 4);
    public static final int SDR_OPENDEVICE		= (SDR_BASE + 5);
    public static final int SDR_OPENSESSION		= (SDR_BASE + 6);
    public static final int SDR_PARDENY			= (SDR_BASE + 7);
    public static final int SDR_KEYNOTEXIST		= (SDR_BASE + 8);
    public static final int SDR_ALGNOTSUPPORT	= (SDR_BASE + 9);
    public static final int SDR_ALGMODNOTSUPPORT = (SDR_BASE + 10);
    public static final int SDR_PKOPERR			= (SDR_BASE + 11);
    public static final int SDR_SKOPERR			= (SDR_BASE + 12);
    public static final int SDR_SIGNERR			= (SDR_BASE + 13);
    public static final int SDR_VERIFYERR		= (SDR_BASE + 14);
    public static final int SDR_SYMOPERR		= (SDR_BASE + 15);
    public static final int SDR_STEPERR			= (SDR_BASE + 16);
    public static final int SDR_FILESIZEERR		= (SDR_BASE + 17);
    public static final int SDR_FILENOEXIST		= (SDR_BASE + 18);
    public static final int SDR_FILEOFSERR		= (SDR_BASE + 19);
    public static final int SDR_KEYTYPEERR		= (SDR_BASE + 20);
    public static final int SDR_KEYERR			= (SDR_BASE + 21);
    
    
    //密钥类型
    public static final int KEY_TYPE_EXTERNAL_KEY          = 0x00000000;
    public static final int KEY_TYPE_KEK                   = 0x00000001;
    public static final int KEY_TYPE_SESSION_KEY           = 0x00000002;
    public static final int KEY_TYPE_ECC                   = 0x00000003;
    public static final int KEY_TYPE_RSA                   = 0x00000004;
    public static final int KEY_TYPE_RSA_EX                = 0x00000005;
    public static final int KEY_TYPE_DSA                   = 0x00000006;
    public static final int KEY_TYPE_ECDSA                 = 0x00000007;
    public static final int KEY_TYPE_SYMM_KEY              = 0x00000008;

    /***** 设备管理类接口 *****/
	public int SDF_OpenDevice(IntByReference phDeviceHandle);
    /**
     * The handle written into the IntByReference is meaningful only after an SDR_OK return. The
     * WithPath variant also takes the device location in a ByteBuffer.
     */
    public int SDF_OpenDeviceWithPath(ByteBuffer lpDeviceHandle,  IntByReference phDeviceHandle);
    public int SDF_CloseDevice(int hDeviceHandle);
    /**
     * The session handle written here becomes the first argument of the later key, cipher, hash
     * and file calls.
     */
    public int SDF_OpenSession(int hDeviceHandle, IntByReference phSessionHandle);
    public int SDF_CloseSession(int hSessionHandle);
    public int SDF_GetDeviceInfo(int hSessionHandle , DEVICEINFO pstDeviceInfo);
    /**
     * The native side writes RandomLength bytes into pucRandom, so the array must be at least that
     * long.
     */
    public int SDF_GenerateRandom(int hSessionHandle, int RandomLength, byte[] pucRandom);
    /**
     * Both overloads bind to the same native symbol by name. JNA passes a Java char[] as wide
     * characters and a byte[] as single bytes, and keyPassLen is passed separately in both.
     */
    public int SDF_GetPrivateKeyAccessRight(int hSessionHandle, int uiKeyIndex, char[] keyPass, int keyPassLen);
    public int SDF_GetPrivateKeyAccessRight(int hSessionHandle, int uiKeyIndex, byte[] keyPass, int keyPassLen);
    /**
     * Releases the right granted by SDF_GetPrivateKeyAccessRight for the same key index.
     */
    public int SDF_ReleasePrivateKeyAccessRight(int hSessionHandle, int uiKeyIndex);
    public int SDF_GetKeyStatus(int hSessionHandle, int uiKeyType, IntBuffer puiKeyIndexList, IntBuffer puiKeyStatusList);
    
    /***** 密钥管理类接口 *****/
    public int SDF_ExportSignPublicKey_RSA(int hSessionHandle, int uiKeyIndex, RSArefPublicKeyLite pucPublicKey);
    /**
     * Structure arguments are passed as pointers. JNA writes the Java fields to native memory
     * before the call and reads them back afterward, so an export fills the RSArefPublicKeyLite
     * that was passed in.
     */
    public int SDF_ExportEncPublicKey_RSA(int hSessionHandle, int uiKeyIndex, RSArefPublicKeyLite pucPublicKey);
   
    /**
     * Fills both Lite structures. Their fixed 256-byte arrays cap the key size at
     * LiteRSAref_MAX_BITS.
     */
    public int SDF_GenerateKeyPair_RSA(int hSessionHandle, int uiKeyBits, RSArefPublicKeyLite pucPublicKey, RSArefPrivateKeyLite pucPrivateKey);
    public int SDF_GenerateKeyWithIPK_RSA(int hSessionHandle ,int uiIPKIndex, int uiKeyBits, ByteBuffer pucKey,  IntBuffer puiKeyLength, IntByReference phKeyHandle);
    /**
     * The ECC key-wrap calls carry the session key as an ECCCipher record and return its handle
     * through phKeyHandle. The generate calls write the ECCCipher, and SDF_ImportKeyWithISK_ECC
     * reads one.
     */
    public int SDF_GenerateKeyWithIPK_ECC(int hSessionHandle, int uiIPKIndex, int uiKeyBits, ECCCipher pucKey, IntByReference phKeyHandle);
    public int SDF_ImportKeyWithISK_ECC(int hSessionHandle, int uiISKIndex, ECCCipher pucKey, IntByReference phKeyHandle);
    public int SDF_GenerateKeyWithEPK_ECC(int hSessionHandle,int uiKeyBits,int algoid, ECCrefPublicKey pucPublicKey, ECCCipher pKey,  IntByReference phKeyHandle);
    
    /* 加密机内的主密钥加密索引密钥 */
    public int SDF_ImportKeyWithISK_RSA(int hSessionHandle,int uiISKIndex,int encype, int pucKeyLenth,  IntByReference phKeyHandle);
    /* 加密机内的主密钥加密会话密钥 */
    public int SDF_ImportKeyWithISK_RSA(int hSessionHandle, int uiISKIndex, ByteBuffer pucKey, int uiKeyLength, IntByReference phKeyHandle);

    /**
     * Key handles from this call and from the generate or import calls are what SDF_Encrypt,
     * SDF_Decrypt and SDF_CalculateMAC take as KeyHandle. SDF_DestoryKey releases one.
     */
    public int SDF_GetSymmKeyHandle(int hSessionHandle, int uiKeyIndex, IntByReference phKeyHandle);
    public int SDF_GenerateKeyWithKEK(int hSessionHandle, int uiKeyBits, int uiAlgID, int uiKEKIndex, ByteBuffer pucKey, IntBuffer puiKeyLength, IntByReference phKeyHandle);
    public int SDF_ImportKeyWithKEK(int hSessionHandle, int uiAlgID, int uiKEKIndex, ByteBuffer pucKey,  int uiKeyLength, IntByReference phKeyHandle);
    /* 将单钥密钥导入密码设备中 */
    public int SDF_ImportKey(int hSessionHandle, byte pucKey[], int uiKeyLength, IntByReference phKeyHandle);
    public int SDF_DestoryKey(int hSessionHandle, int hKeyHandle);
    public int SDF_DelKey(int hSessionHandle, int hKeyHandle);

    /***** 非对称算法运算类接口 *****/
    public int SDF_InternalPublicKeyOperation_RSA(int hSessionHandle, int uiKeyIndex, byte[] pucDataInput, int uiInputLength, ByteBuffer  pucDataOutput, IntByReference pulDataOutputLength);
    /**
     * Results go into the caller's ByteBuffer, which must be large enough, and the written length
     * comes back through pulDataOutputLength.
     */
    public int SDF_InternalPrivateKeyOperation_RSA(int hSessionHandle, int uiKeyIndex, byte[] pucDataInput, int uiInputLength, ByteBuffer  pucDataOutput, IntByReference pulDataOutputLength);
    public int SDF_Sign_RSA(int hSessionHandle,int uiKeyIndex, int alinfo,int balen,byte[] RSA_B1, int lenof_B1 ,byte[]RSA_E1, IntByReference outlenofs_B1 , ByteBuffer outs_B1);

    /***** 对称算法运算类接口 *****/
    public int SDF_Encrypt(int hSessionHandle,int KeyHandle , int uiAlID , byte[] pucIV ,byte[] pucData , int uiDataLength ,ByteBuffer pucEncData , IntByReference puiEncDataLength);
    /**
     * The symmetric calls take an ID such as SGD_SM1_CBC and pass pucIV along with it. The output
     * length comes back through the last argument.
     */
    public int SDF_Decrypt(int hSessionHandle, int KeyHandle , int uiAlID , byte[] pucIV ,byte[] pucEncData , int uiEncDataLength ,ByteBuffer pucData , IntByReference puiDataLength);
    public int SDF_CalculateMAC(int hSessionHandle, int KeyHandle , int uiAlID , ByteBuffer pucIV ,ByteBuffer pucData , int uiDataLength , ByteBuffer pucMAC , IntBuffer puiMACLength);

    /***** 杂凑运算类接口 *****/
    public int SDF_HashInit(int hSessionHandle,int uiAlID, ECCrefPublicKey pucPublicKey, ByteBuffer pucID , int uiIDLength);
    /**
     * Hashing runs on one session in order: SDF_HashInit with an ID such as SGD_SM3,
     * SDF_HashUpdate any number of times, then SDF_HashFinal for the digest and its length.
     */
    public int SDF_HashUpdate(int hSessionHandle,ByteBuffer  pucData , int uiDataLength);
    public int SDF_HashFinal(int hSessionHandle , ByteBuffer pucHash , IntBuffer puiHashLength);

    /***** 用户文件操作类接口 *****/
    public int SDF_CreateFile(int hSessionHandle, ByteBuffer pucFileName , int uiNameLen , int uiFileSize);
    /**
     * Each file call names its file by a buffer plus an explicit length, not a terminated string.
     * Reads and writes address bytes by uiOffset within that file.
     */
    public int SDF_ReadFile(int hSessionHandle, ByteBuffer pucFileName , int uiNameLen , int uiOffset , IntBuffer uiReadLength, ByteBuffer pucBuffer);
    public int SDF_WriteFile(int hSessionHandle, ByteBuffer pucFileName , int uiNameLen , int uiOffset , int uiWriteLength, ByteBuffer pucBuffer);
    public int SDF_DeleteFile(int hSessionHandle, ByteBuffer pucFileName , int uiNameLen);

    /**
     * Signatures land in an ECCSignature, whose genEncoded gives the DER form. Ciphertexts land in
     * an ECCCipher, which the decrypt calls take back.
     */
    public int SDF_ExportSignPublicKey_ECC(int hSessionHandle, int uiKeyIndex, ECCrefPublicKey pucPublicKey );
    public int SDF_ExportEncPublicKey_ECC(int hSessionHandle, int uiKeyIndex, ECCrefPublicKey pucPublicKey );
    public int SDF_GenerateKeyPair_ECC(int hSessionHandle,int uiAlgID , int uiKeyBits , ECCrefPublicKey pucPublicKey , ECCrefPrivateKey pucPrivateKey );
    public int SDF_ExternalSign_ECC(int hSessionHandle, int uiAlgID , ECCrefPrivateKey pucPrivateKey , ByteBuffer pucData , int uiDataLength , ECCSignature pucSignature );
    public int SDF_ExternalVerify_ECC(int hSessionHandle, int uiAlgID , ECCrefPublicKey pucPublicKey , byte [] pucData , int uiDataLength , ECCSignature pucSignature );
    /**
     * The Internal calls use a key held in the device by index, while the External calls take the
     * key material in a structure.
     */
    public int SDF_InternalSign_ECC(int hSessionHandle, int uiISKIndex, byte [] pucData, int uiDataLength, ECCSignature pucSignature );
    public int SDF_InternalVerify_ECC(int hSessionHandle, int uiIPKIndex, ByteBuffer pucData, int uiDataLength, ECCSignature pucSignature );
    public int SDF_ExternalEncrypt_ECC(int hSessionHandle,int uiAlID,ECCrefPublicKey pucPublicKey ,  byte[] pucData, int uiDataLength, ECCCipher pucEncData);
    public int SDF_ExternalDecrypt_ECC(int hSessionHandle,int uiAlID,ECCrefPrivateKey pucPrivateKey ,  ECCCipher pucEncData, ByteBuffer pucData, IntBuffer puiDataLength);
    public int SDF_InternalEncrypt_ECC(int hSessionHandle,int uiISKIndex, int uiAlgID ,  byte[] pucData, int uiDataLength, ECCCipher pucEncData);
    public int SDF_InternalDecrypt_ECC(int hSessionHandle,int uiISKIndex,int uiAlgID ,  ECCCipher pucEncData, ByteBuffer pucData, IntByReference puiDataLength);
}
