/*
 * Binds the SDF_SJJ1310 native library through JNA and declares its status codes, curve and
 * algorithm ids, size limits and functions. A caller opens a device, opens a session on that
 * device handle, and passes the session handle to the key, random, cipher and signature calls.
 * Each call returns an int status to compare with SDR_OK, and its results come back through the
 * Structure, array, buffer and by-reference arguments. The ECC and RSA record classes in this
 * package are the Structure types those calls fill or read.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1310.jn;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * Each method is matched by name to the exported C function of the same name, and JNA converts its
 * arguments on every call.
 */
public interface MyNativeLibrary extends Library
{
    public static final String JNA_LIBRARY_NAME = "SDF_SJJ1310";
    /**
     * Loaded when the interface is first initialized; reading INSTANCE triggers that, but reading
     * the int constants does not, because they are compile-time constants. If the library cannot
     * be found, the load throws and the interface cannot be used.
     */
    MyNativeLibrary INSTANCE = (MyNativeLibrary) Native.loadLibrary(JNA_LIBRARY_NAME, MyNativeLibrary.class);
    public static final int MAX_SESSIONS = 2048;
    /**
     * Success status; every other SDR_ code is SDR_BASE plus a small offset, so subtracting
     * SDR_BASE gives that offset, e.g. SDR_KEYNOTEXIST - SDR_BASE = 8.
     */
    public static final int SDR_OK = 0x0;
    public static final int SDR_BASE = 0x01000000;
    public static final int SDR_UNKNOWERR = SDR_BASE + 0x00000001;
    public static final int SDR_NOTSUPPORT = SDR_BASE + 0x00000002;
    public static final int SDR_COMMFAIL = SDR_BASE + 0x00000003;
    public static final int SDR_HARDFAIL = SDR_BASE + 0x00000004;
    public static final int SDR_OPENDEVICE = SDR_BASE + 0x00000005;
    public static final int SDR_OPENSESSION = SDR_BASE + 0x00000006;
    public static final int SDR_PARDENY = SDR_BASE + 0x00000007;
    public static final int SDR_KEYNOTEXIST = SDR_BASE + 0x00000008;
    public static final int SDR_ALGNOTSUPPORT = SDR_BASE + 0x00000009;
    public static final int SDR_ALGMODNOTSUPPORT = SDR_BASE + 0x0000000A;
    public static final int SDR_PKOPERR = SDR_BASE + 0x0000000B;
    public static final int SDR_SKOPERR = SDR_BASE + 0x0000000C;
    public static final int SDR_SIGNERR = SDR_BASE + 0x0000000D;
    public static final int SDR_VERIFYERR = SDR_BASE + 0x0000000E;
    public static final int SDR_SYMOPERR = SDR_BASE + 0x0000000F;
    public static final int SDR_STEPERR = SDR_BASE + 0x00000010;
    public static final int SDR_FILESIZEERR = SDR_BASE + 0x00000011;
    public static final int SDR_FILENOEXIST = SDR_BASE + 0x00000012;
    public static final int SDR_FILEOFSERR = SDR_BASE + 0x00000013;
    public static final int SDR_KEYTYPEERR = SDR_BASE + 0x00000014;
    public static final int SDR_KEYERR = SDR_BASE + 0x00000015;
    public static final int SDR_ENCDATAERR = SDR_BASE + 0x00000016;
    public static final int SDR_RANDERR = SDR_BASE + 0x00000017;
    public static final int SDR_PRKRERR = SDR_BASE + 0x00000018;
    public static final int SDR_MACERR = SDR_BASE + 0x00000019;
    public static final int SDR_FILEEXITS = SDR_BASE + 0x0000001A;
    public static final int SDR_FILEWRITEERR = SDR_BASE + 0x0000001B;
    public static final int SDR_NUBUFFER = SDR_BASE + 0x0000001C;
    public static final int SDR_INARGERR = SDR_BASE + 0x0000001D;
    public static final int SDR_OUTARGERR = SDR_BASE + 0x0000001E;
    /**
     * Offsets are not in source order, e.g. SDR_HANDLE_CLOSED (0x1F) follows 0x21; check the
     * values, not the positions, before adding a code so that no two names share one.
     */
    public static final int SDR_HANDLE_COUNT = SDR_BASE + 0x00000020;
    public static final int SDR_HANDLE_INVALID = SDR_BASE + 0x00000021;
    public static final int SDR_HANDLE_CLOSED = SDR_BASE + 0x0000001F;
    public static final int SDR_INPUT_LEN_ERROR = SDR_BASE + 0x00000025;
    public static final int SDR_LOGIN_FAILED = SDR_BASE + 0x00000022;
    public static final int SDR_LOGIN_REPEAT = SDR_BASE + 0x00000023;
    public static final int SDR_NOT_LOGIN = SDR_BASE + 0x00000024;
    public static final int SDR_MECHANISM_INVALID = SDR_BASE + 0x00000027;
    public static final int SDR_NOT_INITIALIZED = SDR_BASE + 0x00000028;
    public static final int SDR_ALREADY_INITIALIZED = SDR_BASE + 0x00000029;
    public static final int SDR_DEVICEHANDLE_INVALID = SDR_BASE + 0x0000002A;
    public static final int SDR_KEY_MEM_FULL = SDR_BASE + 0x0000002C;
    public static final int SDR_KEY_GEN_FAIL = SDR_BASE + 0x0000002D;
    public static final int SDR_FILE_OPR_ERR = SDR_BASE + 0x0000002E;
    public static final int SDR_KEY_NO_EXIST = SDR_BASE + 0x0000002F;
    public static final int SDR_MALLOC_ERR = SDR_BASE + 0x00000030;
    public static final int SDR_DATA_INVALID = SDR_BASE + 0x00000031;
    public static final int SDR_KEYID_INVALID = SDR_BASE + 0x00000026;
    public static final int SDR_SM2_KEYBITS = SDR_BASE + 0x00000032;
    public static final int SDR_SESSION_INIT = SDR_BASE + 0x00000033;
    public static final int SDR_KEYPAIR_LENGTH = SDR_BASE + 0x00000035;
    public static final int SDR_PADDING_RSA = SDR_BASE + 0X00000036;
    public static final int SDR_UNPADDING_RSA = SDR_BASE + 0X00000037;
    public static final int SDR_READ_INI_ERR = SDR_BASE + 0X00000039;
    public static final int SDR_DEVICE_ERROR = SDR_BASE + 0X0000002B;
    public static final int SDR_RANDOM_GEN = SDR_BASE + 0X00000034;
    public static final int SDR_DATA_DEVINFO_ERR = SDR_BASE + 0X00000042;
    public static final int SDR_DATA_GEN_RANDOM_ERR = SDR_BASE + 0X00000043;
    public static final int SDR_HEADBEAT_TEST_ERR = SDR_BASE + 0X00000040;
    public static final int SDR_DATA_TRANS_ERR = SDR_BASE + 0X00000041;
    public static final int SDR_DATA_DIGI_ENEV_ERR = SDR_BASE + 0X00000049;
    public static final int SDR_DATA_GEN_SESKEY_ERR = SDR_BASE + 0X00000048;
    public static final int SDR_HANDLE_SYMKEY_INVALID = SDR_BASE + 0X00000038;
    public static final int SDR_DATA_HASH_INIT_ERR = SDR_BASE + 0X00000055;


    //自定义错误码
    public static final int SGD_RC4_STREAM = 0x00000804;
    /**
     * These also sit on SDR_BASE, with offsets from 0x44 to 0x58 that interleave with the codes
     * above.
     */
    public static final int SDR_DATA_EXP_PUBKEY_ERR = SDR_BASE + 0X00000047;
    public static final int SDR_DATA_PRI_ACCESS_ERR = SDR_BASE + 0X00000046;
    public static final int SDR_DATA_INDEX_OUT_ERR = SDR_BASE + 0X00000044;
    public static final int SDR_DATA_HASH_OP_ERR = SDR_BASE + 0X00000056;
    public static final int SDR_DATA_CREATE_FILE_ERR = SDR_BASE + 0X00000057;
    public static final int SDR_DATA_DELETE_FILE_ERR = SDR_BASE + 0X00000058;
    public static final int SDR_DATA_GEN_AGREE_KEY_ERR = SDR_BASE + 0X00000050;
    public static final int SDR_DATA_IM_RSA_KEY_ERR = SDR_BASE + 0X00000051;
    public static final int SDR_DATA_IM_ECC_KEY_ERR = SDR_BASE + 0X00000052;
    public static final int SDR_DATA_IM_ECC_ENC_ERR = SDR_BASE + 0X00000053;
    public static final int SDR_DATA_IV_SYM_ERR = SDR_BASE + 0X00000054;
    public static final int SDR_HANDLE_INPUT_INVALID = SDR_BASE + 0X00000045;


    /**
     * Curve ids; PARAID below selects OSCCA_NEWFP_256, value 7.
     */
    public static final int NIST_FP_160 = 0x0001;
    public static final int NIST_FP_192 = 0x0002;
    public static final int NIST_FP_224 = 0x0003;
    public static final int NIST_FP_256 = 0x0004;
    public static final int OSCCA_FP_192 = 0x0005;
    public static final int OSCCA_FP_256 = 0x0006;
    public static final int OSCCA_NEWFP_256 = 0x0007;
    public static final int RSAref_MAX_BITS = 2048;
    public static final int PARAID = OSCCA_NEWFP_256;
    /**
     * For 2048 bits: RSAref_MAX_LEN = 2055 / 8 = 256, RSAref_MAX_PBITS = 2049 / 2 = 1024,
     * RSAref_MAX_PLEN = 1031 / 8 = 128, matching the 256- and 128-byte arrays of the RSA record
     * classes.
     */
    public static final int RSAref_MAX_LEN = ((RSAref_MAX_BITS + 7) / 8);
    public static final int RSAref_MAX_PBITS = ((RSAref_MAX_BITS + 1) / 2);
    public static final int RSAref_MAX_PLEN = ((RSAref_MAX_PBITS + 7) / 8);
    public static final int ECCref_MAX_BITS = 512;
    /**
     * 512 / 8 = 64 is the length of each ECC coordinate, scalar and signature half; the genEncoded
     * methods of the ECC classes read bytes 32 to 63 of those arrays.
     */
    public static final int ECCref_MAX_LEN = ECCref_MAX_BITS / 8;
    public static final int ECC_CIPHER_MAX = 1912;

    //SGD 宏定义
    public static final int SGD_RSA = 0x00010000;
    public static final int SGD_RSA_SIGN_EX = 0x00010001;
    public static final int SGD_RSA_ENC_EX = 0x00010002;
    /**
     * The SM1, SSF33 and SM4 ids share one pattern: the second byte is 0x01, 0x02 or 0x04 for the
     * algorithm, and the low byte is 0x01, 0x02, 0x04, 0x08 or 0x10 for ECB, CBC, CFB, OFB or MAC,
     * e.g. SGD_SM4_CBC = 0x400 | 0x02.
     */
    public static final int SGD_SM1_ECB = 0x00000101;
    public static final int SGD_SM1_CBC = 0x00000102;
    public static final int SGD_SM1_CFB = 0x00000104;
    public static final int SGD_SM1_OFB = 0x00000108;
    public static final int SGD_SM1_MAC = 0x00000110;
    public static final int SGD_SSF33_ECB = 0x00000201;
    public static final int SGD_SSF33_CBC = 0X00000202;
    public static final int SGD_SSF33_CFB = 0x00000204;
    public static final int SGD_SSF33_OFB = 0x00000208;
    public static final int SGD_SSF33_MAC = 0x00000210;
    public static final int SGD_ZUC_EEA3 = 0X00000801;
    public static final int SGD_ZUC_EIA3 = 0X00000802;
    public static final int SGD_SM2_1 = 0X00020200;
    public static final int SGD_SM2_2 = 0X00020400;
    public static final int SGD_SM2_3 = 0X00020800;
    public static final int SGD_SM4_ECB = 0X00000401;
    public static final int SGD_SM4_CBC = 0X00000402;
    public static final int SGD_SM4_CFB = 0X00000404;
    public static final int SGD_SM4_OFB = 0X00000408;
    public static final int SGD_SM4_MAC = 0X00000410;
    public static final int SGD_SM2 = 0X00020100;
    public static final int SGD_SM3 = 0x00000001;
    public static final int SGD_SHA1 = 0x00000002;
    public static final int SGD_SHA256 = 0x00000004;


    /**
     * Fills the given RSA public key record from the device key at keyIndex; JNA writes the
     * Structure to native memory before the call and reads it back afterwards.
     */
    int SDF_ExportSignPublicKey_RSA(Pointer sessionHandle, int keyIndex, RSArefPublicKeyLite publicKey);

    int SDF_ExportEncPublicKey_RSA(Pointer sessionHandle, int keyIndex, RSArefPublicKeyLite publicKey);


    int SDF_GenerateKeyPair_RSA(Pointer sessionHandle, int keyBits, RSArefPublicKeyLite publicKey, RSArefPrivateKeyLite privateKey);

    /**
     * The key comes back wrapped in the ECCCipher record, while keyHandle receives a native handle
     * whose getValue() is later passed as a Pointer keyHandle.
     */
    int SDF_GenerateKeyWithIPK_ECC(Pointer sessionHandle, int keyIndex, int keyBits, ECCCipher key, PointerByReference keyHandle);

    int SDF_ImportKeyWithISK_ECC(Pointer sessionHandle, int keyIndex, ECCCipher key, PointerByReference keyHandle);

    int SDF_GenerateKeyWithEPK_ECC(Pointer sessionHandle, int keyBits, int algId, ECCrefPublicKey publicKey, ECCCipher key, PointerByReference keyHandle);


    /**
     * Writes the public key at keyIndex into the record; its genEncoded then gives the 64-byte
     * x-then-y form.
     */
    int SDF_ExportSignPublicKey_ECC(Pointer sessionHandle, int keyIndex, ECCrefPublicKey publicKey);

    int SDF_ExportEncPublicKey_ECC(Pointer sessionHandle, int keyIndex, ECCrefPublicKey publicKey);

    int SDF_GenerateKeyPair_ECC(Pointer sessionHandle, int algId, int keyBits, ECCrefPublicKey publicKey, ECCrefPrivateKey privateKey);

    //设置环境
    int SDF_OpenDevice(PointerByReference deviceHandle);

    /**
     * Like SDF_OpenDevice but with a device path; read the handle with deviceHandle.getValue().
     */
    int SDF_OpenDeviceWithPath(ByteBuffer path, PointerByReference deviceHandle);

    int SDF_CloseDevice(Pointer deviceHandle);

    /**
     * Takes the open device handle; the session handle written here is the first argument of the
     * key and crypto calls, and it is released with SDF_CloseSession.
     */
    int SDF_OpenSession(Pointer deviceHandle, PointerByReference sessionHandle);

    int SDF_CloseSession(Pointer sessionHandle);

    /**
     * JNA copies the array to native memory and back, so random must be at least length bytes
     * long.
     */
    int SDF_GenerateRandom(Pointer sessionHandle, int length, byte[] random);

    int SDF_GetPrivateKeyAccessRight(Pointer sessionHandle, int keyIndex, int keyUsage, byte[] password, int passwordLength);

    int SDF_ReleasePrivateKeyAccessRight(Pointer sessionHandle, int keyIndex, int keyLength);

    /**
     * keyLength is an IntBuffer so the native side can write back the size of the wrapped key it
     * puts in key.
     */
    int SDF_GenerateKeyWithIPK_RSA(Pointer sessionHandle, int keyIndex, int keyBits, ByteBuffer key, IntBuffer keyLength, PointerByReference keyHandle);

    /**
     * This is an overload of the method below. JNA picks the version by the Java argument type,
     * byte[] or ByteBuffer.
     */
    int SDF_ImportKeyWithISK_RSA(Pointer sessionHandle, int keyIndex, byte[] key, int keyLength, PointerByReference keyHandle);

    int SDF_ImportKeyWithISK_RSA(Pointer sessionHandle, int keyIndex, ByteBuffer key, int keyLength, PointerByReference keyHandle);

    int SDF_GetSymmKeyHandle(Pointer sessionHandle, int keyIndex, PointerByReference keyHandle);

    /**
     * The new key comes back as wrapped bytes in key and keyLength and as a handle in keyHandle.
     */
    int SDF_GenerateKeyWithKEK(Pointer sessionHandle, int keyBits, int algId, int kekIndex, ByteBuffer key, IntBuffer keyLength, PointerByReference keyHandle);

    int SDF_ImportKeyWithKEK(Pointer sessionHandle, int algId, int kekIndex, ByteBuffer key, int keyLength, PointerByReference keyHandle);

    int SDF_ImportKey(Pointer sessionHandle, byte[] key, int keyLength, PointerByReference keyHandle);

    /**
     * Releases a handle obtained from the generate or import calls; pass the value held in their
     * PointerByReference.
     */
    int SDF_DestroyKey(Pointer sessionHandle, Pointer keyHandle);

    int SDF_DelKey(Pointer sessionHandle, int keyIndex);

    /**
     * outputLength receives the result length; output should only be read up to that count.
     */
    int SDF_InternalPublicKeyOperation_RSA(Pointer sessionHandle, int keyIndex, byte[] input, int inputLength, ByteBuffer output, IntByReference outputLength);

    int SDF_InternalPrivateKeyOperation_RSA(Pointer sessionHandle, int keyIndex, byte[] input, int inputLength, ByteBuffer output, IntByReference outputLength);

    int SDF_ExternalPublicKeyOperation_RSA(Pointer sessionHandle, RSArefPublicKeyLite publicKey, byte[] input, int inputLength, ByteBuffer output, IntByReference outputLength);

    /**
     * Encrypts dataLength bytes with the key behind keyHandle under algId, one of the SGD cipher
     * ids; encData receives the output and encDataLength its length.
     */
    int SDF_Encrypt(Pointer sessionHandle, Pointer keyHandle, int algId, byte[] iv, byte[] data, int dataLength, ByteBuffer encData, IntByReference encDataLength);

    int SDF_Decrypt(Pointer sessionHandle, Pointer keyHandle, int algId, byte[] iv, byte[] encData, int encDataLength, ByteBuffer data, IntByReference dataLength);

    /**
     * Fills the ECCSignature record with r and s; its genEncoded then gives the DER form.
     */
    int SDF_InternalSign_ECC(Pointer sessionHandle, int keyIndex, byte[] data, int dataLength, ECCSignature signature);

    /**
     * Takes a caller-supplied public key record, such as one filled by SDF_ExportEncPublicKey_ECC,
     * and writes the result into the ECCCipher record.
     */
    int SDF_ExternalEncrypt_ECC(Pointer sessionHandle, int algId, ECCrefPublicKey publicKey, byte[] data, int dataLength, ECCCipher encData);

    int SDF_InternalEncrypt_ECC(Pointer sessionHandle, int keyIndex, int algId, byte[] data, int dataLength, ECCCipher encData);

    /**
     * Decrypts an ECCCipher record with the internal key at keyIndex; data receives the plaintext
     * and dataLength its length.
     */
    int SDF_InternalDecrypt_ECC(Pointer sessionHandle, int keyIndex, int algId, ECCCipher encData, ByteBuffer data, IntByReference dataLength);
}
