/*
 * Declares a JNA binding to the native SDF_SJJ1308 library. The constants are its algorithm
 * identifiers, key types, size limits and status codes, and each method maps by name to a native
 * function returning an int status. Callers open a device to get a handle, open a session on it,
 * then pass the session handle to the random, key, sign, encrypt and decrypt functions. Handles
 * and lengths come back through IntByReference or IntBuffer. JNA writes Structure arguments to
 * native memory before a call and reads them back after it.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1308.jn;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public interface MyNativeLibrary extends Library {
  public static final String JNA_LIBRARY_NAME = "SDF_SJJ1308";
  /**
   * Loaded when the interface is first initialized; if the library cannot be found,
   * Native.loadLibrary throws and any use of INSTANCE fails.
   */
  public static final MyNativeLibrary INSTANCE = (MyNativeLibrary) Native
          .loadLibrary("SDF_SJJ1308", MyNativeLibrary.class);
  /**
   * Symmetric identifiers put the cipher in the middle byte and the mode in the low byte; AES is
   * 0x0004xx, with ECB 01, CBC 02, CFB 04, OFB 08, MAC 10 and CTR 20.
   */
  public static final int SGD_AES_CFB = 0x000404;
  public static final int SGD_3DES_CTR = 0x000820;
  /**
   * Hash identifiers use single bits: SM3 1, SHA1 2, SHA256 4, SHA512 8, SHA384 0x10, SHA224 0x20,
   * MD5 0x80.
   */
  public static final int SGD_SHA256 = 0x000004;
  public static final int SGD_SSF33_CBC = 0x000202;
  /**
   * RSA limits: the Lite form allows 2048-bit keys in 256-byte buffers with 1024-bit primes,
   * matching RSArefPublicKeyLite's 256-byte m and e; the Ex form doubles each of these.
   */
  public static final int LiteRSAref_MAX_BITS = 2048;
  public static final int SGD_SSF33_OFB = 0x000208;
  /**
   * Asymmetric identifiers sit above 0xFFFF: RSA is 0x010000, with 0x0100 added for signing and
   * 0x0200 for encryption, and the SM2 variants are 0x02xxxx.
   */
  public static final int SGD_RSA_ENC = 0x010200;
  public static final int SGD_SHA384 = 0x000010;
  public static final int KEY_TYPE_SESSION_KEY = 2;
  public static final int ECCref_MAX_CIPHER_LEN = 136;
  public static final int SGD_3DES_MAC = 0x000810;
  public static final int SGD_SM1_OFB = 0x000108;
  public static final int KEY_TYPE_ECDSA = 7;
  public static final int KEY_TYPE_ECC = 3;
  public static final int _SW_SDS_H_ = 1;
  /**
   * Success status; every SDR_* error code below is SDR_BASE plus a small offset.
   */
  public static final int SDR_OK = 0x0;
  public static final int SGD_RSA = 0x010000;
  public static final int SGD_AES_MAC = 0x000410;
  public static final int SGD_RSA_MAX_BITS = 4096;
  public static final int KEY_TYPE_RSA_EX = 5;
  public static final int SGD_SSF33_ECB = 0x000201;
  public static final int KEY_TYPE_KEK = 1;
  public static final int SGD_AES_ECB = 0x000401;
  public static final int SGD_3DES_CFB = 0x000804;
  public static final int SGD_SHA224 = 0x000020;
  public static final int KEY_TYPE_SYMM_KEY = 8;
  public static final int SGD_SSF33_CTR = 0x000220;
  public static final int ExRSAref_MAX_BITS = 4096;
  public static final int SGD_AES_CBC = 0x000402;
  public static final int SGD_SM3 = 0x000001;
  public static final int SGD_SM2_1 = 0x020200;
  public static final int ECCref_MAX_BITS = 256;
  public static final int SGD_SM2_3 = 0x020800;
  public static final int SGD_SM2_2 = 0x020400;
  public static final int SGD_SM1_CFB = 0x000104;
  public static final int KEY_TYPE_DSA = 6;
  public static final int SGD_AES_OFB = 0x000408;
  public static final int SGD_SSF33_CFB = 0x000204;
  public static final int SGD_FALSE = 0x00000000;
  public static final int SGD_SSF33_MAC = 0x000210;
  public static final int SGD_AES_CTR = 0x000420;
  public static final int SGD_RSA_SIGN = 0x010100;
  public static final int SGD_TRUE = 0x00000001;
  public static final int SGD_3DES_OFB = 0x000808;
  public static final int SGD_MD5 = 0x000080;
  public static final int SGD_3DES_ECB = 0x000801;
  public static final int SGD_SHA1 = 0x000002;
  public static final int SGD_SM1_ECB = 0x000101;
  public static final int SGD_SM4_ECB = 0x000401;
  public static final int SDR_BASE = 0x01000000;
  public static final int SGD_SM1_MAC = 0x000110;
  public static final int SGD_3DES_CBC = 0x000802;
  public static final int KEY_TYPE_RSA = 4;
  public static final int SGD_SM1_CTR = 0x000120;
  public static final int SGD_SM1_CBC = 0x000102;
  public static final int KEY_TYPE_EXTERNAL_KEY = 0;
  public static final int SGD_SHA512 = 0x000008;
  /**
   * For example, 0x01000000 + 0x10 = 0x01000010.
   */
  public static final int SDR_STEPERR = (SDR_BASE + 0x00000010);
  public static final int SDR_SKOPERR = (SDR_BASE + 0x0000000C);
  public static final int SDR_NOTSUPPORT = (SDR_BASE + 0x00000002);
  public static final int SDR_HARDFAIL = (SDR_BASE + 0x00000004);
  public static final int SDR_FILEOFSERR = (SDR_BASE + 0x00000013);
  public static final int SDR_ALGMODNOTSUPPORT = (SDR_BASE + 0x0000000A);
  public static final int SDR_SIGNERR = (SDR_BASE + 0x0000000D);
  public static final int SDR_OPENDEVICE = (SDR_BASE + 0x00000005);
  public static final int SWR_CARD_BASE = 0x01020000;
  public static final int LiteRSAref_MAX_PBITS = 1024;
  public static final int SDR_PARDENY = (SDR_BASE + 0x00000007);
  public static final int SDR_VERIFYERR = (SDR_BASE + 0x0000000E);
  public static final int SDR_KEYNOTEXIST = (SDR_BASE + 0x00000008);
  public static final int SDR_ALGNOTSUPPORT = (SDR_BASE + 0x00000009);
  public static final int SWR_BASE = 0x01010000;
  public static final int SDR_OPENSESSION = (SDR_BASE + 0x00000006);
  public static final int SDR_KEYERR = (SDR_BASE + 0x00000015);
  public static final int SDR_SYMOPERR = (SDR_BASE + 0x0000000F);
  public static final int ECCref_MAX_LEN = 32;
  public static final int ExRSAref_MAX_PBITS = 2048;
  public static final int SDR_COMMFAIL = (SDR_BASE + 0x00000003);
  public static final int SDR_PKOPERR = (SDR_BASE + 0x0000000B);
  public static final int SDR_FILENOEXIST = (SDR_BASE + 0x00000012);
  public static final int ExRSAref_MAX_LEN = 512;
  public static final int LiteRSAref_MAX_LEN = 256;
  public static final int SDR_FILESIZEERR = (SDR_BASE + 0x00000011);
  public static final int SDR_UNKNOWERR = (SDR_BASE + 0x00000001);
  public static final int RSAref_MAX_BITS = 4096;
  public static final int SDR_KEYTYPEERR = (SDR_BASE + 0x00000014);

  /***** 密槽管理 *****/
  int SDF_OpenDevice(IntByReference phDeviceHandle);

  /**
   * Like SDF_OpenDevice, but also passes a device path buffer; the handle written into
   * phDeviceHandle is what SDF_OpenSession and SDF_CloseDevice take.
   */
  int SDF_OpenDeviceWithPath(ByteBuffer pucDevicePath, IntByReference
        phDeviceHandle);

  int SDF_CloseDevice(int hDeviceHandle);

  /**
   * Takes the device handle from an open call; the handle it writes into phSessionHandle is the
   * first argument of every function below.
   */
  int SDF_OpenSession(int hDeviceHandle, IntByReference phSessionHandle);

  int SDF_CloseSession(int hSessionHandle);

  /**
   * JNA copies pucRandom back after the call, so it then holds what the native side wrote.
   */
  int SDF_GenerateRandom(int hSessionHandle, int uiLength, byte[] pucRandom);

  /***** RSA非对称算法运算类函数 *****/
  int SDF_GenerateKeyPair_RSA(int hSessionHandle, int uiKeyBits,
                              RSArefPublicKeyLite pucPublicKey,
                              RSArefPrivateKeyLite pucPrivateKey);

  /***** ECC非对称算法运算类函数 *****/
  int SDF_GenerateKeyPair_ECC(int hSessionHandle,
                              int uiAlgorithmID, int uiKeyBits,
                              ECCrefPublicKey pucPublicKey,
                              ECCrefPrivateKey pucPrivateKey);

  int SDF_GenerateKeyWithEPK_ECC(int hSessionHandle,
                                 int uiKeyBits, int uiAlgID,
                                 ECCrefPublicKey pucPublicKey, ECCCipher pucKey,
                                 IntByReference phKeyHandle);

  /**
   * The int left in phKeyHandle by these key calls is the kind of value that SDF_Encrypt,
   * SDF_Decrypt, SDF_DestoryKey and SDF_DelKey take as hKeyHandle.
   */
  int SDF_ImportKeyWithISK_ECC(int hSessionHandle,
                               int uiISKIndex, ECCCipher pucKey,
                               IntByReference phKeyHandle);

  int SDF_GenerateKeyWithIPK_ECC(int hSessionHandle,
                                 int uiIPKIndex, int uiKeyBits, ECCCipher pucKey,
                                 IntByReference phKeyHandle);

  /***** 对称密码运算函数 *****/
  int SDF_GenerateKeyWithKEK(int hSessionHandle,
                             int uiKeyBits, int uiAlgID,
                             int uiKEKIndex, ByteBuffer pucKey,
                             IntBuffer puiKeyLength,
                             IntByReference phKeyHandle);

  int SDF_ImportKeyWithKEK(int hSessionHandle, int uiAlgID, int uiKEKIndex,
                           ByteBuffer pucKey, int uiKeyLength,
                           IntByReference phKeyHandle);

  int SDF_ImportKey(int hSessionHandle, byte[] pucKey, int uiKeyLength,
                    IntByReference phKeyHandle);

  int SDF_DestoryKey(int hSessionHandle, int hKeyHandle);

  /***** GetPrivateKeyAccessRight *****/
  int SDF_GetPrivateKeyAccessRight(int hSessionHandle, int uiKeyIndex,
                                   byte[]
                                   pucPassword, int uiPwdLength);

  int SDF_ReleasePrivateKeyAccessRight(int hSessionHandle, int uiKeyIndex);

  /***** ExportSignPublicKey_RSA *****/
  int SDF_ExportSignPublicKey_RSA(int hSessionHandle,
                                  int uiKeyIndex,
                                  RSArefPublicKeyLite pucPublicKey);

  /***** InternalSign_ECC *****/
  int SDF_InternalSign_ECC(int hSessionHandle, int uiISKIndex,
                           byte[]
                           pucData, int uiDataLength,
                           ECCSignature pucSignature);

  /**
   * The ECCrefPublicKey passed in is filled when JNA reads the structure back, after which its
   * genEncoded yields the 64-byte x||y form.
   */
  int SDF_ExportSignPublicKey_ECC(int hSessionHandle, int uiKeyIndex,
                                  ECCrefPublicKey pucPublicKey);

  int SDF_ExportEncPublicKey_ECC(int hSessionHandle, int uiKeyIndex,
                                 ECCrefPublicKey pucPublicKey);

  int SDF_InternalDecrypt_ECC(int hSessionHandle, int uiISKIndex,
                              int uiAlgID, ECCCipher pucData,
                              ByteBuffer pucDecData,
                              IntByReference puiDecDataLength);

  int SDF_GenerateKeyWithIPK_RSA(int hSessionHandle,
                                 int uiIPKIndex, int uiKeyBits,
                                 ByteBuffer
                                 pucKey, IntBuffer puiKeyLength,
                                 IntByReference phKeyHandle);

  /**
   * Overloaded with the next method: this one passes pucKey as a plain 32-bit int, the other as a
   * ByteBuffer, and JNA chooses the native argument form from the Java type.
   */
  int SDF_ImportKeyWithISK_RSA(int hSessionHandle,
                               int uiISKIndex,
                               int pucKey, int uiKeyLength,
                               IntByReference phKeyHandle);

  int SDF_ImportKeyWithISK_RSA(int hSessionHandle,
                               int uiISKIndex,
                               ByteBuffer pucKey, int uiKeyLength,
                               IntByReference phKeyHandle);

  /**
   * pucData is copied to native memory before the call; output lands in pucOutput, and a length
   * can be read back from puiOutputLength.
   */
  int SDF_InternalPrivateKeyOperation_RSA(int hSessionHandle, int uiISKIndex,
                                          byte[] pucData, int uiDataLength,
                                          ByteBuffer pucOutput,
                                          IntByReference puiOutputLength);

  int SDF_InternalPublicKeyOperation_RSA(int hSessionHandle, int uiISKIndex,
                                         byte[] pucData, int uiDataLength,
                                         ByteBuffer pucOutput,
                                         IntByReference puiOutputLength);

  /**
   * Takes the same RSArefPublicKeyLite as SDF_ExportSignPublicKey_RSA, whose genEncoded gives 4
   * length bytes followed by the 256-byte m.
   */
  int SDF_ExportEncPublicKey_RSA(int hSessionHandle,
                                 int uiKeyIndex,
                                 RSArefPublicKeyLite pucPublicKey);

  /**
   * pucIV and pucData are byte[], so JNA copies them in and back out; the result goes to
   * pucEncData, with its length in puiEncDataLength.
   */
  int SDF_Encrypt(int hSessionHandle,
                  int hKeyHandle, int uiAlgID,
                  byte[] pucIV, byte[] pucData,
                  int uiDataLength, ByteBuffer pucEncData,
                  IntByReference puiEncDataLength);

  int SDF_Decrypt(int hSessionHandle, int hKeyHandle, int uiAlgID, byte[] pucIV,
                  byte[] pucData,
                  int uiDataLength, ByteBuffer pucEncData,
                  IntByReference puiEncDataLength);

  /**
   * Both fill an ECCCipher from pucData; the internal form names a key index on the device, and
   * the external form takes an ECCrefPublicKey structure.
   */
  int SDF_InternalEncrypt_ECC(int hSessionHandle,
                              int uiISKIndex, int uiAlgID, byte[] pucData, int
                              uiDataLength,
                              ECCCipher pucEncData);

  int SDF_ExternalEncrypt_ECC(int hSessionHandle, int uiAlgID,
                              ECCrefPublicKey pucPublicKey, byte[] pucData, int
                              uiDataLength,
                              ECCCipher pucEncData);

  int SDF_DelKey(int hSessionHandle, int hKeyHandle);

  int SDF_GetSymmKeyHandle(int hSessionHandle, int uiKeyIndex,
                           IntByReference phKeyHandle);
}
