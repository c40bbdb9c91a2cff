/*
 * Drives a native cryptographic device through the shared INSTANCE binding to export public keys,
 * generate SM2 or RSA key pairs, create key-encryption keys (keks), encrypt or decrypt private-key
 * material under a kek, and sign. init must succeed first, because every device method passes the
 * static hDev it fills to SDF_OpenSession, and release clears that handle again. Each device
 * method opens its own session and compares every native return code with zero. On success, and on
 * each checked failure, it releases any private-key access right, destroys any session key, and
 * closes the session. SM2 ciphertexts are converted between the device structure, which holds each
 * coordinate from offset 32 of its field, and the compact SM2Cipher encoding. The RSA paths
 * instead pad a random kek and RSA-encrypt it, and RC4 is applied directly to the data.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1310;

import cn.com.brivotia.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.brivotia.jce.provider.JCERSAPublicKey;
import cn.com.brivotia.netcert.framework.crypto.CryptoException;
import cn.com.brivotia.netcert.framework.crypto.SM2Cipher;
import cn.com.brivotia.netcert.framework.crypto.WrapedEncKeyByUser;
import cn.com.brivotia.netcert.framework.crypto.impl.RC4;
import cn.com.brivotia.netcert.framework.crypto.impl.SoftCryptoAndStore;
import cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1310.jn.ECCCipher;
import cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1310.jn.ECCSignature;
import cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1310.jn.ECCrefPrivateKey;
import cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1310.jn.ECCrefPublicKey;
import cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1310.jn.RSArefPrivateKeyLite;
import cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1310.jn.RSArefPublicKeyLite;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1310.jn.MyNativeLibrary.INSTANCE;

/**
 * All members are static, so every caller in the process shares one device handle and one IV
 * array.
 */
public class ECCCryptoHSM {

    /**
     * Sixteen-byte IV passed to every SDF_Encrypt and SDF_Decrypt call in this class, so wrapping
     * and unwrapping use the same value; the array is shared by all calls.
     */
    private static byte SM_IV[] = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Native device handle, set only by a successful init and set to null by release; the other
     * device methods pass it unchecked to SDF_OpenSession.
     */
    private static Pointer hDev;

    public static void init() throws CryptoException {
        // A repeated call keeps the existing handle instead of opening a second device.
        if (hDev == null) {
            PointerByReference phDeviceH = new PointerByReference();
            int ret = INSTANCE.SDF_OpenDevice(phDeviceH);
            if (0 != ret) {
                throw new CryptoException("exception in hsm init,ret=0x" + Integer.toHexString(ret));
            }
            // The handle is stored only after a zero return, so after a failed open hDev stays
            // null and a later init can try again.
            hDev = phDeviceH.getValue();
        }
    }

    public static void release() throws CryptoException {
        // hDev is cleared before the status check, so even when closing fails, the next init opens
        // a fresh device rather than reusing the old handle.
        int ret = INSTANCE.SDF_CloseDevice(hDev);
        hDev = null;
        if (0 != ret) {
            throw new CryptoException("exception in hsm realse,ret=0x" + Integer.toHexString(ret));
        }
    }

    /**
     * Reads the ECC signing public key at the device index parsed from keyAuth and returns
     * genEncoded of the filled structure. keyAuth must be a decimal integer string, for example
     * "1" selects index 1. The session is closed on both the failure path and the success path.
     */
    public static byte[] exportPubKey(String keyAuth) throws CryptoException {
        PointerByReference phSessionH = new PointerByReference();
        int ret = INSTANCE.SDF_OpenSession(hDev, phSessionH);
        if (0 != ret) {
            throw new CryptoException("exception in hsm export sign public key,open session,ret=0x" + Integer.toHexString(ret));
        }

        ECCrefPublicKey.ByReference lpPublicKey = new ECCrefPublicKey.ByReference();
        int ret1 = INSTANCE.SDF_ExportSignPublicKey_ECC(phSessionH.getValue(), Integer.parseInt(keyAuth), lpPublicKey);
        if (0 != ret1) {
            INSTANCE.SDF_CloseSession(phSessionH.getValue());
            throw new CryptoException("exception in hsm export sign public key ,ret=0x" + Integer.toHexString(ret1));
        }
        INSTANCE.SDF_CloseSession(phSessionH.getValue());
        return lpPublicKey.genEncoded();
    }

    /**
     * Same session pattern as exportPubKey, but reads the RSA signing public key into the lite RSA
     * structure.
     */
    public static byte[] exportRSAPubKey(String keyAuth) throws CryptoException {
        PointerByReference phSessionH = new PointerByReference();
        int ret = INSTANCE.SDF_OpenSession(hDev, phSessionH);
        if (0 != ret) {
            throw new CryptoException("exception in hsm export sign public key,open session,ret=0x" + Integer.toHexString(ret));
        }

        RSArefPublicKeyLite.ByReference lpPublicKey = new RSArefPublicKeyLite.ByReference();
        int ret1 = INSTANCE.SDF_ExportSignPublicKey_RSA(phSessionH.getValue(), Integer.parseInt(keyAuth), lpPublicKey);
        if (0 != ret1) {
            INSTANCE.SDF_CloseSession(phSessionH.getValue());
            throw new CryptoException("exception in hsm export sign public key ,ret=0x" + Integer.toHexString(ret1));
        }
        INSTANCE.SDF_CloseSession(phSessionH.getValue());
        return lpPublicKey.genEncoded();
    }


    /**
     * Same session pattern as exportPubKey, but for the ECC encryption public key at the keyAuth
     * index.
     */
    public static byte[] exportEncPubKey(String keyAuth) throws CryptoException {
        PointerByReference phSessionH = new PointerByReference();
        int ret = INSTANCE.SDF_OpenSession(hDev, phSessionH);
        if (0 != ret) {
            throw new CryptoException("exception in hsm export encrypt public key,open session,ret=0x" + Integer.toHexString(ret));
        }

        ECCrefPublicKey.ByReference lpPublicKey = new ECCrefPublicKey.ByReference();
        int ret1 = INSTANCE.SDF_ExportEncPublicKey_ECC(phSessionH.getValue(), Integer.parseInt(keyAuth), lpPublicKey);
        if (0 != ret1) {
            INSTANCE.SDF_CloseSession(phSessionH.getValue());
            throw new CryptoException("exception in hsm export encrypt public key ,ret=0x" + Integer.toHexString(ret1));
        }
        INSTANCE.SDF_CloseSession(phSessionH.getValue());
        return lpPublicKey.genEncoded();
    }

    /**
     * Same session pattern as exportRSAPubKey, but reads the RSA encryption public key.
     */
    public static byte[] exportRSAEncPubKey(String keyAuth) throws CryptoException {
        PointerByReference phSessionH = new PointerByReference();
        int ret = INSTANCE.SDF_OpenSession(hDev, phSessionH);
        if (0 != ret) {
            throw new CryptoException("exception in hsm export sign public key,open session,ret=0x" + Integer.toHexString(ret));
        }

        RSArefPublicKeyLite.ByReference lpPublicKey = new RSArefPublicKeyLite.ByReference();
        int ret1 = INSTANCE.SDF_ExportEncPublicKey_RSA(phSessionH.getValue(), Integer.parseInt(keyAuth), lpPublicKey);
        if (0 != ret1) {
            INSTANCE.SDF_CloseSession(phSessionH.getValue());
            throw new CryptoException("exception in hsm export sign public key ,ret=0x" + Integer.toHexString(ret1));
        }
        INSTANCE.SDF_CloseSession(phSessionH.getValue());
        return lpPublicKey.genEncoded();
    }

    /**
     * @param algorthm
     * @param keyLength
     * @return index 0 is publickey ,index 1 is private key
     * @throws CryptoException
     */
    public static byte[][] genEccKeyPair(String algorthm, int keyLength) throws CryptoException {
        // The result starts as two empty arrays and is returned only after both slots hold
        // encodings and the status check has passed.
        PointerByReference phSessionH = new PointerByReference();
        int ret = INSTANCE.SDF_OpenSession(hDev, phSessionH);
        byte[][] result = new byte[2][0];
        if (0 != ret) {
            throw new CryptoException("exception in hsm generate keypair,open session,ret=0x" + Integer.toHexString(ret));
        }
        int ret1;
        // The algorithm name is matched case-insensitively, so "sm2" also takes this branch. It
        // passes the fixed value 7 as the device algorithm argument and keyLength as the key size.
        if (algorthm.equalsIgnoreCase("SM2")) {
            ECCrefPublicKey.ByReference lpPublicKey = new ECCrefPublicKey.ByReference();
            ECCrefPrivateKey.ByReference lpPrivateKey = new ECCrefPrivateKey.ByReference();
            ret1 = INSTANCE.SDF_GenerateKeyPair_ECC(phSessionH.getValue(), 7, keyLength, lpPublicKey, lpPrivateKey);
            // Both keys are encoded before ret1 is checked. If the device call failed, these
            // encodings are dropped because the method throws below.
            result[0] = lpPublicKey.genEncoded();
            result[1] = lpPrivateKey.genEncoded();
        } else if (algorthm.equalsIgnoreCase("RSA")) {
            RSArefPublicKeyLite.ByReference lpPublicKey = new RSArefPublicKeyLite.ByReference();
            RSArefPrivateKeyLite.ByReference lpPrivateKey = new RSArefPrivateKeyLite.ByReference();
            ret1 = INSTANCE.SDF_GenerateKeyPair_RSA(phSessionH.getValue(), keyLength, lpPublicKey, lpPrivateKey);
            result[0] = lpPublicKey.genEncoded();
            result[1] = lpPrivateKey.genEncoded();
        } else {
            // An unsupported name has to close the session here, because this branch throws before
            // the shared status check and close below.
            INSTANCE.SDF_CloseSession(phSessionH.getValue());
            throw new CryptoException("exception in hsm generate keypair ,Algorthm not support (" + algorthm + ").");
        }
        // One check serves both branches, since each of them assigns ret1 from its generate call.
        if (0 != ret1) {
            INSTANCE.SDF_CloseSession(phSessionH.getValue());
            throw new CryptoException("exception in hsm generate keypair  ,ret=0x" + Integer.toHexString(ret1));
        }
        INSTANCE.SDF_CloseSession(phSessionH.getValue());
        return result;
    }

    /**
     * 在加密机内产生kek，并返回被加密机内部SM2或RSA公钥加密后的kek密文。
     *
     * @param algorithm  sm2 或者rsa
     * @param keyLength  kek长度（字节）
     * @param keyAuth    密钥下标，用于引用加密机内的密钥
     * @param cipherType RSA填充所用的长度
     * @param defaultPin
     * @return kek密文
     * @throws CryptoException
     */
    public static byte[] wrapKek(String algorithm, int keyLength, String keyAuth, int cipherType, char[] defaultPin) throws CryptoException {
        // A single session serves the whole wrap, and each branch closes it on its own exit paths.
        PointerByReference phSessionH = new PointerByReference();
        int ret = INSTANCE.SDF_OpenSession(hDev, phSessionH);
        if (0 != ret) {
            throw new CryptoException("exception in hsm sm2 internal enc,open session,ret=0x" + Integer.toHexString(ret));
        }
        // SM2 path: the device generates the kek itself and returns it encrypted under the
        // internal key at index keyAuth, so the plain kek is never handed to Java.
        if ("SM2".equalsIgnoreCase(algorithm)) {
            ECCCipher.ByReference encdIntrKey = new ECCCipher.ByReference();
            PointerByReference phKeyHandle = new PointerByReference();
            // 会话密钥长度（位）
            int keyBits = keyLength * 8;
            // keyLength is given in bytes, so a 16-byte kek is requested as 16 * 8 = 128 bits.
            int ret1 = INSTANCE.SDF_GenerateKeyWithIPK_ECC(phSessionH.getValue(), Integer.parseInt(keyAuth), keyBits, encdIntrKey, phKeyHandle);
            if (0 != ret1) {
                INSTANCE.SDF_CloseSession(phSessionH.getValue());
                throw new CryptoException("exception in hsm wrap kek,  sm2 internal enc,ret=0x" + Integer.toHexString(ret1));
            }
            // Only the ciphertext is needed, so the device-side key handle is destroyed straight
            // away, before the session closes.
            INSTANCE.SDF_DestroyKey(phSessionH.getValue(), phKeyHandle.getValue());
            INSTANCE.SDF_CloseSession(phSessionH.getValue());
            // 编码转换，去掉固定长度的补0
            SM2Cipher sdfEncdIntrKey = new SM2Cipher();
            // Each coordinate sits in the device structure from offset 32, so only those 32 bytes
            // are copied, which drops the fixed leading fill. M is copied unchanged as 32 bytes.
            System.arraycopy(encdIntrKey.x, 32, sdfEncdIntrKey.x, 0, 32);
            System.arraycopy(encdIntrKey.y, 32, sdfEncdIntrKey.y, 0, 32);
            System.arraycopy(encdIntrKey.M, 0, sdfEncdIntrKey.M, 0, 32);
            sdfEncdIntrKey.cLen = encdIntrKey.clength;
            // C is sized exactly to clength, so getEncode emits only the ciphertext bytes the
            // device reported, not the whole fixed-size device array.
            sdfEncdIntrKey.C = new byte[sdfEncdIntrKey.cLen];
            System.arraycopy(encdIntrKey.C, 0, sdfEncdIntrKey.C, 0, sdfEncdIntrKey.cLen);
            return sdfEncdIntrKey.getEncode();
        } else {
            // Every name other than SM2, not only "RSA", takes this branch. Here the kek is
            // keyLength random bytes from the device generator.
            byte kek[] = new byte[keyLength];
            int ret1 = INSTANCE.SDF_GenerateRandom(phSessionH.getValue(), keyLength, kek);
            if (0 != ret1) {
                INSTANCE.SDF_CloseSession(phSessionH.getValue());
                throw new CryptoException("exception in hsm  wrap kek,gen random,ret=0x" + Integer.toHexString(ret1));
            }
            //pkcs padding to keyBits;
            byte[] temp = SoftCryptoAndStore.pkcs1Padding(kek, cipherType, "ENC");
            // The 1024-byte buffer caps the ciphertext. The real length comes back in
            // puiOutputLength.
            ByteBuffer pucDataOutput = ByteBuffer.allocate(1024);
            IntByReference puiOutputLength = new IntByReference(0);
            int ret2 = INSTANCE.SDF_InternalPublicKeyOperation_RSA(phSessionH.getValue(), Integer.parseInt(keyAuth), temp, temp.length, pucDataOutput, puiOutputLength);
            if (0 != ret2) {
                INSTANCE.SDF_CloseSession(phSessionH.getValue());
                throw new CryptoException("exception in hsm sign,SDF_InternalPublicKeyOperation_RSA,ret=0x" + Integer.toHexString(ret2));
            }
            INSTANCE.SDF_CloseSession(phSessionH.getValue());
            // Nothing moves the buffer's position, so get copies, from the start, exactly the
            // number of bytes the device reported.
            byte[] result = new byte[puiOutputLength.getValue()];
            pucDataOutput.get(result);
            return result;
        }
    }

    /**
     * @param encdUserKek 被内部公钥加密过的kek密文
     * @param keyAuth     密钥下标
     * @param reserved
     * @param algorithm   国密或者RSA
     * @param kekAlg      对称算法（SM4或SM1）
     * @param pin         私钥访问口令
     * @param data        待加密数据
     * @return 加密后的数据
     * @throws CryptoException
     */

    public static byte[] wrapPrvKey(byte[] encdUserKek, String keyAuth, int reserved, String algorithm, String kekAlg, byte[] pin, byte[] data) throws CryptoException {
        // The kek is recovered inside the device with the private key at keyAuth. data is then
        // encrypted under it: by the device for SM2, and with RC4 in Java otherwise.
        PointerByReference phSessionH = new PointerByReference();
        int ret = INSTANCE.SDF_OpenSession(hDev, phSessionH);
        byte[] data2 = new byte[0];
        if (0 != ret) {
            throw new CryptoException("exception in hsm wrap privatekey,open session,ret=0x" + Integer.toHexString(ret));
        }
        // Each branch sets accessType before its grant, and the same value is passed to every
        // matching release call.
        int accessType = 0;
        if ("SM2".equalsIgnoreCase(algorithm)) {
            // kekAlg must be SM4 or SM1. It is resolved before any device work on the key.
            int alg = getSymAlgId(kekAlg);
            // This reverses the conversion done in wrapKek. Each compact 32-byte coordinate is
            // placed at offset 32 of the device field, and C is copied up to cLen.
            SM2Cipher deEncIntrKey = SM2Cipher.parse(encdUserKek);
            //编码转换，加入固定长度的补0；
            ECCCipher hsmDeEncIntrKey = new ECCCipher();
            System.arraycopy(deEncIntrKey.x, 0, hsmDeEncIntrKey.x, 32, 32);
            System.arraycopy(deEncIntrKey.y, 0, hsmDeEncIntrKey.y, 32, 32);
            System.arraycopy(deEncIntrKey.M, 0, hsmDeEncIntrKey.M, 0, 32);
            hsmDeEncIntrKey.clength = deEncIntrKey.cLen;
            System.arraycopy(deEncIntrKey.C, 0, hsmDeEncIntrKey.C, 0, deEncIntrKey.cLen);
            // SM2 私钥访问类型
            accessType = 131328;
            // The internal private key can decrypt the kek only after this grant, which checks pin
            // against the key at keyAuth.
            int ret1 = INSTANCE.SDF_GetPrivateKeyAccessRight(phSessionH.getValue(), accessType, Integer.parseInt(keyAuth), pin, pin.length);
            if (0 != ret1) {
                INSTANCE.SDF_CloseSession(phSessionH.getValue());
                throw new CryptoException("exception in hsm wrap privatekey,GetPrivateKeyAccessRight,ret=0x" + Integer.toHexString(ret1));
            }
            //用内部私钥解密kek密文，导入会话密钥。
            PointerByReference phKeyHandle = new PointerByReference();
            // On success, phKeyHandle refers to the recovered kek, which stays inside the device.
            int ret2 = INSTANCE.SDF_ImportKeyWithISK_ECC(phSessionH.getValue(), Integer.parseInt(keyAuth), hsmDeEncIntrKey, phKeyHandle);
            if (0 != ret2) {
                INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSessionH.getValue(), accessType, Integer.parseInt(keyAuth));
                INSTANCE.SDF_CloseSession(phSessionH.getValue());
                throw new CryptoException("exception in hsm wrap privatekey,import key,ret=0x" + Integer.toHexString(ret2));
            }
            //使用kek加密数据，输出到data2;
            ByteBuffer output = ByteBuffer.allocate(2048);
            IntByReference iOUtLen = new IntByReference(0);

            int ret3 = INSTANCE.SDF_Encrypt(phSessionH.getValue(), phKeyHandle.getValue(), alg, SM_IV, data, data.length, output, iOUtLen);
            if (0 != ret3) {
                // Failure cleanup undoes the steps in reverse order: release the access right,
                // destroy the imported key, then close the session.
                INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSessionH.getValue(), accessType, Integer.parseInt(keyAuth));
                INSTANCE.SDF_DestroyKey(phSessionH.getValue(), phKeyHandle.getValue());
                INSTANCE.SDF_CloseSession(phSessionH.getValue());
                throw new CryptoException("exception in hsm wrap privatekey,sm2 dec,ret=0x" + Integer.toHexString(ret3));
            }
            // Only the reported number of bytes is copied out of the larger buffer.
            data2 = new byte[iOUtLen.getValue()];
            output.get(data2);
            INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSessionH.getValue(), accessType, Integer.parseInt(keyAuth));
            INSTANCE.SDF_DestroyKey(phSessionH.getValue(), phKeyHandle.getValue());
            INSTANCE.SDF_CloseSession(phSessionH.getValue());
        } else {
            // Here encdUserKek is expected to be raw RSA ciphertext, such as the one produced by
            // the RSA path of wrapKek.
            ByteBuffer pucDataOutput = ByteBuffer.allocate(1024);
            IntByReference puiOutputLength = new IntByReference(0);
            // RSA 私钥访问类型
            accessType = 65536;
            int ret1 = INSTANCE.SDF_GetPrivateKeyAccessRight(phSessionH.getValue(), accessType, Integer.parseInt(keyAuth), pin, pin.length);
            if (0 != ret1) {
                INSTANCE.SDF_CloseSession(phSessionH.getValue());
                throw new CryptoException("exception in hsm wrap privatekey,GetPrivateKeyAccessRight,ret=0x" + Integer.toHexString(ret1));
            }
            // The internal private-key operation returns the padded kek block, and the padding is
            // removed below.
            int ret2 = INSTANCE.SDF_InternalPrivateKeyOperation_RSA(phSessionH.getValue(), Integer.parseInt(keyAuth), encdUserKek, encdUserKek.length, pucDataOutput, puiOutputLength);
            if (0 != ret2) {
                INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSessionH.getValue(), accessType, Integer.parseInt(keyAuth));
                INSTANCE.SDF_CloseSession(phSessionH.getValue());
                throw new CryptoException("exception in hsm sign,SDF_InternalPublicKeyOperation_RSA,ret=0x" + Integer.toHexString(ret2));
            }
            INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSessionH.getValue(), accessType, Integer.parseInt(keyAuth));
            INSTANCE.SDF_CloseSession(phSessionH.getValue());
            byte[] result = new byte[puiOutputLength.getValue()];
            pucDataOutput.get(result);
            // After unpadding, the plain kek bytes are used directly as the RC4 key.
            byte[] tempkek = SoftCryptoAndStore.pkcs1UnPadding(result);
            // RC4 overwrites the caller's data array in place, and that same array is returned as
            // the result.
            new RC4(tempkek).encrypt(data);// RC4 ENCODE
            data2 = data;
        }
        return data2;
    }


    /**
     * Inverse of wrapPrvKey: the kek is recovered from encdUserKek in the same way, and data is
     * then decrypted under it.
     */
    public static byte[] unWrapPrvKey(byte[] encdUserKek, String kekAlg, String keyAuth, String algorithm, byte[] pin, byte[] data) throws CryptoException {
        //用kek 解密私钥
        PointerByReference phSessionH = new PointerByReference();
        int ret = INSTANCE.SDF_OpenSession(hDev, phSessionH);
        byte[] data2 = new byte[0];
        if (0 != ret) {
            throw new CryptoException("exception in hsm unwrap privatekey,open session,ret=0x" + Integer.toHexString(ret));
        }
        int accessType = 0;
        if ("SM2".equalsIgnoreCase(algorithm)) {
            int alg = getSymAlgId(kekAlg);
            SM2Cipher deEncIntrKey = SM2Cipher.parse(encdUserKek);
            //编码转换，加入固定长度的补0；
            ECCCipher hsmDeEncIntrKey = new ECCCipher();
            // Same compact-to-device layout conversion as in wrapPrvKey, with each coordinate at
            // offset 32 of its field.
            System.arraycopy(deEncIntrKey.x, 0, hsmDeEncIntrKey.x, 32, 32);
            System.arraycopy(deEncIntrKey.y, 0, hsmDeEncIntrKey.y, 32, 32);
            System.arraycopy(deEncIntrKey.M, 0, hsmDeEncIntrKey.M, 0, 32);
            hsmDeEncIntrKey.clength = deEncIntrKey.cLen;
            System.arraycopy(deEncIntrKey.C, 0, hsmDeEncIntrKey.C, 0, deEncIntrKey.cLen);
            ByteBuffer output = ByteBuffer.allocate(100);
            IntByReference iOUtLen = new IntByReference(0);
            // SM2 私钥访问类型
            accessType = 131328;
            PointerByReference phKeyHandle = new PointerByReference();
            // A private-key access grant is needed before SDF_ImportKeyWithISK_ECC can decrypt the
            // kek.
            int ret1 = INSTANCE.SDF_GetPrivateKeyAccessRight(phSessionH.getValue(), accessType, Integer.parseInt(keyAuth), pin, pin.length);
            if (0 != ret1) {
                INSTANCE.SDF_CloseSession(phSessionH.getValue());
                throw new CryptoException("exception in hsm wrap privatekey,GetPrivateKeyAccessRight,ret=0x" + Integer.toHexString(ret1));
            }
            //用内部私钥解密kek密文，导入会话密钥。
            int ret2 = INSTANCE.SDF_ImportKeyWithISK_ECC(phSessionH.getValue(), Integer.parseInt(keyAuth), hsmDeEncIntrKey, phKeyHandle);
            if (0 != ret2) {
                INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSessionH.getValue(), accessType, Integer.parseInt(keyAuth));
                INSTANCE.SDF_CloseSession(phSessionH.getValue());
                throw new CryptoException("exception in hsm wrap privatekey,import key,ret=0x" + Integer.toHexString(ret2));
            }
            //使用kek解密 私钥密文，输出到data2;

            ByteBuffer output1 = ByteBuffer.allocate(2048);
            IntByReference iOUtLen1 = new IntByReference(0);
            // Decryption uses the same algorithm id and shared IV that wrapPrvKey used, so with
            // matching kekAlg and key the output is the original plaintext.
            int ret3 = INSTANCE.SDF_Decrypt(phSessionH.getValue(), phKeyHandle.getValue(), alg, SM_IV, data, data.length, output1, iOUtLen1);
            if (0 != ret3) {
                INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSessionH.getValue(), accessType, Integer.parseInt(keyAuth));
                INSTANCE.SDF_DestroyKey(phSessionH.getValue(), phKeyHandle.getValue());
                INSTANCE.SDF_CloseSession(phSessionH.getValue());
                throw new CryptoException("exception in hsm wrap privatekey,sm2 dec,ret=0x" + Integer.toHexString(ret3));
            }
            // Only the reported length is copied out of the 2048-byte buffer.
            data2 = new byte[iOUtLen1.getValue()];
            output1.get(data2);
            INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSessionH.getValue(), accessType, Integer.parseInt(keyAuth));
            INSTANCE.SDF_DestroyKey(phSessionH.getValue(), phKeyHandle.getValue());
            INSTANCE.SDF_CloseSession(phSessionH.getValue());
        } else {
            ByteBuffer pucDataOutput = ByteBuffer.allocate(1024);
            IntByReference puiOutputLength = new IntByReference(0);
            // RSA 私钥访问类型
            accessType = 65536;
            int ret1 = INSTANCE.SDF_GetPrivateKeyAccessRight(phSessionH.getValue(), accessType, Integer.parseInt(keyAuth), pin, pin.length);
            if (0 != ret1) {
                INSTANCE.SDF_CloseSession(phSessionH.getValue());
                throw new CryptoException("exception in hsm wrap privatekey,GetPrivateKeyAccessRight,ret=0x" + Integer.toHexString(ret1));
            }
            // Recovers the padded kek block with the internal private key, as in the RSA branch of
            // wrapPrvKey.
            int ret2 = INSTANCE.SDF_InternalPrivateKeyOperation_RSA(phSessionH.getValue(), Integer.parseInt(keyAuth), encdUserKek, encdUserKek.length, pucDataOutput, puiOutputLength);
            if (0 != ret2) {
                INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSessionH.getValue(), accessType, Integer.parseInt(keyAuth));
                INSTANCE.SDF_CloseSession(phSessionH.getValue());
                throw new CryptoException("exception in hsm sign,SDF_InternalPublicKeyOperation_RSA,ret=0x" + Integer.toHexString(ret2));
            }
            INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSessionH.getValue(), accessType, Integer.parseInt(keyAuth));
            INSTANCE.SDF_CloseSession(phSessionH.getValue());
            byte[] result = new byte[puiOutputLength.getValue()];
            pucDataOutput.get(result);
            byte[] tempkek = SoftCryptoAndStore.pkcs1UnPadding(result);
            // RC4 XORs the data with a keystream that depends only on the key, so the same encrypt
            // call that wrapped the data restores it. The caller's array is again changed in
            // place.
            new RC4(tempkek).encrypt(data);// RC4 DECODE
            data2 = data;
        }
        return data2;
    }


    /**
     * Maps the kek name, ignoring case, to a device algorithm id. Any other name throws a
     * CryptoException, and so does null, since equalsIgnoreCase(null) returns false.
     */
    private static int getSymAlgId(String kekAlg) throws CryptoException {
        int alg = 0;
        if ("SM4".equalsIgnoreCase(kekAlg)) {
            // SM4 ECB
            alg = 1025;
        } else if ("SM1".equalsIgnoreCase(kekAlg)) {
            // SM1 ECB
            alg = 257;
        } else {
            throw new CryptoException("kek alg [" + kekAlg + "] NOT support");
        }
        return alg;
    }

    /**
     * rsa or sm2 的签名
     *
     * @param algorithm
     * @param keyAuth
     * @param pin
     * @param inn
     * @return
     * @throws CryptoException
     */
    public static byte[] sign(String algorithm, String keyAuth, byte[] pin, byte inn[]) throws CryptoException {
        // A single session is used, and the finally block below closes it on every path once the
        // session has opened.
        PointerByReference phSessionH = new PointerByReference();
        int ret = INSTANCE.SDF_OpenSession(hDev, phSessionH);
        byte[] data2 = new byte[0];
        if (0 != ret) {
            throw new CryptoException("exception in hsm signature,open session,ret=0x" + Integer.toHexString(ret));
        }
        byte[] ret2 = new byte[0];
        // SM2 私钥访问类型
        int accessType = 131328;
        // granted becomes true only after a successful grant, so no release is attempted when the
        // grant failed or the algorithm was not supported.
        boolean granted = false;
        try {
            if (algorithm.equalsIgnoreCase("SM2")) {
                int ret1 = INSTANCE.SDF_GetPrivateKeyAccessRight(phSessionH.getValue(), accessType, Integer.parseInt(keyAuth), pin, pin.length);
                if (0 != ret1) {
                    throw new CryptoException("exception in hsm sign,GetPrivateKeyAccessRight,ret=0x" + Integer.toHexString(ret1));
                }
                granted = true;
                //签名
                ECCSignature.ByReference lpSignature = new ECCSignature.ByReference();
                // inn is passed to the device unchanged, and the returned structure is encoded
                // with genEncoded.
                int ret3 = INSTANCE.SDF_InternalSign_ECC(phSessionH.getValue(), Integer.parseInt(keyAuth), inn, inn.length, lpSignature);
                if (0 != ret3) {
                    throw new CryptoException("exception in hsm  sm2 signature,ret=0x" + Integer.toHexString(ret3));
                }
                ret2 = lpSignature.genEncoded();
            } else if (algorithm.equalsIgnoreCase("RSA")) {//RSA
                // RSA 私钥访问类型
                accessType = 65536;
                int ret1 = INSTANCE.SDF_GetPrivateKeyAccessRight(phSessionH.getValue(), accessType, Integer.parseInt(keyAuth), pin, pin.length);
                if (0 != ret1) {
                    throw new CryptoException("exception in hsm sign,GetPrivateKeyAccessRight,ret=0x" + Integer.toHexString(ret1));
                }
                granted = true;
                //签名
                ByteBuffer pucDataOutput = ByteBuffer.allocate(1024);
                // outLen starts at the buffer capacity of 1024.
                IntByReference outLen = new IntByReference(1024);
                // The RSA signature is the raw result of the internal private-key operation on inn
                // as given.
                int ret2RSA = INSTANCE.SDF_InternalPrivateKeyOperation_RSA(phSessionH.getValue(), Integer.parseInt(keyAuth), inn, inn.length, pucDataOutput, outLen);
                if (0 != ret2RSA) {
                    throw new CryptoException("exception in hsm  rsa signature,ret=0x" + Integer.toHexString(ret2RSA));
                }
                // Only the length the device reported is copied, starting from position zero of
                // the buffer.
                ret2 = new byte[outLen.getValue()];
                pucDataOutput.get(ret2);
            } else {
                throw new CryptoException("exception in hsm rsa signature,alg not support (" + algorithm + ").");
            }
        } finally {
            // The finally block runs both on success and after each CryptoException thrown above.
            if (granted)
                INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSessionH.getValue(), accessType, Integer.parseInt(keyAuth));
            INSTANCE.SDF_CloseSession(phSessionH.getValue());
        }
        return ret2;
    }

    /**
     * publicKey is cast to JCERSAPublicKey, so any other PublicKey implementation fails with a
     * ClassCastException.
     */
    private static byte[] RSAEncWithPubKey(byte[] inn, PublicKey publicKey) throws CryptoException {
        PointerByReference phSessionH = new PointerByReference();
        int ret = INSTANCE.SDF_OpenSession(hDev, phSessionH);
        if (0 != ret) {
            throw new CryptoException("exception in hsm ext-public key enc,open session,ret=0x" + Integer.toHexString(ret));
        }
        //读取公钥加密
        JCERSAPublicKey tempKey = (JCERSAPublicKey) publicKey;
        RSArefPublicKeyLite pk = new RSArefPublicKeyLite();
        // The modulus bit length is rounded up to whole bytes: 2047 gives (2047 + 7) / 8 * 8 =
        // 2048, and 2048 stays 2048.
        pk.bits = (tempKey.getModulus().bitLength() + 7) / 8 * 8;
        byte[] temp = tempKey.getPublicExponent().toByteArray();
        // The big-endian bytes are copied right-aligned, starting from the last byte. If the
        // BigInteger array is longer than pk.e, as when it carries a leading sign byte, the extra
        // high bytes are skipped. If it is shorter, the leading positions keep their initial
        // value.
        for (int i = 1; i <= temp.length && i <= pk.e.length; i++) {
            pk.e[pk.e.length - i] = temp[temp.length - i];
        }
        temp = tempKey.getModulus().toByteArray();
        // Same right-aligned copy for the modulus into pk.m.
        for (int i = 1; i <= temp.length && i <= pk.m.length; i++) {
            pk.m[pk.m.length - i] = temp[temp.length - i];
        }
        ByteBuffer pucDataOutput = ByteBuffer.allocate(512);
        IntByReference outLen = new IntByReference();
        byte rc4Key[] = inn;
        //padding key length to key bits;
        byte[] temp2 = SoftCryptoAndStore.pkcs1Padding(rc4Key, pk.bits, "ENC");
        int ret2 = INSTANCE.SDF_ExternalPublicKeyOperation_RSA(phSessionH.getValue(), pk, temp2, temp2.length, pucDataOutput, outLen);
        if (0 != ret2) {
            INSTANCE.SDF_CloseSession(phSessionH.getValue());
            throw new CryptoException("exception in hsm SDF_ExternalPublicKeyOperation_RSA, ret=0x" + Integer.toHexString(ret2));
        }
        INSTANCE.SDF_CloseSession(phSessionH.getValue());
        // The result is trimmed to the length the device reported out of the 512-byte buffer.
        byte[] signature = new byte[outLen.getValue()];
        pucDataOutput.get(signature);
        return signature;
    }


    /**
     * Encrypts inn under a fresh 16-byte session key and encrypts that key under the external
     * publicKey. It returns both ciphertexts so the holder of the matching private key can unwrap
     * them.
     */
    public static WrapedEncKeyByUser wrapPrivKeyByExteralPubKey(byte[] inn, PublicKey publicKey, String kekalg) throws CryptoException {
        byte[] userEncKek = null;
        byte[] encPrivKey = null;
        int keyLength = 16;
        byte encodeData[] = null;
        byte rc4Key[] = null;
        String pkAg = publicKey.getAlgorithm();
        // The algorithm string picks the path. The EC public-key OID, "EC" or "SM2" selects SM2,
        // and the RSA checks below select RSA.
        if (pkAg.equals("1.2.840.10045.2.1") || pkAg.equalsIgnoreCase("EC") || pkAg.equalsIgnoreCase("EC") || pkAg.equalsIgnoreCase("SM2")) {
            //产生kek然后对密钥加密，再对kek进行公钥加密并返回数据包内容
            int kekAlg = getSymAlgId(kekalg);
            // The code reads pkData as one leading byte, then x at offset 1 and y at offset 33, 32
            // bytes each.
            byte[] pkData = SoftCryptoAndStore.sm2PublicKeyToByte(publicKey);
            //公钥加密kek
            ECCrefPublicKey lpPublicKey = new ECCrefPublicKey.ByReference();
            // The external key uses the same device layout as elsewhere, with 256 bits and each
            // coordinate starting at offset 32.
            lpPublicKey.bits = 256;
            System.arraycopy(pkData, 1, lpPublicKey.x, 32, 32);
            System.arraycopy(pkData, 33, lpPublicKey.y, 32, 32);
            PointerByReference phSessionH = new PointerByReference();
            int ret = INSTANCE.SDF_OpenSession(hDev, phSessionH);
            if (0 != ret) {
                throw new CryptoException("exception in hsm sm2 wrapPrivKeyByExteralPubKey,open session,ret=0x" + Integer.toHexString(ret));
            }
            ECCCipher.ByReference encdIntrKey = new ECCCipher.ByReference();
            PointerByReference phKeyHandle = new PointerByReference();
            int keyBits = keyLength * 8;
            // SM2 加密算法标识
            int ret1 = INSTANCE.SDF_GenerateKeyWithEPK_ECC(phSessionH.getValue(), keyBits, 133120, lpPublicKey, encdIntrKey, phKeyHandle);
            if (0 != ret1) {
                INSTANCE.SDF_CloseSession(phSessionH.getValue());
                throw new CryptoException("exception in hsm wrap kek,  sm2 external enc,ret=0x" + Integer.toHexString(ret1));
            }
            //用会话密钥加密数据
            IntByReference outLen = new IntByReference(0);
            // The 10 KiB buffer caps the ciphertext of inn. outLen gives its real length.
            ByteBuffer outs = ByteBuffer.allocate(1024 * 10);
            int retenc = INSTANCE.SDF_Encrypt(phSessionH.getValue(), phKeyHandle.getValue(), kekAlg, SM_IV, inn, inn.length, outs, outLen);
            if (0 != retenc) {
                INSTANCE.SDF_DestroyKey(phSessionH.getValue(), phKeyHandle.getValue());
                INSTANCE.SDF_CloseSession(phSessionH.getValue());
                throw new CryptoException("exception in hsm sm1enc,ret=0x" + Integer.toHexString(retenc));
            }
            encodeData = new byte[outLen.getValue()];
            outs.get(encodeData);
            encPrivKey = encodeData;//encData

            // The session key is destroyed and the session closed before the conversion, because
            // only the two ciphertexts are needed from here on.
            INSTANCE.SDF_DestroyKey(phSessionH.getValue(), phKeyHandle.getValue());
            INSTANCE.SDF_CloseSession(phSessionH.getValue());
            //编码转换，去掉固定长度的补0
            SM2Cipher encdIntrKey2 = new SM2Cipher();
            // Device-to-compact conversion, the same as in wrapKek: 32 bytes from offset 32 for
            // each coordinate, and C sized to clength.
            System.arraycopy(encdIntrKey.x, 32, encdIntrKey2.x, 0, 32);
            System.arraycopy(encdIntrKey.y, 32, encdIntrKey2.y, 0, 32);
            System.arraycopy(encdIntrKey.M, 0, encdIntrKey2.M, 0, 32);
            encdIntrKey2.cLen = encdIntrKey.clength;
            encdIntrKey2.C = new byte[encdIntrKey2.cLen];
            System.arraycopy(encdIntrKey.C, 0, encdIntrKey2.C, 0, encdIntrKey2.cLen);
            userEncKek = encdIntrKey2.getEncode();
        } else if (pkAg.equals(PKCSObjectIdentifiers.rsaEncryption) || pkAg.equalsIgnoreCase("RSA")) {
            // RSA path: the 16-byte key is generated in Java with SecureRandom, used through
            // symEnc to encrypt inn, and then encrypted with the external RSA key on the device.
            SecureRandom random = new SecureRandom();
            rc4Key = new byte[keyLength];
            random.nextBytes(rc4Key);
            // Here kekalg names either RC4 or a JCE cipher, not one of the device ids from
            // getSymAlgId.
            encPrivKey = symEnc(kekalg, rc4Key, inn);
            userEncKek = RSAEncWithPubKey(rc4Key, publicKey);
        } else {
            throw new CryptoException(pkAg + " Not support");
        }
        // Both supported branches fill encPrivKey and userEncKek before the result object is
        // built.
        WrapedEncKeyByUser wek = new WrapedEncKeyByUser();
        wek.setEncPrivKey(encPrivKey);
        wek.setEncUserKek(userEncKek);
        return wek;
    }


    /**
     * For RC4, src is encrypted in place and returned. Any other name goes to a JCE Cipher from
     * the named provider with that provider's default mode and padding, and every failure is
     * wrapped in CryptoException.
     */
    private static byte[] symEnc(String algorithm, byte[] data, byte[] src) throws CryptoException {
        byte[] encodeData = null;
        Cipher enc = null;
        SecretKeySpec key = null;
        if (algorithm.equalsIgnoreCase("RC4")) {
            key = null;
            // src is overwritten here, so the caller's input array becomes the ciphertext.
            new RC4(data).encrypt(src);// RC4 ENCODE
            encodeData = src;
        } else {
            try {
                key = new SecretKeySpec(data, algorithm);
                enc = Cipher.getInstance(algorithm, "INFOSEC");
                enc.init(Cipher.ENCRYPT_MODE, key);
                encodeData = enc.doFinal(src);
            } catch (Exception e) {
                throw new CryptoException(e);
            }
        }
        return encodeData;
    }
}
