/*
 * Wraps a native cryptographic device API, reached through MyNativeLibrary over JNA, behind static
 * methods for exporting public keys, generating key pairs, wrapping and unwrapping key material,
 * signing, and encrypting a private key for an external public key. A single device handle is
 * shared by every method. init opens that handle, release closes it, and every other public method
 * needs init to have run first. Each operation opens its own session on the handle, runs one or
 * more native calls, and closes the session before it returns or throws. Every nonzero native
 * return code becomes a CryptoException that shows the code in hex. Work on a private key held
 * inside the device is bracketed by a grant and a release of the access right to that key, and
 * each release uses the same constant and index as its grant.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1507;

import cn.com.brivotia.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.brivotia.jce.provider.JCERSAPublicKey;
import cn.com.brivotia.netcert.framework.crypto.CryptoException;
import cn.com.brivotia.netcert.framework.crypto.SM2Cipher;
import cn.com.brivotia.netcert.framework.crypto.WrapedEncKeyByUser;
import cn.com.brivotia.netcert.framework.crypto.impl.RC4;
import cn.com.brivotia.netcert.framework.crypto.impl.SoftCryptoAndStore;
import cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1507.jn.ECCCipher;
import cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1507.jn.ECCSignature;
import cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1507.jn.ECCrefPrivateKey;
import cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1507.jn.ECCrefPublicKey;
import cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1507.jn.MyNativeLibrary;
import cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1507.jn.RSArefPrivateKeyLite;
import cn.com.brivotia.netcert.framework.crypto.impl.jnSJJ1507.jn.RSArefPublicKeyLite;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The Class ECCCryptoHSM.
 */
public class ECCCryptoHSM {


    
    /** The SM_IV */
    private static byte[] SM_IV = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00 };

    
    /** The h dev. */
    private static Pointer hDev;

    
    /**
     * 初始化.
     *
     * @throws CryptoException the crypto exception
     */
    public static void init() throws CryptoException {
        // Opens the device only when no handle is cached, so repeated calls reuse one handle.
        // After release sets hDev back to null, the next init opens the device again.
        if (hDev == null){
        // The native open writes the new device handle into this reference, and the handle is read
        // from it only after a zero return.
        PointerByReference phDev=new PointerByReference();
        int ret = MyNativeLibrary.INSTANCE.SDF_OpenDevice(phDev) ;
        // A failed open leaves hDev null, so a later init call tries the open again.
        if (ret != 0)
            throw new CryptoException("exception in hsm init,ret=0x" + Integer.toHexString(ret));
        // This cached handle is the one that every SDF_OpenSession call in this class opens its
        // session on.
        hDev = phDev.getValue();
       }
    }// end init

    /**
     * 动态库释放.
     *
     * @throws CryptoException the crypto exception
     */
    public static void release( ) throws CryptoException {
        // The current hDev is passed to the native close as it stands, which is null if init has
        // not run.
        int ret = MyNativeLibrary.INSTANCE.SDF_CloseDevice(hDev);
        // hDev is cleared before the return code is checked, so even when the close fails the next
        // init opens a fresh handle.
        hDev=null;
        if (ret != 0)
            throw new CryptoException("exception in hsm realse,ret=0x" + Integer.toHexString(ret));
    }// end release
    
    
    /**
     * 导出公钥.
     *
     * @param index密钥索引编号
     * @return 公钥对象
     * @throws CryptoException the crypto exception
     */
    public static byte[] exportPubKey(String index) throws CryptoException {

        // Each export opens a short-lived session on the shared handle, and hDev must already have
        // been set by init.
        PointerByReference phSession = new PointerByReference();
        int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, phSession);
        if (ret != 0)
            throw new CryptoException(
                    "exception in hsm export sign public key,open session,ret=0x"
                            + Integer.toHexString(ret));
        ECCrefPublicKey.ByReference pucPublicKey = new ECCrefPublicKey.ByReference();
        // The string index is parsed with Integer.parseInt, so a non-numeric index throws
        // NumberFormatException rather than CryptoException. The call fills the struct from the
        // signing-key slot at that index.
        ret = MyNativeLibrary.INSTANCE.SDF_ExportSignPublicKey_ECC(phSession
                .getValue(), Integer.parseInt(index), pucPublicKey);
        // On a native failure the session is closed before the throw, so no session stays open
        // after the error is reported.
        if (ret != 0) {
            MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
            throw new CryptoException(
                    "exception in hsm export sign public key ,ret="
                            + "0x" + Integer.toHexString(ret));

        }
        // The session is closed before the encoding step, because genEncoded works only on the
        // Java-side struct that JNA has already filled from the native call.
        MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
        return pucPublicKey.genEncoded();
    }// end exportPubKey
 
    /**
     * 导出rsa公钥.
     *
     * @param index密钥索引编号
     * @return 公钥对象
     * @throws CryptoException the crypto exception
     */
    public static byte[] exportRSAPubKey(String index) throws CryptoException {

        // Follows the same session flow as exportPubKey, but uses the RSA struct type.
        PointerByReference phSession = new PointerByReference();
        int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, phSession);
        if (ret != 0)
            throw new CryptoException(
                    "exception in hsm export sign public key,open session,ret=0x"
                            + Integer.toHexString(ret));
        RSArefPublicKeyLite.ByReference pucPublicKey = new RSArefPublicKeyLite.ByReference();
        // Reads the RSA public key from the signing slot at the parsed index. Its error messages
        // are the same ones the SM2 signing export uses.
        ret = MyNativeLibrary.INSTANCE.SDF_ExportSignPublicKey_RSA(phSession
                .getValue(), Integer.parseInt(index), pucPublicKey);
        if (ret != 0) {
            MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
            throw new CryptoException(
                    "exception in hsm export sign public key ,ret="
                            + "0x" + Integer.toHexString(ret));

        }
        MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
        return pucPublicKey.genEncoded();
    }// end exportRSAPubKey
    

    /**
     * 导出公钥.
     *
     * @param index密钥索引编号
     * @return 公钥对象
     * @throws CryptoException the crypto exception
     */
    public static byte[] exportEncPubKey(String index) throws CryptoException {

        // Follows the same flow as exportPubKey, but the native call below reads the
        // encryption-key slot instead of the signing slot.
        PointerByReference phSession = new PointerByReference();
        int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, phSession);
        if (ret != 0)
            throw new CryptoException(
                    "exception in hsm export encrypt public key,open session,ret=0x"
                            + Integer.toHexString(ret));
        ECCrefPublicKey.ByReference pucPublicKey = new ECCrefPublicKey.ByReference();
        // This call reads the ECC public key of the encryption slot at the parsed index into
        // pucPublicKey.
        ret = MyNativeLibrary.INSTANCE.SDF_ExportEncPublicKey_ECC(phSession
                .getValue(), Integer.parseInt(index), pucPublicKey);
        if (ret != 0) {
            MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
            throw new CryptoException(
                    "exception in hsm export encrypt public key ,ret="
                            + "0x" + Integer.toHexString(ret));

        }
        MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
        return pucPublicKey.genEncoded();
    }// end exportEncPubKey
 
    /**
     * 导出rsa公钥.
     *
     * @param index密钥索引编号
     * @return 公钥对象
     * @throws CryptoException the crypto exception
     */
    public static byte[] exportRSAEncPubKey(String index) throws CryptoException {

        // Follows the RSA export flow again, this time for the encryption-key slot. Its messages
        // still say "sign public key".
        PointerByReference phSession = new PointerByReference();
        int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, phSession);
        if (ret != 0)
            throw new CryptoException(
                    "exception in hsm export sign public key,open session,ret=0x"
                            + Integer.toHexString(ret));
        RSArefPublicKeyLite.ByReference pucPublicKey = new RSArefPublicKeyLite.ByReference();
        // This call reads the RSA public key of the encryption slot at the parsed index.
        ret = MyNativeLibrary.INSTANCE.SDF_ExportEncPublicKey_RSA(phSession
                .getValue(), Integer.parseInt(index), pucPublicKey);
        if (ret != 0) {
            MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
            throw new CryptoException(
                    "exception in hsm export sign public key ,ret="
                            + "0x" + Integer.toHexString(ret));

        }
        MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
        return pucPublicKey.genEncoded();
    }// end exportRSAEncPubKey
    
    
    /**
     * 生成密钥对.
     *
     * @param algName 算法名
     * @param index 密钥模长
     * @return 公钥与私钥编码
     * @throws CryptoException the crypto exception
     */
    public static byte[][] genEccKeyPair(String algName, int index) throws CryptoException {

        // The session is opened before the algorithm name is checked. Every branch below either
        // closes it or reaches the shared close at the end.
        PointerByReference phSession = new PointerByReference();
        int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, phSession);
        // Slot 0 receives the encoded public key and slot 1 the encoded private key. Both start as
        // empty arrays.
        byte[][] keyPair = new byte[2][0];
        if (ret != 0)
            throw new CryptoException(
                    "exception in hsm generate keypair,open session,ret=0x"
                            + Integer.toHexString(ret));
        // Algorithm names are compared case-insensitively, so "sm2" and "SM2" both take this
        // branch.
        if (algName.equalsIgnoreCase("SM2")) {
        ECCrefPublicKey.ByReference pucPublicKey = new ECCrefPublicKey.ByReference();
        ECCrefPrivateKey.ByReference
        pucPrivateKey = new ECCrefPrivateKey.ByReference();
        // The constant 7 is passed unchanged as the argument before index, and index itself is
        // passed in the next position. The javadoc calls that value the key modulus length.
        ret = MyNativeLibrary.INSTANCE.SDF_GenerateKeyPair_ECC(
                phSession.getValue(), 7, index,
                pucPublicKey, pucPrivateKey);
        // Both structs are encoded before ret is checked. If the call failed, the ret check below
        // throws and these encodings are discarded.
        keyPair[0] = pucPublicKey.genEncoded();
        keyPair[1] = pucPrivateKey.genEncoded();
        } else if (algName.equalsIgnoreCase("RSA")) {
            RSArefPublicKeyLite.ByReference pucPublicKey = new RSArefPublicKeyLite.ByReference();
            RSArefPrivateKeyLite.ByReference
            pucPrivateKey = new RSArefPrivateKeyLite.ByReference();
            // The RSA call takes no algorithm constant, and index is passed directly after the
            // session handle.
            ret = MyNativeLibrary.INSTANCE.SDF_GenerateKeyPair_RSA(
                    phSession.getValue(), index,
                    pucPublicKey, pucPrivateKey);
            keyPair[0] = pucPublicKey.genEncoded();
            keyPair[1] = pucPrivateKey.genEncoded();
        } else {
        // An unsupported name closes the session here, because the shared ret check and close
        // below are never reached on this path.
        MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
        throw new CryptoException(
                "exception in hsm generate keypair ,Algorthm not support ("
                        + algName + ").");
        }

        // This single check covers the return code of whichever generation branch ran.
        if (ret != 0) {
            MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
            throw new CryptoException(
                    "exception in hsm generate keypair  ,ret=" + "0x"
                            + Integer.toHexString(ret));
        }
        MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
        return keyPair;
    }// end genEccKeyPair
    
    /**
     * 内部加密对称密钥kek.
     *
     * @param algName the alg name
     * @param algLength the alg length
     * @param index the index
     * @param length the length
     * @param pin the pin
     * @return the encoded value
     * @throws CryptoException the crypto exception
     */
    public static byte[] wrapKek(String algName, int algLength, String index,
            int length, char[] pin) throws CryptoException {
        // One session serves both branches. Each failure path inside a branch closes the session
        // before it throws.
        PointerByReference phSession = new PointerByReference();
        int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, phSession);
        if (ret != 0)
            throw new CryptoException(
                    "exception in hsm sm2 internal enc,open session,ret=0x"
                            + Integer.toHexString(ret));
        // For SM2, the device generates a symmetric key of algLength*8 bits and returns it
        // encrypted under the internal public key at index. For example, an algLength of 16
        // requests 128 bits.
        if ("SM2".equalsIgnoreCase(algName)) {
            ECCCipher.ByReference pucEncData = new ECCCipher.ByReference();
            PointerByReference phKey = new PointerByReference();
            ret = MyNativeLibrary.INSTANCE
                    .SDF_GenerateKeyWithIPK_ECC(phSession
                            .getValue(), Integer.parseInt(index), algLength * 8,
                            pucEncData, phKey);
            // If generation fails, no key handle is used afterwards; the session is closed and the
            // code is reported.
            if (ret != 0) {
                MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession
                        .getValue());
                throw new CryptoException(
                        "exception in hsm wrap kek,  sm2 internal enc,ret=0x"
                                + Integer.toHexString(ret));
            }

            // Only the encrypted form is returned, so the device-side key handle is destroyed at
            // once and then the session is closed.
            MyNativeLibrary.INSTANCE.SDF_DestroyKey(phSession.getValue(),
                    phKey.getValue());
            MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
            // The native cipher struct is converted into SM2Cipher. The 32 bytes of x and y are
            // taken starting at offset 32 of the native arrays, and M is taken from offset 0.
            SM2Cipher sm2 = new SM2Cipher();
            System.arraycopy(pucEncData.x, 32, sm2.x, 0, 32);
            System.arraycopy(pucEncData.y, 32, sm2.y, 0, 32);
            System.arraycopy(pucEncData.M, 0, sm2.M, 0, 32);
            // C is sized to exactly clength bytes, so getEncode sees only the used part of the
            // native C array.
            sm2.cLen = pucEncData.clength;
            sm2.C = new byte[sm2.cLen];
            System.arraycopy(pucEncData.C, 0, sm2.C, 0, sm2.cLen);
            return sm2.getEncode();
        
        } else {
            // In the non-SM2 branch the key is algLength random bytes produced by the device, and
            // these bytes are never returned in plain form.
            byte[] randomData = new byte[algLength];

            ret = MyNativeLibrary.INSTANCE.SDF_GenerateRandom(phSession
                    .getValue(), algLength, randomData);
            if (ret != 0) {
                MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession
                        .getValue());
                throw new CryptoException(
                        "exception in hsm  wrap kek,gen random,ret=0x"
                                + Integer.toHexString(ret));
            }
            // The random bytes are padded with pkcs1Padding in "ENC" mode to the caller's length
            // before the RSA public-key operation, which uses the internal key at index.
            byte[] paddingKek = SoftCryptoAndStore.pkcs1Padding(randomData,length,"ENC");
            // The device writes up to 1024 bytes into this buffer and reports the real count
            // through pulEncDataLength, which starts at 0.
            ByteBuffer pucDataOutput = ByteBuffer.allocate(1024);
            IntByReference pulEncDataLength = new IntByReference(0);
            
            ret = MyNativeLibrary.INSTANCE.SDF_InternalPublicKeyOperation_RSA(
                    phSession.getValue(), Integer.parseInt(index), 
                    paddingKek, paddingKek.length, pucDataOutput, pulEncDataLength);
            if (ret != 0) {
                MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession
                        .getValue());
                throw new CryptoException(
                        "exception in hsm sign,SDF_InternalPublicKeyOperation_RSA,ret=0x"
                                + Integer.toHexString(ret));
            }
            MyNativeLibrary.
            INSTANCE.SDF_CloseSession(phSession.getValue());
            
            // Exactly the reported number of bytes is copied from the start of the freshly
            // allocated buffer.
            byte[] result = new byte[pulEncDataLength.getValue()];
            pucDataOutput.get(result);
            return result ;
        }


    }// end wrapKek

    /**
     * 包封私钥.
     *
     * @param pvk the pvk
     * @param index the index
     * @param length the length
     * @param algName the alg name
     * @param kekAlg the kek alg
     * @param userKek the user kek
     * @param sm1Key the sm1 key
     * @return 封装后私钥原文
     * @throws CryptoException the crypto exception
     */
    public static byte[] wrapPrvKey(byte[] pvk, String index, int length,
            String algName, String kekAlg, byte[] userKek, byte[] sm1Key)
            throws CryptoException {

        // The session is opened first. Each branch then adds its own access-right grant and its
        // own cleanup in reverse order.
        PointerByReference phSession = new PointerByReference();
        int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, phSession);
        byte[] encPvk = new byte[0];
        if (ret != 0)
            throw new CryptoException(
                    "exception in hsm wrap privatekey,open session,ret=0x"
                            + Integer.toHexString(ret));
        // The SM2 branch treats pvk as an SM2Cipher that is encrypted under the internal key at
        // index. It lays that cipher out in the native struct with the offsets mirrored from
        // wrapKek: the 32 bytes of x and y go to offset 32, and M goes to offset 0.
        if ("SM2".equalsIgnoreCase(algName)) {
            // Maps SM4 and SM1 to their numeric ids. Any other name, including null, throws
            // CryptoException.
            int kekAlgoritm = getSymAlgId(kekAlg);
            SM2Cipher sm2Cipher = SM2Cipher.parse(pvk);
            ECCCipher eccCipher = new ECCCipher();
            System.arraycopy(sm2Cipher.x, 0, eccCipher.x, 32, 32);
            System.arraycopy(sm2Cipher.y, 0, eccCipher.y, 32, 32);
            System.arraycopy(sm2Cipher.M, 0, eccCipher.M, 0, 32);
            eccCipher.clength = sm2Cipher.cLen;
            System.arraycopy(sm2Cipher.C, 0, eccCipher.C, 0, sm2Cipher.cLen);

            // The access right to the private key at index is requested with the constant 131328
            // and userKek as the credential. Every exit after this point releases the right with
            // the same 131328 and index.
            ret = MyNativeLibrary.INSTANCE
                    .SDF_GetPrivateKeyAccessRight(phSession.getValue(),
                            131328,
                            Integer.parseInt(index), userKek, userKek.length);
            if (ret != 0) {
                MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession
                        .getValue());
                throw new CryptoException(
                        "exception in hsm wrap privatekey,GetPrivateKeyAccessRight,ret=0x"
                                + Integer.toHexString(ret));
            }

            PointerByReference phKey = new PointerByReference();
            // The device decrypts eccCipher with the internal private key and keeps the recovered
            // symmetric key behind phKey. Only the handle comes back to Java.
            ret = MyNativeLibrary.INSTANCE.SDF_ImportKeyWithISK_ECC(phSession
                    .getValue(), Integer.parseInt(index), eccCipher, phKey);
            if (ret != 0) {
                MyNativeLibrary.INSTANCE
                        .SDF_ReleasePrivateKeyAccessRight(phSession
                                .getValue(), 131328,
                                Integer.parseInt(index));
                MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession
                        .getValue());
                throw new CryptoException(
                        "exception in hsm wrap privatekey,import key,ret=0x"
                                + Integer.toHexString(ret));
            }

            // sm1Key is encrypted with the imported key under kekAlgoritm, with SM_IV as the IV.
            // Up to 2048 bytes of output are accepted.
            ByteBuffer pucEncData = ByteBuffer.allocate(2048);
            IntByReference pulEncDataLength = new IntByReference(0);
           
            ret = MyNativeLibrary.INSTANCE.SDF_Encrypt(phSession
                    .getValue(), phKey.getValue(), kekAlgoritm, SM_IV, sm1Key,
                    sm1Key.length, pucEncData, pulEncDataLength);
            // The failure path undoes the steps in reverse order: it releases the access right,
            // destroys the imported key and closes the session.
            if (ret != 0) {
                MyNativeLibrary.INSTANCE
                        .SDF_ReleasePrivateKeyAccessRight(phSession
                                .getValue(), 131328,
                                Integer.parseInt(index));
                MyNativeLibrary.INSTANCE.SDF_DestroyKey(
                        phSession.getValue(), phKey.getValue());
                MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession
                        .getValue());
                throw new CryptoException(
                        "exception in hsm wrap privatekey,sm2 dec,ret=0x"
                                + Integer.toHexString(ret));
            }
            // The result is sized to the byte count the device reported and copied from the start
            // of the buffer.
            encPvk = new byte[pulEncDataLength.getValue()];
            pucEncData.get(encPvk);
            // The success path runs the same cleanup in the same order as the failure path.
            MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSession
                    .getValue(), 131328,
                    Integer.parseInt(index));
            MyNativeLibrary.INSTANCE.SDF_DestroyKey(phSession.getValue(),
                    phKey.getValue());
            MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
            
        } else {
            // The RSA branch runs the raw private-key operation inside the device, then finishes
            // in Java with unpadding and RC4.
            ByteBuffer pucDataOutput = ByteBuffer.allocate(1024);
            IntByReference pulEncDataLength = new IntByReference(0);
    
            // RSA keys are granted with the constant 65536 instead of 131328, and their release
            // calls use 65536 too.
            ret = MyNativeLibrary.INSTANCE
                    .SDF_GetPrivateKeyAccessRight(phSession.getValue(),
                            65536,
                            Integer.parseInt(index), 
                            userKek, userKek.length);
            if (ret != 0) {
                MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession
                        .getValue());
                throw new CryptoException(
                        "exception in hsm wrap privatekey,GetPrivateKeyAccessRight,ret=0x"
                                + Integer.toHexString(ret));
            }
                        
            // pvk goes to the internal private key at index unchanged, and the result can be up to
            // 1024 bytes.
            ret = MyNativeLibrary.INSTANCE.SDF_InternalPrivateKeyOperation_RSA(
                    phSession.getValue(), Integer.parseInt(index), 
                    pvk, pvk.length, pucDataOutput, pulEncDataLength);
            if (ret != 0) {
                MyNativeLibrary.INSTANCE
                        .SDF_ReleasePrivateKeyAccessRight(phSession
                                .getValue(), 65536,
                                 Integer.parseInt(index));
                MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession
                        .getValue());
                throw new CryptoException(
                        "exception in hsm sign,SDF_InternalPublicKeyOperation_RSA,ret=0x"
                                + Integer.toHexString(ret));
            }
            // The access right is released and the session closed before the Java-side steps,
            // because nothing below touches the device.
            MyNativeLibrary.
                    INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSession
                            .getValue(), 65536,
                             Integer.parseInt(index));
            MyNativeLibrary.
            INSTANCE.SDF_CloseSession(phSession.getValue());
            // The device output is copied out by its reported length, and that output is then
            // unpadded to obtain the RC4 key.
            byte[] keyData = new byte[pulEncDataLength.getValue()];
            pucDataOutput.get(keyData);

           // This reverses the last steps of wrapKek's RSA branch: there, random bytes were padded
           // and then encrypted with the public key at the same index.
           byte[] fillData= SoftCryptoAndStore.pkcs1UnPadding(keyData);
           (new RC4(fillData)).encrypt(sm1Key);
           // The array returned is sm1Key itself, so the caller's array holds whatever RC4.encrypt
           // left in it.
           encPvk = sm1Key; 
        }
        return encPvk;
    }

    /**
     * 内部解密.
     *
     * @param encData the enc data
     * @param kekAlg the kek alg
     * @param index the index
     * @param algName the alg name
     * @param userKek the user kek
     * @param sm1Key the sm1 key
     * @return the byte[]
     * @throws CryptoException the crypto exception
     */
    public static byte[] unWrapPrvKey(byte[] encData,String kekAlg,String index,
            String algName, 
            byte[] userKek, byte[] sm1Key)
            throws CryptoException {

        // Follows the same shape as wrapPrvKey. The SM2 branch decrypts sm1Key with SDF_Decrypt
        // instead of encrypting it, and the RSA branch repeats wrapPrvKey's RSA steps with encData
        // in place of pvk.
        PointerByReference phSession = new PointerByReference();
        int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, phSession);
        byte[] encPvk = new byte[0];
        if (ret != 0)
            throw new CryptoException(
                    "exception in hsm unwrap privatekey,open session,ret=0x"
                            + Integer.toHexString(ret));
        // The SM2 branch builds the native cipher from encData with the same 32-byte offsets used
        // in wrapPrvKey.
        if ("SM2".equalsIgnoreCase(algName)) {
            int kekAlgoritm = getSymAlgId(kekAlg);
            SM2Cipher sm2Cipher = SM2Cipher.parse(encData);
            ECCCipher eccCipher = new ECCCipher();
            System.arraycopy(sm2Cipher.x, 0, eccCipher.x, 32, 32);
            System.arraycopy(sm2Cipher.y, 0, eccCipher.y, 32, 32);
            System.arraycopy(sm2Cipher.M, 0, eccCipher.M, 0, 32);
            eccCipher.clength = sm2Cipher.cLen;
            System.arraycopy(sm2Cipher.C, 0, eccCipher.C, 0, sm2Cipher.cLen);
            ByteBuffer pucDecData = ByteBuffer.allocate(100);
            IntByReference pulDecDataLength = new IntByReference(0);
            
            PointerByReference phKey = new PointerByReference();
            // The grant uses 131328 for SM2, and each later exit releases the right with the same
            // constant and index.
            ret = MyNativeLibrary.INSTANCE
                    .SDF_GetPrivateKeyAccessRight(phSession.getValue(),
                            131328,
                            Integer.parseInt(index),
                            userKek, userKek.length);
            if (ret != 0) {
                MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession
                        .getValue());
                throw new CryptoException(
                        "exception in hsm wrap privatekey,GetPrivateKeyAccessRight,ret=0x"
                                + Integer.toHexString(ret));
            }
            
            // The device recovers the symmetric key from eccCipher with the internal private key
            // at index and returns only a handle to it.
            ret = MyNativeLibrary.INSTANCE.SDF_ImportKeyWithISK_ECC(phSession
                    .getValue(), Integer.parseInt(index), eccCipher, phKey);
            if (ret != 0) {
                MyNativeLibrary.INSTANCE
                        .SDF_ReleasePrivateKeyAccessRight(phSession
                                .getValue(), 131328,
                                Integer.parseInt(index));
                MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession
                        .getValue());
                throw new CryptoException(
                        "exception in hsm wrap privatekey,import key,ret=0x"
                                + Integer.toHexString(ret));
            }
            ByteBuffer pucEncData = ByteBuffer.allocate(2048);
            IntByReference pulEncDataLength = new IntByReference(0);
            // sm1Key is decrypted under kekAlgoritm with SM_IV, and the output lands in the
            // 2048-byte pucEncData.
            ret = MyNativeLibrary.INSTANCE.SDF_Decrypt(
                    phSession.getValue(), phKey.getValue(), kekAlgoritm, SM_IV,  sm1Key, sm1Key.length, pucEncData, pulEncDataLength);
            // The failure cleanup order matches the success path: release the access right,
            // destroy the key, close the session.
            if (ret != 0) {
                MyNativeLibrary.INSTANCE
                        .SDF_ReleasePrivateKeyAccessRight(phSession
                                .getValue(), 131328,
                                Integer.parseInt(index));
                MyNativeLibrary.INSTANCE.SDF_DestroyKey(
                        phSession.getValue(), phKey.getValue());
                MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession
                        .getValue());
                throw new CryptoException(
                        "exception in hsm wrap privatekey,sm2 dec,ret=0x"
                                + Integer.toHexString(ret));
            }
            // The plaintext is copied out by its reported length into the variable named encPvk.
            encPvk = new byte[pulEncDataLength.getValue()];
            pucEncData.get(encPvk);
            MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSession
                    .getValue(), 131328,
                    Integer.parseInt(index));
            MyNativeLibrary.INSTANCE.SDF_DestroyKey(phSession.getValue(),
                    phKey.getValue());
            MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
            
        } else {
            ByteBuffer pucDataOutput = ByteBuffer.allocate(1024);
            IntByReference pulEncDataLength = new IntByReference(0);
    
            // The RSA branch grants the access right with 65536, matching the release calls that
            // follow.
            ret = MyNativeLibrary.INSTANCE
                    .SDF_GetPrivateKeyAccessRight(phSession.getValue(),
                            65536,
                            Integer.parseInt(index), 
                            userKek, userKek.length);
            if (ret != 0) {
                MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession
                        .getValue());
                throw new CryptoException(
                        "exception in hsm wrap privatekey,GetPrivateKeyAccessRight,ret=0x"
                                + Integer.toHexString(ret));
            }
                        
        
            // encData goes unchanged to the internal RSA private-key operation at index.
            ret = MyNativeLibrary.INSTANCE.SDF_InternalPrivateKeyOperation_RSA(
                    phSession.getValue(), Integer.parseInt(index), 
                    encData, encData.length, pucDataOutput, pulEncDataLength);
            if (ret != 0) {
                MyNativeLibrary.INSTANCE
                        .SDF_ReleasePrivateKeyAccessRight(phSession
                                .getValue(), 65536,
                                 Integer.parseInt(index));
                MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession
                        .getValue());
                throw new CryptoException(
                        "exception in hsm sign,SDF_InternalPublicKeyOperation_RSA,ret=0x"
                                + Integer.toHexString(ret));
            }
            MyNativeLibrary.
                    INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSession
                            .getValue(), 65536,
                             Integer.parseInt(index));
            MyNativeLibrary.
            INSTANCE.SDF_CloseSession(phSession.getValue());
            byte[] keyData = new byte[pulEncDataLength.getValue()];
            pucDataOutput.get(keyData);

           // The unpadded device output becomes the RC4 key applied to sm1Key. As in wrapPrvKey,
           // the returned array is sm1Key itself.
           byte[] fillData=SoftCryptoAndStore.pkcs1UnPadding(keyData);
           (new RC4(fillData)).encrypt(sm1Key);
           encPvk = sm1Key; 
        }
        return encPvk;


    }
    
    /**
     * Names are matched case-insensitively: "SM4" gives 1025 and "SM1" gives 257. A null or any
     * other name throws, because equalsIgnoreCase(null) returns false.
     */
    private static int getSymAlgId(String symAlg) throws CryptoException{
        
        int kekAlgoritm;
        
        if ("SM4".equalsIgnoreCase(symAlg))
            kekAlgoritm = 1025;
        else if ("SM1".equalsIgnoreCase(symAlg)) 
            kekAlgoritm = 257;
        else
            throw new CryptoException("kek alg"+" ["+symAlg+ "] NOT support");
        return kekAlgoritm;
    }
    


    /**
     * 签名.
     *
     * @param algName the alg name
     * @param index the index
     * @param userKek the user kek
     * @param digest the digest
     * @return 签名数据原文
     * @throws CryptoException the crypto exception
     */
    public static byte[] sign(String algName, String index, byte[] userKek, byte[] digest)
            throws CryptoException {
        // The session opened here is closed in the finally block on every path that follows,
        // including the throws inside the try.
        PointerByReference phSession = new PointerByReference();
        int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, phSession);
        byte[] sign = new byte[0];
        if (ret != 0)
            throw new CryptoException(
                    "exception in hsm signature,open session,ret=0x"
                            + Integer.toHexString(ret));
        byte[] keyData=new byte[0];
        // granted becomes true only after a successful grant, so the finally block releases an
        // access right only when one was obtained.
        boolean granted = false;
        try {
        if (algName.equalsIgnoreCase("SM2")) {
            // SM2 signing grants the access right with 131328 and userKek for the key at index.
            ret = MyNativeLibrary.INSTANCE
            .SDF_GetPrivateKeyAccessRight(phSession
                    .getValue(), 131328,
                    Integer.parseInt(index), 
                    userKek, userKek.length);
            if (ret != 0) {
                throw new CryptoException(
                        "exception in hsm sign,GetPrivateKeyAccessRight,ret=0x"
                                + Integer.toHexString(ret));
            }
            granted = true;
        
            ECCSignature.ByReference pucSignature=new ECCSignature.ByReference();
            // The digest bytes are passed to the device as given; no hashing is done in this
            // method.
            ret = MyNativeLibrary.INSTANCE.SDF_InternalSign_ECC(
            phSession.getValue(), Integer.parseInt(index), digest, digest.length,
                    pucSignature);
            if (ret != 0)
            throw new CryptoException(
                    "exception in hsm  sm2 signature,ret=0x"
                            + Integer.toHexString(ret));
            // The signature struct that JNA filled is encoded into the returned bytes.
            sign = pucSignature.genEncoded();
        } else if (algName.equalsIgnoreCase("RSA")){
            // RSA signing grants the access right with 65536, so the finally block must release
            // with 65536 as well.
            ret = MyNativeLibrary.INSTANCE
            .SDF_GetPrivateKeyAccessRight(phSession
                    .getValue(), 65536, 
                            Integer.parseInt(index), 
                            userKek, userKek.length);
            if (ret != 0) {
                throw new CryptoException(
                        "exception in hsm sign,GetPrivateKeyAccessRight,ret=0x"
                                + Integer.toHexString(ret));
            }
            granted = true;
            ByteBuffer pucDataOutput = ByteBuffer.allocate(1024);
            // Unlike the other output lengths in this class, this one starts at 1024, the capacity
            // of the buffer.
            IntByReference pulEncDataLength = new IntByReference(1024);
            // The digest goes straight to the raw private-key operation, and no padding is added
            // in this method.
            ret = MyNativeLibrary.INSTANCE.SDF_InternalPrivateKeyOperation_RSA(
                    phSession.getValue(), Integer.parseInt(index), 
                    digest, digest.length, pucDataOutput, pulEncDataLength);
            if (ret != 0)
            throw new CryptoException(
                    "exception in hsm  rsa signature,ret=0x"
                            + Integer.toHexString(ret));
            // The signature is copied out by the length the device reported.
            sign = new byte[pulEncDataLength.getValue()];
            pucDataOutput.get(sign);
        }
        else 
            throw new CryptoException(
                    "exception in hsm rsa signature,alg not support ("+algName+").");
        
        
        }finally {
            // The release constant is chosen by algName again. Only the SM2 branch grants with
            // 131328, so this choice matches the grant. For an unsupported name granted stays
            // false, and only the session is closed.
            if (granted && algName.equalsIgnoreCase("SM2")) 
        MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSession
                .getValue(), 131328,
                Integer.parseInt(index));
            else if (granted) {
        MyNativeLibrary.INSTANCE.SDF_ReleasePrivateKeyAccessRight(phSession
                .getValue(), 65536,
                Integer.parseInt(index));

            }
        // The session is closed last, after any release of the access right.
        MyNativeLibrary.INSTANCE
                .SDF_CloseSession(phSession.getValue());
        }
        return sign;
    }// end sign

    /**
     * RSA加密.
     *
     * @param kek the kek
     * @param pubKey the pub key
     * @return 对称密钥密态数据
     * @throws CryptoException the crypto exception
     */
    private static byte[] RSAEncWithPubKey(byte[] kek,
            PublicKey pubKey) throws CryptoException {
        // Used only by wrapPrivKeyByExteralPubKey. It encrypts kek with a caller-supplied RSA
        // public key through the device.
        PointerByReference phSession = new PointerByReference();
        int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, phSession);
        if (ret != 0)
            throw new CryptoException(
                    "exception in hsm ext-public key enc,open session,ret=0x"
                            + Integer.toHexString(ret));
        // Any PublicKey that is not a JCERSAPublicKey fails here with ClassCastException. This
        // happens after the session has been opened.
        JCERSAPublicKey rsaPubKey = (JCERSAPublicKey) pubKey;
        // The bits value below rounds the modulus size up to a multiple of 8. For example, a
        // 2047-bit modulus gives (2047+7)/8*8 = 2048, and a 2048-bit modulus also gives 2048.
        RSArefPublicKeyLite refPublicKey =  new RSArefPublicKeyLite();
        // 获取密钥模长（位，按字节对齐）
        refPublicKey.bits = (rsaPubKey.getModulus().bitLength() + 7) / 8 * 8;
        // 取公钥指数字节，从末尾起右对齐拷贝到定长数组
        byte[] e = rsaPubKey.getPublicExponent().toByteArray();
        // The copy runs from the last byte backwards and stops at whichever array is shorter. An
        // exponent of 65537 has toByteArray {0x01,0x00,0x01}, which fills the last three positions
        // of e; the earlier positions are not written.
        for (int i = 1; i <= e.length
                && i <= refPublicKey.e.length; i++) {
            refPublicKey.e[refPublicKey.e.length - i] = e[e.length- i];
        }
        // 取公钥模字节，从末尾起右对齐拷贝到定长数组
        byte[] modu = rsaPubKey.getModulus().toByteArray();
        // A 2048-bit modulus with its top bit set gives 257 bytes from toByteArray, the first
        // being a sign byte. The i <= m.length bound drops any leading bytes that do not fit.
        for (int i = 1; i <= modu.length
                && i <= refPublicKey.m.length; i++) {
            refPublicKey.m[refPublicKey.m.length - i] = modu[modu.length
                    - i];
        }
        // The device writes up to 512 bytes of RSA output here.
        ByteBuffer pucDataOutputEnc = ByteBuffer.allocate(512);
        IntByReference pulEncDataLengthEnc = new IntByReference();
        // kek is padded to the computed bits value before the external public-key operation.
        byte[] encKek=SoftCryptoAndStore.pkcs1Padding(kek,refPublicKey.bits,"ENC");
        ret = MyNativeLibrary.INSTANCE.SDF_ExternalPublicKeyOperation_RSA(
                phSession.getValue(), refPublicKey, encKek, encKek.length,
                pucDataOutputEnc, pulEncDataLengthEnc);
        if (ret != 0) {
            MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
            throw new CryptoException(
                    "exception in hsm SDF_ExternalPublicKeyOperation_RSA, ret=0x"
                            + Integer.toHexString(ret));
        }
        MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
        // The ciphertext is copied out by its reported length.
        byte[] tmpArr = new byte[pulEncDataLengthEnc.getValue()];
        pucDataOutputEnc.get(tmpArr);
        return tmpArr;
    }// end RSAEncWithPubKey

    /**
     * 采用外部提供公钥加密目标私钥原文.
     *
     * @param privateKey the private key
     * @param pubKey the pub key
     * @param symAlg the sym alg
     * @return 加密后的私钥密态，用户对称密钥密态
     * @throws CryptoException the crypto exception
     */
    public static WrapedEncKeyByUser wrapPrivKeyByExteralPubKey(byte[] privateKey,
            PublicKey pubKey,String symAlg) throws CryptoException {

        // The session key is 16 bytes. In the SM2 path it is requested as 16*8 = 128 bits.
        int keyLen=16;
        byte[] encryptedPrivKey=null; 
        byte[] userKek=null;
        // The key's algorithm string selects the path. The OID "1.2.840.10045.2.1", "EC" or "SM2"
        // takes the device SM2 path, while the rsaEncryption OID or "RSA" takes the
        // software-plus-device RSA path.
        String algName=pubKey.getAlgorithm();
        if (algName.equals("1.2.840.10045.2.1")
                ||algName.equalsIgnoreCase("EC")
                || algName.equalsIgnoreCase("EC")
                || algName.equalsIgnoreCase("SM2")){
            // symAlg is mapped before any session is opened, so an unsupported name throws while
            // no session is open.
            int symAlgId = getSymAlgId(symAlg);

            // Byte 0 of the encoded point is skipped. Bytes 1 to 32 fill x and bytes 33 to 64 fill
            // y, each starting at offset 32 of the native arrays.
            byte[] pkBytes=SoftCryptoAndStore.sm2PublicKeyToByte(pubKey);
            ECCrefPublicKey sm2pk =new ECCrefPublicKey.ByReference();
            sm2pk.bits=256;
            System.arraycopy(pkBytes, 1, sm2pk.x, 32, 32);
            System.arraycopy(pkBytes, 33, sm2pk.y, 32, 32);
            
            PointerByReference phSession = new PointerByReference();
            int ret = MyNativeLibrary.INSTANCE.SDF_OpenSession(hDev, phSession);
            if (ret != 0)
                throw new CryptoException(
                        "exception in hsm sm2 wrapPrivKeyByExteralPubKey,open session,ret=0x"
                                + Integer.toHexString(ret));
            ECCCipher.ByReference eCCCipher = new ECCCipher.ByReference();
            PointerByReference phKey = new PointerByReference();
            // The device generates a 128-bit key, passing the constant 133120 unchanged. It
            // returns the key encrypted under sm2pk in eCCCipher, along with a handle to the key
            // in phKey.
            ret = MyNativeLibrary.INSTANCE
                    .SDF_GenerateKeyWithEPK_ECC(phSession.getValue(),
 keyLen * 8, 133120, sm2pk, eCCCipher,
                            phKey);
            if (ret != 0) {
                    MyNativeLibrary.
                    INSTANCE.SDF_CloseSession(phSession.getValue());
                    throw new CryptoException(
                            "exception in hsm wrap kek,  sm2 external enc,ret=0x"
                                    + Integer.toHexString(ret));
            }
            IntByReference pulEncDataLength = new IntByReference(0);
            // privateKey is encrypted with the generated key under symAlgId and SM_IV, and up to
            // 10240 bytes of output are accepted.
            ByteBuffer pucEncData = ByteBuffer.allocate(10240);
                ret = MyNativeLibrary.INSTANCE.SDF_Encrypt(
                        phSession.getValue(), phKey.getValue(), symAlgId, SM_IV, privateKey, privateKey.length,
                        pucEncData, pulEncDataLength);
                // On failure the key handle is destroyed and the session closed before the throw.
                if (ret != 0) {
                    MyNativeLibrary.INSTANCE.SDF_DestroyKey(phSession.getValue(),
                            phKey.getValue());
                    MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
                    throw new CryptoException(
                            "exception in hsm sm1enc,ret=0x"
                                    + Integer.toHexString(ret));
                }
                // The encrypted private key is copied out by its reported length.
                byte[] keyData = new byte[pulEncDataLength.getValue()];
                pucEncData.get(keyData);
                encryptedPrivKey=keyData;
                
                // The device key is no longer needed once privateKey is encrypted, so it is
                // destroyed and the session closed before the cipher is converted.
                MyNativeLibrary.INSTANCE.SDF_DestroyKey(phSession.getValue(),
                        phKey.getValue());
                MyNativeLibrary.INSTANCE.SDF_CloseSession(phSession.getValue());
                
                // The same conversion as in wrapKek is applied here. x and y take their 32 bytes
                // starting at native offset 32, and C is sized to clength.
                SM2Cipher sm2 = new SM2Cipher();
                System.arraycopy(eCCCipher.x, 32, sm2.x, 0, 32);
                System.arraycopy(eCCCipher.y, 32, sm2.y, 0, 32);
                System.arraycopy(eCCCipher.M, 0, sm2.M, 0, 32);
                sm2.cLen = eCCCipher.clength;
                sm2.C = new byte[sm2.cLen];
                System.arraycopy(eCCCipher.C, 0, sm2.C, 0, sm2.cLen);
                userKek= sm2.getEncode();

        } else if (algName.equals( 
                PKCSObjectIdentifiers.rsaEncryption.getId())
                || algName.equalsIgnoreCase("RSA")){
            // The RSA path creates the 16-byte session key in Java. Here symAlg goes to symEnc
            // rather than getSymAlgId, so names such as "RC4" are accepted.
            SecureRandom rsg = new SecureRandom();
            byte[] randomSessionKey = new byte[keyLen];
            rsg.nextBytes(randomSessionKey);
            encryptedPrivKey= symEnc(symAlg, randomSessionKey, privateKey);
            // The session key is encrypted with the caller's RSA public key through the device, so
            // that the holder of the matching private key can recover it.
            userKek = RSAEncWithPubKey(randomSessionKey, pubKey);

        } else {
            throw new CryptoException(algName+" Not support");
        }
        
        
        // The result pairs the encrypted private key with the encrypted session key that is needed
        // to decrypt it.
        WrapedEncKeyByUser w = new WrapedEncKeyByUser();
        w.setEncPrivKey(encryptedPrivKey);
        w.setEncUserKek(userKek);
        return w;
    }// end wrapPrivKeyByExteralPubKey

    
    /**
     * 非硬件的普通密钥加密.
     *
     * @param symAlg the sym alg
     * @param kek the kek
     * @param keyData the key data
     * @return 加密结果
     * @throws CryptoException the crypto exception
     */
    private static byte[] symEnc(String symAlg, byte[] kek, byte[] keyData)
            throws CryptoException {

        // An RC4 name takes the RC4 class. Any other name is used as both the key algorithm and
        // the JCE transformation, so the provider's default mode and padding apply.
        byte[] result = null;
        if (symAlg.equalsIgnoreCase("RC4")) {
            RC4 rc4 = new RC4(kek);
            rc4.encrypt(keyData);
            // The returned array is keyData itself, so in the RSA path of
            // wrapPrivKeyByExteralPubKey it is the caller's privateKey array.
            result = keyData;
        } else {
            try {
                SecretKeySpec scKeySpec = new SecretKeySpec(kek, symAlg);
                // The "INFOSEC" provider is requested by name. A missing provider, an unknown
                // algorithm or a bad key all surface as the generic Exception below.
                Cipher cp = Cipher.getInstance(symAlg,
                        "INFOSEC");
                cp.init(Cipher.ENCRYPT_MODE, scKeySpec);
                result = cp.doFinal(keyData);
            } catch (Exception e) {
                // Each JCE failure is wrapped in CryptoException, so callers see only that one
                // exception type.
                throw new CryptoException(e);
            }

        }
        return result;
    }
    

}// end class
