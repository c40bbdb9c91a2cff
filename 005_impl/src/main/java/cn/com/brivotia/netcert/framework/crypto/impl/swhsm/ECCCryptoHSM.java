/*
 * Exposes a native cryptographic device, reached through JNA via SwsdsLibrary.INSTANCE, as static
 * helpers. The helpers export public keys, generate key pairs, run symmetric encryption, wrap and
 * unwrap private keys under a key-encryption key, sign, and verify. The one piece of shared state
 * is the device handle hDev: init opens it and release closes it, and every other method opens its
 * own session on it, so init must run first. Each operation opens a session, may take a
 * private-key access right with a PIN, creates or imports a key handle, writes output into a fixed
 * ByteBuffer plus a length, then destroys the handle, releases the right and closes the session.
 * Any non-zero device return becomes a CryptoException that carries the code in hex.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.swhsm;

import cn.com.brivotia.asn1.ASN1EncodableVector;
import cn.com.brivotia.asn1.ASN1InputStream;
import cn.com.brivotia.asn1.ASN1Sequence;
import cn.com.brivotia.asn1.DERInteger;
import cn.com.brivotia.asn1.DEROctetString;
import cn.com.brivotia.asn1.DERSequence;
import cn.com.brivotia.asn1.nist.NISTObjectIdentifiers;
import cn.com.brivotia.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.brivotia.asn1.x509.AlgorithmIdentifier;
import cn.com.brivotia.asn1.x509.X509ObjectIdentifiers;
import cn.com.brivotia.jce.provider.JCESM2PublicKey;
import cn.com.brivotia.netcert.framework.crypto.CryptoException;
import cn.com.brivotia.netcert.framework.crypto.SM2Cipher;
import cn.com.brivotia.netcert.framework.crypto.WrapedEncKeyByUser;
import cn.com.brivotia.netcert.framework.crypto.impl.RC4;
import cn.com.brivotia.netcert.framework.crypto.impl.SoftCryptoAndStore;
import cn.com.brivotia.netcert.framework.crypto.impl.swhsm.sw.ECCCipher;
import cn.com.brivotia.netcert.framework.crypto.impl.swhsm.sw.ECCSignature;
import cn.com.brivotia.netcert.framework.crypto.impl.swhsm.sw.ECCrefPrivateKey;
import cn.com.brivotia.netcert.framework.crypto.impl.swhsm.sw.ECCrefPublicKey;
import cn.com.brivotia.netcert.framework.crypto.impl.swhsm.sw.RSArefPrivateKeyLite;
import cn.com.brivotia.netcert.framework.crypto.impl.swhsm.sw.RSArefPublicKeyLite;
import cn.com.brivotia.netcert.framework.crypto.impl.swhsm.sw.SwsdsLibrary;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * All members are static and share the single device handle below, so the class is used without
 * creating instances.
 */
public class ECCCryptoHSM {
    /**
     * This 16-byte array is the IV for every SDF_Encrypt and SDF_Decrypt call here. Because
     * wrapPrvKey and unWrapPrvKey pass the same array, the ciphertext one produces can be
     * decrypted by the other.
     */
    private static byte[] SM_IV = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Holds the device handle. It is null until init succeeds and null again after release, and
     * every session-opening call below passes it to the device.
     */
    static Pointer hDev;

    /**
     * Calling this again while hDev is already set does nothing, so it can be called before each
     * use. On failure hDev stays null and the message shows the code in hex; for example, ret 255
     * gives "ret=0xff".
     */
    public static void init() throws CryptoException {
        if (hDev == null) {
            PointerByReference pl = new PointerByReference();
            int ret = SwsdsLibrary.INSTANCE.SDF_OpenDevice(pl);
            if (ret == 0) {
                // Reads the pointer that SDF_OpenDevice wrote into the PointerByReference; this
                // becomes the handle every later SDF_OpenSession call uses.
                hDev = pl.getValue();
            } else {
                throw new CryptoException("exception in hsm init,ret=0x" + Integer.toHexString(ret));
            }
        }
    }

    /**
     * Passes the current handle to the device to close it, whatever its value.
     */
    public static void release() throws CryptoException {
        int ret = SwsdsLibrary.INSTANCE.SDF_CloseDevice(hDev);
        // hDev is cleared before ret is checked, so even a failed close leaves the class ready for
        // init to open the device again.
        hDev = null;
        if (ret != 0) {
            throw new CryptoException("exception in hsm realse,ret=0x" + Integer.toHexString(ret));
        }
    }

    /**
     * 导出SM2 签名公钥
     *
     * @return 公钥
     * @throws CryptoException
     */
    public static byte[] exportPubKey(String keyindex) throws CryptoException {
        // Every export follows the same order: open session, export into a structure, close
        // session, encode. keyindex must be a decimal integer string because it goes through
        // Integer.parseInt.
        PointerByReference pl = new PointerByReference();
        int ret = SwsdsLibrary.INSTANCE.SDF_OpenSession(hDev, pl);
        if (ret != 0) {
            throw new CryptoException("exception in hsm export sign public key,open session,ret=0x" + Integer.toHexString(ret));
        }
        // The ByReference form lets the native call fill this structure's fields in place.
        ECCrefPublicKey.ByReference pubkey = new ECCrefPublicKey.ByReference();
        ret = SwsdsLibrary.INSTANCE.SDF_ExportSignPublicKey_ECC(pl.getValue(), Integer.parseInt(keyindex), pubkey);
        if (ret != 0) {
            // The session is closed before throwing, and the close result is ignored, so the
            // caller sees the export error rather than a close error.
            SwsdsLibrary.INSTANCE.SDF_CloseSession(pl.getValue());
            throw new CryptoException("exception in hsm export sign public key ,ret=0x" + Integer.toHexString(ret));
        }
        // On this success path a failed close is reported as an exception, so the exported key is
        // discarded even though the export itself worked.
        ret = SwsdsLibrary.INSTANCE.SDF_CloseSession(pl.getValue());
        if (ret != 0) {
            throw new CryptoException("exception in hsm close Session ,ret=0x" + Integer.toHexString(ret));
        }
        // The returned bytes are whatever ECCrefPublicKey.genEncoded builds from the x, y and bits
        // fields the device filled in.
        return pubkey.genEncoded();
    }

    public static byte[] exportRSAPubKey(String keyindex) throws CryptoException {
        // RSA counterpart of exportPubKey for the signing key at keyindex, with the same session
        // order and the same error handling.
        PointerByReference pl = new PointerByReference();
        int ret = SwsdsLibrary.INSTANCE.SDF_OpenSession(hDev, pl);
        if (ret != 0) {
            throw new CryptoException("exception in hsm export sign public key,open session,ret=0x" + Integer.toHexString(ret));
        }
        RSArefPublicKeyLite.ByReference pubkey = new RSArefPublicKeyLite.ByReference();
        ret = SwsdsLibrary.INSTANCE.SDF_ExportSignPublicKey_RSA(pl.getValue(), Integer.parseInt(keyindex), pubkey);
        if (ret != 0) {
            SwsdsLibrary.INSTANCE.SDF_CloseSession(pl.getValue());
            throw new CryptoException("exception in hsm export sign public key ,ret=0x" + Integer.toHexString(ret));
        }
        ret = SwsdsLibrary.INSTANCE.SDF_CloseSession(pl.getValue());
        if (ret != 0) {
            throw new CryptoException("exception in hsm close Session ,ret=0x" + Integer.toHexString(ret));
        }
        // Encoding comes from RSArefPublicKeyLite.genEncoded over the modulus and exponent the
        // device returned.
        return pubkey.genEncoded();
    }

    /**
     * 导出SM2 加密公钥
     *
     * @return 公钥
     * @throws CryptoException
     */
    public static byte[] exportEncPubKey(String keyindex) throws CryptoException {
        // Exports the encryption public key at keyindex rather than the signing one, using the
        // same session steps.
        PointerByReference pl = new PointerByReference();
        int ret = SwsdsLibrary.INSTANCE.SDF_OpenSession(hDev, pl);
        if (ret != 0) {
            throw new CryptoException("exception in hsm export encrypt public key,open session,ret=0x" + Integer.toHexString(ret));
        }
        ECCrefPublicKey.ByReference pubkey = new ECCrefPublicKey.ByReference();

        ret = SwsdsLibrary.INSTANCE.SDF_ExportEncPublicKey_ECC(pl.getValue(), Integer.parseInt(keyindex), pubkey);
        if (ret != 0) {
            SwsdsLibrary.INSTANCE.SDF_CloseSession(pl.getValue());
            throw new CryptoException("exception in hsm export encrypt public key ,ret=0x" + Integer.toHexString(ret));
        }
        // Unlike the signing exports, this close result is not checked, so a close failure never
        // hides the exported key.
        SwsdsLibrary.INSTANCE.SDF_CloseSession(pl.getValue());
        return pubkey.genEncoded();
    }

    public static byte[] exportRSAEncPubKey(String keyindex) throws CryptoException {
        // RSA counterpart of exportEncPubKey; like exportRSAPubKey, it throws if closing the
        // session fails.
        PointerByReference pl = new PointerByReference();
        int ret = SwsdsLibrary.INSTANCE.SDF_OpenSession(hDev, pl);
        if (ret != 0) {
            throw new CryptoException("exception in hsm export sign public key,open session,ret=0x" + Integer.toHexString(ret));
        }
        RSArefPublicKeyLite.ByReference pubkey = new RSArefPublicKeyLite.ByReference();
        ret = SwsdsLibrary.INSTANCE.SDF_ExportEncPublicKey_RSA(pl.getValue(), Integer.parseInt(keyindex), pubkey);
        if (ret != 0) {
            SwsdsLibrary.INSTANCE.SDF_CloseSession(pl.getValue());
            throw new CryptoException("exception in hsm export sign public key ,ret=0x" + Integer.toHexString(ret));
        }
        ret = SwsdsLibrary.INSTANCE.SDF_CloseSession(pl.getValue());
        if (ret != 0) {
            throw new CryptoException("exception in hsm close Session ,ret=0x" + Integer.toHexString(ret));
        }
        return pubkey.genEncoded();
    }

    /**
     * Returns a two-element array with the public encoding at index 0 and the private encoding at
     * index 1. alg is matched without regard to case against "SM2" or "RSA". The bits argument is
     * used only for RSA.
     */
    public static byte[][] genKeyPair(String alg, int bits) throws CryptoException {
        PointerByReference pl = new PointerByReference();
        int ret = SwsdsLibrary.INSTANCE.SDF_OpenSession(hDev, pl);
        // Both slots start as empty arrays and are replaced only on a supported branch.
        byte[][] keypair = new byte[2][0];
        if (ret != 0) {
            throw new CryptoException("exception in hsm generate keypair,open session,ret=0x" + Integer.toHexString(ret));
        }
        if (alg.equalsIgnoreCase("SM2")) {
            ECCrefPublicKey.ByReference pubkey = new ECCrefPublicKey.ByReference();
            ECCrefPrivateKey.ByReference pvtkey = new ECCrefPrivateKey.ByReference();
            // SM2 keys are always generated with 256 bits
            ret = SwsdsLibrary.INSTANCE.SDF_GenerateKeyPair_ECC(pl.getValue(), 132096, 256, pubkey, pvtkey);
            // Both encodings are built before ret is checked; if generation failed, the throw at
            // the check below discards them.
            keypair[0] = pubkey.genEncoded();
            keypair[1] = pvtkey.genEncoded();
        } else if (alg.equalsIgnoreCase("RSA")) {
            RSArefPublicKeyLite.ByReference pubkey = new RSArefPublicKeyLite.ByReference();
            RSArefPrivateKeyLite.ByReference pvtkey = new RSArefPrivateKeyLite.ByReference();
            // For RSA the requested size goes straight to the device, for example 2048 for a
            // 2048-bit modulus.
            ret = SwsdsLibrary.INSTANCE.SDF_GenerateKeyPair_RSA(pl.getValue(), bits, pubkey, pvtkey);
            keypair[0] = pubkey.genEncoded();
            keypair[1] = pvtkey.genEncoded();
        } else {
            // For an unsupported name, the session is closed before throwing, and no key is
            // generated.
            SwsdsLibrary.INSTANCE.SDF_CloseSession(pl.getValue());
            throw new CryptoException("exception in hsm generate keypair ,Algorthm not support (" + alg + ").");
        }
        // A single check covers both generation calls, because each branch assigns its result to
        // ret.
        if (ret != 0) {
            SwsdsLibrary.INSTANCE.SDF_CloseSession(pl.getValue());
            throw new CryptoException("exception in hsm generate keypair  ,ret=0x" + Integer.toHexString(ret));
        }
        SwsdsLibrary.INSTANCE.SDF_CloseSession(pl.getValue());
        return keypair;
    }

    /**
     * Encrypts orig under a raw key that is imported into the session just for this call. It
     * passes algorithm id 257, the same id getSymAlgId returns for "SM1", and the shared SM_IV.
     */
    public static byte[] SM1Enc(byte[] key, byte[] orig) throws CryptoException {
        PointerByReference pl = new PointerByReference();
        int ret = SwsdsLibrary.INSTANCE.SDF_OpenSession(hDev, pl);
        if (ret != 0) {
            throw new CryptoException("exception in hsm sm1enc,open session,ret=0x" + Integer.toHexString(ret));
        }
        PointerByReference kh = new PointerByReference();
        // SDF_ImportKey turns the caller's plain key bytes into a session key handle. That handle
        // has to be destroyed on every exit after this point.
        ret = SwsdsLibrary.INSTANCE.SDF_ImportKey(pl.getValue(), key, key.length, kh);
        if (ret != 0) {
            SwsdsLibrary.INSTANCE.SDF_CloseSession(pl.getValue());
            throw new CryptoException("exception in hsm sm1enc,import key,ret=0x" + Integer.toHexString(ret));
        }
        IntByReference outlen = new IntByReference(0);
        // The output buffer holds 10240 bytes, and outlen reports how many of them the device
        // actually wrote.
        ByteBuffer out = ByteBuffer.allocate(10240);
        ret = SwsdsLibrary.INSTANCE.SDF_Encrypt(pl.getValue(), kh.getValue(), 257, SM_IV, orig, orig.length, out, outlen);
        if (ret != 0) {
            SwsdsLibrary.INSTANCE.SDF_DestroyKey(pl.getValue(), kh.getValue());
            SwsdsLibrary.INSTANCE.SDF_CloseSession(pl.getValue());
            throw new CryptoException("exception in hsm sm1enc,ret=0x" + Integer.toHexString(ret));
        }
        // The ByteBuffer's position is still 0, so get copies exactly the first outlen bytes the
        // device produced.
        byte[] result = new byte[outlen.getValue()];
        out.get(result);
        // The key handle is destroyed before the session is closed, because the handle belongs to
        // that session.
        SwsdsLibrary.INSTANCE.SDF_DestroyKey(pl.getValue(), kh.getValue());
        SwsdsLibrary.INSTANCE.SDF_CloseSession(pl.getValue());
        return result;
    }

    /**
     * Creates a new key-encryption key of userKekLenInByte bytes and returns it encrypted under
     * the device's internal public key at ikpIndex. The plain key is never returned, and
     * wrapPrvKey later passes the result back as wrappedKek. The SM2 path is chosen by
     * userKeyIndexAlg; every other value takes the RSA path.
     */
    public static byte[] wrapKek(String userKeyIndexAlg, int userKekLenInByte, String ikpIndex, int ikpbits, char[] pin) throws CryptoException {
        PointerByReference pl = new PointerByReference();
        int ret = SwsdsLibrary.INSTANCE.SDF_OpenSession(hDev, pl);
        if (ret != 0) {
            throw new CryptoException("exception in hsm sm2 internal enc,open session,ret=0x" + Integer.toHexString(ret));
        }
        if ("SM2".equalsIgnoreCase(userKeyIndexAlg)) {
            ECCCipher.ByReference encedkey = new ECCCipher.ByReference();
            PointerByReference hkey = new PointerByReference();
            // Key length is given in bits; for example, 16 bytes becomes 128. The device generates
            // the key, encrypts it with the internal ECC key, and returns both the ciphertext and
            // a session handle.
            ret = SwsdsLibrary.INSTANCE.SDF_GenerateKeyWithIPK_ECC(pl.getValue(), Integer.parseInt(ikpIndex), userKekLenInByte * 8, encedkey, hkey);
            if (ret != 0) {
                SwsdsLibrary.INSTANCE.SDF_CloseSession(pl.getValue());
                throw new CryptoException("exception in hsm wrap kek,  sm2 internal enc,ret=0x" + Integer.toHexString(ret));
            }
            // Only the ciphertext is needed, so the handle is destroyed straight away and the
            // plain key stays inside the device.
            SwsdsLibrary.INSTANCE.SDF_DestroyKey(pl.getValue(), hkey.getValue());
            SwsdsLibrary.INSTANCE.SDF_CloseSession(pl.getValue());
            // The fixed 32-byte x, y and M fields, plus clength bytes of C, are copied into
            // SM2Cipher. Its getEncode output is the form SM2Cipher.parse reads back in wrapPrvKey
            // and unWrapPrvKey.
            SM2Cipher SM2Cipher = new SM2Cipher();
            System.arraycopy(encedkey.x, 0, SM2Cipher.x, 0, 32);
            System.arraycopy(encedkey.y, 0, SM2Cipher.y, 0, 32);
            System.arraycopy(encedkey.M, 0, SM2Cipher.M, 0, 32);
            SM2Cipher.cLen = encedkey.clength;
            SM2Cipher.C = new byte[SM2Cipher.cLen];
            System.arraycopy(encedkey.C, 0, SM2Cipher.C, 0, SM2Cipher.cLen);
            return SM2Cipher.getEncode();
        } else {
            // RSA path: the device supplies the random key, but padding is done in software before
            // the key is handed back to the device for the public-key operation.
            byte[] kek = new byte[userKekLenInByte];
            ret = SwsdsLibrary.INSTANCE.SDF_GenerateRandom(pl.getValue(), userKekLenInByte, kek);
            if (ret != 0) {
                SwsdsLibrary.INSTANCE.SDF_CloseSession(pl.getValue());
                throw new CryptoException("exception in hsm  wrap kek,gen random,ret=0x" + Integer.toHexString(ret));
            }
            // The random key is PKCS#1 padded for encryption to the size ikpbits. wrapPrvKey
            // strips this padding with pkcs1UnPadding after its private-key operation.
            kek = SoftCryptoAndStore.pkcs1Padding(kek, ikpbits, "ENC");
            ByteBuffer out = ByteBuffer.allocate(1024);
            IntByReference outlen = new IntByReference(0);
            // Internal public-key operation with key ikpIndex and id 66048, which is the same id
            // wrapPrvKey and unWrapPrvKey use for the matching private-key operation.
            ret = SwsdsLibrary.INSTANCE.SDF_InternalPublicKeyOperation_RSA(pl.getValue(), Integer.parseInt(ikpIndex), 66048, kek, kek.length, out, outlen);
            if (ret != 0) {
                SwsdsLibrary.INSTANCE.SDF_CloseSession(pl.getValue());
                throw new CryptoException("exception in hsm sign,SDF_InternalPublicKeyOperation_RSA,ret=0x" + Integer.toHexString(ret));
            }
            SwsdsLibrary.INSTANCE.SDF_CloseSession(pl.getValue());
            // Only outlen bytes of the 1024-byte buffer are returned, which is the RSA ciphertext
            // of the padded key.
            byte[] result = new byte[outlen.getValue()];
            out.get(result);
            return result;
        }

    }

    /**
     * Encrypts orgPvtKeyBytes under the key-encryption key inside wrappedKek, which wrapKek
     * produced. Which path runs depends on orgPvtKeyAlg. For "SM2", the key is recovered inside
     * the device and orgPvtKeyAlgParam picks SM4 or SM1. For any other value, the key is recovered
     * by an RSA private-key operation and applied with RC4 in software.
     */
    public static byte[] wrapPrvKey(byte[] wrappedKek, String ikpIndex, int ikpBits, String orgPvtKeyAlg, String orgPvtKeyAlgParam, char[] kpin, byte[] orgPvtKeyBytes)
            throws CryptoException {
        PointerByReference pl = new PointerByReference();
        int ret = SwsdsLibrary.INSTANCE.SDF_OpenSession(hDev, pl);
        byte[] out1 = new byte[0];
        if (ret != 0) {
            throw new CryptoException("exception in hsm wrap privatekey,open session,ret=0x" + Integer.toHexString(ret));
        }
        if ("SM2".equalsIgnoreCase(orgPvtKeyAlg)) {
            // getSymAlgId accepts only "SM4" or "SM1" (in any case) and throws for any other
            // value.
            int keytype = getSymAlgId(orgPvtKeyAlgParam);

            // Rebuilds the device structure from the encoding wrapKek produced: 32 bytes each of
            // x, y and M, then cLen bytes of C.
            SM2Cipher tCipher = SM2Cipher.parse(wrappedKek);
            ECCCipher cipher = new ECCCipher();
            System.arraycopy(tCipher.x, 0, cipher.x, 0, 32);
            System.arraycopy(tCipher.y, 0, cipher.y, 0, 32);
            System.arraycopy(tCipher.M, 0, cipher.M, 0, 32);
            cipher.clength = tCipher.cLen;
            System.arraycopy(tCipher.C, 0, cipher.C, 0, tCipher.cLen);
            // The PIN unlocks the private key at ikpIndex; its bytes come from the platform
            // default charset, and kpin.length is passed as the length.
            ret = SwsdsLibrary.INSTANCE.SDF_GetPrivateKeyAccessRight(pl.getValue(), Integer.parseInt(ikpIndex), new String(kpin).getBytes(), kpin.length);
            if (ret != 0) {
                SwsdsLibrary.INSTANCE.SDF_CloseSession(pl.getValue());
                throw new CryptoException("xception in hsm wrap privatekey,GetPrivateKeyAccessRight,ret=0x" + Integer.toHexString(ret));
            }
            PointerByReference kh = new PointerByReference();
            // The device decrypts the SM2 ciphertext with its internal private key and keeps the
            // recovered key as handle kh, so the plain key never reaches Java.
            ret = SwsdsLibrary.INSTANCE.SDF_ImportKeyWithISK_ECC(pl.getValue(), Integer.parseInt(ikpIndex), cipher, kh);
            if (ret != 0) {
                SwsdsLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(pl.getValue(), Integer.parseInt(ikpIndex));
                SwsdsLibrary.INSTANCE.SDF_CloseSession(pl.getValue());
                throw new CryptoException("exception in hsm wrap privatekey,sm2 dec,ret=0x" + Integer.toHexString(ret));
            }
            ByteBuffer out = ByteBuffer.allocate(1024);
            IntByReference outlen = new IntByReference(0);
            // Symmetric encryption uses the algorithm chosen above and the shared SM_IV;
            // unWrapPrvKey must use the same two values to decrypt.
            ret = SwsdsLibrary.INSTANCE.SDF_Encrypt(pl.getValue(), kh.getValue(), keytype, SM_IV, orgPvtKeyBytes, orgPvtKeyBytes.length, out, outlen);
            if (ret != 0) {
                SwsdsLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(pl.getValue(), Integer.parseInt(ikpIndex));
                SwsdsLibrary.INSTANCE.SDF_DestroyKey(pl.getValue(), kh.getValue());
                SwsdsLibrary.INSTANCE.SDF_CloseSession(pl.getValue());
                throw new CryptoException("exception in hsm wrap privatekey,sm2 dec,ret=0x" + Integer.toHexString(ret));
            }
            // Copies just the outlen bytes the device wrote into the 1024-byte buffer.
            out1 = new byte[outlen.getValue()];
            out.get(out1);

            // On success, as on failure, the steps run in order: release the access right, destroy
            // the key handle, close the session.
            SwsdsLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(pl.getValue(), Integer.parseInt(ikpIndex));
            SwsdsLibrary.INSTANCE.SDF_DestroyKey(pl.getValue(), kh.getValue());
            SwsdsLibrary.INSTANCE.SDF_CloseSession(pl.getValue());
        } else {
            // RSA path: the device's private key at ikpIndex decrypts wrappedKek to the padded
            // key, and the key is then unpadded in Java.
            ByteBuffer out = ByteBuffer.allocate(1024);
            IntByReference outlen = new IntByReference(0);

            ret = SwsdsLibrary.INSTANCE.SDF_GetPrivateKeyAccessRight(pl.getValue(), Integer.parseInt(ikpIndex), new String(kpin).getBytes(), kpin.length);
            if (ret != 0) {
                SwsdsLibrary.INSTANCE.SDF_CloseSession(pl.getValue());
                throw new CryptoException("exception in hsm wrap privatekey,GetPrivateKeyAccessRight,ret=0x" + Integer.toHexString(ret));
            }

            // Private-key operation with id 66048, the same id wrapKek used for the public-key
            // operation, applied to the ciphertext wrapKek returned.
            ret = SwsdsLibrary.INSTANCE.SDF_InternalPrivateKeyOperation_RSA(pl.getValue(), Integer.parseInt(ikpIndex), 66048, wrappedKek, wrappedKek.length, out, outlen);
            if (ret != 0) {
                SwsdsLibrary.INSTANCE.SDF_CloseSession(pl.getValue());
                throw new CryptoException("exception in hsm sign,SDF_InternalPublicKeyOperation_RSA,ret=0x" + Integer.toHexString(ret));
            }
            // The access right is released as soon as the private-key operation finishes;
            // everything after this runs in Java only.
            SwsdsLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(pl.getValue(), Integer.parseInt(ikpIndex));
            SwsdsLibrary.INSTANCE.SDF_CloseSession(pl.getValue());

            byte[] kek = new byte[outlen.getValue()];
            out.get(kek);
            // Removes the PKCS#1 padding that wrapKek added, leaving the original random key
            // bytes.
            kek = SoftCryptoAndStore.pkcs1UnPadding(kek);

            RC4 rc4 = new RC4(kek);
            // The caller's own array is passed to RC4 and returned as the result, so the output is
            // orgPvtKeyBytes itself and not a copy.
            rc4.encrypt(orgPvtKeyBytes);
            out1 = orgPvtKeyBytes;
        }
        return out1;
    }

    /**
     * Reverses wrapPrvKey. Here the path is chosen by ikpAlg, and orgPvtKeyAlg names the symmetric
     * algorithm ("SM4" or "SM1") used on the SM2 path. Callers must pass the same wrappedKek,
     * index, PIN and algorithm that were used to wrap.
     */
    public static byte[] unWrapPrvKey(byte[] wrappedKek, String orgPvtKeyAlg, String ikpIndex, String ikpAlg, char[] kpin, byte[] wrappedPvtKeyBytes)
            throws CryptoException {
        PointerByReference pl = new PointerByReference();
        int ret = SwsdsLibrary.INSTANCE.SDF_OpenSession(hDev, pl);
        byte[] out1 = new byte[0];
        if (ret != 0) {
            throw new CryptoException("exception in hsm unwrap privatekey,open session,ret=0x" + Integer.toHexString(ret));
        }
        if ("SM2".equalsIgnoreCase(ikpAlg)) {
            // Must return the same id wrapPrvKey used for encryption; for example, "SM4" maps to
            // 8193 in both methods.
            int keyType = getSymAlgId(orgPvtKeyAlg);
            SM2Cipher tCipher = SM2Cipher.parse(wrappedKek);
            ECCCipher cipher = new ECCCipher();
            System.arraycopy(tCipher.x, 0, cipher.x, 0, 32);
            System.arraycopy(tCipher.y, 0, cipher.y, 0, 32);
            System.arraycopy(tCipher.M, 0, cipher.M, 0, 32);
            cipher.clength = tCipher.cLen;
            System.arraycopy(tCipher.C, 0, cipher.C, 0, tCipher.cLen);
            ret = SwsdsLibrary.INSTANCE.SDF_GetPrivateKeyAccessRight(pl.getValue(), Integer.parseInt(ikpIndex), new String(kpin).getBytes(), kpin.length);
            if (ret != 0) {
                SwsdsLibrary.INSTANCE.SDF_CloseSession(pl.getValue());
                throw new CryptoException("exception in hsm unwrap privatekey,GetPrivateKeyAccessRight,ret=0x" + Integer.toHexString(ret));
            }
            PointerByReference kh = new PointerByReference();
            // Recovers the key-encryption key inside the device from the same SM2 ciphertext
            // wrapPrvKey used, giving handle kh.
            ret = SwsdsLibrary.INSTANCE.SDF_ImportKeyWithISK_ECC(pl.getValue(), Integer.parseInt(ikpIndex), cipher, kh);
            if (ret != 0) {
                SwsdsLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(pl.getValue(), Integer.parseInt(ikpIndex));
                SwsdsLibrary.INSTANCE.SDF_CloseSession(pl.getValue());
                throw new CryptoException("exception in hsm unwrap privatekey,sm2 dec,ret=0x" + Integer.toHexString(ret));
            }
            ByteBuffer out = ByteBuffer.allocate(1024);
            IntByReference outlen = new IntByReference(0);
            // Decrypts with the same IV and algorithm id the wrap used, so the output is the
            // original private-key bytes.
            ret = SwsdsLibrary.INSTANCE.SDF_Decrypt(pl.getValue(), kh.getValue(), keyType, SM_IV, wrappedPvtKeyBytes, wrappedPvtKeyBytes.length, out, outlen);
            if (ret != 0) {
                SwsdsLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(pl.getValue(), Integer.parseInt(ikpIndex));
                SwsdsLibrary.INSTANCE.SDF_DestroyKey(pl.getValue(), kh.getValue());
                SwsdsLibrary.INSTANCE.SDF_CloseSession(pl.getValue());
                throw new CryptoException("exception in hsm wrap privatekey,sm2 dec,ret=0x" + Integer.toHexString(ret));
            }
            // The result length is whatever the device reports in outlen, and it may differ from
            // the input length.
            out1 = new byte[outlen.getValue()];
            out.get(out1);
            SwsdsLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(pl.getValue(), Integer.parseInt(ikpIndex));
            SwsdsLibrary.INSTANCE.SDF_DestroyKey(pl.getValue(), kh.getValue());
            SwsdsLibrary.INSTANCE.SDF_CloseSession(pl.getValue());
        } else {
            // RSA path, mirroring wrapPrvKey: the private-key operation recovers the padded key,
            // and it is then unpadded in Java.
            ByteBuffer out = ByteBuffer.allocate(1024);
            IntByReference outlen = new IntByReference(0);
            ret = SwsdsLibrary.INSTANCE.SDF_GetPrivateKeyAccessRight(pl.getValue(), Integer.parseInt(ikpIndex), new String(kpin).getBytes(), kpin.length);
            if (ret != 0) {
                SwsdsLibrary.INSTANCE.SDF_CloseSession(pl.getValue());
                throw new CryptoException("exception in hsm wrap privatekey,GetPrivateKeyAccessRight,ret=0x" + Integer.toHexString(ret));
            }

            ret = SwsdsLibrary.INSTANCE.SDF_InternalPrivateKeyOperation_RSA(pl.getValue(), Integer.parseInt(ikpIndex), 66048, wrappedKek, wrappedKek.length, out, outlen);
            if (ret != 0) {
                SwsdsLibrary.INSTANCE.SDF_CloseSession(pl.getValue());
                throw new CryptoException("exception in hsm sign,SDF_InternalPublicKeyOperation_RSA,ret=0x" + Integer.toHexString(ret));
            }
            SwsdsLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(pl.getValue(), Integer.parseInt(ikpIndex));
            SwsdsLibrary.INSTANCE.SDF_CloseSession(pl.getValue());

            byte[] kek = new byte[outlen.getValue()];
            out.get(kek);
            kek = SoftCryptoAndStore.pkcs1UnPadding(kek);

            RC4 rc4 = new RC4(kek);
            // RC4 XORs the data with a keystream set only by the key, so applying the same key
            // again undoes the wrap. That is why encrypt is also used here to decrypt, and the
            // caller's array is overwritten and returned.
            rc4.encrypt(wrappedPvtKeyBytes);
            out1 = wrappedPvtKeyBytes;
        }
        return out1;
    }

    /**
     * Signs data with the internal key at index after unlocking it with pin. For "SM2", data goes
     * to SDF_InternalSign_ECC as given, with no hashing in this method. For "RSA", it goes through
     * a raw private-key operation.
     */
    public static byte[] sign(String algorithm, String index, char[] pin, byte[] data) throws CryptoException {
        PointerByReference pl = new PointerByReference();
        int ret = SwsdsLibrary.INSTANCE.SDF_OpenSession(hDev, pl);
        if (ret != 0) {
            throw new CryptoException("exception in hsm signature,open session,ret=0x" + Integer.toHexString(ret));
        }
        // The access right must be granted before either internal signing call can use the key at
        // index.
        ret = SwsdsLibrary.INSTANCE.SDF_GetPrivateKeyAccessRight(pl.getValue(), Integer.parseInt(index), new String(pin).getBytes(), pin.length);
        if (ret != 0) {
            SwsdsLibrary.INSTANCE.SDF_CloseSession(pl.getValue());
            throw new CryptoException("exception in hsm signature,GetPrivateKeyAccessRight,ret=0x" + Integer.toHexString(ret));
        }
        byte[] result = new byte[0];
        if (algorithm.equalsIgnoreCase("SM2")) {
            ECCSignature.ByReference signature = new ECCSignature.ByReference();
            ret = SwsdsLibrary.INSTANCE.SDF_InternalSign_ECC(pl.getValue(), Integer.parseInt(index), data, data.length, signature);
            if (ret != 0) {
                SwsdsLibrary.INSTANCE.SDF_CloseSession(pl.getValue());
                throw new CryptoException("exception in hsm  sm2 signature,ret=0x" + Integer.toHexString(ret));
            }
            // The encoding comes from ECCSignature.genEncoded over the r and s values the device
            // filled in.
            result = signature.genEncoded();
        } else if (algorithm.equalsIgnoreCase("RSA")) {
            ByteBuffer out = ByteBuffer.allocate(1024);
            IntByReference outlen = new IntByReference(0);
            // Private-key operation id 65792, which differs from the 66048 used for key
            // unwrapping; the device output of up to 1024 bytes is the signature.
            ret = SwsdsLibrary.INSTANCE.SDF_InternalPrivateKeyOperation_RSA(pl.getValue(), Integer.parseInt(index), 65792, data, data.length, out, outlen);
            if (ret != 0) {
                SwsdsLibrary.INSTANCE.SDF_CloseSession(pl.getValue());
                throw new CryptoException("exception in hsm  rsa signature,ret=0x" + Integer.toHexString(ret));
            }
            result = new byte[outlen.getValue()];
            out.get(result);
        } else {
            throw new CryptoException("exception in hsm rsa signature,alg not support (" + algorithm + ").");
        }
        SwsdsLibrary.INSTANCE.SDF_CloseSession(pl.getValue());
        return result;
    }

    /**
     * Verifies an SM2 signature against a public key held in a raw byte layout. The device's
     * return code is the result: 0 gives true, and any other value, whatever its cause, gives
     * false rather than an exception.
     */
    public static boolean verify(byte[] data, byte[] signature, byte[] pub) throws CryptoException {
        PointerByReference pl = new PointerByReference();
        int ret = SwsdsLibrary.INSTANCE.SDF_OpenSession(hDev, pl);

        if (ret != 0) {
            throw new CryptoException("exception in hsm sm2 verify,open session,ret=0x" + Integer.toHexString(ret));
        }
        ECCrefPublicKey pbk = new ECCrefPublicKey();
        // The key size is fixed at 256 bits, matching the 32-byte coordinates copied below.
        pbk.bits = 256;
        // pub must be at least 68 bytes, with x at offsets 4 to 35 and y at offsets 36 to 67; the
        // first four bytes are skipped.
        System.arraycopy(pub, 4, pbk.x, 0, 32);
        System.arraycopy(pub, 4 + 32, pbk.y, 0, 32);
        ECCSignature sig = new ECCSignature();
        // signature must be at least 64 bytes of raw r followed by s, 32 bytes each, not DER.
        System.arraycopy(signature, 0, sig.r, 0, 32);
        System.arraycopy(signature, 32, sig.s, 0, 32);
        // data goes to the device without any hashing in this method. Id 131328 is the same one
        // the SM3withSM2 path of the other verify uses.
        ret = SwsdsLibrary.INSTANCE.SDF_ExternalVerify_ECC(pl.getValue(), 131328, pbk, data, data.length, sig);
        SwsdsLibrary.INSTANCE.SDF_CloseSession(pl.getValue());
        if (ret == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Verifies signValue with a Java PublicKey using RSA (SHA1, SHA256 or MD5 digests) or SM2 with
     * SM3, named by algId as either a name or an OID. Digests and encodings are worked out in
     * Java, and the device performs only the public-key step. The single session is closed in
     * finally on every exit path.
     */
    public static boolean verify(byte[] data, byte[] signValue, PublicKey publicKey, String algId, String userId) throws CryptoException {
        Pointer hSession = null;
        try {
            PointerByReference pSession = new PointerByReference();
            int ret = SwsdsLibrary.INSTANCE.SDF_OpenSession(hDev, pSession);
            if (ret != 0) {
                throw new CryptoException("exception in hsm open session,ret=0x" + Integer.toHexString(ret));
            }
            hSession = pSession.getValue();

            // Every name or OID listed here leads to the RSA path; the checks below narrow it down
            // to one digest.
            if (algId != null && (algId.equalsIgnoreCase("SHA1withRSA") || algId.equalsIgnoreCase(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId()) || algId.equalsIgnoreCase("SHA256withRSA") || algId.equalsIgnoreCase(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId()) || algId.equalsIgnoreCase("MD5withRSA" )|| algId.equalsIgnoreCase(PKCSObjectIdentifiers.md5WithRSAEncryption.getId()) || algId.equals("1.3.14.3.2.3"))) {
                // The default is SHA1withRSA; in practice the three checks below cover every value
                // that gets into this branch.
                String alg = "SHA1withRSA";
                if (algId.equalsIgnoreCase("SHA256withRSA") || algId.equalsIgnoreCase(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId())) {
                    alg = "SHA256withRSA";
                } else if (algId.equalsIgnoreCase("SHA1withRSA") || algId.equalsIgnoreCase(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())) {
                    alg = "SHA1withRSA";
                } else if (algId.equalsIgnoreCase("MD5withRSA" )|| algId.equalsIgnoreCase(PKCSObjectIdentifiers.md5WithRSAEncryption.getId()) || algId.equals("1.3.14.3.2.3")) {
                    alg = "MD5withRSA";
                }
                byte[] orig = null;
                // Builds the DER DigestInfo that PKCS#1 signatures carry: a SEQUENCE of the
                // AlgorithmIdentifier for the digest and an OCTET STRING holding the hash of data.
                if (alg.equalsIgnoreCase("SHA1withRSA")) {
                    byte[] DATA = SoftCryptoAndStore.hash("SHA1", data);
                    ASN1EncodableVector tv = new ASN1EncodableVector();
                    tv.add(new AlgorithmIdentifier(X509ObjectIdentifiers.id_SHA1, null));
                    tv.add(new DEROctetString(DATA));
                    orig = new DERSequence(tv).getEncoded();
                } else if (alg.equalsIgnoreCase("SHA256withRSA")) {
                    byte[] DATA = SoftCryptoAndStore.hash("SHA256", data);
                    ASN1EncodableVector tv = new ASN1EncodableVector();
                    tv.add(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, null));
                    tv.add(new DEROctetString(DATA));
                    orig = new DERSequence(tv).getEncoded();
                } else if (alg.equalsIgnoreCase("MD5withRSA")) {
                    byte[] DATA = SoftCryptoAndStore.hash("MD5", data);
                    ASN1EncodableVector tv = new ASN1EncodableVector();
                    tv.add(new AlgorithmIdentifier(PKCSObjectIdentifiers.md5, null));
                    tv.add(new DEROctetString(DATA));
                    orig = new DERSequence(tv).getEncoded();
                } else {
                    throw new CryptoException(algId + " NOT support.");
                }
                RSAPublicKey pb = (RSAPublicKey) publicKey;
                // Rounds the modulus length up to whole bytes, counted in bits; for example, a
                // bitLength of 2047 gives (2047+7)/8*8 = 2048, and 2048 stays 2048.
                int bits = (pb.getModulus().bitLength() + 7) / 8 * 8;
                RSArefPublicKeyLite pk = new RSArefPublicKeyLite();
                pk.bits = bits;
                byte[] pbe = pb.getPublicExponent().toByteArray();
                // Copies the exponent right-aligned into pk.e and leaves the leading bytes as
                // zero. For example, 65537 gives toByteArray {1,0,1}, which fills the last three
                // bytes.
                for (int k = 1; k <= pbe.length && k <= pk.e.length; k++) {
                    pk.e[pk.e.length - k] = pbe[pbe.length - k];
                }
                byte[] pbm = pb.getModulus().toByteArray();
                // Copies the modulus right-aligned and stops at pk.m's length. A 2048-bit modulus
                // has a leading sign byte of 0 in toByteArray (257 bytes); if pk.m holds 256
                // bytes, that extra byte is dropped.
                for (int k = 1; k <= pbm.length && k <= pk.m.length; k++) {
                    pk.m[pk.m.length - k] = pbm[pbm.length - k];
                }
                IntByReference plen = new IntByReference();
                ByteBuffer baout = ByteBuffer.allocate(512);
                // Raw public-key operation on the signature, which yields the padded DigestInfo
                // the signer put in.
                ret = SwsdsLibrary.INSTANCE.SDF_ExternalPublicKeyOperation_RSA(hSession, pk, signValue, signValue.length, baout, plen);
                if (ret != 0) {
                    throw new CryptoException("exception in hsm SDF_ExternalPublicKeyOperation_RSA,ret=0x" + Integer.toHexString(ret));
                }
                byte[] result0 = new byte[plen.getValue()];
                baout.get(result0);
                // After the PKCS#1 padding is removed, the recovered bytes must match the locally
                // built DigestInfo exactly, byte for byte, for the method to return true.
                byte[] result2 = SoftCryptoAndStore.pkcs1UnPadding(result0);
                return java.util.Arrays.equals(orig, result2);
            } else if (algId != null && algId.equalsIgnoreCase("SM3withSM2") || algId.equals("1.2.156.10197.1.501")) {
                ECCSignature signature = null;
                byte[] dataHashValue = null;
                // With no userId the digest is plain SM3 of data. Otherwise SM3WithId also mixes
                // in the userId bytes and the public key, so the signer must have used the same
                // userId.
                if (userId == null || userId.length() <= 0) {
                    dataHashValue = SoftCryptoAndStore.hash("SM3", data);
                } else {
                    dataHashValue = SoftCryptoAndStore.SM3WithId(data, userId.getBytes(), publicKey);
                }
                // publicKey must be a JCESM2PublicKey here; any other type fails the cast, and the
                // catch below turns that into a CryptoException.
                JCESM2PublicKey sm2PubKey = (JCESM2PublicKey) publicKey;
                ECCrefPublicKey inPubkey = new ECCrefPublicKey();
                inPubkey.bits = sm2PubKey.getBits();
                byte[] x = sm2PubKey.getX();
                byte[] y = sm2PubKey.getY();
                // Copies each coordinate right-aligned into the device structure; x and y must not
                // be longer than the structure's arrays.
                for (int k = 0; k < x.length; k++) {
                    inPubkey.x[inPubkey.x.length - 1 - k] = x[x.length - 1 - k];
                }
                for (int k = 0; k < y.length; k++) {
                    inPubkey.y[inPubkey.y.length - 1 - k] = y[y.length - 1 - k];
                }

                // signValue here is DER, a SEQUENCE of two INTEGERs r and s, unlike the raw 64
                // bytes the other verify expects.
                ASN1InputStream as = new ASN1InputStream(signValue);
                ASN1Sequence seq = (ASN1Sequence) as.readObject();
                DERInteger r = (DERInteger) seq.getObjectAt(0);
                DERInteger s = (DERInteger) seq.getObjectAt(1);
                // toByteArray may add a leading sign zero. For example, an r with its top bit set
                // comes out as 33 bytes.
                byte[] rb = r.getPositiveValue().toByteArray();
                byte[] sb = s.getPositiveValue().toByteArray();
                signature = new ECCSignature();
                // Copies at most the last 32 bytes right-aligned. That drops a sign zero, and a
                // shorter value is left-padded with zeros.
                for (int k = 0; k < Math.min(rb.length, 32); k++) {
                    signature.r[signature.r.length - 1 - k] = rb[rb.length - 1 - k];
                }
                for (int k = 0; k < Math.min(sb.length, 32); k++) {
                    signature.s[signature.s.length - 1 - k] = sb[sb.length - 1 - k];
                }

                // The device checks the signature over the SM3 digest computed above, not over the
                // raw data.
                ret = SwsdsLibrary.INSTANCE.SDF_ExternalVerify_ECC(hSession, 131328, inPubkey, dataHashValue, dataHashValue.length, signature);

                if (ret != 0) {
                    return false;
                } else {
                    return true;
                }
            } else {
                throw new CryptoException(algId + " NOT support.");
            }
        } catch (Exception e) {
            throw new CryptoException(e);
        } finally {
            // Runs on every exit path once a session exists. A failed open leaves hSession null,
            // so there is nothing to close.
            if (hSession != null){
                SwsdsLibrary.INSTANCE.SDF_CloseSession(hSession);
            }
        }
    }

    /**
     * Encrypts data with an external RSA public key: the PKCS#1 encryption padding is added in
     * Java and the raw public-key operation runs on the device. wrapPrivKeyByExteralPubKey uses
     * this to protect the random key it generates.
     */
    private static byte[] RSAEncWithPubKey(byte[] data, PublicKey key) throws CryptoException {
        PointerByReference pl = new PointerByReference();
        int ret = SwsdsLibrary.INSTANCE.SDF_OpenSession(hDev, pl);

        if (ret != 0) {
            throw new CryptoException("exception in hsm ext-public key enc,open session,ret=0x" + Integer.toHexString(ret));
        }
        RSAPublicKey pb = (RSAPublicKey) key;
        RSArefPublicKeyLite pk = new RSArefPublicKeyLite();
        // Same byte rounding and right-aligned copying of exponent and modulus as the RSA path of
        // verify.
        pk.bits = (pb.getModulus().bitLength() + 7) / 8 * 8;
        byte[] pbe = pb.getPublicExponent().toByteArray();
        for (int k = 1; k <= pbe.length && k <= pk.e.length; k++) {
            pk.e[pk.e.length - k] = pbe[pbe.length - k];
        }
        byte[] pbm = pb.getModulus().toByteArray();
        for (int k = 1; k <= pbm.length && k <= pk.m.length; k++) {
            pk.m[pk.m.length - k] = pbm[pbm.length - k];
        }
        ByteBuffer baout = ByteBuffer.allocate(512);
        IntByReference plen = new IntByReference();
        // The padding size comes from pk.bits, so for a 2048-bit key data is padded to 256 bytes
        // before the device call.
        data = SoftCryptoAndStore.pkcs1Padding(data, pk.bits, "ENC");
        ret = SwsdsLibrary.INSTANCE.SDF_ExternalPublicKeyOperation_RSA(pl.getValue(), pk, data, data.length, baout, plen);
        if (ret != 0) {
            SwsdsLibrary.INSTANCE.SDF_CloseSession(pl.getValue());
            throw new CryptoException("exception in hsm SDF_ExternalPublicKeyOperation_RSA, ret=0x" + Integer.toHexString(ret));
        }
        SwsdsLibrary.INSTANCE.SDF_CloseSession(pl.getValue());
        byte[] result = new byte[plen.getValue()];
        // Returns the outlen bytes the device wrote into the 512-byte buffer, which is the RSA
        // ciphertext.
        baout.get(result);
        return result;
    }

    /**
     * Encrypts prvKey under a new 16-byte key and encrypts that key to actorPublicKey. Both
     * results go into a WrapedEncKeyByUser: setEncPrivKey gets the encrypted private key and
     * setEncUserKek gets the encrypted key. The key's algorithm name selects the SM2/EC path or
     * the RSA path.
     */
    public static WrapedEncKeyByUser wrapPrivKeyByExteralPubKey(byte[] prvKey, PublicKey actorPublicKey, String kekAlgId) throws CryptoException {
        String algId = actorPublicKey.getAlgorithm();
        byte[] enced = null;
        // The key length is fixed at 16 bytes for both paths, which is 128 bits when passed to the
        // device.
        int ekeklen = 16;
        byte[] ekekeylen16KeyEdByEPK = null;
        if (algId.equals("1.2.840.10045.2.1") || algId.equalsIgnoreCase("SM2") || algId.equalsIgnoreCase("EC") || algId.equalsIgnoreCase("EC") || algId.equalsIgnoreCase("SM2")) {
            // On this path kekAlgId must be "SM4" or "SM1", because the device performs the
            // encryption.
            int keytype = getSymAlgId(kekAlgId);
            byte[] xy = SoftCryptoAndStore.sm2PublicKeyToByte(actorPublicKey);
            PointerByReference pl = new PointerByReference();
            int ret = SwsdsLibrary.INSTANCE.SDF_OpenSession(hDev, pl);
            if (ret != 0) {
                throw new CryptoException("exception in hsm sm2 enc by export public key,open session,ret=0x" + Integer.toHexString(ret));
            }
            ECCrefPublicKey pubkey = new ECCrefPublicKey();
            pubkey.bits = 256;
            // The public key bytes from sm2PublicKeyToByte are read with the first byte skipped: x
            // is bytes 1 to 32 and y is bytes 33 to 64.
            System.arraycopy(xy, 1, pubkey.x, 0, 32);
            System.arraycopy(xy, 1 + 32, pubkey.y, 0, 32);
            ECCCipher.ByReference encedkey = new ECCCipher.ByReference();
            PointerByReference gekh = new PointerByReference();
            // The device generates the 16-byte key, encrypts it to the external public key, and
            // keeps a handle to the plain key for the encryption step that follows.
            ret = SwsdsLibrary.INSTANCE.SDF_GenerateKeyWithEPK_ECC(pl.getValue(), ekeklen * 8, 132096, pubkey, encedkey, gekh);
            if (ret != 0) {
                SwsdsLibrary.INSTANCE.SDF_CloseSession(pl.getValue());
                throw new CryptoException("exception in hsm  sm2 enc,ret=0x" + Integer.toHexString(ret));
            }
            IntByReference outlen = new IntByReference(0);
            ByteBuffer out = ByteBuffer.allocate(10240);
            // Encrypts prvKey with the generated key and the shared SM_IV; the output can be up to
            // 10240 bytes.
            ret = SwsdsLibrary.INSTANCE.SDF_Encrypt(pl.getValue(), gekh.getValue(), keytype, SM_IV, prvKey, prvKey.length, out, outlen);
            if (ret != 0) {
                SwsdsLibrary.INSTANCE.SDF_DestroyKey(pl.getValue(), gekh.getValue());
                SwsdsLibrary.INSTANCE.SDF_CloseSession(pl.getValue());
                throw new CryptoException("exception in hsm sm1enc,ret=0x" + Integer.toHexString(ret));
            }
            byte[] result1 = new byte[outlen.getValue()];
            out.get(result1);
            enced = result1;
            SwsdsLibrary.INSTANCE.SDF_DestroyKey(pl.getValue(), gekh.getValue());
            SwsdsLibrary.INSTANCE.SDF_CloseSession(pl.getValue());

            // Turns the device ciphertext into the SM2Cipher encoding, the same form wrapKek
            // returns.
            SM2Cipher SM2Cipher = new SM2Cipher();
            System.arraycopy(encedkey.x, 0, SM2Cipher.x, 0, 32);
            System.arraycopy(encedkey.y, 0, SM2Cipher.y, 0, 32);
            System.arraycopy(encedkey.M, 0, SM2Cipher.M, 0, 32);
            SM2Cipher.cLen = encedkey.clength;
            SM2Cipher.C = new byte[SM2Cipher.cLen];
            System.arraycopy(encedkey.C, 0, SM2Cipher.C, 0, SM2Cipher.cLen);
            ekekeylen16KeyEdByEPK = SM2Cipher.getEncode();
        } else if (algId.equals(PKCSObjectIdentifiers.rsaEncryption) || algId.equalsIgnoreCase("RSA" )) {
            // RSA path: the key is generated in Java with SecureRandom, prvKey is encrypted in
            // software by symEnc, and the key is encrypted to the RSA public key through the
            // device.
            SecureRandom random = new SecureRandom();
            byte[] ekek = new byte[ekeklen];
            random.nextBytes(ekek);
            enced = symEnc(kekAlgId, ekek, prvKey);
            ekekeylen16KeyEdByEPK = RSAEncWithPubKey(ekek, actorPublicKey);
        } else {
            throw new CryptoException(algId + " Not support");
        }
        // Both parts are needed to recover the key: encUserKek unlocks the key-encryption key, and
        // that key decrypts encPrivKey.
        WrapedEncKeyByUser enk = new WrapedEncKeyByUser();
        enk.setEncPrivKey(enced);
        enk.setEncUserKek(ekekeylen16KeyEdByEPK);
        return enk;
    }

    /**
     * "RC4" (in any case) encrypts prvKey in place and returns that same array. Any other kekAlgId
     * is used both as the SecretKeySpec algorithm and as the Cipher transformation from the named
     * provider.
     */
    private static byte[] symEnc(String kekAlgId, byte[] kek, byte[] prvKey) throws CryptoException {
        byte[] enced = null;
        if (kekAlgId.equalsIgnoreCase("RC4")) {
            RC4 rc4 = new RC4(kek);
            rc4.encrypt(prvKey);
            enced = prvKey;
        } else {
            try {
                SecretKeySpec key = new SecretKeySpec(kek, kekAlgId);
                Cipher cip = Cipher.getInstance(kekAlgId, "INFOSEC");
                cip.init(Cipher.ENCRYPT_MODE, key);
                enced = cip.doFinal(prvKey);
            } catch (Exception e) {
                throw new CryptoException(e);
            }
        }
        return enced;
    }

    /**
     * Maps a symmetric algorithm name, matched without regard to case, to the device algorithm id
     * used by SDF_Encrypt, SDF_Decrypt and SDF_GenerateKeyWithEPK_ECC callers: "SM4" to 8193 and
     * "SM1" to 257.
     */
    private static int getSymAlgId(String orgPvtKeyAlgParam) throws CryptoException {
        int keytype = 0;
        if ("SM4".equalsIgnoreCase(orgPvtKeyAlgParam)) {
            keytype = 8193;
        } else if ("SM1".equalsIgnoreCase(orgPvtKeyAlgParam)) {
            keytype = 257;
        } else {
            throw new CryptoException("kek alg [" + orgPvtKeyAlgParam + "] NOT support");
        }
        return keytype;
    }

}
