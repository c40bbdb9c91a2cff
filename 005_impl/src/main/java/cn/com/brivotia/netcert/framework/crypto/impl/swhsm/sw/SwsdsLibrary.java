/*
 * Binds the native swsds library through JNA and defines the algorithm ids, size limits, status
 * codes and key types used with it. Every call goes through INSTANCE. JNA maps each method to the
 * native function of the same name, so overloads share one symbol and differ only in how their
 * Java arguments are passed. The Pointer-based calls form a chain: SDF_OpenDevice yields a device
 * handle, and SDF_OpenSession turns it into a session handle that the later calls take.
 * SDF_CloseSession and SDF_CloseDevice release them. Structure arguments are written to native
 * memory before a call and read back after it.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.swhsm.sw;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public interface SwsdsLibrary extends Library {
    public static final String JNA_LIBRARY_NAME = "swsds";
    /**
     * Runs once, when the interface is initialized; if the library cannot be loaded, JNA throws
     * here and the first use of SwsdsLibrary fails.
     */
    public static final SwsdsLibrary INSTANCE = (SwsdsLibrary) Native.loadLibrary("swsds", SwsdsLibrary.class);

    public static final int _SW_SDS_H_ = 1;

    public static final int SGD_TRUE = 1;
    public static final int SGD_FALSE = 0;

    /**
     * Symmetric ids add a mode bit to a cipher base. The bases are 256 for SM1, 512 for SSF33,
     * 1024 for AES, 2048 for 3DES and 8192 for SM4, and ECB, CBC, CFB, OFB, MAC and CTR add 1, 2,
     * 4, 8, 16 and 32. For example, SGD_AES_CBC is 1024 + 2 = 1026.
     */
    public static final int SGD_SM1_ECB = 257;
    public static final int SGD_SM1_CBC = 258;
    public static final int SGD_SM1_CFB = 260;
    public static final int SGD_SM1_OFB = 264;
    public static final int SGD_SM1_MAC = 272;
    public static final int SGD_SM1_CTR = 288;
    public static final int SGD_SSF33_ECB = 513;
    public static final int SGD_SSF33_CBC = 514;
    public static final int SGD_SSF33_CFB = 516;
    public static final int SGD_SSF33_OFB = 520;
    public static final int SGD_SSF33_MAC = 528;
    public static final int SGD_SSF33_CTR = 544;
    public static final int SGD_AES_ECB = 1025;
    public static final int SGD_AES_CBC = 1026;
    public static final int SGD_AES_CFB = 1028;
    public static final int SGD_AES_OFB = 1032;
    public static final int SGD_AES_MAC = 1040;
    public static final int SGD_AES_CTR = 1056;
    public static final int SGD_3DES_ECB = 2049;
    public static final int SGD_3DES_CBC = 2050;
    public static final int SGD_3DES_CFB = 2052;
    public static final int SGD_3DES_OFB = 2056;
    public static final int SGD_3DES_MAC = 2064;
    public static final int SGD_3DES_CTR = 2080;
    public static final int SGD_SM4_ECB = 8193;
    /**
     * Base 8192 has only ECB (8193) and CBC (8194).
     */
    public static final int SGD_SMS4_CBC = 8194;

    /**
     * Asymmetric ids start at 65536: SGD_RSA_SIGN and SGD_RSA_ENC are SGD_RSA plus 256 and 512,
     * and the SM2 ids are 131072 plus 256, 512 or 1024. All of them lie above the symmetric ids,
     * which stay below 16384.
     */
    public static final int SGD_RSA = 65536;
    public static final int SGD_RSA_SIGN = 65792;
    public static final int SGD_RSA_ENC = 66048;
    public static final int SGD_SM2_1 = 131328;
    public static final int SGD_SM2_2 = 131584;
    public static final int SGD_SM2_3 = 132096;

    public static final int SGD_SM3 = 1;
    public static final int SGD_SHA1 = 2;
    public static final int SGD_SHA256 = 4;
    public static final int SGD_SHA512 = 8;
    public static final int SGD_SHA384 = 16;
    public static final int SGD_SHA224 = 32;
    public static final int SGD_MD5 = 128;

    public static final int SGD_RSA_MAX_BITS = 4096;
    public static final int RSAref_MAX_BITS = 4096;
    /**
     * These values give the array sizes in RSArefPublicKeyLite and RSArefPrivateKeyLite: 2048 / 8
     * = 256 bytes for m, e and d, and 1024 / 8 = 128 bytes for each prime-sized field. Those
     * classes hard-code the sizes, so changing a value here does not resize them.
     */
    public static final int LiteRSAref_MAX_BITS = 2048;
    public static final int LiteRSAref_MAX_LEN = 256;
    public static final int LiteRSAref_MAX_PBITS = 1024;
    public static final int ExRSAref_MAX_BITS = 4096;
    public static final int ExRSAref_MAX_LEN = 512;
    public static final int ExRSAref_MAX_PBITS = 2048;
    /**
     * 256 / 8 = 32 bytes, the length of each coordinate, scalar and signature half in the ECC
     * structures, which hard-code 32.
     */
    public static final int ECCref_MAX_BITS = 256;
    public static final int ECCref_MAX_LEN = 32;
    public static final int ECCref_MAX_CIPHER_LEN = 136;

    /**
     * SDR_OK is zero, and each SDR error code is SDR_BASE (16777216) plus an offset from 1 to 21;
     * for example, SDR_KEYNOTEXIST is 16777216 + 8.
     */
    public static final int SDR_OK = 0;
    public static final int SDR_BASE = 16777216;
    public static final int SDR_UNKNOWERR = 16777217;
    public static final int SDR_NOTSUPPORT = 16777218;
    public static final int SDR_COMMFAIL = 16777219;
    public static final int SDR_HARDFAIL = 16777220;
    public static final int SDR_OPENDEVICE = 16777221;
    public static final int SDR_OPENSESSION = 16777222;
    public static final int SDR_PARDENY = 16777223;
    public static final int SDR_KEYNOTEXIST = 16777224;
    public static final int SDR_ALGNOTSUPPORT = 16777225;
    public static final int SDR_ALGMODNOTSUPPORT = 16777226;
    public static final int SDR_PKOPERR = 16777227;
    public static final int SDR_SKOPERR = 16777228;
    public static final int SDR_SIGNERR = 16777229;
    public static final int SDR_VERIFYERR = 16777230;
    public static final int SDR_SYMOPERR = 16777231;
    public static final int SDR_STEPERR = 16777232;
    public static final int SDR_FILESIZEERR = 16777233;
    public static final int SDR_FILENOEXIST = 16777234;
    public static final int SDR_FILEOFSERR = 16777235;
    public static final int SDR_KEYTYPEERR = 16777236;
    public static final int SDR_KEYERR = 16777237;
    /**
     * SWR_BASE is SDR_BASE + 65536 and SWR_CARD_BASE is SDR_BASE + 131072, so comparing a code
     * against these bases tells which range it is in.
     */
    public static final int SWR_BASE = 16842752;
    public static final int SWR_CARD_BASE = 16908288;

    /**
     * These are consecutive values from 0 to 8; the keyType parameters below are plain ints, so
     * nothing here limits them to this set.
     */
    public static final int KEY_TYPE_EXTERNAL_KEY = 0;
    public static final int KEY_TYPE_KEK = 1;
    public static final int KEY_TYPE_SESSION_KEY = 2;
    public static final int KEY_TYPE_ECC = 3;
    public static final int KEY_TYPE_RSA = 4;
    public static final int KEY_TYPE_RSA_EX = 5;
    public static final int KEY_TYPE_DSA = 6;
    public static final int KEY_TYPE_ECDSA = 7;
    public static final int KEY_TYPE_SYMM_KEY = 8;

    /**
     * The device handle comes back through the PointerByReference; its getValue() is the Pointer
     * that SDF_OpenSession and SDF_CloseDevice take.
     */
    public int SDF_OpenDevice(PointerByReference deviceHandle);

    /**
     * This variant takes the handle either as an IntByReference or, like SDF_OpenDevice, as a
     * PointerByReference.
     */
    public int SDF_OpenDeviceWithPath(ByteBuffer path, IntByReference deviceHandle);

    /**
     * Java picks this overload or the IntByReference one from the type of the handle argument;
     * only this one yields a Pointer that the Pointer-based calls accept.
     */
    public int SDF_OpenDeviceWithPath(ByteBuffer path, PointerByReference deviceHandle);

    public int SDF_CloseDevice(Pointer deviceHandle);

    /**
     * The Pointer read from sessionHandle is the first argument of the Pointer-based operations
     * below and is finally passed to SDF_CloseSession.
     */
    public int SDF_OpenSession(Pointer deviceHandle, PointerByReference sessionHandle);

    public int SDF_CloseSession(Pointer sessionHandle);

    /**
     * This call takes the session as an int, so a Pointer from SDF_OpenSession cannot be passed to
     * it as is.
     */
    public int SDF_GetDeviceInfo(int sessionHandle, DEVICEINFO deviceInfo);

    public int SDF_GenerateRandom(int sessionHandle, int length, int random);

    /**
     * JNA copies random to native memory and back after the call, so the array must hold at least
     * length bytes.
     */
    public int SDF_GenerateRandom(Pointer sessionHandle, int length, byte[] random);

    public int SDF_GetPrivateKeyAccessRight(int sessionHandle, int keyIndex, int password, int passwordLength);

    /**
     * passwordLength is passed to the native call along with the password bytes.
     */
    public int SDF_GetPrivateKeyAccessRight(Pointer sessionHandle, int keyIndex, byte[] password, int passwordLength);

    public int SDF_ReleasePrivateKeyAccessRight(Pointer sessionHandle, int keyIndex);

    /**
     * keyStatus and keyCount are int out-slots, as IntByReference here and as IntBuffer in the
     * next overload; read them after the call.
     */
    public int SDF_GetKeyStatus(int sessionHandle, int keyType, IntByReference keyStatus, IntByReference keyCount);

    public int SDF_GetKeyStatus(int sessionHandle, int keyType, IntBuffer keyStatus, IntBuffer keyCount);

    /**
     * publicKey is a Structure argument, so JNA reads bits, m and e back after the call, and
     * genEncoded then sees the exported key.
     */
    public int SDF_ExportSignPublicKey_RSA(Pointer sessionHandle, int keyIndex, RSArefPublicKeyLite publicKey);

    public int SDF_ExportEncPublicKey_RSA(Pointer sessionHandle, int keyIndex, RSArefPublicKeyLite publicKey);

    /**
     * Both structures are read back after the call; their fixed 256- and 128-byte fields hold keys
     * of at most LiteRSAref_MAX_BITS, 2048 bits.
     */
    public int SDF_GenerateKeyPair_RSA(Pointer sessionHandle, int keyBits, RSArefPublicKeyLite publicKey, RSArefPrivateKeyLite privateKey);

    public int SDF_GenerateKeyWithIPK_RSA(int sessionHandle, int keyIndex, int keyBits, int key, IntByReference keyLength, IntByReference keyHandle);

    public int SDF_GenerateKeyWithIPK_RSA(int sessionHandle, int keyIndex, int keyBits, ByteBuffer key, IntBuffer keyLength, IntByReference keyHandle);

    public int SDF_ImportKeyWithISK_RSA(int sessionHandle, int keyIndex, int key, int keyLength, IntByReference keyHandle);

    public int SDF_ImportKeyWithISK_RSA(int sessionHandle, int keyIndex, ByteBuffer key, int keyLength, IntByReference keyHandle);

    /**
     * The key handle arrives as an int through IntByReference, which fits the int-handle overloads
     * such as the first SDF_Encrypt but not the Pointer ones.
     */
    public int SDF_GetSymmKeyHandle(int sessionHandle, int keyIndex, IntByReference keyHandle);

    public int SDF_GenerateKeyWithKEK(int sessionHandle, int keyBits, int algId, int kekIndex, int key, IntByReference keyLength, IntByReference keyHandle);

    public int SDF_GenerateKeyWithKEK(int sessionHandle, int keyBits, int algId, int kekIndex, ByteBuffer key, IntBuffer keyLength, IntByReference keyHandle);

    public int SDF_ImportKeyWithKEK(int sessionHandle, int algId, int kekIndex, int key, int keyLength, IntByReference keyHandle);

    public int SDF_ImportKeyWithKEK(int sessionHandle, int algId, int kekIndex, ByteBuffer key, int keyLength, IntByReference keyHandle);

    public int SDF_ImportKey(int sessionHandle, int key, int keyLength, IntByReference keyHandle);

    /**
     * The key handle comes back through PointerByReference; that Pointer is what the Pointer
     * overloads of SDF_Encrypt and SDF_Decrypt and SDF_DestroyKey take.
     */
    public int SDF_ImportKey(Pointer sessionHandle, byte[] key, int keyLength, PointerByReference keyHandle);

    public int SDF_DestroyKey(Pointer sessionHandle, Pointer keyHandle);

    public int SDF_DelKey(int sessionHandle, int keyHandle);

    /**
     * The key comes from Java as an RSArefPublicKeyLite rather than a keyIndex, so JNA writes it
     * to native memory first. The result goes into output and its length into outputLength.
     */
    public int SDF_ExternalPublicKeyOperation_RSA(Pointer sessionHandle, RSArefPublicKeyLite publicKey, byte[] input, int inputLength, ByteBuffer output, IntByReference outputLength);

    public int SDF_InternalPublicKeyOperation_RSA(int sessionHandle, int keyIndex, int keyUsage, int input, int inputLength, int output, IntByReference outputLength);

    /**
     * The Internal variants name the key by keyIndex and keyUsage instead of taking a key
     * structure.
     */
    public int SDF_InternalPublicKeyOperation_RSA(Pointer sessionHandle, int keyIndex, int keyUsage, byte[] input, int inputLength, ByteBuffer output, IntByReference outputLength);

    public int SDF_InternalPrivateKeyOperation_RSA(int sessionHandle, int keyIndex, int keyUsage, int input, int inputLength, int output, IntByReference outputLength);

    public int SDF_InternalPrivateKeyOperation_RSA(Pointer sessionHandle, int keyIndex, int keyUsage, byte[] input, int inputLength, ByteBuffer output, IntByReference outputLength);

    public int SDF_Encrypt(int sessionHandle, int keyHandle, int algId, int iv, int data, int dataLength, int encData, IntByReference encDataLength);

    /**
     * algId is an int such as the symmetric SGD_ ids above. iv is a byte[], so JNA copies any
     * change the native side makes to it back into the caller's array.
     */
    public int SDF_Encrypt(Pointer sessionHandle, Pointer keyHandle, int algId, byte[] iv, byte[] data, int dataLength, ByteBuffer encData, IntByReference encDataLength);

    public int SDF_Decrypt(int sessionHandle, int keyHandle, int algId, int iv, int encData, int encDataLength, int data, IntByReference dataLength);

    public int SDF_Decrypt(Pointer sessionHandle, Pointer keyHandle, int algId, byte[] iv, byte[] encData, int encDataLength, ByteBuffer data, IntByReference dataLength);

    public int SDF_CalculateMAC(int sessionHandle, int keyHandle, int algId, int iv, int data, int dataLength, int mac, IntByReference macLength);

    /**
     * MAC has only int-handle overloads, so the Pointer handles from SDF_OpenSession or
     * SDF_ImportKey cannot be passed to it directly.
     */
    public int SDF_CalculateMAC(int sessionHandle, int keyHandle, int algId, ByteBuffer iv, ByteBuffer data, int dataLength, ByteBuffer mac, IntBuffer macLength);

    /**
     * No hash context is passed, so hashing runs on the session: first SDF_HashInit, then any
     * number of SDF_HashUpdate calls, then SDF_HashFinal, all on the same session handle.
     */
    public int SDF_HashInit(int sessionHandle, int algId, ECCrefPublicKey publicKey, int id, int idLength);

    public int SDF_HashInit(int sessionHandle, int algId, ECCrefPublicKey publicKey, ByteBuffer id, int idLength);

    /**
     * The Pointer overloads of SDF_HashInit, SDF_HashUpdate and SDF_HashFinal are the set that
     * works with a session from SDF_OpenSession.
     */
    public int SDF_HashInit(Pointer sessionHandle, int algId, ECCrefPublicKey publicKey, byte[] id, int idLength);

    public int SDF_HashUpdate(int sessionHandle, int data, int dataLength);

    public int SDF_HashUpdate(int sessionHandle, ByteBuffer data, int dataLength);

    public int SDF_HashUpdate(Pointer sessionHandle, byte[] data, int dataLength);

    public int SDF_HashFinal(int sessionHandle, int hash, IntByReference hashLength);

    public int SDF_HashFinal(int sessionHandle, ByteBuffer hash, IntBuffer hashLength);

    public int SDF_HashFinal(Pointer sessionHandle, ByteBuffer hash, IntByReference hashLength);

    /**
     * The file functions have only int-handle overloads, and each pairs a fileName buffer with an
     * explicit nameLength.
     */
    public int SDF_CreateFile(int sessionHandle, int fileName, int nameLength, int fileSize);

    public int SDF_CreateFile(int sessionHandle, ByteBuffer fileName, int nameLength, int fileSize);

    public int SDF_ReadFile(int sessionHandle, int fileName, int nameLength, int offset, IntByReference readLength, int buffer);

    public int SDF_ReadFile(int sessionHandle, ByteBuffer fileName, int nameLength, int offset, IntBuffer readLength, ByteBuffer buffer);

    public int SDF_WriteFile(int sessionHandle, int fileName, int nameLength, int offset, int writeLength, int buffer);

    public int SDF_WriteFile(int sessionHandle, ByteBuffer fileName, int nameLength, int offset, int writeLength, ByteBuffer buffer);

    public int SDF_DeleteFile(int sessionHandle, int fileName, int nameLength);

    public int SDF_DeleteFile(int sessionHandle, ByteBuffer fileName, int nameLength);

    /**
     * The SWCSM_ and SWMF_ functions take int session handles only and address keys and KEKs by
     * index.
     */
    public int SWCSM_GenerateRSAKeyPair(int sessionHandle, int keyIndex, int keyBits);

    public int SWCSM_DestroyRSAKeyPair(int sessionHandle, int keyIndex);

    public int SWCSM_GenerateECCKeyPair(int sessionHandle, int keyIndex);

    public int SWCSM_DestroyECCKeyPair(int sessionHandle, int keyIndex);

    public int SWCSM_SetPrivateKeyAccessPwd(int sessionHandle, int keyIndex, int password, int passwordLength);

    public int SWCSM_SetPrivateKeyAccessPwd(int sessionHandle, int keyIndex, ByteBuffer password, int passwordLength);

    public int SWCSM_GetKeyStatus(int sessionHandle, int keyType, IntByReference keyStatus);

    public int SWCSM_GetKeyStatus(int sessionHandle, int keyType, IntBuffer keyStatus);

    public int SWMF_GenerateRSAKeyPair(int sessionHandle, int keyIndex, int keyBits);

    public int SWMF_SetPrivateKeyAccessPwd(int sessionHandle, int keyIndex, int password, int passwordLength);

    public int SWMF_SetPrivateKeyAccessPwd(int sessionHandle, int keyIndex, ByteBuffer password, int passwordLength);

    public int SWMF_GenerateKEK(int sessionHandle, int kekIndex, int keyBits);

    public int SWMF_InputKEK(int sessionHandle, int kekIndex, int key, int keyLength);

    public int SWMF_InputKEK(int sessionHandle, int kekIndex, ByteBuffer key, int keyLength);

    public int SWMF_DeleteKEK(int sessionHandle, int kekIndex);

    /**
     * JNA reads the result back into publicKey, so bits, x and y are set after the call, and
     * genEncoded returns x followed by y.
     */
    public int SDF_ExportSignPublicKey_ECC(Pointer sessionHandle, int keyIndex, ECCrefPublicKey publicKey);

    public int SDF_ExportEncPublicKey_ECC(Pointer sessionHandle, int keyIndex, ECCrefPublicKey publicKey);

    /**
     * Both structures are read back after the call; keys larger than ECCref_MAX_BITS (256) would
     * not fit their 32-byte fields.
     */
    public int SDF_GenerateKeyPair_ECC(Pointer sessionHandle, int algId, int keyBits, ECCrefPublicKey publicKey, ECCrefPrivateKey privateKey);

    public int SDF_ExternalSign_ECC(int sessionHandle, int algId, ECCrefPrivateKey privateKey, int data, int dataLength, ECCSignature signature);

    public int SDF_ExternalSign_ECC(int sessionHandle, int algId, ECCrefPrivateKey privateKey, ByteBuffer data, int dataLength, ECCSignature signature);

    public int SDF_ExternalVerify_ECC(int sessionHandle, int algId, ECCrefPublicKey publicKey, int data, int dataLength, ECCSignature signature);

    /**
     * signature is written to native memory before the call, so r and s must already hold the
     * signature to check.
     */
    public int SDF_ExternalVerify_ECC(Pointer sessionHandle, int algId, ECCrefPublicKey publicKey, byte[] data, int dataLength, ECCSignature signature);

    public int SDF_InternalSign_ECC(int sessionHandle, int keyIndex, int data, int dataLength, ECCSignature signature);

    /**
     * signature is read back after the call, so r and s then hold the result and genEncoded can
     * DER-encode it.
     */
    public int SDF_InternalSign_ECC(Pointer sessionHandle, int keyIndex, byte[] data, int dataLength, ECCSignature signature);

    public int SDF_InternalVerify_ECC(int sessionHandle, int keyIndex, int data, int dataLength, ECCSignature signature);

    public int SDF_InternalVerify_ECC(int sessionHandle, int keyIndex, ByteBuffer data, int dataLength, ECCSignature signature);

    public int SDF_ExternalEncrypt_ECC(int sessionHandle, int algId, ECCrefPublicKey publicKey, int data, int dataLength, ECCCipher cipher);

    public int SDF_ExternalEncrypt_ECC(int sessionHandle, int algId, ECCrefPublicKey publicKey, byte[] data, int dataLength, ECCCipher cipher);

    public int SDF_ExternalDecrypt_ECC(int sessionHandle, int algId, ECCrefPrivateKey privateKey, ECCCipher cipher, int data, IntByReference dataLength);

    public int SDF_ExternalDecrypt_ECC(int sessionHandle, int algId, ECCrefPrivateKey privateKey, ECCCipher cipher, ByteBuffer data, IntBuffer dataLength);

    public int SDF_InternalEncrypt_ECC(int sessionHandle, int keyIndex, int algId, int data, int dataLength, ECCCipher cipher);

    public int SDF_InternalEncrypt_ECC(int sessionHandle, int keyIndex, int algId, byte[] data, int dataLength, ECCCipher cipher);

    public int SDF_InternalDecrypt_ECC(int sessionHandle, int keyIndex, int algId, ECCCipher cipher, int data, IntByReference dataLength);

    public int SDF_InternalDecrypt_ECC(int sessionHandle, int keyIndex, int algId, ECCCipher cipher, ByteBuffer data, IntByReference dataLength);

    /**
     * keyHandle returns the imported key as a Pointer, the type the Pointer overloads of
     * SDF_Encrypt and SDF_Decrypt take.
     */
    public int SDF_ImportKeyWithISK_ECC(Pointer sessionHandle, int keyIndex, ECCCipher key, PointerByReference keyHandle);

    public int SDF_GenerateKeyWithEPK_ECC(Pointer sessionHandle, int keyBits, int algId, ECCrefPublicKey publicKey, ECCCipher key, PointerByReference keyHandle);

    public int SDF_GenerateKeyWithIPK_ECC(Pointer sessionHandle, int keyIndex, int keyBits, ECCCipher.ByReference key, PointerByReference keyHandle);
}
