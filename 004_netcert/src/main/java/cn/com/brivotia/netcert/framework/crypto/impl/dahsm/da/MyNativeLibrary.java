/*
 * Binds a native library through JNA and declares its status codes, algorithm identifiers, size
 * limits and function entry points. Every function returns an int status, where SDR_OK is success,
 * and hands results back through the by-reference, buffer, array or Structure arguments it is
 * given. Calls follow a device, session and key order: SDF_OpenDevice fills a device handle,
 * SDF_OpenSession turns that into a session handle, and every later function except
 * SDF_CloseDevice takes a session handle first. The Structure classes in this package carry keys
 * and signatures across the boundary.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.dahsm.da;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * JNA maps each method to the native function of the same name, so overloads with Pointer or int
 * handles reach one native symbol and differ only in how JNA marshals the arguments.
 */
public interface MyNativeLibrary extends Library {
	/**
	 * JNA turns this into the platform file name, e.g. libdasdf.so on Linux or dasdf.dll on
	 * Windows.
	 */
	public static final String JNA_LIBRARY_NAME = "dasdf";

	/**
	 * The library loads when the interface is initialized, on first use of INSTANCE; the int
	 * fields are compile-time constants, so reading them loads nothing. If loading fails, that
	 * first use throws, and later uses fail with NoClassDefFoundError.
	 */
	public static final MyNativeLibrary INSTANCE = (MyNativeLibrary) Native
			.loadLibrary(JNA_LIBRARY_NAME, MyNativeLibrary.class);
	/**
	 * Error statuses are SDR_BASE plus an offset, e.g. SDR_UNKNOWERR = 16777216 + 1; only SDR_OK
	 * is 0.
	 */
	public static final int SDR_BASE = 16777216;
	public static final int SDR_OK = 0;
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
	public static final int SDR_ENCDATAERR = 16777238;
	public static final int SDR_CLOSESESSION = 16777239;
	/**
	 * This code breaks the consecutive run above: it is SDR_BASE + 144, while the codes from
	 * SDR_UNKNOWERR to SDR_CLOSESESSION are + 1 through + 23.
	 */
	public static final int SDR_CLOSEDEVICE = 16777360;

	public static final int SDF_DER_DECODE_ERR = 16777273;

	/**
	 * Byte lengths are the bit limits divided by 8: 2048 / 8 = 256, 1024 / 8 = 128 and 512 / 8 =
	 * 64, which are the array sizes used by the RSA and ECC Structure classes.
	 */
	public static final int RSAref_MAX_BITS = 2048;
	public static final int RSAref_MAX_LEN = 256;

	public static final int RSAref_MAX_PBITS = 1024;
	public static final int RSAref_MAX_PLEN = 128;

	public static final int ECCref_MAX_BITS = 512;
	public static final int ECCref_MAX_LEN = 64;

	/**
	 * Negative, so it cannot equal SDR_OK or any SDR_BASE-offset status.
	 */
	public static final int ALGO_NOT_SUPPORT = -1;

	/**
	 * These codes are not in numeric order. Together with the other blocks they use every value
	 * from SDR_BASE + 1 to SDR_BASE + 59 exactly once, plus SDR_BASE + 144, so a new code needs a
	 * value outside that set.
	 */
	public static final int SDR_URFBC_ERR = 16777260;
	public static final int SDR_URFBC_Number_ERR = 16777265;
	public static final int SDR_URFBC_ERR_ReadIndex = 16777262;
	public static final int SDR_UNKNOWFile_ERR = 16777264;
	public static final int SDR_UWFBC_ERR = 16777261;
	public static final int SDR_UWFBC_ERR_Create = 16777263;
	public static final int SDF_MANAGEMENT_DENY_ERR = 16777274;
	public static final int SDF_IMPORTKEYPAIR_ERR = 16777275;
	public static final int SDF_FILEINDEX_TOO_LONG = 16777272;
	public static final int SDF_PARAMETER_ERR = 16777271;
	public static final int SDF_KEYHANDLE_ERR = 16777270;
	public static final int SDF_OFFSET_ERROR = 16777268;
	public static final int SDF_SESSIONHANDLE_ERR = 16777269;
	public static final int SDR_INSERTLIST_ERR = 16777267;

	public static final int SDR_GEN_RSA_KEY_ERR = 16777242;
	public static final int SDR_GEN_SYMM_KEY_ERR = 16777244;
	public static final int SDR_GEN_ECC_KEY_ERR = 16777243;
	public static final int SDR_GEN_RADOM_ERR = 16777245;
	public static final int SDR_ENC_SYMM_KEY_ERR = 16777246;
	public static final int SDR_BUFFER_TOO_SMALL = 16777241;
	public static final int SDR_MEMORY_ERR = 16777247;
	public static final int SDR_KEY_LENGTH_ERR = 16777266;
	public static final int SDR_DATA_LENGTH_ERR = 16777240;
	public static final int SDR_ENC_ERROR = 16777249;
	public static final int SDR_DEC_ERROR = 16777250;
	public static final int SDR_KEY_EXH_ERR = 16777248;

	public static final int SDR_SM3_INIT_ERR = 16777251;
	public static final int SDR_SM3_UPDATE_ERR = 16777254;
	public static final int SDR_SM3_FINAL_ERR = 16777257;
	public static final int SDR_SHA1_INIT_ERR = 16777252;
	public static final int SDR_SHA1_UPDATE_ERR = 16777255;
	public static final int SDR_SHA1_FINAL_ERR = 16777258;
	public static final int SDR_SHA256_INIT_ERR = 16777253;
	public static final int SDR_SHA256_UPDATE_ERR = 16777256;
	public static final int SDR_SHA256_FINAL_ERR = 16777259;

	/**
	 * The hash identifiers are single bits: SM3 1, SHA1 2, SHA256 4.
	 */
	public static final int SGD_SM3 = 1;

	public static final int SGD_SHA1 = 2;

	public static final int SGD_SHA256 = 4;

	/**
	 * Each symmetric family has a base value and adds 1 for ECB, 2 for CBC, 4 for CFB, 8 for OFB
	 * or 16 for MAC. The bases are SSF33 512, SM1 256, SM4 1024, 3DES 8192 and AES 16384; for
	 * example, SGD_SM4_CBC = 1024 + 2 = 1026.
	 */
	public static final int SGD_SSF33_ECB = 513;

	public static final int SGD_SSF33_CBC = 514;

	public static final int SGD_SSF33_CFB = 516;

	public static final int SGD_SSF33_OFB = 520;

	public static final int SGD_SSF33_MAC = 528;

	public static final int SGD_SM1_ECB = 257;

	public static final int SGD_SM1_CBC = 258;

	public static final int SGD_SM1_CFB = 260;

	public static final int SGD_SM1_OFB = 264;

	public static final int SGD_SM1_MAC = 272;

	public static final int SGD_SM4_ECB = 1025;

	public static final int SGD_SM4_CBC = 1026;

	public static final int SGD_SM4_CFB = 1028;

	public static final int SGD_SM4_OFB = 1032;

	public static final int SGD_SM4_MAC = 1040;

	public static final int SGD_ZUC_EEA3 = 2049;
	public static final int SGD_ZUC_EIA3 = 2050;

	public static final int SGD_RSA = 65536;

	public static final int SGD_3DES_ECB = 8193;

	public static final int SGD_3DES_CBC = 8194;

	public static final int SGD_3DES_MAC = 8208;

	/**
	 * The three SM2 values are 131072 + 256, + 512 and + 1024.
	 */
	public static final int SGD_SM2_1 = 131328;

	public static final int SGD_SM2_2 = 131584;

	public static final int SGD_SM2_3 = 132096;

	/**
	 * The curve identifiers are Integer.MIN_VALUE + 1 through + 7, so they are negative as Java
	 * ints.
	 */
	public static final int SGD_ECC_CV1_160 = -2147483647;

	public static final int SGD_ECC_CV2_192 = -2147483646;

	public static final int SGD_ECC_CV3_224 = -2147483645;

	public static final int SGD_ECC_CV4_256 = -2147483644;

	public static final int SGD_ECC_CV5_192 = -2147483643;

	public static final int SGD_ECC_CV6_256 = -2147483642;

	public static final int SGD_ECC_CV7_256 = -2147483641;

	public static final int KEY_USAGE_SIGN = 2;

	public static final int KEY_USAGE_ENCRYPT = 1;

	public static final int SGD_AES_ECB = 16385;

	public static final int SGD_AES_CBC = 16386;

	public static final int SGD_AES_MAC = 16400;

	public static final int SYMM_KEY_LENGTH = 16;

	public static final int SYMM_3DES_KEY_LENGTH = 24;

	public static final int KEY_ENC_KEY_LENGTH = 16;

	/**
	 * Fills deviceHandle with an int that SDF_OpenSession and SDF_CloseDevice take back.
	 */
	public abstract int SDF_OpenDevice(IntByReference deviceHandle);

	/**
	 * The handle comes back as a native pointer through PointerByReference, not as an int like
	 * SDF_OpenDevice returns; configLength travels with config as its length.
	 */
	public abstract int SDF_OpenDeviceEx(
			PointerByReference deviceHandle,
			ByteBuffer config, int configLength);

	public abstract int SDF_CloseDevice(int deviceHandle);

	/**
	 * The session handle filled here is the first argument of nearly every call below and is
	 * released with SDF_CloseSession.
	 */
	public abstract int SDF_OpenSession(int deviceHandle,
			IntByReference sessionHandle);

	public abstract int SDF_CloseSession(int sessionHandle);

	/**
	 * deviceInfo is a JNA Structure: JNA writes it to native memory before the call and reads it
	 * back afterwards, so its fields show what the native side wrote.
	 */
	public abstract int SDF_GetDeviceInfo(int sessionHandle,
			DEVICEINFO deviceInfo);

	/**
	 * JNA copies a byte[] argument to native memory and back after the call, so random is filled
	 * in place and needs room for length bytes.
	 */
	public abstract int SDF_GenerateRandom(int sessionHandle, int length,
			byte[] random);

	/**
	 * The password is passed as its bytes, one native char each, and passwordLength counts them.
	 */
	public abstract int SDF_GetPrivateKeyAccessRight(int sessionHandle,
			int keyIndex, byte[] password, int passwordLength);

	/**
	 * Paired with SDF_GetPrivateKeyAccessRight on the same session and keyIndex.
	 */
	public abstract int SDF_ReleasePrivateKeyAccessRight(int sessionHandle,
			int keyIndex);

	/**
	 * Fills the caller's RSArefPublicKeyLite in place; its genEncoded then yields bits and m as
	 * 260 bytes.
	 */
	public abstract int SDF_ExportSignPublicKey_RSA(int sessionHandle,
			int keyIndex, RSArefPublicKeyLite publicKey);

	public abstract int SDF_ExportEncPublicKey_RSA(int sessionHandle,
			int keyIndex, RSArefPublicKeyLite publicKey);

	/**
	 * Both structures are filled by the call; their arrays hold at most RSAref_MAX_LEN (256) bytes
	 * of modulus.
	 */
	public abstract int SDF_GenerateKeyPair_RSA(int sessionHandle, int keyBits,
			RSArefPublicKeyLite publicKey,
			RSArefPrivateKeyLite privateKey);

	/**
	 * key and keyLength carry key bytes and their count back, and keyHandle receives an int handle
	 * of the kind taken by SDF_Encrypt, SDF_Decrypt, SDF_CalculateMAC and SDF_DestroyKey.
	 */
	public abstract int SDF_GenerateKeyWithIPK_RSA(int sessionHandle,
			int keyIndex, int keyBits, ByteBuffer key,
			IntBuffer keyLength, IntByReference keyHandle);

	public abstract int SDF_GenerateKeyWithEPK_RSA(int sessionHandle,
			int keyBits, RSArefPublicKeyLite publicKey,
			ByteBuffer key, IntBuffer keyLength,
			IntByReference keyHandle);

	public abstract int SDF_ImportKeyWithISK_RSA(int sessionHandle, int keyIndex,
			ByteBuffer key, int keyLength,
			IntByReference keyHandle);

	public abstract int SDF_ExchangeDigitEnvelopeBaseOnRSA(int sessionHandle,
			int keyIndex, RSArefPublicKeyLite publicKey,
			ByteBuffer dataInput, int inputLength,
			ByteBuffer dataOutput, IntBuffer outputLength);

	/**
	 * Fills an ECCrefPublicKey; its genEncoded returns the last 32 bytes of x followed by those of
	 * y.
	 */
	public abstract int SDF_ExportSignPublicKey_ECC(int sessionHandle,
			int keyIndex, ECCrefPublicKey publicKey);

	public abstract int SDF_ExportEncPublicKey_ECC(int sessionHandle,
			int keyIndex, ECCrefPublicKey publicKey);

	/**
	 * The private key comes back in an ECCrefPrivateKey whose genEncoded keeps only bytes 32..63
	 * of D.
	 */
	public abstract int SDF_GenerateKeyPair_ECC(int sessionHandle, int algorithmId,
			int keyBits, ECCrefPublicKey publicKey,
			ECCrefPrivateKey privateKey);

	public abstract int SDF_GenerateKeyWithIPK_ECC(int sessionHandle,
			int keyIndex, int keyBits, ECCCipher key,
			IntByReference keyHandle);

	public abstract int SDF_GenerateKeyWithEPK_ECC(int sessionHandle,
			int keyBits, int algorithmId, ECCrefPublicKey publicKey,
			ECCCipher key, IntByReference keyHandle);

	public abstract int SDF_ImportKeyWithISK_ECC(int sessionHandle, int keyIndex,
			ECCCipher key, IntByReference keyHandle);

	/**
	 * This call and SDF_GenerateKeyWithECC both take an agreementHandle reference, which links the
	 * two steps on one session.
	 */
	public abstract int SDF_GenerateAgreementDataWithECC(int sessionHandle,
			int keyIndex, int keyBits, ByteBuffer sponsorId,
			int sponsorIdLength, ECCrefPublicKey sponsorPublicKey,
			ECCrefPublicKey sponsorTmpPublicKey,
			IntByReference agreementHandle);

	public abstract int SDF_GenerateKeyWithECC(int sessionHandle,
			ByteBuffer responseId, int responseIdLength,
			ECCrefPublicKey responsePublicKey,
			ECCrefPublicKey responseTmpPublicKey,
			IntByReference agreementHandle, IntByReference keyHandle);

	/**
	 * Takes both sides' IDs and public keys in a single call and returns only a keyHandle, with no
	 * agreementHandle.
	 */
	public abstract int SDF_GenerateAgreementDataAndKeyWithECC(int sessionHandle,
			int keyIndex, int keyBits, ByteBuffer responseId,
			int responseIdLength, ByteBuffer sponsorId, int sponsorIdLength,
			ECCrefPublicKey sponsorPublicKey,
			ECCrefPublicKey sponsorTmpPublicKey,
			ECCrefPublicKey responsePublicKey,
			ECCrefPublicKey responseTmpPublicKey, IntByReference keyHandle);

	public abstract int SDF_ExchangeDigitEnvelopeBaseOnECC(int sessionHandle,
			int keyIndex, int algorithmId, ECCrefPublicKey publicKey,
			ECCCipher encDataInput, ECCCipher encDataOutput);

	/**
	 * keyLength goes by reference here, unlike the plain int length that SDF_ImportKey takes.
	 */
	public abstract int SDF_GenerateKeyWithKEK(int sessionHandle, int keyBits,
			int algorithmId, int kekIndex, ByteBuffer key,
			IntByReference keyLength, IntByReference keyHandle);

	public abstract int SDF_ImportKeyWithKEK(int sessionHandle, int algorithmId,
			int kekIndex, ByteBuffer key,
			IntByReference keyLength, IntByReference keyHandle);

	/**
	 * key is a byte[] that JNA copies into native memory; keyHandle receives the new handle.
	 */
	public abstract int SDF_ImportKey(int sessionHandle, byte[] key,
			int keyLength, IntByReference keyHandle);

	public abstract int SDF_DestroyKey(int sessionHandle, int keyHandle);

	public abstract int SDF_ExternalPublicKeyOperation_RSA(int sessionHandle,
			RSArefPublicKeyLite publicKey,
			ByteBuffer dataInput, int inputLength,
			ByteBuffer dataOutput, IntByReference outputLength);

	@Deprecated
	public abstract int SDF_ExternalPrivateKeyOperation_RSA(int sessionHandle,
			RSArefPrivateKeyLite privateKey,
			ByteBuffer dataInput, int inputLength,
			ByteBuffer dataOutput, IntByReference outputLength);

	/**
	 * dataInput is a byte[] with a plain int length; the result lands in dataOutput and its size
	 * in outputLength.
	 */
	public abstract int SDF_InternalPublicKeyOperation_RSA(int sessionHandle,
			int keyIndex, byte[] dataInput, int inputLength,
			ByteBuffer dataOutput, IntByReference outputLength);

	@Deprecated
	public abstract int SDF_InternalPrivateKeyOperation_RSA(Pointer sessionHandle, int keyIndex, Pointer dataInput, int inputLength,Pointer dataOutput, IntByReference outputLength);

	public abstract int SDF_InternalPrivateKeyOperation_RSA(int sessionHandle,
			int keyIndex, byte[] dataInput, int inputLength,
			ByteBuffer dataOutput, IntByReference outputLength);

	/**
	 * The _Ex forms pass every scalar by reference, even keyIndex and inputLength, so the native
	 * side gets pointers to ints instead of int values.
	 */
	public abstract int SDF_InternalPublicKeyOperation_RSA_Ex(int sessionHandle,
			IntByReference keyIndex, IntByReference keyUsage,
			ByteBuffer dataInput, IntByReference inputLength,
			ByteBuffer dataOutput, IntByReference outputLength);

	public abstract int SDF_InternalPrivateKeyOperation_RSA_Ex(int sessionHandle,
			IntByReference keyIndex, IntByReference keyUsage,
			ByteBuffer dataInput, IntByReference inputLength,
			ByteBuffer dataOutput, IntByReference outputLength);

	/**
	 * algorithmId and dataLength go by reference here, while SDF_ExternalVerify_ECC takes them as
	 * plain ints; signature is filled in place.
	 */
	public abstract int SDF_ExternalSign_ECC(int sessionHandle,
			IntByReference algorithmId,
			ECCrefPrivateKey privateKey,
			ByteBuffer data, IntByReference dataLength,
			ECCSignature signature);

	public abstract int SDF_ExternalVerify_ECC(int sessionHandle, int algorithmId,
			ECCrefPublicKey publicKey, byte[] data,
			int dataLength, ECCSignature signature);

	/**
	 * Signs with the key at keyIndex; ECCSignature.genEncoded later reads only the last 32 bytes
	 * of r and s from the result.
	 */
	public abstract int SDF_InternalSign_ECC(int sessionHandle, int keyIndex,
			byte[] data, int dataLength,
			ECCSignature signature);

	public abstract int SDF_InternalVerify_ECC(int sessionHandle,
			IntByReference keyIndex, ByteBuffer data,
			IntByReference dataLength,
			ECCSignature signature);

	/**
	 * encData is a Structure filled by the call; data is a byte[] of dataLength bytes.
	 */
	public abstract int SDF_ExternalEncrypt_ECC(int sessionHandle, int algorithmId,
			ECCrefPublicKey publicKey, byte[] data,
			int dataLength, ECCCipher encData);

	/**
	 * The plaintext comes back in data, with its size in dataLength.
	 */
	public abstract int SDF_ExternalDecrypt_ECC(int sessionHandle,
			IntByReference algorithmId,
			ECCrefPrivateKey privateKey, ECCCipher encData,
			ByteBuffer data, IntByReference dataLength);

	public abstract int SDF_InternalEncrypt_ECC(int sessionHandle,
			IntByReference keyIndex, ByteBuffer data,
			IntByReference dataLength, ECCCipher encData);

	public abstract int SDF_InternalDecrypt_ECC(int sessionHandle,
			IntByReference keyIndex, ECCCipher encData,
			ByteBuffer data, IntByReference dataLength);

	/**
	 * JNA copies the iv and data arrays back after the call, so any change the native side makes
	 * to iv shows in the caller's array.
	 */
	public abstract int SDF_Encrypt(int sessionHandle, int keyHandle,
			int algorithmId, byte[] iv, byte[] data,
			int dataLength, ByteBuffer encData,
			IntByReference encDataLength);

	public abstract int SDF_Decrypt(int sessionHandle, int keyHandle,
			int algorithmId, byte[] iv, byte[] encData,
			int encDataLength, ByteBuffer data,
			IntByReference dataLength);

	/**
	 * Unlike SDF_Encrypt, iv, data and lengths go as ByteBuffer and IntByReference; mac receives
	 * the result and macLength its size.
	 */
	public abstract int SDF_CalculateMAC(int sessionHandle, int keyHandle,
			IntByReference algorithmId, ByteBuffer iv,
			ByteBuffer data, IntByReference dataLength,
			ByteBuffer mac, IntByReference macLength);

	/**
	 * Starts a hash on the session; SDF_HashUpdate and then SDF_HashFinal follow on the same
	 * session handle, since the hash state stays on the native side between calls.
	 */
	public abstract int SDF_HashInit(int sessionHandle,
			IntByReference algorithmId,
			ECCrefPublicKey publicKey, ByteBuffer id,
			IntByReference idLength);

	/**
	 * The Pointer form passes dataLength as a plain int; the int-session overload below passes it
	 * by reference.
	 */
	public abstract int SDF_HashUpdate(Pointer sessionHandle, Pointer data, int dataLength);

	public abstract int SDF_HashUpdate(int sessionHandle, ByteBuffer data, IntByReference dataLength);

	/**
	 * Both overloads reach the same native symbol: one carries the hash through a Pointer and
	 * IntByReference, the other through a ByteBuffer and IntBuffer.
	 */
	public abstract int SDF_HashFinal(int sessionHandle, Pointer hash, IntByReference hashLength);

	public abstract int SDF_HashFinal(int sessionHandle, ByteBuffer hash, IntBuffer hashLength);

	/**
	 * The file calls identify a file by a name buffer and its length, and the read and write calls
	 * add an offset and a length.
	 */
	public abstract int SDF_CreateFile(int sessionHandle,
			ByteBuffer fileName, IntByReference nameLength, IntByReference fileSize);

	public abstract int SDF_ReadFile(int sessionHandle,
			ByteBuffer fileName,
			IntByReference nameLength, IntByReference offset,
			IntByReference fileLength, ByteBuffer buffer);

	/**
	 * The Pointer form passes nameLength, offset and fileLength as plain ints; the overload below
	 * passes them by reference.
	 */
	public abstract int SDF_WriteFile(Pointer sessionHandle, Pointer fileName, int nameLength, int offset, int fileLength, Pointer buffer);

	public abstract int SDF_WriteFile(int sessionHandle, ByteBuffer fileName,
			IntByReference nameLength, IntByReference offset,
			IntByReference fileLength, ByteBuffer buffer);

	public abstract int SDF_DeleteFile(int sessionHandle,
			ByteBuffer fileName, IntByReference nameLength);

	/**
	 * Both key blobs go in as ByteBuffers, each with its length passed by reference.
	 */
	public abstract int SDF_ImportKeyPair(int sessionHandle,
			IntByReference keyIndex, IntByReference keyUsage,
			ByteBuffer publicKey, IntByReference publicKeyLength,
			ByteBuffer privateKey, IntByReference privateKeyLength);

	/**
	 * Takes keyIndex, keyBits and keyUsage by reference and, unlike SDF_GenerateKeyPair_RSA, takes
	 * no key structure to fill.
	 */
	public abstract int SDF_GenerateKeyPairEx_RSA(int sessionHandle,
			IntByReference keyIndex, IntByReference keyBits,
			IntByReference keyUsage);

	public abstract int SDF_GenerateKeyPairEx_ECC(int sessionHandle,
			IntByReference keyIndex, IntByReference keyBits,
			IntByReference keyUsage);
}
