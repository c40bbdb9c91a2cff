/*
 * Drives a hardware crypto device through the SDF_ native calls on MyNativeLibrary.INSTANCE: it
 * exports and generates key pairs, signs and verifies, and wraps private keys under key-encryption
 * keys (keks). init must run first, because it opens the device once and stores its handle in the
 * static hDev. The device-backed methods each open their own session on that handle and close it
 * on both the success and the throwing paths. wrapKek makes a kek protected by a device key.
 * wrapPrvKey and unWrapPrvKey take that kek back into play to encrypt or decrypt private-key
 * bytes, and wrapPrivKeyByExteralPubKey wraps for an outside public key instead. release closes
 * the handle when the caller is done.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.jnSJY42C;

import cn.com.brivotia.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.brivotia.netcert.framework.crypto.CryptoException;
import cn.com.brivotia.netcert.framework.crypto.SM2Cipher;
import cn.com.brivotia.netcert.framework.crypto.WrapedEncKeyByUser;
import cn.com.brivotia.netcert.framework.crypto.impl.RC4;
import cn.com.brivotia.netcert.framework.crypto.impl.SoftCryptoAndStore;
import cn.com.brivotia.netcert.framework.crypto.impl.jnSJY42C.jn.ECCCipher;
import cn.com.brivotia.netcert.framework.crypto.impl.jnSJY42C.jn.ECCSignature;
import cn.com.brivotia.netcert.framework.crypto.impl.jnSJY42C.jn.ECCrefPrivateKey;
import cn.com.brivotia.netcert.framework.crypto.impl.jnSJY42C.jn.ECCrefPublicKey;
import cn.com.brivotia.netcert.framework.crypto.impl.jnSJY42C.jn.MyNativeLibrary;
import cn.com.brivotia.netcert.framework.crypto.impl.jnSJY42C.jn.RSArefPrivateKeyLite;
import cn.com.brivotia.netcert.framework.crypto.impl.jnSJY42C.jn.RSArefPublicKeyLite;

import com.sun.jna.ptr.IntByReference;

import java.nio.ByteBuffer;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds no per-instance state: every method is static, and the device handle and IV are shared by
 * every caller in the class loader.
 */
public class ECCCryptoHSM {

    /**
     * Device handle returned by SDF_OpenDevice, where 0 means not open. init sets it only while it
     * is 0, and release closes it and resets it to 0. Session-opening methods pass it as-is, so
     * they depend on init having succeeded earlier.
     */
    private static int hDev = 0;

    /**
     * Fixed IV passed to every SDF_Encrypt and SDF_Decrypt call in this class; wrapPrvKey and
     * unWrapPrvKey round-trip only because both use this same array.
     */
    private static byte[] SM_IV = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Calling it twice is harmless: a nonzero handle skips the device call entirely. On a nonzero
     * native return the exception carries the code in hex and hDev stays 0, so a later call tries
     * the open again.
     */
    public static void init() throws CryptoException {
        if (hDev == 0) {
            MyNativeLibrary instance = MyNativeLibrary.INSTANCE;
            IntByReference intByReference = new IntByReference();

            // The handle comes back through the IntByReference out-parameter; it is read only once
            // the return code is 0.
            int ret = instance.SDF_OpenDevice(intByReference);
            if (ret != 0) {
                throw new CryptoException("exception in hsm init,ret=0x" + Integer.toHexString(ret));
            } else {
                hDev = intByReference.getValue();
            }
        }
    }

    /**
     * Closes whatever hDev holds and resets it to 0 before checking the result. After a failed
     * close the class therefore treats the device as closed, and the next init opens it afresh.
     */
    public static void release() throws CryptoException {
        MyNativeLibrary myNativeLibrary = MyNativeLibrary.INSTANCE;
        int ret = myNativeLibrary.SDF_CloseDevice(hDev);
        hDev = 0;
        if (ret != 0) {
            throw new CryptoException("exception in hsm realse,ret=0x" + Integer.toHexString(ret));
        }
    }

    /**
     * Returns the genEncoded form of the signing public key held in device slot keyIndex. keyIndex
     * must be a decimal integer string, because it goes through Integer.parseInt.
     */
    public static byte[] exportPubKey(String keyIndex) throws CryptoException {
        IntByReference session = new IntByReference(0);
        MyNativeLibrary myNativeLibrary = MyNativeLibrary.INSTANCE;
        int ret = myNativeLibrary.SDF_OpenSession(hDev, session);
        if (ret != 0) {
            throw new CryptoException("exception in hsm export sign public key,open session,ret=0x" + Integer.toHexString(ret));
        }
        ECCrefPublicKey.ByReference pubKey = new ECCrefPublicKey.ByReference();
        myNativeLibrary = MyNativeLibrary.INSTANCE;
        ret = myNativeLibrary.SDF_ExportSignPublicKey_ECC(session.getValue(),Integer.parseInt(keyIndex), pubKey);
        // The session is closed before the throw, so a failed export does not leave it open on the
        // device.
        if (ret != 0) {
            myNativeLibrary = MyNativeLibrary.INSTANCE;
            myNativeLibrary.SDF_CloseSession(session.getValue());
            throw new CryptoException("exception in hsm export sign public key ,ret=0x" + Integer.toHexString(ret));
        }
        myNativeLibrary = MyNativeLibrary.INSTANCE;
        myNativeLibrary.SDF_CloseSession(session.getValue());
        return pubKey.genEncoded();
    }

    /**
     * Same open, export, close pattern as exportPubKey, but it reads the RSA signing public key
     * into an RSArefPublicKeyLite structure.
     */
    public static byte[] exportRSAPubKey(String keyIndex) throws CryptoException {
        IntByReference session = new IntByReference(0);
        MyNativeLibrary myNativeLibrary = MyNativeLibrary.INSTANCE;
        int ret = myNativeLibrary.SDF_OpenSession(hDev, session);
        if (ret != 0) {
            throw new CryptoException("exception in hsm export sign public key,open session,ret=0x" + Integer.toHexString(ret));
        }
        RSArefPublicKeyLite.ByReference pubKey = new RSArefPublicKeyLite.ByReference();
        myNativeLibrary = MyNativeLibrary.INSTANCE;
        ret = myNativeLibrary.SDF_ExportSignPublicKey_RSA(session.getValue(),Integer.parseInt(keyIndex), pubKey);
        if (ret != 0) {
            myNativeLibrary = MyNativeLibrary.INSTANCE;
            myNativeLibrary.SDF_CloseSession(session.getValue());
            throw new CryptoException("exception in hsm export sign public key ,ret=0x" + Integer.toHexString(ret));
        }
        myNativeLibrary = MyNativeLibrary.INSTANCE;
        myNativeLibrary.SDF_CloseSession(session.getValue());
        return pubKey.genEncoded();
    }

    /**
     * Same pattern as exportPubKey, but it exports the encryption (not signing) ECC public key of
     * slot keyIndex.
     */
    public static byte[] exportEncPubKey(String keyIndex) throws CryptoException {
        IntByReference session = new IntByReference(0);
        MyNativeLibrary myNativeLibrary = MyNativeLibrary.INSTANCE;
        int ret = myNativeLibrary.SDF_OpenSession(hDev, session);
        if (ret != 0) {
            throw new CryptoException("exception in hsm export encrypt public key,open session,ret=0x" + Integer.toHexString(ret));
        }
        ECCrefPublicKey.ByReference pubKey = new ECCrefPublicKey.ByReference();
        myNativeLibrary = MyNativeLibrary.INSTANCE;
        ret = myNativeLibrary.SDF_ExportEncPublicKey_ECC(session.getValue(),Integer.parseInt(keyIndex), pubKey);
        if (ret != 0) {
            myNativeLibrary = MyNativeLibrary.INSTANCE;
            myNativeLibrary.SDF_CloseSession(session.getValue());
            throw new CryptoException("exception in hsm export encrypt public key ,ret=0x" + Integer.toHexString(ret));
        }
        myNativeLibrary = MyNativeLibrary.INSTANCE;
        myNativeLibrary.SDF_CloseSession(session.getValue());
        return pubKey.genEncoded();
    }

    /**
     * RSA counterpart of exportEncPubKey: exports the encryption public key of slot keyIndex as an
     * RSArefPublicKeyLite encoding.
     */
    public static byte[] exportRSAEncPubKey(String keyIndex) throws CryptoException {
        IntByReference session = new IntByReference(0);
        MyNativeLibrary myNativeLibrary = MyNativeLibrary.INSTANCE;
        int ret = myNativeLibrary.SDF_OpenSession(hDev, session);
        if (ret != 0) {
            throw new CryptoException("exception in hsm export sign public key,open session,ret=0x" + Integer.toHexString(ret));
        }
        RSArefPublicKeyLite.ByReference pubKey = new RSArefPublicKeyLite.ByReference();
        myNativeLibrary = MyNativeLibrary.INSTANCE;
        ret = myNativeLibrary.SDF_ExportEncPublicKey_RSA(session.getValue(),Integer.parseInt(keyIndex), pubKey);
        if (ret != 0) {
            myNativeLibrary = MyNativeLibrary.INSTANCE;
            myNativeLibrary.SDF_CloseSession(session.getValue());
            throw new CryptoException("exception in hsm export sign public key ,ret=0x" + Integer.toHexString(ret));
        }
        myNativeLibrary = MyNativeLibrary.INSTANCE;
        myNativeLibrary.SDF_CloseSession(session.getValue());
        return pubKey.genEncoded();
    }

    /**
     * Generates a key pair on the device and hands both halves back as bytes: index 0 holds the
     * encoded public key and index 1 the encoded private key. alg is matched against SM2 and RSA
     * ignoring case, so genEccKeyPair("rsa", 2048) takes the RSA branch. Any other name closes the
     * session and throws. keyBits is passed to the native call unchanged.
     */
    public static byte[][] genEccKeyPair(String alg, int keyBits) throws CryptoException {
        IntByReference session = new IntByReference(0);
        MyNativeLibrary instance = MyNativeLibrary.INSTANCE;
        int ret = instance.SDF_OpenSession(hDev, session);
        // Both slots start as empty arrays and are replaced only by a supported branch.
        byte[][] ret1 = new byte[2][];
        ret1[0] = new byte[0];
        ret1[1] = new byte[0];
        if (ret != 0) {
            throw new CryptoException("exception in hsm generate keypair,open session,ret=0x" + Integer.toHexString(ret));
        }
        if (alg.equalsIgnoreCase("SM2")) {
            ECCrefPublicKey.ByReference pubKey = new ECCrefPublicKey.ByReference();
            ECCrefPrivateKey.ByReference prvKey = new ECCrefPrivateKey.ByReference();
            // The constant 132096 is passed as the algorithm argument. The encodings are built
            // before ret is checked, so on failure they are simply discarded when the check below
            // throws.
            ret =instance.SDF_GenerateKeyPair_ECC(session.getValue(),132096, keyBits, pubKey, prvKey);
            ret1[0] = pubKey.genEncoded();
            ret1[1] = prvKey.genEncoded();
        } else if (alg.equalsIgnoreCase("RSA")) {
            RSArefPublicKeyLite.ByReference pubKey = new RSArefPublicKeyLite.ByReference();
            RSArefPrivateKeyLite.ByReference prvKey = new RSArefPrivateKeyLite.ByReference();
            ret = instance.SDF_GenerateKeyPair_RSA(session.getValue(), keyBits, pubKey, prvKey);
            ret1[0] = pubKey.genEncoded();
            ret1[1] = prvKey.genEncoded();
        } else {
            instance.SDF_CloseSession(session.getValue());
            throw new CryptoException("exception in hsm generate keypair ,Algorthm not support (" + alg + ").");
        }
        // One check covers the generate result of whichever branch ran.
        if (ret != 0) {
            instance.SDF_CloseSession(session.getValue());
            throw new CryptoException("exception in hsm generate keypair  ,ret=0x" + Integer.toHexString(ret));
        }
        instance.SDF_CloseSession(session.getValue());
        return ret1;
    }

    /**
     * Produces a kek of kekLen bytes that only the device key at keyIndex can recover. For SM2 the
     * device generates the key itself and returns it enciphered under its internal public key, so
     * only that SM2Cipher encoding leaves the device. Otherwise kekLen random bytes from the
     * device are padded in software with SoftCryptoAndStore.pkcs1Padding and run through the
     * internal RSA public-key operation of keyIndex.
     */
    public static byte[] wrapKek(String alg, int kekLen, String keyIndex, int internalKeyIndex, char[] internalKeyPwd) throws CryptoException {
        IntByReference session = new IntByReference(0);
        MyNativeLibrary myNativeLibrary = MyNativeLibrary.INSTANCE;
        int ret = myNativeLibrary.SDF_OpenSession(hDev, session);
        if (ret != 0) {
            throw new CryptoException("exception in hsm sm2 internal enc,open session,ret=0x" + Integer.toHexString(ret));
        }
        byte[] ret1;
        if ("SM2".equalsIgnoreCase(alg)) {
            ECCCipher.ByReference cipherOut = new ECCCipher.ByReference();
            IntByReference intByReference = new IntByReference(0);
            myNativeLibrary = MyNativeLibrary.INSTANCE;
            // kekLen is in bytes while the native call takes bits, so a kekLen of 16 asks for 128
            // bits.
            ret = myNativeLibrary.SDF_GenerateKeyWithIPK_ECC(session.getValue(),Integer.parseInt(keyIndex), kekLen * 8, cipherOut, intByReference);
            if (ret != 0) {
                myNativeLibrary = MyNativeLibrary.INSTANCE;
                myNativeLibrary.SDF_CloseSession(session.getValue());
                throw new CryptoException("exception in hsm wrap kek,  sm2 internal enc,ret=0x" + Integer.toHexString(ret));
            }
            myNativeLibrary = MyNativeLibrary.INSTANCE;
            // The generated key handle is destroyed at once; callers need only the enciphered
            // form, which wrapPrvKey and unWrapPrvKey import again later.
            myNativeLibrary.SDF_DestoryKey(session.getValue(), intByReference.getValue());
            myNativeLibrary = MyNativeLibrary.INSTANCE;
            myNativeLibrary.SDF_CloseSession(session.getValue());
            SM2Cipher cipher = new SM2Cipher();
            // Copies the native ECCCipher into an SM2Cipher: x, y and M are fixed 32-byte fields,
            // while C is sized by the device-reported clength, so the encoding carries exactly the
            // ciphertext bytes.
            System.arraycopy(cipherOut.x, 0, cipher.x, 0, 32);
            System.arraycopy(cipherOut.y, 0, cipher.y, 0, 32);
            System.arraycopy(cipherOut.M, 0, cipher.M, 0, 32);
            cipher.cLen = cipherOut.clength;
            cipher.C = new byte[cipher.cLen];
            System.arraycopy(cipherOut.C, 0, cipher.C, 0, cipher.cLen);
            ret1 = cipher.getEncode();
        } else {
            byte[] kek = new byte[kekLen];
            myNativeLibrary = MyNativeLibrary.INSTANCE;
            ret = myNativeLibrary.SDF_GenerateRandom(session.getValue(), kekLen, kek);
            if (ret != 0) {
                myNativeLibrary = MyNativeLibrary.INSTANCE;
                myNativeLibrary.SDF_CloseSession(session.getValue());
                throw new CryptoException("exception in hsm  wrap kek,gen random,ret=0x" + Integer.toHexString(ret));
            }
            // The padding is applied in software before the device operation, so the device
            // receives a block already padded to the key size.
            byte[] kek_tmp = SoftCryptoAndStore.pkcs1Padding(kek, internalKeyIndex, "ENC");
            // The 1024-byte output buffer must hold the RSA result; the device writes the real
            // length into intByReference, and only that many bytes are copied out below.
            ByteBuffer buffer = ByteBuffer.allocate(1024);

            IntByReference intByReference = new IntByReference(0);
            myNativeLibrary = MyNativeLibrary.INSTANCE;
            ret = myNativeLibrary.SDF_InternalPublicKeyOperation_RSA(session.getValue(),Integer.parseInt(keyIndex), kek_tmp, kek_tmp.length, buffer, intByReference);
            if (ret != 0) {
                myNativeLibrary = MyNativeLibrary.INSTANCE;
                myNativeLibrary.SDF_CloseSession(session.getValue());
                throw new CryptoException("exception in hsm sign,SDF_InternalPublicKeyOperation_RSA,ret=0x" + Integer.toHexString(ret));
            }

            myNativeLibrary = MyNativeLibrary.INSTANCE;
            myNativeLibrary.SDF_CloseSession(session.getValue());
            ret1 = new byte[intByReference.getValue()];
            buffer.get(ret1);
        }
        return ret1;
    }

    /**
     * Encrypts the private-key bytes prvtKey under a kek that wrapKek produced. Both branches
     * first unlock the internal private key at internalKeyIndex with privatekeyPwd and release
     * that right on every later exit. For SM2, kek is parsed as an SM2Cipher and imported under
     * the internal key to get a session-key handle, and the device encrypts prvtKey with the
     * algorithm kekAlg names and SM_IV. Otherwise the internal RSA private key decrypts kek, and
     * the unpadded result becomes an RC4 key applied in software.
     */
    public static byte[] wrapPrvKey(byte[] kek, String internalKeyIndex, int kekLen, String alg, String kekAlg, byte[] privatekeyPwd, byte[] prvtKey) throws CryptoException {
        IntByReference session = new IntByReference(0);
        MyNativeLibrary myNativeLibrary = MyNativeLibrary.INSTANCE;
        int ret = myNativeLibrary.SDF_OpenSession(hDev, session);
        byte[] ret1 = new byte[0];
        if (ret != 0) {
            throw new CryptoException("exception in hsm wrap privatekey,open session,ret=0x" + Integer.toHexString(ret));
        }
        if ("SM2".equalsIgnoreCase(alg)) {
            // kekAlg must be SM4 or SM1 ignoring case; otherwise getSymAlgId throws.
            int k_alg = getSymAlgId(kekAlg);
            SM2Cipher cipher = SM2Cipher.parse(kek);
            ECCCipher cipherin = new ECCCipher();
            // Rebuilds the native ECCCipher from the parsed kek: x, y and M are 32-byte fields,
            // and C takes cLen bytes.
            System.arraycopy(cipher.x, 0, cipherin.x, 0, 32);
            System.arraycopy(cipher.y, 0, cipherin.y, 0, 32);
            System.arraycopy(cipher.M, 0, cipherin.M, 0, 32);
            cipherin.clength = cipher.cLen;
            System.arraycopy(cipher.C, 0, cipherin.C, 0, cipher.cLen);
            myNativeLibrary = MyNativeLibrary.INSTANCE;
            // Access to the internal private key is needed before the device will import anything
            // under it; every exit after this point releases it.
            ret = myNativeLibrary.SDF_GetPrivateKeyAccessRight(session.getValue(),Integer.parseInt(internalKeyIndex), privatekeyPwd, privatekeyPwd.length);
            if (ret != 0) {
                myNativeLibrary = MyNativeLibrary.INSTANCE;
                myNativeLibrary.SDF_CloseSession(session.getValue());
                throw new CryptoException("exception in hsm wrap privatekey,GetPrivateKeyAccessRight,ret=0x" + Integer.toHexString(ret));
            }

            IntByReference intByReference = new IntByReference(0);
            myNativeLibrary = MyNativeLibrary.INSTANCE;


            // On success intByReference holds the handle of the imported kek. Each later exit must
            // destroy it with SDF_DestoryKey as well as release access and close the session.
            ret = myNativeLibrary.SDF_ImportKeyWithISK_ECC(session.getValue(),Integer.parseInt(internalKeyIndex), cipherin, intByReference);
            if (ret != 0) {
                myNativeLibrary = MyNativeLibrary.INSTANCE;
                myNativeLibrary.SDF_ReleasePrivateKeyAccessRight(session.getValue(), Integer.parseInt(internalKeyIndex));
                myNativeLibrary = MyNativeLibrary.INSTANCE;
                myNativeLibrary.SDF_CloseSession(session.getValue());
                throw new CryptoException("exception in hsm wrap privatekey,import key,ret=0x" + Integer.toHexString(ret));
            } else {

                // 2048-byte output; SDF_Encrypt reports the actual ciphertext length in
                // intByReference1, which sizes ret1.
                ByteBuffer buffer = ByteBuffer.allocate(2048);

                IntByReference intByReference1 = new IntByReference(0);
                myNativeLibrary = MyNativeLibrary.INSTANCE;
                ret = myNativeLibrary.SDF_Encrypt(session.getValue(), intByReference.getValue(), k_alg, SM_IV, prvtKey, prvtKey.length, buffer, intByReference1);
                if (ret != 0) {
                    myNativeLibrary = MyNativeLibrary.INSTANCE;
                    myNativeLibrary.SDF_ReleasePrivateKeyAccessRight(session.getValue(), Integer.parseInt(internalKeyIndex));
                    myNativeLibrary = MyNativeLibrary.INSTANCE;
                    myNativeLibrary.SDF_DestoryKey(session.getValue(), intByReference.getValue());
                    myNativeLibrary = MyNativeLibrary.INSTANCE;
                    myNativeLibrary.SDF_CloseSession(session.getValue());
                    throw new CryptoException("exception in hsm wrap privatekey,sm2 dec,ret=0x" + Integer.toHexString(ret));
                } else {

                    // The result is copied out of the buffer first, then access, key handle and
                    // session are released in that order.
                    ret1 = new byte[intByReference1.getValue()];
                    buffer.get(ret1);
                    myNativeLibrary = MyNativeLibrary.INSTANCE;
                    myNativeLibrary.SDF_ReleasePrivateKeyAccessRight(session.getValue(), Integer.parseInt(internalKeyIndex));
                    myNativeLibrary = MyNativeLibrary.INSTANCE;
                    myNativeLibrary.SDF_DestoryKey(session.getValue(), intByReference.getValue());
                    myNativeLibrary = MyNativeLibrary.INSTANCE;
                    myNativeLibrary.SDF_CloseSession(session.getValue());
                }
            }
        } else {
            // Non-SM2 branch: the kek stays in software after the RSA private-key step, so no
            // device key handle needs destroying here.
            ByteBuffer buffer = ByteBuffer.allocate(1024);

            IntByReference intByReference1 = new IntByReference(0);
            myNativeLibrary = MyNativeLibrary.INSTANCE;

            ret = myNativeLibrary.SDF_GetPrivateKeyAccessRight(session.getValue(),Integer.parseInt(internalKeyIndex), privatekeyPwd, privatekeyPwd.length);
            if (ret != 0) {
                myNativeLibrary = MyNativeLibrary.INSTANCE;
                myNativeLibrary.SDF_CloseSession(session.getValue());
                throw new CryptoException("exception in hsm wrap privatekey,GetPrivateKeyAccessRight,ret=0x" + Integer.toHexString(ret));
            }

            myNativeLibrary = MyNativeLibrary.INSTANCE;
            // The internal RSA private key decrypts kek. The output still carries the padding that
            // wrapKek added, which pkcs1UnPadding strips below.
            ret = myNativeLibrary.SDF_InternalPrivateKeyOperation_RSA(session.getValue(),Integer.parseInt(internalKeyIndex),
                    kek, kek.length, buffer, intByReference1);
            if (ret != 0) {
                myNativeLibrary = MyNativeLibrary.INSTANCE;
                myNativeLibrary.SDF_ReleasePrivateKeyAccessRight(session.getValue(), Integer.parseInt(internalKeyIndex));
                myNativeLibrary = MyNativeLibrary.INSTANCE;
                myNativeLibrary.SDF_CloseSession(session.getValue());
                throw new CryptoException("exception in hsm sign,SDF_InternalPublicKeyOperation_RSA,ret=0x" + Integer.toHexString(ret));
            } else {
                myNativeLibrary = MyNativeLibrary.INSTANCE;
                myNativeLibrary.SDF_ReleasePrivateKeyAccessRight(session.getValue(), Integer.parseInt(internalKeyIndex));
                myNativeLibrary = MyNativeLibrary.INSTANCE;
                myNativeLibrary.SDF_CloseSession(session.getValue());
                byte[] kek_tmp_tmp = new byte[intByReference1.getValue()];
                buffer.get(kek_tmp_tmp);
                byte[] kek_tmp_tmp_tmp = SoftCryptoAndStore.pkcs1UnPadding(kek_tmp_tmp);
                // The result is read back from prvtKey itself, so encrypt works on the array in
                // place and the caller's input array now holds ciphertext.
                RC4 rc4_tmp = new RC4(kek_tmp_tmp_tmp);
                rc4_tmp.encrypt(prvtKey);
                ret1 = prvtKey;
            }
        }
        return ret1;
    }

    /**
     * Reverses wrapPrvKey, but with its arguments arranged differently: here prvKeyAlg picks the
     * branch and alg names the symmetric cipher, whereas in wrapPrvKey alg picks the branch and
     * kekAlg the cipher. For SM2 the kek is imported under the internal key and the device
     * decrypts wrapedprvtKey with SM_IV. Otherwise the RC4 key is recovered through the internal
     * RSA private key and applied a second time.
     */
    public static byte[] unWrapPrvKey(byte[] kek, String alg, String internalKeyIndex, String prvKeyAlg, byte[] privatekeyPwd, byte[] wrapedprvtKey) throws CryptoException {
        IntByReference session = new IntByReference(0);
        MyNativeLibrary myNativeLibrary = MyNativeLibrary.INSTANCE;
        int ret = myNativeLibrary.SDF_OpenSession(hDev, session);
        byte[] ret1 = new byte[0];
        if (ret != 0) {
            throw new CryptoException("exception in hsm unwrap privatekey,open session,ret=0x" + Integer.toHexString(ret));
        }
        if ("SM2".equalsIgnoreCase(prvKeyAlg)) {
            // alg must be SM4 or SM1 and must match the kekAlg used when wrapping, or decryption
            // yields garbage or fails.
            int k_alg = getSymAlgId(alg);
            SM2Cipher cipher = SM2Cipher.parse(kek);
            ECCCipher cipherin = new ECCCipher();
            System.arraycopy(cipher.x, 0, cipherin.x, 0, 32);
            System.arraycopy(cipher.y, 0, cipherin.y, 0, 32);
            System.arraycopy(cipher.M, 0, cipherin.M, 0, 32);
            cipherin.clength = cipher.cLen;
            System.arraycopy(cipher.C, 0, cipherin.C, 0, cipher.cLen);
            ByteBuffer buffer = ByteBuffer.allocate(100);
            IntByReference intByReference1 = new IntByReference(0);
            IntByReference intByReference = new IntByReference(0);
            myNativeLibrary = MyNativeLibrary.INSTANCE;
            ret = myNativeLibrary.SDF_GetPrivateKeyAccessRight(session.getValue(),Integer.parseInt(internalKeyIndex), privatekeyPwd, privatekeyPwd.length);
            if (ret != 0) {
                myNativeLibrary = MyNativeLibrary.INSTANCE;
                myNativeLibrary.SDF_CloseSession(session.getValue());
                throw new CryptoException("exception in hsm wrap privatekey,GetPrivateKeyAccessRight,ret=0x" + Integer.toHexString(ret));
            }

            myNativeLibrary = MyNativeLibrary.INSTANCE;
            // Importing the SM2-enciphered kek yields a session-key handle in intByReference,
            // which every following exit destroys.
            ret = myNativeLibrary.SDF_ImportKeyWithISK_ECC(session.getValue(),Integer.parseInt(internalKeyIndex), cipherin, intByReference);
            if (ret != 0) {
                myNativeLibrary = MyNativeLibrary.INSTANCE;
                myNativeLibrary.SDF_ReleasePrivateKeyAccessRight(session.getValue(), Integer.parseInt(internalKeyIndex));
                myNativeLibrary = MyNativeLibrary.INSTANCE;
                myNativeLibrary.SDF_CloseSession(session.getValue());
                throw new CryptoException("exception in hsm wrap privatekey,import key,ret=0x" + Integer.toHexString(ret));
            } else {

                ByteBuffer buffer1 = ByteBuffer.allocate(2048);

                IntByReference intByReference3 = new IntByReference(0);
                myNativeLibrary = MyNativeLibrary.INSTANCE;
                // Same algorithm id and SM_IV as the SDF_Encrypt in wrapPrvKey; the plaintext
                // length comes back in intByReference3.
                ret = myNativeLibrary.SDF_Decrypt(session.getValue(), intByReference.getValue(), k_alg, SM_IV, wrapedprvtKey, wrapedprvtKey.length, buffer1, intByReference3);
                if (ret != 0) {
                    myNativeLibrary = MyNativeLibrary.INSTANCE;
                    myNativeLibrary.SDF_ReleasePrivateKeyAccessRight(session.getValue(), Integer.parseInt(internalKeyIndex));
                    myNativeLibrary = MyNativeLibrary.INSTANCE;
                    myNativeLibrary.SDF_DestoryKey(session.getValue(), intByReference.getValue());
                    myNativeLibrary = MyNativeLibrary.INSTANCE;
                    myNativeLibrary.SDF_CloseSession(session.getValue());
                    throw new CryptoException("exception in hsm wrap privatekey,sm2 dec,ret=0x" + Integer.toHexString(ret));
                } else {

                    ret1 = new byte[intByReference3.getValue()];
                    buffer1.get(ret1);
                    myNativeLibrary = MyNativeLibrary.INSTANCE;
                    myNativeLibrary.SDF_ReleasePrivateKeyAccessRight(session.getValue(), Integer.parseInt(internalKeyIndex));
                    myNativeLibrary = MyNativeLibrary.INSTANCE;
                    myNativeLibrary.SDF_DestoryKey(session.getValue(), intByReference.getValue());
                    myNativeLibrary = MyNativeLibrary.INSTANCE;
                    myNativeLibrary.SDF_CloseSession(session.getValue());
                }

            }
        } else {
            ByteBuffer buffer = ByteBuffer.allocate(1024);

            IntByReference intByReference1 = new IntByReference(0);
            myNativeLibrary = MyNativeLibrary.INSTANCE;

            ret = myNativeLibrary.SDF_GetPrivateKeyAccessRight(session.getValue(),Integer.parseInt(internalKeyIndex), privatekeyPwd, privatekeyPwd.length);
            if (ret != 0) {
                myNativeLibrary = MyNativeLibrary.INSTANCE;
                myNativeLibrary.SDF_CloseSession(session.getValue());
                throw new CryptoException("exception in hsm wrap privatekey,GetPrivateKeyAccessRight,ret=0x" + Integer.toHexString(ret));
            }

            myNativeLibrary = MyNativeLibrary.INSTANCE;
            ret = myNativeLibrary.SDF_InternalPrivateKeyOperation_RSA(session.getValue(),Integer.parseInt(internalKeyIndex),
                    kek, kek.length, buffer, intByReference1);
            if (ret != 0) {
                myNativeLibrary = MyNativeLibrary.INSTANCE;
                myNativeLibrary.SDF_ReleasePrivateKeyAccessRight(session.getValue(), Integer.parseInt(internalKeyIndex));
                myNativeLibrary = MyNativeLibrary.INSTANCE;
                myNativeLibrary.SDF_CloseSession(session.getValue());
                throw new CryptoException("exception in hsm sign,SDF_InternalPublicKeyOperation_RSA,ret=0x" + Integer.toHexString(ret));
            } else {
                myNativeLibrary = MyNativeLibrary.INSTANCE;
                myNativeLibrary.SDF_ReleasePrivateKeyAccessRight(session.getValue(), Integer.parseInt(internalKeyIndex));
                myNativeLibrary = MyNativeLibrary.INSTANCE;
                myNativeLibrary.SDF_CloseSession(session.getValue());
                byte[] kek_tmp_tmp = new byte[intByReference1.getValue()];
                buffer.get(kek_tmp_tmp);
                byte[] kek_tmp_tmp_tmp = SoftCryptoAndStore.pkcs1UnPadding(kek_tmp_tmp);
                RC4 rc4_tmp = new RC4(kek_tmp_tmp_tmp);
                // Running RC4 with the same key again removes the earlier pass, because RC4 XORs a
                // keystream. wrapedprvtKey is overwritten with the plaintext and returned.
                rc4_tmp.encrypt(wrapedprvtKey);
                ret1 = wrapedprvtKey;
            }


        }
        return ret1;
    }

    /**
     * Maps a symmetric algorithm name, ignoring case, to the numeric id that SDF_Encrypt and
     * SDF_Decrypt take: SM4 gives 0x501 and SM1 gives 0x101. Any other name, including null
     * (equalsIgnoreCase returns false), throws CryptoException.
     */
    private static int getSymAlgId(String kekAlg) throws CryptoException {
        int k_alg = 0;
        if ("SM4".equalsIgnoreCase(kekAlg)) {
            k_alg = 0x501;
        } else if ("SM1".equalsIgnoreCase(kekAlg)) {
            k_alg = 0x101;
        } else {
            throw new CryptoException("kek alg [" + kekAlg + "] NOT support");
        }
        return k_alg;
    }

    /**
     * Signs with a device-held private key. The alg string is parsed as the key index, prvtKeyData
     * is the password given to SDF_GetPrivateKeyAccessRight, prvtKeyPwd is the input to the sign
     * operation, and oldAlg selects SM2 or RSA ignoring case. Access is obtained once before the
     * try block. The finally block then releases it and closes the session whether signing
     * succeeds, fails, or hits an unsupported oldAlg.
     */
    public static byte[] sign(String oldAlg, String alg, byte[] prvtKeyData, byte[] prvtKeyPwd) throws CryptoException {
        IntByReference session = new IntByReference(0);
        MyNativeLibrary myNativeLibrary = MyNativeLibrary.INSTANCE;
        int ret = myNativeLibrary.SDF_OpenSession(hDev, session);
        byte[] ret1 = new byte[0];
        if (ret != 0) {
            throw new CryptoException("exception in hsm signature,open session,ret=0x" + Integer.toHexString(ret));
        }

        myNativeLibrary = MyNativeLibrary.INSTANCE;
        ret = myNativeLibrary.SDF_GetPrivateKeyAccessRight(session.getValue(),Integer.parseInt(alg), prvtKeyData, prvtKeyData.length);
        if (ret != 0) {
            myNativeLibrary = MyNativeLibrary.INSTANCE;
            myNativeLibrary.SDF_CloseSession(session.getValue());
            throw new CryptoException("exception in hsm sign,GetPrivateKeyAccessRight,ret=0x" + Integer.toHexString(ret));
        }

        byte[] retdata = new byte[0];
        try {
            if (oldAlg.equalsIgnoreCase("SM2")) {
                ECCSignature.ByReference sigOut = new ECCSignature.ByReference();

                myNativeLibrary = MyNativeLibrary.INSTANCE;
                // The SM2 path has the device sign prvtKeyPwd with the key at that index and
                // returns the ECCSignature structure's genEncoded form.
                ret = myNativeLibrary.SDF_InternalSign_ECC(session.getValue(),Integer.parseInt(alg), prvtKeyPwd, prvtKeyPwd.length, sigOut);
                if (ret != 0) {
                    throw new CryptoException("exception in hsm  sm2 signature,ret=0x" + Integer.toHexString(ret));
                } else {
                    retdata = sigOut.genEncoded();
                }
            } else if (oldAlg.equalsIgnoreCase("RSA")) {

                ByteBuffer buffer = ByteBuffer.allocate(1024);

                // Starts at 1024, matching the buffer size, and after the call holds the result
                // length that sizes retdata.
                IntByReference intByReference = new IntByReference(1024);
                myNativeLibrary = MyNativeLibrary.INSTANCE;
                ret = myNativeLibrary.SDF_InternalPrivateKeyOperation_RSA(session.getValue(),Integer.parseInt(alg),
                        prvtKeyPwd, prvtKeyPwd.length, buffer, intByReference);
                if (ret != 0) {
                    throw new CryptoException("exception in hsm  rsa signature,ret=0x" + Integer.toHexString(ret));
                }
                retdata = new byte[intByReference.getValue()];
                buffer.get(retdata);
            } else {

                throw new CryptoException("exception in hsm rsa signature,alg not support (" + oldAlg + ").");
            }
        } finally {
            myNativeLibrary = MyNativeLibrary.INSTANCE;
            myNativeLibrary.SDF_ReleasePrivateKeyAccessRight(session.getValue(), Integer.parseInt(alg));
            myNativeLibrary = MyNativeLibrary.INSTANCE;
            myNativeLibrary.SDF_CloseSession(session.getValue());
        }
        return retdata;
    }

    /**
     * Encrypts data with RSA and PKCS#1 padding through the provider named in getInstance. Any
     * failure, including an unavailable provider, surfaces as a CryptoException wrapping the
     * cause.
     */
    private static byte[] RSAEncWithPubKey(byte[] data, PublicKey pubKey) throws CryptoException {
        try {
            Cipher c
                    = Cipher.getInstance("RSA/ECB/PKCS1Padding", "INFOSEC");
            c.init(Cipher.ENCRYPT_MODE, pubKey);
            c.update(data);
            return c.doFinal();
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Encrypts prvKey for whoever holds the private half of pubKey. It returns both parts in a
     * WrapedEncKeyByUser: encPrvKey is prvKey under a fresh 16-byte symmetric key, and encUserKek
     * is that key encrypted under pubKey. For EC or SM2 keys the device generates the symmetric
     * key under pubKey and encrypts prvKey with encAlg's id and SM_IV. For RSA keys the symmetric
     * key comes from SecureRandom, prvKey goes through symEnc, and the key goes through
     * RSAEncWithPubKey.
     */
    public static WrapedEncKeyByUser wrapPrivKeyByExteralPubKey(byte[] prvKey, PublicKey pubKey, String encAlg) throws CryptoException {
        byte[] encPrvKey = null;
        byte[] encUserKek = null;

        String pubKeyAlg = pubKey.getAlgorithm();

        // The key type is chosen from pubKey.getAlgorithm() as text: the dotted string and the
        // names EC and SM2 all take the device path.
        if (pubKeyAlg.equals("1.2.840.10045.2.1") || pubKeyAlg.equalsIgnoreCase("EC") || pubKeyAlg.equalsIgnoreCase("EC") || pubKeyAlg.equalsIgnoreCase("SM2")) {
            // encAlg must be SM4 or SM1 on this path; getSymAlgId throws for anything else before
            // the device is touched.
            int k_alg = getSymAlgId(encAlg);
            // The byte form has one leading byte and then 32-byte x and 32-byte y, hence the
            // copies from offsets 1 and 33; bits is fixed at 256.
            byte[] sm2publickey = SoftCryptoAndStore.sm2PublicKeyToByte(pubKey);
            ECCrefPublicKey keypub = new ECCrefPublicKey.ByReference();
            keypub.bits = 256;
            System.arraycopy(sm2publickey, 1, keypub.x, 0, 32);
            System.arraycopy(sm2publickey, 33, keypub.y, 0, 32);
            IntByReference session = new IntByReference(0);
            MyNativeLibrary myNativeLibrary = MyNativeLibrary.INSTANCE;
            int ret = myNativeLibrary.SDF_OpenSession(hDev, session);
            if (ret != 0) {
                throw new CryptoException("exception in hsm sm2 wrapPrivKeyByExteralPubKey,open session,ret=0x" + Integer.toHexString(ret));
            }
            ECCCipher.ByReference cipherOut = new ECCCipher.ByReference();
            IntByReference intByReference = new IntByReference(0);
            myNativeLibrary = MyNativeLibrary.INSTANCE;
            // 16 * 8 requests a 128-bit key, the same 16 bytes the RSA branch draws. The result is
            // an enciphered key in cipherOut plus a handle in intByReference, and 132096 is the
            // same algorithm constant genEccKeyPair passes.
            ret = myNativeLibrary.SDF_GenerateKeyWithEPK_ECC(session.getValue(),16 * 8,132096, keypub, cipherOut, intByReference);
            if (ret != 0) {
                myNativeLibrary = MyNativeLibrary.INSTANCE;
                myNativeLibrary.SDF_CloseSession(session.getValue());
                throw new CryptoException("exception in hsm wrap kek,  sm2 external enc,ret=0x" + Integer.toHexString(ret));
            } else {
                IntByReference intByReference1 = new IntByReference(0);
                // 10240-byte output room for the encrypted private key; intByReference1 reports
                // the real length used.
                ByteBuffer buffer = ByteBuffer.allocate(10240);

                myNativeLibrary = MyNativeLibrary.INSTANCE;
                ret = myNativeLibrary.SDF_Encrypt(session.getValue(),intByReference.getValue(), k_alg, SM_IV, prvKey, prvKey.length, buffer, intByReference1);
                if (ret != 0) {
                    myNativeLibrary = MyNativeLibrary.INSTANCE;
                    myNativeLibrary.SDF_DestoryKey(session.getValue(), intByReference.getValue());
                    myNativeLibrary = MyNativeLibrary.INSTANCE;
                    myNativeLibrary.SDF_CloseSession(session.getValue());
                    throw new CryptoException("exception in hsm sm1enc,ret=0x" + Integer.toHexString(ret));
                } else {

                    encPrvKey = new byte[intByReference1.getValue()];
                    buffer.get(encPrvKey);

                }
                // Reached only after a successful encrypt, since the failure branch throws; the
                // key handle is destroyed and the session closed.
                myNativeLibrary = MyNativeLibrary.INSTANCE;
                myNativeLibrary.SDF_DestoryKey(session.getValue(), intByReference.getValue());
                myNativeLibrary = MyNativeLibrary.INSTANCE;
                myNativeLibrary.SDF_CloseSession(session.getValue());
            }
            // Turns the device's ECCCipher into the SM2Cipher encoding, copying C by the reported
            // clength, as wrapKek does.
            SM2Cipher cipher = new SM2Cipher();
            System.arraycopy(cipherOut.x, 0, cipher.x, 0, 32);
            System.arraycopy(cipherOut.y, 0, cipher.y, 0, 32);
            System.arraycopy(cipherOut.M, 0, cipher.M, 0, 32);
            cipher.cLen = cipherOut.clength;

            cipher.C = new byte[cipher.cLen];
            System.arraycopy(cipherOut.C, 0, cipher.C, 0, cipher.cLen);
            encUserKek = cipher.getEncode();



        } else if (pubKeyAlg.equals(PKCSObjectIdentifiers.rsaEncryption) || (pubKeyAlg.equalsIgnoreCase("RSA"))) {
            // 16-byte symmetric key drawn in software, because the RSA path uses no device
            // session.
            int keylen = 16;
            SecureRandom random1 = new SecureRandom();
            byte[] exportKek = new byte[keylen];
            random1.nextBytes(exportKek);

            // encAlg here goes to symEnc, so it may be RC4 or any cipher name the provider
            // accepts, unlike the SM2 path's SM4 or SM1.
            encPrvKey = symEnc(encAlg, exportKek, prvKey);

            encUserKek = RSAEncWithPubKey(exportKek, pubKey);


        } else {
            throw new CryptoException(pubKeyAlg + " Not support");
        }
        WrapedEncKeyByUser encKey = new WrapedEncKeyByUser();
        encKey.setEncPrivKey(encPrvKey);
        encKey.setEncUserKek(encUserKek);


        return encKey;

    }

    /**
     * For RC4, data is encrypted in place and that same array is returned. Any other keyAlg serves
     * as both the SecretKeySpec algorithm and the whole Cipher transformation, so the provider's
     * default mode and padding apply. Provider errors, such as an unknown name or a key length it
     * rejects, become CryptoException.
     */
    private static byte[] symEnc(String keyAlg, byte[] key, byte[] data) throws CryptoException {
        SecretKeySpec sKey = null;
        byte[] out = null;

        if (keyAlg.equalsIgnoreCase("RC4")) {

            RC4 rc4_tmp = new RC4(key);
            rc4_tmp.encrypt(data);
            return data;
        } else {

            try {

                sKey = new SecretKeySpec(key, keyAlg);
                Cipher cp = Cipher.getInstance(keyAlg, "INFOSEC");
                cp.init(Cipher.ENCRYPT_MODE, sKey);
                out = cp.doFinal(data);
            } catch (Exception ex) {
                throw new CryptoException(ex);
            }

            return out;
        }


    }

    /**
     * Checks an SM2 signature over data against an external public key. fixPublicKeyIndex is read
     * as point bytes: one leading byte, x at offsets 1 to 32 and y at 33 to 64. signature is read
     * as a DER sequence, and its r and s are rebuilt as two 32-byte values. Any nonzero device
     * result returns false rather than throwing.
     */
    public static boolean verify(byte[] data, byte[] signature, byte[] fixPublicKeyIndex) throws CryptoException {
        IntByReference session = new IntByReference(0);
        MyNativeLibrary myNativeLibrary = MyNativeLibrary.INSTANCE;
        int ret = myNativeLibrary.SDF_OpenSession(hDev, session);
        byte[] ret1 = new byte[0];
        if (ret != 0) {
            throw new CryptoException("exception in hsm sm2 verify,open session,ret=0x" + Integer.toHexString(ret));
        }
        ECCrefPublicKey keypub = new ECCrefPublicKey();
        keypub.bits = 256;
        System.arraycopy(fixPublicKeyIndex, 1, keypub.x, 0, 32);
        System.arraycopy(fixPublicKeyIndex, 33, keypub.y, 0, 32);
        // pull r and s out of the DER-encoded signature, left-padded to 32 bytes
        byte[] r = new byte[32];
        byte[] s = new byte[32];
        // r's length sits at offset 3 and s's at rlen + 5. For 30 45 02 21 00 <32 bytes> 02 20 <32
        // bytes>, rlen is 33, so r is taken from offset 4 + 33 - 32 = 5, dropping the leading 00.
        // slen is signature[38] = 32, so s is copied whole from 6 + 33 = 39. A 31-byte r lands in
        // r[1..31], leaving r[0] zero.
        int rlen = signature[3];
        int slen = signature[rlen + 5];
        if (rlen > 32) {
            System.arraycopy(signature, 4 + rlen - 32, r, 0, 32);
        } else {
            System.arraycopy(signature, 4, r, 32 - rlen, rlen);
        }
        if (slen > 32) {
            System.arraycopy(signature, 6 + rlen + slen - 32, s, 0, 32);
        } else {
            System.arraycopy(signature, 6 + rlen, s, 32 - slen, slen);
        }

        ECCSignature esign = new ECCSignature();
        System.arraycopy(r, 0, esign.r, 0, 32);
        System.arraycopy(s, 0, esign.s, 0, 32);

        myNativeLibrary = MyNativeLibrary.INSTANCE;
        // 0x00020100 is passed as the algorithm argument. The session is closed before ret is
        // inspected, so both the true and false outcomes release it.
        ret = myNativeLibrary.SDF_ExternalVerify_ECC(session.getValue(),0x00020100, keypub, data, data.length, esign);
        myNativeLibrary = MyNativeLibrary.INSTANCE;
        myNativeLibrary.SDF_CloseSession(session.getValue());
        if (ret != 0) {
            return false;

        } else {
            return true;
        }
    }
}
