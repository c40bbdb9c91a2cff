/*
 * Binds Java to the native swsds library through JNA. The interface is loaded once into INSTANCE,
 * and each method maps by name to a native function that returns an int status code. Work starts
 * with SDF_OpenDevice, whose handle SDF_OpenSession takes; the later calls take the session
 * handle, and SDF_CloseSession and SDF_CloseDevice release the two handles. Keys and signatures
 * travel in the ECCref, ECCSignature and RSA Lite structures, whose array sizes match the length
 * constants here. Results come back through IntByReference, IntBuffer, ByteBuffer, arrays or those
 * structures.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.swhsm.sw;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * Interface fields are implicitly public static final, so every constant below is a compile-time
 * value. Each method is abstract and is implemented at run time by the JNA proxy.
 */
public interface SwsdsLibrary extends Library {

    /**
     * JNA turns this name into a platform library file, such as libswsds.so or swsds.dll, and
     * looks for it on the native library search path.
     */
    public String JNA_LIBRARY_NAME = "swsds";
    /**
     * Loading happens when the interface is first initialized. If the library cannot be found,
     * Native.loadLibrary throws, the interface fails to initialize, and every later use of
     * INSTANCE fails as well.
     */
    SwsdsLibrary INSTANCE = (SwsdsLibrary) Native.loadLibrary(JNA_LIBRARY_NAME, SwsdsLibrary.class);

    /**
     * The Lite RSA sizes go together: 256 bytes holds a 2048-bit modulus, and 1024 prime bits is
     * 128 bytes, the length of each prime-related array in RSArefPrivateKeyLite.
     */
    public final int LiteRSAref_MAX_LEN = 256;
    public final int LiteRSAref_MAX_PBITS = 1024;
    public final int LiteRSAref_MAX_BITS = 2048;
    public final int RSAref_MAX_BITS = 4096;
    public final int ECCref_MAX_BITS = 256;
    /**
     * (256 + 7) / 8 rounds the bit count up to whole bytes, giving 32. That is the length of x, y,
     * D, r and s in the ECC structures.
     */
    public final int ECCref_MAX_LEN = (ECCref_MAX_BITS+7)/8;
    public final int ECCref_MAX_CIPHER_LEN = 136;
    public final int ExRSAref_MAX_BITS = 4096;
    /**
     * These are derived from ExRSAref_MAX_BITS: 4096 / 2 gives 2048 prime bits, and (4096 + 7) / 8
     * gives 512 bytes.
     */
    public final int ExRSAref_MAX_PBITS = ExRSAref_MAX_BITS/2;
    public final int ExRSAref_MAX_LEN = (ExRSAref_MAX_BITS+7)/8;
    public final int SGD_RSA_MAX_BITS = 4096;

    /**
     * Integer booleans for native parameters: 1 means true and 0 means false.
     */
    public final int SGD_TRUE = 1;
    public final int SGD_FALSE = 0;

    /**
     * The RSA identifiers share the base 0x00010000. The sign and encrypt variants add 0x100 and
     * 0x200 to it.
     */
    public final int SGD_RSA = 0x00010000;
    public final int SGD_RSA_ENC = 0x00010200;
    public final int SGD_RSA_SIGN = 0x00010100;
    /**
     * The SM2 identifiers follow the same scheme on the base 0x00020000, adding 0x100, 0x200 or
     * 0x400.
     */
    public final int SGD_SM2_1 = 0x00020100;     // ECC签名算法
    public final int SGD_SM2_2 = 0x00020200;     // ECC密钥交换协议
    public final int SGD_SM2_3 = 0x00020400;     // ECC加密算法

    /**
     * Each symmetric identifier combines a cipher family bit with a mode bit in the low byte. The
     * families are SM1 0x100, SSF33 0x200, AES 0x400, 3DES 0x800 and SM4 0x2000. The modes are ECB
     * 0x01, CBC 0x02, CFB 0x04, OFB 0x08, MAC 0x10 and CTR 0x20. For example, SGD_SM1_CFB is 0x100
     * | 0x04 = 0x104.
     */
    public final int SGD_SM1_ECB = 0x101;
    public final int SGD_SM1_CBC = 0x102;
    public final int SGD_SM1_CFB = 0x104;
    public final int SGD_SM1_OFB = 0x108;
    public final int SGD_SM1_MAC = 0x110;
    public final int SGD_SM1_CTR = 0x120;

    /**
     * SSF33 uses family bit 0x200 with the same mode bits, so SGD_SSF33_MAC is 0x200 | 0x10 =
     * 0x210.
     */
    public final int SGD_SSF33_ECB = 0x00000201;
    public final int SGD_SSF33_CBC = 0x00000202;
    public final int SGD_SSF33_CFB = 0x00000204;
    public final int SGD_SSF33_OFB = 0x00000208;
    public final int SGD_SSF33_MAC = 0x00000210;
    public final int SGD_SSF33_CTR = 0x00000220;

    public final int SGD_SM4_ECB = 0x00002001; // SMS4算法ECB加密模式
    public final int SGD_SMS4_CBC = 0x00002002; // SMS4算法CBC加密模式

    /**
     * AES uses family bit 0x400, so SGD_AES_CTR is 0x400 | 0x20 = 0x420.
     */
    public final int SGD_AES_ECB = 0x00000401;
    public final int SGD_AES_CBC = 0x00000402;
    public final int SGD_AES_CFB = 0x00000404;
    public final int SGD_AES_OFB = 0x00000408;
    public final int SGD_AES_MAC = 0x00000410;
    public final int SGD_AES_CTR = 0x00000420;

    /**
     * 3DES uses family bit 0x800, so SGD_3DES_ECB is 0x800 | 0x01 = 0x801.
     */
    public final int SGD_3DES_ECB = 0x00000801;
    public final int SGD_3DES_CBC = 0x00000802;
    public final int SGD_3DES_CFB = 0x00000804;
    public final int SGD_3DES_OFB = 0x00000808;
    public final int SGD_3DES_MAC = 0x00000810;
    public final int SGD_3DES_CTR = 0x00000820;

    /**
     * Each hash identifier is a single bit on its own, unlike the combined family and mode
     * symmetric identifiers.
     */
    public final int SGD_SM3 = 0x00000001;          //SM3密码杂凑算法
    public final int SGD_SHA1 = 0x00000002;          //SHA-1密码杂凑算法
    public final int SGD_SHA256 = 0x00000004;       //SHA-256密码杂凑算法
    public final int SGD_SHA512 = 0x00000008;       //SHA-512密码杂凑算法
    public final int SGD_SHA384 = 0x00000010;       //SHA-384密码杂凑算法
    public final int SGD_SHA224 = 0x00000020;       //SHA-224密码杂凑算法
    public final int SGD_MD5 = 0x00000080;          //MD5密码杂凑算法

    public final int KEY_TYPE_EXTERNAL_KEY = 0;    // 外部密钥
    public final int KEY_TYPE_KEK = 1;             // KEK
    public final int KEY_TYPE_SESSION_KEY = 2;     // 会话密钥
    public final int KEY_TYPE_ECC = 3;             // ECC密钥对
    public final int KEY_TYPE_RSA = 4;             // RSA密钥对
    public final int KEY_TYPE_RSA_EX = 5;          // RSA扩展密钥对
    public final int KEY_TYPE_DSA = 6;             // DSA密钥对
    public final int KEY_TYPE_ECDSA = 7;           // ECDSA密钥对
    public final int KEY_TYPE_SYMM_KEY = 8;        // 对称密钥

    public final int _SW_SDS_H_ = 1;
    /**
     * Status code ranges: the standard SDR_ codes start at SDR_BASE, and SWR_BASE and
     * SWR_CARD_BASE sit 0x10000 and 0x20000 above it.
     */
    public final int SDR_BASE = 0x01000000;
    public final int SWR_BASE = 0x01010000;
    public final int SWR_CARD_BASE = 0x01020000;

    /**
     * SDR_OK (0) is the success status. Each SDR_ error after it is SDR_BASE plus a small offset;
     * for example, SDR_KEYNOTEXIST is 0x01000000 + 8.
     */
    public final int SDR_OK = 0x0;
    public final int SDR_UNKNOWERR = 0x01000001;
    public final int SDR_NOTSUPPORT = 0x01000002;
    public final int SDR_COMMFAIL = 0x01000003;
    public final int SDR_HARDFAIL = 0x01000004;
    public final int SDR_OPENDEVICE = 0x01000005;
    public final int SDR_OPENSESSION = 0x01000006;
    public final int SDR_PARDENY = 0x01000007;
    public final int SDR_KEYNOTEXIST = 0x01000008;
    public final int SDR_ALGNOTSUPPORT = 0x01000009;
    public final int SDR_ALGMODNOTSUPPORT = 0x0100000A;
    public final int SDR_PKOPERR = 0x0100000B;
    public final int SDR_SKOPERR = 0x0100000C;
    public final int SDR_SIGNERR = 0x0100000D;
    public final int SDR_VERIFYERR = 0x0100000E;
    public final int SDR_SYMOPERR = 0x0100000F;
    public final int SDR_STEPERR = 0x01000010;
    public final int SDR_FILESIZEERR = 0x01000011;
    public final int SDR_FILENOEXIST = 0x01000012;
    public final int SDR_FILEOFSERR = 0x01000013;
    public final int SDR_KEYTYPEERR = 0x01000014;
    public final int SDR_KEYERR = 0x01000015;

    /**
     * Writes the new device handle into phDeviceHandle. SDF_OpenSession needs that handle before
     * any session call can be made.
     */
    int SDF_OpenDevice(IntByReference phDeviceHandle);

    /**
     * JNA adds no terminator to a ByteBuffer, so the path bytes reach native code exactly as they
     * were placed in the buffer.
     */
    int SDF_OpenDeviceWithPath(ByteBuffer pcDevpath, IntByReference phDeviceHandle);

    /**
     * Takes the device handle from SDF_OpenDevice, not a session handle.
     */
    int SDF_CloseDevice(int hDeviceHandle);

    /**
     * The session handle written to phSessionHandle is the first argument of every session-level
     * call below.
     */
    int SDF_OpenSession(int hDeviceHandle,IntByReference phSessionHandle);

    int SDF_CloseSession(int hSessionHandle);

    /**
     * JNA passes a Structure parameter as a pointer, writes its fields to native memory before the
     * call, and reads the native writes back into the fields afterwards.
     */
    int SDF_GetDeviceInfo(int hSessionHandle, DEVICEINFO pstDeviceInfo);

    /**
     * Overloads come in pairs. The int form passes the pointer-like argument as a plain 32-bit
     * integer. The array or buffer form passes memory; JNA copies a byte[] out for the call and
     * back afterwards, so bytes written natively show up in pucRandom.
     */
    int SDF_GenerateRandom(int hSessionHandle, int uiLength, int pucRandom);

    int SDF_GenerateRandom(int hSessionHandle, int uiLength, byte[] pucRandom);

    /**
     * This overload passes pucPassword as a plain integer value rather than as password bytes.
     */
    int SDF_GetPrivateKeyAccessRight(int hSessionHandle, int uiKeyIndex, int pucPassword, int uiPwdLength);

    /**
     * The password goes as its bytes; uiPwdLength is passed as given.
     */
    int SDF_GetPrivateKeyAccessRight(int hSessionHandle, int uiKeyIndex, byte[] pucPassword, int uiPwdLength);

    /**
     * Counterpart of SDF_GetPrivateKeyAccessRight, identified by the session and uiKeyIndex.
     */
    int SDF_ReleasePrivateKeyAccessRight(int hSessionHandle, int uiKeyIndex);

    /**
     * The status and the reserved value come back through the two out-parameters. The IntBuffer
     * overload writes them into the buffers instead.
     */
    int SDF_GetKeyStatus(int hSessionHandle, int uiKeyUsage, IntByReference puiStatus, IntByReference puiReserved);

    int SDF_GetKeyStatus(int hSessionHandle, int uiKeyUsage, IntBuffer puiStatus, IntBuffer puiReserved);

    /**
     * Fills an RSArefPublicKeyLite. JNA reads bits, m and e back after the call, and genEncoded
     * can then pack bits and m into 260 bytes.
     */
    int SDF_ExportSignPublicKey_RSA(int hSessionHandle, int uiKeyIndex, RSArefPublicKeyLite pucPublicKey);

    int SDF_ExportEncPublicKey_RSA(int hSessionHandle, int uiKeyIndex, RSArefPublicKeyLite pucPublicKey);

    /**
     * The Lite structures hold values of at most 256 bytes, which is LiteRSAref_MAX_BITS = 2048
     * bits of modulus, so a larger uiKeyBits cannot fit them.
     */
    int SDF_GenerateKeyPair_RSA(int hSessionHandle, int uiKeyBits, RSArefPublicKeyLite pucPublicKey, RSArefPrivateKeyLite pucPrivateKey);

    /**
     * Returns key bytes through pucKey, with their length in pucKeyLength, and a key handle in
     * phKeyHandle. In the int form, pucKey is passed as a plain integer.
     */
    int SDF_GenerateKeyWithIPK_RSA(int hSessionHandle, int uiIPKIndex, int uiKeyBits, int pucKey, IntByReference pucKeyLength,
                                   IntByReference phKeyHandle);

    int SDF_GenerateKeyWithIPK_RSA(int hSessionHandle, int uiIPKIndex, int uiKeyBits, ByteBuffer pucKey, IntBuffer pucKeyLength,
                                   IntByReference phKeyHandle);

    /**
     * The import side: key bytes and uiKeyLength go in, and only a handle comes out, in
     * phKeyHandle.
     */
    int SDF_ImportKeyWithISK_RSA(int hSessionHandle, int uiISKIndex, int pucKey, int uiKeyLength, IntByReference phKeyHandle);

    int SDF_ImportKeyWithISK_RSA(int hSessionHandle, int uiISKIndex, ByteBuffer pucKey, int uiKeyLength, IntByReference phKeyHandle);

    /**
     * Writes a key handle for KeyIndex. Handles like this feed hKeyHandle in SDF_Encrypt,
     * SDF_Decrypt and SDF_CalculateMAC.
     */
    int SDF_GetSymmKeyHandle(int hSessionHandle, int KeyIndex, IntByReference phKeyHandle);

    /**
     * Has the same outputs as SDF_GenerateKeyWithIPK_RSA, with uiAlgID and uiKEKIndex taking the
     * place of the RSA key index.
     */
    int SDF_GenerateKeyWithKEK(int hSessionHandle, int uiKeyBits, int uiAlgID, int uiKEKIndex,
                               int pucKey, IntByReference pucKeyLength, IntByReference phKeyHandle);

    int SDF_GenerateKeyWithKEK(int hSessionHandle, int uiKeyBits, int uiAlgID, int uiKEKIndex,
                               ByteBuffer pucKey, IntBuffer pucKeyLength, IntByReference phKeyHandle);

    int SDF_ImportKeyWithKEK(int hSessionHandle, int uiAlgID, int uiKEKIndex, int pucKey, int uiKeyLength, IntByReference phKeyHandle);

    int SDF_ImportKeyWithKEK(int hSessionHandle, int uiAlgID, int uiKEKIndex, ByteBuffer pucKey, int uiKeyLength, IntByReference phKeyHandle);

    int SDF_ImportKey(int hSessionHandle, int pucKey, int uiKeyLength, IntByReference phKeyHandle);

    int SDF_ImportKey(int hSessionHandle, byte[] pucKey, int uiKeyLength, IntByReference phKeyHandle);

    /**
     * Releases a key handle. SDF_DelKey, by contrast, takes a key index rather than a handle.
     */
    int SDF_DestroyKey(int hSessionHandle, int hKeyHandle);

    int SDF_DelKey(int hSessionHandle, int KeyIndex);

    /**
     * The output length comes back in pulDataOutputLength, and only that many bytes of
     * pucDataOutput are result.
     */
    int SDF_InternalPublicKeyOperation_RSA(int hSessionHandle, int uiKeyIndex, int uiKeyUsage, int pucDataInput,
                                           int uiInputLength, int pucDataOutput,
                                           IntByReference pulDataOutputLength);

    int SDF_InternalPublicKeyOperation_RSA(int hSessionHandle, int uiKeyIndex, int uiKeyUsage, byte[] pucDataInput,
                                           int uiInputLength, ByteBuffer pucDataOutput,
                                           IntByReference pulDataOutputLength);

    int SDF_InternalPrivateKeyOperation_RSA(int hSessionHandle, int uiKeyIndex, int uiKeyUsage, int pucDataInput,
                                            int uiInputLength, int pucDataOutput,
                                            IntByReference pulDataOutputLength);

    int SDF_InternalPrivateKeyOperation_RSA(int hSessionHandle, int uiKeyIndex, int uiKeyUsage, byte[] pucDataInput,
                                            int uiInputLength, ByteBuffer pucDataOutput,
                                            IntByReference pulDataOutputLength);

    /**
     * In the array overload, the IV and data arrays are copied to native memory for the call and
     * back afterwards, so any change the native side makes to the IV is visible in pucIV.
     */
    int SDF_Encrypt(int hSessionHandle, int hKeyHandle, int uiAlgID,
                    int pucIV, int pucData, int uiDataLength,
                    int pucEncData, IntByReference pulEncDataLength);

    int SDF_Encrypt(int hSessionHandle, int hKeyHandle, int uiAlgID,
                    byte[] pucIV, byte[] pucData, int uiDataLength,
                    ByteBuffer pucEncData, IntByReference pulEncDataLength);

    /**
     * Plaintext is written into pucData, and its length into pulDataLength.
     */
    int SDF_Decrypt(int hSessionHandle, int hKeyHandle, int uiAlgID,
                    int pucIV, int pucEncData, int uiEncDataLength, int pucData,
                    IntByReference pulDataLength);

    int SDF_Decrypt(int hSessionHandle, int hKeyHandle, int uiAlgID,
                    byte[] pucIV, byte[] pucEncData, int uiEncDataLength, ByteBuffer pucData,
                    IntByReference pulDataLength);

    /**
     * Unlike SDF_Encrypt, the buffer overload here takes ByteBuffers for the IV and data, and an
     * IntBuffer for the MAC length.
     */
    int SDF_CalculateMAC(int hSessionHandle, int hKeyHandle, int uiAlgID,
                         int pucIV, int pucData, int uiDataLength,
                         int pucMAC, IntByReference puiMACLength);

    int SDF_CalculateMAC(int hSessionHandle, int hKeyHandle, int uiAlgID,
                         ByteBuffer pucIV, ByteBuffer pucData, int uiDataLength,
                         ByteBuffer pucMAC, IntBuffer puiMACLength);

    /**
     * The hash calls carry no hash handle, so SDF_HashInit, SDF_HashUpdate and SDF_HashFinal are
     * linked only by the session handle. pucPublicKey, pucID and uiIDLength are passed along with
     * uiAlgID.
     */
    int SDF_HashInit(int hSessionHandle, int uiAlgID,
                     ECCrefPublicKey pucPublicKey, int pucID, int uiIDLength);

    int SDF_HashInit(int hSessionHandle, int uiAlgID,
                     ECCrefPublicKey pucPublicKey, ByteBuffer pucID, int uiIDLength);

    int SDF_HashUpdate(int hSessionHandle, int pucData, int uiDataLength);

    int SDF_HashUpdate(int hSessionHandle, ByteBuffer pucData, int uiDataLength);

    /**
     * The digest goes to pucHash, and its length to puiHashLength.
     */
    int SDF_HashFinal(int hSessionHandle, int pucHash, IntByReference puiHashLength);

    int SDF_HashFinal(int hSessionHandle, ByteBuffer pucHash, IntBuffer puiHashLength);

    /**
     * The file calls name a file by raw bytes plus an explicit length (uiNameLen or filenameLen),
     * not by a Java String.
     */
    int SDF_CreateFile( int hSessionHandle,
                        int pucFileName, int uiNameLen, int uiFileSize );

    int SDF_CreateFile( int hSessionHandle,
                        ByteBuffer pucFileName, int uiNameLen, int uiFileSize );

    int SDF_ReadFile( int hSessionHandle,
                     int pucFileName, int filenameLen, int uiOffset, IntByReference puiReadLength,
                     int pucBuffer);

    /**
     * The read length comes back through puiReadLength, and the file bytes through pucBuffer.
     */
    int SDF_ReadFile( int hSessionHandle,
                      ByteBuffer pucFileName, int filenameLen, int uiOffset, IntBuffer puiReadLength,
                      ByteBuffer pucBuffer);

    /**
     * Unlike SDF_ReadFile, the write length is passed by value as puiWriteLength.
     */
    int SDF_WriteFile( int hSessionHandle,
                       int pucFileName, int filenameLen, int uiOffset, int puiWriteLength,
                       int pucBuffer);

    int SDF_WriteFile( int hSessionHandle,
                       ByteBuffer pucFileName, int filenameLen, int uiOffset, int puiWriteLength,
                       ByteBuffer pucBuffer);

    int SDF_DeleteFile( int hSessionHandle, int pucFileName, int filenameLen);

    int SDF_DeleteFile( int hSessionHandle, ByteBuffer pucFileName, int filenameLen);

    /**
     * These SWCSM_ and SWMF_ calls take a session handle and an index and return only a status.
     * The exception is the GetKeyStatus out-parameter.
     */
    int SWCSM_GenerateRSAKeyPair(int hSessionHandle,int blkIndex, int bits);

    int SWCSM_DestroyRSAKeyPair(int hSessionHandle, int uiKeyIndex);

    int SWCSM_GenerateECCKeyPair(int hSessionHandle,int blkIndex);

    int SWCSM_DestroyECCKeyPair(int hSessionHandle, int uiKeyIndex);

    int SWCSM_SetPrivateKeyAccessPwd(int hSessionHandle, int uiKeyIndex, int pwd, int pwdlen);

    /**
     * The ByteBuffer form passes the password bytes, with pwdlen given separately. The int form
     * passes pwd as a plain integer.
     */
    int SWCSM_SetPrivateKeyAccessPwd(int hSessionHandle, int uiKeyIndex, ByteBuffer pwd, int pwdlen);

    int SWCSM_GetKeyStatus(int hSessionHandle, int blkindex, IntByReference status);

    int SWCSM_GetKeyStatus(int hSessionHandle, int blkindex, IntBuffer status);

    int SWMF_GenerateRSAKeyPair(int hSessionHandle,int keyIndex, int keybits);

    int SWMF_SetPrivateKeyAccessPwd(int hSessionHandle, int uiKeyIndex, int pwd, int pwdlen);

    int SWMF_SetPrivateKeyAccessPwd(int hSessionHandle, int uiKeyIndex, ByteBuffer ptrpwd, int pwdlen);

    int SWMF_GenerateKEK(int hSessionHandle, int keyIndex, int keybits);

    int SWMF_InputKEK(int hSessionHandle, int keyIndex, int ptrkek, int kekbits);

    int SWMF_InputKEK(int hSessionHandle, int keyIndex, ByteBuffer ptrkek, int kekbits);

    int SWMF_DeleteKEK(int hSessionHandle, int keyIndex);

    /**
     * Fills an ECCrefPublicKey, whose genEncoded then gives x followed by y, 64 bytes in all.
     */
    int SDF_ExportSignPublicKey_ECC(int hSessionHandle, int uiKeyIndex, ECCrefPublicKey pucPublicKey);

    int SDF_ExportEncPublicKey_ECC(int hSessionHandle, int uiKeyIndex, ECCrefPublicKey pucPublicKey);

    /**
     * Both structures are read back after the call, and ECCrefPrivateKey.genEncoded then yields
     * the 32-byte D.
     */
    int SDF_GenerateKeyPair_ECC(int hSessionHandle, int uiAlgID, int uiKeyBits,
                                ECCrefPublicKey pucPublicKey, ECCrefPrivateKey pucPrivateKey);

    /**
     * Signs with the private key structure passed in. r and s land in pucSignature, whose
     * genEncoded gives their DER SEQUENCE.
     */
    int SDF_ExternalSign_ECC(int hSessionHandle, int uiISKIndex, ECCrefPrivateKey pucPrivateKey,
                             int pucData, int uiDataLength, ECCSignature pucSignature);

    int SDF_ExternalSign_ECC(int hSessionHandle, int uiISKIndex, ECCrefPrivateKey pucPrivateKey,
                             ByteBuffer pucData, int uiDataLength, ECCSignature pucSignature);

    /**
     * There is no output parameter, so the result of verification is only the returned status.
     */
    int SDF_ExternalVerify_ECC(int hSessionHandle, int uiAlgID, ECCrefPublicKey pucPublicKey,
                               int pucData, int uiDataLength, ECCSignature pucSignature);

    int SDF_ExternalVerify_ECC(int hSessionHandle, int uiAlgID, ECCrefPublicKey pucPublicKey,
                               byte[] pucData, int uiDataLength, ECCSignature pucSignature);

    /**
     * The internal variants take a key index in place of a key structure.
     */
    int SDF_InternalSign_ECC(int hSessionHandle, int uiKeyIndex, int pucData,
                             int uiDataLength, ECCSignature pucSignature);

    int SDF_InternalSign_ECC(int hSessionHandle, int uiKeyIndex, byte[] pucData,
                             int uiDataLength, ECCSignature pucSignature);

    int SDF_InternalVerify_ECC(int hSessionHandle, int uiISKIndex, int pucData, int uiDataLength,
                               ECCSignature pucSignature);

    int SDF_InternalVerify_ECC(int hSessionHandle, int uiISKIndex, ByteBuffer pucData, int uiDataLength,
                               ECCSignature pucSignature);

    /**
     * The result goes into an ECCCipher structure, which JNA reads back after the call.
     */
    int SDF_ExternalEncrypt_ECC(int hSessionHandle, int uiAlgID, ECCrefPublicKey pucPublicKey,
                                int pucData, int uiDataLength, ECCCipher pucEncData);

    int SDF_ExternalEncrypt_ECC(int hSessionHandle, int uiAlgID, ECCrefPublicKey pucPublicKey,
                                byte[] pucData, int uiDataLength, ECCCipher pucEncData);

    /**
     * Decrypted bytes go to pucData, and their length to puiDataLength.
     */
    int SDF_ExternalDecrypt_ECC(int hSessionHandle, int uiAlgID, ECCrefPrivateKey pucPrivateKey,
                                ECCCipher pucEncData, int pucData, IntByReference puiDataLength);

    int SDF_ExternalDecrypt_ECC(int hSessionHandle, int uiAlgID, ECCrefPrivateKey pucPrivateKey,
                                ECCCipher pucEncData, ByteBuffer pucData, IntBuffer puiDataLength);

    int SDF_InternalEncrypt_ECC(int hSessionHandle, int uiISKIndex, int uiAlgID,
                                int pucData, int uiDataLength, ECCCipher pucEncData);

    int SDF_InternalEncrypt_ECC(int hSessionHandle, int uiISKIndex, int uiAlgID,
                                byte[] pucData, int uiDataLength, ECCCipher pucEncData);

    int SDF_InternalDecrypt_ECC(int hSessionHandle, int uiISKIndex, int uiAlgID, ECCCipher pucEncData,
                                int pucData, IntByReference puiDataLength);

    int SDF_InternalDecrypt_ECC(int hSessionHandle, int uiISKIndex, int uiAlgID, ECCCipher pucEncData,
                                ByteBuffer pucData, IntByReference puiDataLength);

    /**
     * Takes an ECCCipher in and writes the resulting key handle to phKeyHandle.
     */
    int SDF_ImportKeyWithISK_ECC(int hSessionHandle,int uiISKIndex, ECCCipher pucEncData,IntByReference phKeyHandle);

    int SDF_GenerateKeyWithEPK_ECC(int hSessionHandle,int uiKeyBits, int uiAlgID,
                                   ECCrefPublicKey pucPublicKey, ECCCipher pucKey, IntByReference phKeyHandle );

    /**
     * Unlike the other ECCCipher parameters in this interface, this one is typed
     * ECCCipher.ByReference.
     */
    int SDF_GenerateKeyWithIPK_ECC( int hSessionHandle,int ipkIndex, int uiKeyBits,
                                    ECCCipher.ByReference pucKey, IntByReference phKeyHandle );
}
