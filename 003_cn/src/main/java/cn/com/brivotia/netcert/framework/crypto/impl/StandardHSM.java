/*
 * Connects the IHSM operations to a native cryptographic device library called through JNA direct
 * mapping. regist binds the native SDF_ methods, and init opens one device handle kept in hDev.
 * Each public operation then opens its own session on that handle and closes it in a finally
 * block. Hashing, DigestInfo encoding, PKCS#1 padding and some RC4 or symmetric encryption happen
 * in Java, while private-key, public-key, key-import and SM1/SM4 operations are handed to the
 * device. Call regist, then init, before any operation; exported public keys are cached per
 * algorithm, usage, index and length until the object is discarded.
 */
package cn.com.brivotia.netcert.framework.crypto.impl;

import cn.com.brivotia.asn1.ASN1EncodableVector;
import cn.com.brivotia.asn1.ASN1InputStream;
import cn.com.brivotia.asn1.ASN1Sequence;
import cn.com.brivotia.asn1.DERInteger;
import cn.com.brivotia.asn1.DERObjectIdentifier;
import cn.com.brivotia.asn1.DEROctetString;
import cn.com.brivotia.asn1.DERSequence;
import cn.com.brivotia.asn1.nist.NISTObjectIdentifiers;
import cn.com.brivotia.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.brivotia.asn1.x509.AlgorithmIdentifier;
import cn.com.brivotia.asn1.x509.SubjectPublicKeyInfo;
import cn.com.brivotia.asn1.x509.X509ObjectIdentifiers;
import cn.com.brivotia.jce.provider.JCESM2PublicKey;
import cn.com.brivotia.netcert.framework.crypto.CipherUtil;
import cn.com.brivotia.netcert.framework.crypto.CryptoException;
import cn.com.brivotia.netcert.framework.crypto.IHSM;
import cn.com.brivotia.netcert.framework.crypto.SM2Cipher;
import cn.com.brivotia.netcert.framework.crypto.WrapedEncKeyByUser;
import cn.com.brivotia.netcert.framework.crypto.impl.std.ECCCipher;
import cn.com.brivotia.netcert.framework.crypto.impl.std.ECCSignature;
import cn.com.brivotia.netcert.framework.crypto.impl.std.ECCrefPrivateKey;
import cn.com.brivotia.netcert.framework.crypto.impl.std.ECCrefPublicKey;
import cn.com.brivotia.netcert.framework.crypto.impl.std.RSArefPrivateKeyLite;
import cn.com.brivotia.netcert.framework.crypto.impl.std.RSArefPublicKeyLite;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Shares four pieces of state across calls: the device handle, the IV used by every symmetric
 * device call, the configured GM algorithm names and the public-key cache. Each operation opens
 * its own session from hDev, so nothing session-specific is kept between calls.
 */
public class StandardHSM implements IHSM {
    
    /**
     * These values are the same ones getSymAlgId returns for "SM1" and "SM4", which are the
     * algorithm ids passed to SDF_Encrypt and SDF_Decrypt.
     */
    public static final int SGD_SM1_ECB = 0x00000101;
    public static final int SGD_SM4_ECB = 0x00000401;

    /**
     * SGD_SM2 is passed to SDF_GenerateKeyPair_ECC in genEncKeyPair, SGD_SM2_1 to
     * SDF_ExternalVerify_ECC in verify, and SGD_SM2_3 to SDF_GenerateKeyWithEPK_ECC when building
     * an envelope for an external SM2 key.
     */
    public static final int SGD_SM2 = 0x00020100;
    public static final int SGD_SM2_1 = 0x00020200;
    public static final int SGD_SM2_2 = 0x00020400;
    public static final int SGD_SM2_3 = 0x00020800;

    /**
     * The same array is passed as pucIV to every SDF_Encrypt and SDF_Decrypt call, so data wrapped
     * by wrapPrvKey or wrapPrivKeyByExteralPubKey is decrypted by unWrapPrvKey with a matching IV;
     * this class never writes into it.
     */
    private byte[] IV = new byte[16];

    /**
     * Every native call returns an int status; only this value is treated as success, and any
     * other value becomes a CryptoException whose message carries the status in hex.
     */
    private final int SDR_OK = 0;
    /**
     * Set by init and cleared by release; it is null before init and after release, and every
     * session in this class is opened from it.
     */
    private Pointer hDev;
    /**
     * Starts as an empty array and is only stored and returned here; the assigned array reference
     * is kept as given.
     */
    private String[] supportedSymAlg_GM = new String[] {};
    /**
     * Filled only by exportPublicKey after a successful export, and no entry is ever removed;
     * lookups rely on KeyID equality and hashing over the four values it is built from.
     */
    private Map<KeyID, PublicKey> pubkeyCache = new HashMap();

    /**
     * JNA binds these declarations when regist calls Native.register. Results come back through
     * the ByReference structures, ByteBuffers and IntByReference length arguments, while the int
     * return value is only a status.
     */
    private native int SDF_OpenDevice(PointerByReference phDeviceRef);

    private native int SDF_CloseDevice(Pointer hDeviceHandle);

    private native int SDF_OpenSession(Pointer hDeviceHandle,
            PointerByReference phSessionRef);

    private native int SDF_CloseSession(Pointer hSession);

    /**
     * genKEK passes a buffer of exactly uiLength bytes and afterwards reads its whole backing
     * array.
     */
    private native int SDF_GenerateRandom(Pointer hSession, int uiLength,
            ByteBuffer pucRandom);

    /**
     * sign, wrapPrvKey and unWrapPrvKey obtain this right with the password bytes before any
     * internal private-key operation and give it back with SDF_ReleasePrivateKeyAccessRight.
     */
    private native int SDF_GetPrivateKeyAccessRight(Pointer hSession,
            int uiKeyIndex, byte[] pucPassword, int uiPwdLength);

    private native int SDF_ReleasePrivateKeyAccessRight(Pointer hSession,
            int uiKeyIndex);

    private native int SDF_ExportSignPublicKey_RSA(Pointer hSession,
            int uiKeyIndex, RSArefPublicKeyLite.ByReference pucPublicKey);

    private native int SDF_ExportEncPublicKey_RSA(Pointer hSession,
            int uiKeyIndex, RSArefPublicKeyLite.ByReference pucPublicKey);

    private native int SDF_GenerateKeyPair_RSA(Pointer hSession, int uiKeyBits,
            RSArefPublicKeyLite.ByReference pucPublicKey,
            RSArefPrivateKeyLite.ByReference pucPrivateKey);

    /**
     * The ECC key-generation and import calls return a temporary key handle through the
     * PointerByReference; callers pass it to SDF_Encrypt or SDF_Decrypt and then free it with
     * SDF_DestroyKey.
     */
    private native int SDF_GenerateKeyWithIPK_ECC(Pointer hSession,
            int uiIPKIndex, int uiKeyBits, ECCCipher.ByReference pucKey,
            PointerByReference phKeyHandleRef);

    private native int SDF_ImportKeyWithISK_ECC(Pointer hSession,
            int uiISKIndex, ECCCipher pucKey, PointerByReference phKeyHandleRef);

    private native int SDF_GenerateKeyWithEPK_ECC(Pointer hSession,
            int uiKeyBits, int uiAlgID, ECCrefPublicKey pucPublicKey,
            ECCCipher.ByReference pucKey, PointerByReference phKeyHandle);

    private native int SDF_ExportSignPublicKey_ECC(Pointer hSession,
            int uiKeyIndex, ECCrefPublicKey.ByReference pucPublicKey);

    private native int SDF_ExportEncPublicKey_ECC(Pointer hSession,
            int uiKeyIndex, ECCrefPublicKey.ByReference pucPublicKey);

    private native int SDF_GenerateKeyPair_ECC(Pointer hSession,
            int uiAlgID, int uiKeyBits,
            ECCrefPublicKey.ByReference pucPublicKey, ECCrefPrivateKey.ByReference pucPrivateKey);

    private native int SDF_DestroyKey(Pointer hSession, Pointer hKeyHandle);

    /**
     * Every caller of the three RSA operations supplies a 512-byte output buffer and copies out
     * only as many bytes as the returned length reports.
     */
    private native int SDF_InternalPublicKeyOperation_RSA(Pointer hSession,
            int uiKeyIndex, byte[] pucDataInput, int uiInputLength,
            ByteBuffer pucDataOutput, IntByReference puiOutputLength);

    private native int SDF_InternalPrivateKeyOperation_RSA(Pointer hSession,
            int uiKeyIndex, byte[] pucDataInput, int uiInputLength,
            ByteBuffer pucDataOutput, IntByReference pucOutputLength);

    private native int SDF_ExternalPublicKeyOperation_RSA(Pointer hSession,
            RSArefPublicKeyLite pucPublicKey, byte[] pucDataInput,
            int uiInputLength, ByteBuffer pucDataOutput, IntByReference puiOutputLength);

    /**
     * hKeyHandle comes from SDF_ImportKeyWithISK_ECC or SDF_GenerateKeyWithEPK_ECC, and uiAlgID
     * comes from getSymAlgId.
     */
    private native int SDF_Encrypt(Pointer hSession, Pointer hKeyHandle,
            int uiAlgID, byte[] pucIV, byte[] pucData, int uiDataLength,
            ByteBuffer pucEncData, IntByReference puiEncDataLength);

    private native int SDF_Decrypt(Pointer hSession, Pointer hKeyHandle,
            int uiAlgID, byte[] pucIV, byte[] pucEncData, int uiEncDataLength,
            ByteBuffer pucData, IntByReference puiDataLength);

    /**
     * SDF_InternalSign_ECC signs with the internal key at uiISKIndex, while SDF_ExternalVerify_ECC
     * verifies against a public key built in Java, so verification needs no access right.
     */
    private native int SDF_InternalSign_ECC(Pointer hSession, 
            int uiISKIndex,byte[] pucData, int uiDataLength, ECCSignature.ByReference pucSignature);
    
    private native int SDF_ExternalVerify_ECC(Pointer hSession, 
            int uiAlgID, ECCrefPublicKey pucPublicKey,
            byte[] pucData, int uiDataLength, ECCSignature pucSignature);
    
    /**
     * Must run before any native method is called, since the SDF_ methods have no bodies until JNA
     * registers them from the library at this path.
     */
    public void regist(String path) {
        Native.register(path);
    }

    /**
     * Repeated calls keep the first handle. If opening fails, hDev stays null and the hex status
     * appears in the exception.
     */
    @Override
    public void init() throws CryptoException {
        if (hDev == null) {
            PointerByReference phDeviceRef = new PointerByReference();
            int result = SDF_OpenDevice(phDeviceRef);
            if (result != SDR_OK) {
                throw new CryptoException("exception in hsm init,ret=0x"
                        + Integer.toHexString(result));
            }
            hDev = phDeviceRef.getValue();
        }
    }

    /**
     * hDev is cleared only after a successful close, so if closing fails the handle is kept and
     * release can be called again.
     */
    @Override
    public void release() throws CryptoException {
        if (hDev != null) {
            int ret = SDF_CloseDevice(hDev);
            if (ret != SDR_OK) {
                throw new CryptoException("exception in hsm realse,ret=0x"
                        + Integer.toHexString(ret));
            }
            hDev = null;
        }
    }

    @Override
    public void setSupportedSymAlg_GM(String[] supportedSymAlg_GM) {
        this.supportedSymAlg_GM = supportedSymAlg_GM;
    }

    @Override
    public String[] getSupportedSymAlg_GM() {
        return supportedSymAlg_GM;
    }

    /**
     * Returns a raw RSA signature block for SHA1/SHA256withRSA, or an encoded ECC signature for
     * SM3withSM2. keyIndexStr is parsed before the try block, so a non-numeric index throws
     * NumberFormatException without being wrapped. The session is opened and the private-key
     * access right taken before the algorithm branch is chosen.
     */
    @Override
    public byte[] sign(String keyIndexStr, int keyBits, char[] password,
            byte[] inData, String preSignAlg, String userId) throws CryptoException {
        Pointer hsession=null;
        int keyIndex = Integer.parseInt(keyIndexStr);
        // The password chars become bytes in the platform default charset, so non-ASCII passwords
        // only match the device if the JVM encoding agrees with the one used when the password was
        // set.
        byte[] realPass = (new String(password)).getBytes();
        
        try {
            PointerByReference phSectionRef = new PointerByReference();
            int ret = SDF_OpenSession(hDev, phSectionRef);
            if (ret != SDR_OK) {
                throw new CryptoException(
                        "exception in hsm open session,ret=0x"
                                + Integer.toHexString(ret));
            }
            hsession = phSectionRef.getValue();

            // The device performs internal private-key operations only after this right is granted
            // for keyIndex, so this step must come before either signing branch.
            ret = SDF_GetPrivateKeyAccessRight(hsession, keyIndex, realPass, realPass.length);
            if (ret != SDR_OK) {
                throw new CryptoException(
                        "exception in hsm SDF_GetPrivateKeyAccessRight,ret=0x"
                                + Integer.toHexString(ret));
            }

            // Accepts either the JCA-style name or the PKCS OID string, ignoring case. A null
            // preSignAlg skips both branches and ends in the final "NOT support" exception.
            if (preSignAlg != null
                    && (preSignAlg.equalsIgnoreCase("SHA1withRSA")
                            || preSignAlg.equalsIgnoreCase(PKCSObjectIdentifiers.sha1WithRSAEncryption
                                    .getId())
                            || preSignAlg.equalsIgnoreCase("SHA256withRSA")
                            || preSignAlg.equalsIgnoreCase(PKCSObjectIdentifiers.sha256WithRSAEncryption
                                    .getId()))) {
                // The default is SHA1withRSA, and only the SHA256 name or OID switches it, so the
                // inner else branch below is not reached from this guard.
                String sigAlg = "SHA1withRSA";
                if (preSignAlg.equalsIgnoreCase("SHA256withRSA")
                        || preSignAlg.equalsIgnoreCase(PKCSObjectIdentifiers.sha256WithRSAEncryption
                                .getId())) {
                    sigAlg = "SHA256withRSA";
                }
                // Builds the PKCS#1 DigestInfo SEQUENCE of AlgorithmIdentifier and OCTET STRING
                // around the hash, 20 bytes for SHA1 and 32 for SHA256. The device then applies
                // the raw private-key operation to the padded DigestInfo.
                byte[] tbsHash = null;
                if (sigAlg.equalsIgnoreCase("SHA1withRSA")) {
                    tbsHash = SoftCryptoAndStore.hash("SHA1", inData);
                    ASN1EncodableVector digestVector = new ASN1EncodableVector();
                    digestVector.add(new AlgorithmIdentifier(X509ObjectIdentifiers.id_SHA1, null));
                    digestVector.add(new DEROctetString(tbsHash));
                    tbsHash = new DERSequence(digestVector).getEncoded();
                } else if (sigAlg.equalsIgnoreCase("SHA256withRSA")) {
                    tbsHash = SoftCryptoAndStore.hash("SHA256", inData);
                    ASN1EncodableVector digestVector = new ASN1EncodableVector();
                    digestVector.add(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, null));
                    digestVector.add(new DEROctetString(tbsHash));
                    tbsHash = new DERSequence(digestVector).getEncoded();
                } else {
                    throw new CryptoException(preSignAlg + " NOT support.");
                }

                // keyBits is passed straight to the padding, so the caller's value decides the
                // block length handed to the device and must match the size of the key at
                // keyIndex.
                tbsHash = SoftCryptoAndStore.pkcs1Padding(tbsHash, keyBits, "SIGN");
                IntByReference outSignLength = new IntByReference();
                // 512 bytes holds the output of a modulus of up to 4096 bits, since 4096 / 8 =
                // 512.
                ByteBuffer signValue = ByteBuffer.allocate(512);
                ret = SDF_InternalPrivateKeyOperation_RSA(hsession, keyIndex,
                        tbsHash, tbsHash.length, signValue, outSignLength);
                // The right is returned before the status is checked, so it is released whether or
                // not the private-key operation succeeded.
                SDF_ReleasePrivateKeyAccessRight(hsession, keyIndex);
                if (ret != SDR_OK) {
                    throw new CryptoException(
                            "exception in hsm SDF_InternalPrivateKeyOperation_RSA,ret=0x"
                                    + Integer.toHexString(ret));
                }

                // A fresh ByteBuffer has position 0, so get copies the first outSignLength bytes
                // the device wrote.
                byte[] sign = new byte[outSignLength.getValue()];
                signValue.get(sign);
                return sign;
            }
            // With a userId, the SM3 digest binds the user id and the signing public key;
            // exportPublicKey fetches that key using 0x100 as its length, opening a second session
            // only on the first call before it is cached. Without a userId, a plain SM3 hash of
            // inData is signed.
            if (preSignAlg != null
                    && preSignAlg.equalsIgnoreCase("SM3withSM2")) {
                byte[] digest = null;
                if (userId != null && userId.length() > 0) {
                    digest = SoftCryptoAndStore.SM3WithId(
                            inData,userId.getBytes(), 
                            exportPublicKey("SM2", "SIGN", keyIndexStr, 0x100, password));
                } else {
                    digest = SoftCryptoAndStore.hash("SM3", inData);
                }
                ECCSignature.ByReference signature = new ECCSignature.ByReference();
                // Parses keyIndexStr again, which yields the same value as keyIndex.
                ret = SDF_InternalSign_ECC(hsession,   Integer.parseInt(keyIndexStr), 
                        digest, digest.length, signature);
                
                SDF_ReleasePrivateKeyAccessRight(hsession, keyIndex);
                if (ret != SDR_OK) {
                    throw new CryptoException(
                            "exception in hsm SDF_InternalSign_ECC,ret=0x"
                                    + Integer.toHexString(ret));
                }
                
                return signature.genEncoded();
            } else {
                // Reached for a null or unrecognised preSignAlg, after the session and access
                // right have already been obtained.
                throw new CryptoException(preSignAlg + " NOT support.");
            }

        } catch (Exception e) {
            // Every exception from the try block is wrapped in a new CryptoException, including
            // CryptoExceptions thrown above, so callers see the device error as the cause.
            throw new CryptoException(e);
        }finally{
            // Runs on every path once a session was opened, including the successful returns
            // inside the branches.
            if (hsession != null) {
                SDF_CloseSession(hsession);
            }
        }
    }

    /**
     * Returns a boolean rather than throwing when a signature does not match. Unsupported
     * algorithms, malformed signatures and device failures still end up as wrapped exceptions. No
     * private-key access right is taken, because both branches use only the public key.
     */
    @Override
    public boolean verify(byte[] inData, byte[] signValue, PublicKey pubkey,
            String sigAlg, String userId) throws CryptoException {
        Pointer hsession=null;
        try {
        PointerByReference phSectionRef = new PointerByReference();
        int ret = SDF_OpenSession(hDev, phSectionRef);
            if (ret != SDR_OK) {
                throw new CryptoException(
                        "exception in hsm open session,ret=0x"
                                + Integer.toHexString(ret));
            }
        hsession = phSectionRef.getValue();

        // Accepts MD5, SHA1 and SHA256 with RSA by name or OID, plus the OID "1.3.14.3.2.3", which
        // the code below maps to MD5withRSA; that last comparison is case-sensitive.
        if (sigAlg != null
                && (sigAlg.equalsIgnoreCase("SHA1withRSA")
                        || sigAlg.equalsIgnoreCase(PKCSObjectIdentifiers.sha1WithRSAEncryption
                                .getId())
                        || sigAlg.equalsIgnoreCase("SHA256withRSA")
                        || sigAlg.equalsIgnoreCase(PKCSObjectIdentifiers.sha256WithRSAEncryption
                                .getId())
                        || sigAlg.equalsIgnoreCase("MD5withRSA")
                        || sigAlg.equalsIgnoreCase(PKCSObjectIdentifiers.md5WithRSAEncryption
                                .getId()) || sigAlg
                        .equals("1.3.14.3.2.3"))) {
            // Maps each accepted spelling to one of three canonical names; the fallback stays
            // SHA1withRSA, but every accepted spelling matches one of the three tests.
            String sigAlgImpl = "SHA1withRSA";
            if (sigAlg.equalsIgnoreCase("SHA256withRSA")
                    || sigAlg
                            .equalsIgnoreCase(PKCSObjectIdentifiers.sha256WithRSAEncryption
                                    .getId())) {
                sigAlgImpl = "SHA256withRSA";
            } else if (sigAlg.equalsIgnoreCase("SHA1withRSA")
                    || sigAlg.equalsIgnoreCase(PKCSObjectIdentifiers.sha1WithRSAEncryption
                            .getId())) {
                sigAlgImpl = "SHA1withRSA";
            } else if (sigAlg.equalsIgnoreCase("MD5withRSA")
                    || sigAlg.equalsIgnoreCase(PKCSObjectIdentifiers.md5WithRSAEncryption
                            .getId())
                    || sigAlg.equals("1.3.14.3.2.3")) {
                sigAlgImpl = "MD5withRSA";
            }

            // Rebuilds the DigestInfo the signer should have padded, using the same encoding as
            // sign, so the comparison below works byte for byte.
            byte[] tbsHash = null;
            if (sigAlgImpl.equalsIgnoreCase("SHA1withRSA")) {
                tbsHash = SoftCryptoAndStore.hash("SHA1", inData);
                ASN1EncodableVector digestVector = new ASN1EncodableVector();
                digestVector.add(new AlgorithmIdentifier(
                        X509ObjectIdentifiers.id_SHA1, null));
                digestVector.add(new DEROctetString(tbsHash));
                tbsHash = new DERSequence(digestVector).getEncoded();
            } else if (sigAlgImpl.equalsIgnoreCase("SHA256withRSA")) {
                tbsHash = SoftCryptoAndStore.hash("SHA256", inData);
                ASN1EncodableVector digestVector = new ASN1EncodableVector();
                digestVector.add(new AlgorithmIdentifier(
                        NISTObjectIdentifiers.id_sha256, null));
                digestVector.add(new DEROctetString(tbsHash));
                tbsHash = new DERSequence(digestVector).getEncoded();
            } else if (sigAlgImpl.equalsIgnoreCase("MD5withRSA")) {
                tbsHash = SoftCryptoAndStore.hash("MD5", inData);
                ASN1EncodableVector digestVector = new ASN1EncodableVector();
                digestVector.add(new AlgorithmIdentifier(
                        PKCSObjectIdentifiers.md5, null));
                digestVector.add(new DEROctetString(tbsHash));
                tbsHash = new DERSequence(digestVector).getEncoded();
            } else {
                throw new CryptoException(sigAlg + " NOT support.");
            }
            // With a null purpose the signature value is sent raw through the RSA public-key
            // operation, recovering the padded block. Unpadding then leaves the signer's
            // DigestInfo. pubkey must be an RSAPublicKey, otherwise the cast fails and is wrapped
            // by the catch.
            byte[] digest = RSA_ExternalPubkeyOp(hsession, signValue, pubkey,
                    null);
            byte[] decryptHash = SoftCryptoAndStore.pkcs1UnPadding(digest);
            // Any difference, including a different length, gives false rather than an exception.
            ret = Arrays.equals(tbsHash, decryptHash) == true ? 0 : -1;
            return ret == 0;
        }
        // Accepts SM3withSM2 by name, ignoring case, or its OID string exactly.
        if (sigAlg != null && (sigAlg.equalsIgnoreCase("SM3withSM2")
                || sigAlg.equals("1.2.156.10197.1.501"))) {
            byte[] digest = null;
            // Computes the digest exactly as sign does, so a signature made there verifies here
            // only when the same userId and public key are supplied.
            if (userId != null && userId.length() > 0) {
                digest = SoftCryptoAndStore.SM3WithId(
                        inData, userId.getBytes(), 
                        pubkey);
            } else {
                digest = SoftCryptoAndStore.hash("SM3", inData);
            }
            // pubkey must be a JCESM2PublicKey here; any other type fails the cast and is reported
            // as a wrapped exception.
            JCESM2PublicKey jcekey = (JCESM2PublicKey)pubkey;
            ECCrefPublicKey refkey = new ECCrefPublicKey();
            refkey.bits = jcekey.getBits();
            
            // Copies each coordinate from its last byte backwards, right-aligning the big-endian
            // value in the struct array and leaving the leading positions zero; a coordinate
            // longer than the struct array would overflow its index.
            byte[] x = jcekey.getX();
            byte[] y = jcekey.getY();
            for (int i = 0; i < x.length; i++) {
                refkey.x[refkey.x.length-1-i] = x[x.length-1-i];
            }
            for (int i = 0; i < y.length; i++) {
                refkey.y[refkey.y.length-1-i] = y[y.length-1-i];
            }
            // signValue must be a DER SEQUENCE whose first two elements are INTEGERs r and s;
            // anything else fails a cast or parse and is wrapped.
            ASN1Sequence s = (ASN1Sequence) new ASN1InputStream(
                    signValue).readObject();
            // toByteArray may add a leading 0x00 sign byte or return fewer than 32 bytes. Copying
            // at most the last 32 bytes, right-aligned, handles both: a 33-byte r whose top bit is
            // set loses only the sign byte, and a 31-byte r keeps one leading zero.
            byte[] r = ((DERInteger) s.getObjectAt(0)).getPositiveValue()
                    .toByteArray();
            byte[] rsBuf = ((DERInteger) s.getObjectAt(1)).getPositiveValue()
                    .toByteArray();
            
            ECCSignature signature = new ECCSignature();
            for (int i = 0; i < Math.min(r.length, 32); i++) {
                signature.r[signature.r.length-1-i] = r[r.length-1-i];
            }
            for (int i = 0; i < Math.min(rsBuf.length, 32); i++) {
                signature.s[signature.s.length-1-i] = rsBuf[rsBuf.length-1-i];
            }
            // The device answers with a status: SDR_OK means the signature is valid, and any other
            // status is reported as false instead of an exception.
            ret = SDF_ExternalVerify_ECC(hsession,   SGD_SM2_1, refkey, 
                    digest, digest.length, signature);
            return SDR_OK == ret;
        }
            // Reached for a null or unrecognised sigAlg; the catch below wraps this exception as
            // well.
            throw new CryptoException(sigAlg + " NOT support.");
        }catch(Exception e){
            throw new CryptoException(e);
        }finally{
            if(hsession != null){
                SDF_CloseSession(hsession);
            }
        }
    }

    /**
     * Returns a fresh key-encryption key that only the device key at keyIndex can open. For SM2,
     * the device creates an alg-byte session key under the internal ECC key and the result is an
     * SM2Cipher encoding. Otherwise, alg random bytes are PKCS#1-padded to keyBits and encrypted
     * with the internal RSA public key. There is no catch block, so CryptoExceptions reach the
     * caller unwrapped.
     */
    @Override
    public byte[] genKEK(int alg, String keyIndexStr, int keyBits, char[] password,
            String encKeyPairKenAlg) throws CryptoException {
        ECCCipher.ByReference key;
        PointerByReference phHandle = null;
        int keyIndex = Integer.parseInt(keyIndexStr);
        PointerByReference phSessionRef = new PointerByReference();
        
        int ret = SDF_OpenSession(hDev, phSessionRef);
        if (ret != SDR_OK) {
            throw new CryptoException("exception in hsm SDF_OpenSession,ret=0x"
                    + Integer.toHexString(ret));
        }
        Pointer hSession = phSessionRef.getValue();
        try {
            if ("SM2".equalsIgnoreCase(encKeyPairKenAlg)) {

                key = new ECCCipher.ByReference();
                phHandle = new PointerByReference();
                // alg is a length in bytes and the device expects bits, so for example alg 16
                // requests a 128-bit key.
                ret = SDF_GenerateKeyWithIPK_ECC(hSession, keyIndex, alg * 8,
                        key, phHandle);
                if (ret != SDR_OK) {
                    throw new CryptoException(
                            "exception in hsm wrap kek,  sm2 internal enc,ret=0x"
                                    + Integer.toHexString(ret));
                }
                // Only the encrypted form is returned, so the temporary handle is destroyed at
                // once; wrapPrvKey and unWrapPrvKey later re-import the key from this encoding.
                SDF_DestroyKey(hSession, phHandle.getValue());

                // Copies the device struct into an SM2Cipher: the last 32 bytes of x and y from
                // offset 32, the 32-byte M, and clength bytes of C. wrapPrvKey and unWrapPrvKey
                // perform the reverse copy when they import the key.
                SM2Cipher SM2CipherInstance = new SM2Cipher();
                System.arraycopy(key.x, 32, SM2CipherInstance.x, 0, 32);
                System.arraycopy(key.y, 32, SM2CipherInstance.y, 0, 32);
                System.arraycopy(key.M, 0, SM2CipherInstance.M, 0, 32);
                SM2CipherInstance.cLen = key.clength;
                SM2CipherInstance.C = new byte[SM2CipherInstance.cLen];
                System.arraycopy(key.C, 0, SM2CipherInstance.C, 0,
                        SM2CipherInstance.cLen);
                return SM2CipherInstance.getEncode();
            }
            // ByteBuffer.allocate(alg) backs the buffer with exactly alg bytes, so array() returns
            // just the random key.
            ByteBuffer RandomValue = ByteBuffer.allocate(alg);
            ret = SDF_GenerateRandom(hSession, alg, RandomValue);
            if (ret != SDR_OK) {
                throw new CryptoException(
                        "exception in hsm SDF_GenerateRandom,ret=0x"
                                + Integer.toHexString(ret));
            }
            byte[] toBeWrapedData = RandomValue.array();
            // Pads for encryption to the block length given by keyBits, which must fit the
            // internal RSA key at keyIndex for the public-key operation to accept it.
            toBeWrapedData = SoftCryptoAndStore.pkcs1Padding(toBeWrapedData, keyBits, "ENC");
            ByteBuffer result = ByteBuffer.allocate(512);
            IntByReference resultLength = new IntByReference(0);
            ret = SDF_InternalPublicKeyOperation_RSA(hSession, keyIndex, toBeWrapedData,toBeWrapedData.length,
                    result, resultLength);
            if (ret != SDR_OK) {
                throw new CryptoException(
                        "exception in hsm SDF_InternalPublicKeyOperation_RSA,ret=0x"
                                + Integer.toHexString(ret));
            }
            // Copies only the reported ciphertext length out of the 512-byte buffer.
            byte[] derResult = new byte[resultLength.getValue()];
            result.get(derResult);
            return derResult;
        }finally{
            if (hSession != null) {
                SDF_CloseSession(hSession);
            }
        }
    }

    /**
     * Generates a new SM2 or RSA key pair inside the device with keyIndexAlg as its key size. It
     * packages both halves through CipherUtil and then encrypts the private half in place under
     * the KEK in inData, which the key at keyIndex opens. The result holds the public key at index
     * 0 and the wrapped private key at index 1.
     */
    @Override
    public byte[][] genEncKeyPair(byte[] inData, String keyIndexStr, int keyIndexLen,
            char[] password, String wrapedKeyAlg, String wrapedSymEncAlg,
            String wrapedKeyPairAlg, int keyIndexAlg) throws CryptoException {

        RSArefPublicKeyLite.ByReference priPubKey = null;
        RSArefPrivateKeyLite.ByReference priPriKey = null;
        ECCrefPublicKey.ByReference ecdsapriPubKey = null;
        ECCrefPrivateKey.ByReference ecdsapriPriKey = null;
        // Starts as two empty arrays; both entries are replaced before a successful return.
        byte[][] pubAndPriKeys = new byte[2][0];
        
        int keyIndex = Integer.parseInt(keyIndexStr);
        PointerByReference phSessionRef = new PointerByReference();
        int ret = SDF_OpenSession(hDev, phSessionRef);
        if (ret != SDR_OK) {
            throw new CryptoException("exception in hsm SDF_OpenSession,ret=0x"
                    + Integer.toHexString(ret));
        }
        Pointer hSession = phSessionRef.getValue();
        try {
            // A null wrapedKeyPairAlg throws NullPointerException here, which the catch wraps like
            // any other failure.
            if (wrapedKeyPairAlg.equalsIgnoreCase("SM2")) {
                ecdsapriPubKey = new ECCrefPublicKey.ByReference();
                ecdsapriPriKey = new ECCrefPrivateKey.ByReference();
                // keyIndexAlg is passed as the bit size of the new key, not as a key index.
                ret = SDF_GenerateKeyPair_ECC(hSession, SGD_SM2, keyIndexAlg,
                        ecdsapriPubKey, ecdsapriPriKey);
                if (ret != SDR_OK) {
                    throw new CryptoException(
                            "exception in hsm SDF_GenerateKeyPair_ECC,ret=0x"
                                    + Integer.toHexString(ret));
                }
                pubAndPriKeys[0] = ecdsapriPubKey.genEncoded();
                pubAndPriKeys[1] = ecdsapriPriKey.genEncoded();
            } else if (wrapedKeyPairAlg.equalsIgnoreCase("RSA")) {
                priPubKey = new RSArefPublicKeyLite.ByReference();
                priPriKey = new RSArefPrivateKeyLite.ByReference();
                ret = SDF_GenerateKeyPair_RSA(hSession, keyIndexAlg, priPubKey,priPriKey);
                if (ret != SDR_OK) {
                    throw new CryptoException(
                            "exception in hsm SDF_GenerateKeyPair_RSA,ret=0x"
                                    + Integer.toHexString(ret));
                }
                pubAndPriKeys[0] = priPubKey.genEncoded();
                pubAndPriKeys[1] = priPriKey.genEncoded();
            } else {
                throw new CryptoException(
                        "exception in hsm generate keypair, Algorthm not support ("
                                + wrapedKeyPairAlg + ").");
            }
            // wrapPrvKey returns nothing and overwrites pubAndPriKeys[1] in place, so after this
            // call the returned array holds the encrypted private key rather than the plain one.
            pubAndPriKeys = CipherUtil.packageKeyPair(pubAndPriKeys, wrapedKeyPairAlg);
            wrapPrvKey(hSession, inData, keyIndex, keyIndexLen, wrapedKeyAlg,
                    wrapedSymEncAlg, (new String(password)).getBytes(),
                    pubAndPriKeys[1]);
        } catch (Exception e) {
            // Every failure, including CryptoExceptions from the steps above, is wrapped once more
            // before leaving the method.
            throw new CryptoException(e);
        } finally {
            if (hSession != null) {
                SDF_CloseSession(hSession);
            }
        }
        return pubAndPriKeys;
    }

    
    /**
     * Encrypts priKey in place, using a KEK that only the device key at keyIndex can open. The SM2
     * branch imports the SM2-encrypted KEK from inData and encrypts with SM1 or SM4 on the device.
     * Any other wrapedRSAAlg value decrypts inData with the internal RSA private key and uses the
     * unpadded result as an RC4 key.
     */
    private void wrapPrvKey(Pointer hsession, byte[] inData, 
            int keyIndex, //硬加密模块中的某个私钥的索引号
            int keyIndexLen,
            String wrapedRSAAlg, //加密索引密钥的算法，RSA|SM2
            String wrapedSymEncAlg, //加密私钥的算法，SM1|SM4
            byte[] password, //私钥访问密码，GenKeyPair方法调用传递过来
            byte[] priKey//私钥的原始数据，需要加密的私钥几何
            ) throws CryptoException {
        ByteBuffer enc;
        IntByReference encLen;
        PointerByReference phKeyHandle = null;
        ECCCipher SM2CipherStruct;
        byte[] crypPriva;
        Pointer pHandle = null;//临时密钥的handle
        // The access right is taken before the try block, so if it fails there is nothing to
        // release and the finally block is skipped.
        int result = SDF_GetPrivateKeyAccessRight(hsession, keyIndex, password, password.length);
        if (result != SDR_OK) {
            throw new CryptoException(
                    "exception in hsm SDF_GetPrivateKeyAccessRight,ret=0x"
                            + Integer.toHexString(result));
        }
        
        try {
            if ("SM2".equalsIgnoreCase(wrapedRSAAlg)) {//加密索引密钥的算法，RSA|SM2
                // Resolves the symmetric algorithm before any device work, so an unsupported name
                // fails before a key is imported.
                int gsoAlgorithmID = getSymAlgId(wrapedSymEncAlg);
                SM2CipherStruct = new ECCCipher();
                SM2Cipher sm2 = SM2Cipher.parse(inData);
                // Places each 32-byte coordinate at offset 32 of the struct arrays, the same
                // position genKEK reads them from when it encodes.
                System.arraycopy(sm2.x, 0, SM2CipherStruct.x, 32, 32);
                System.arraycopy(sm2.y, 0, SM2CipherStruct.y, 32, 32);
                System.arraycopy(sm2.M, 0, SM2CipherStruct.M, 0, 32);
                SM2CipherStruct.clength = sm2.cLen;
                System.arraycopy(sm2.C, 0, SM2CipherStruct.C, 0, sm2.cLen);
                
                phKeyHandle = new PointerByReference();
                // The imported KEK exists only as a handle in pHandle, which the finally block
                // destroys.
                result = SDF_ImportKeyWithISK_ECC(hsession, keyIndex, SM2CipherStruct,
                        phKeyHandle);
                if (result != SDR_OK) {
                    throw new CryptoException(
                            "exception in hsm SDF_ImportKeyWithISK_ECC,ret=0x"
                                    + Integer.toHexString(result));
                }
                pHandle = phKeyHandle.getValue();
                // The output buffer has exactly priKey.length bytes, so the device ciphertext must
                // be no longer than the plaintext, and the copy below overwrites the first encLen
                // bytes of priKey.
                enc = ByteBuffer.allocate(priKey.length);
                encLen = new IntByReference(0);
                result = SDF_Encrypt(hsession, pHandle, gsoAlgorithmID, this.IV, priKey,
                        priKey.length, enc, encLen);
                if (result != SDR_OK) {
                    throw new CryptoException(
                            "exception in hsm SDF_Encrypt [" + wrapedSymEncAlg + "],ret=0x"
                                    + Integer.toHexString(result));
                }
                byte[] encdata = new byte[encLen.getValue()];
                enc.get(encdata);
                System.arraycopy(encdata, 0, priKey, 0, encdata.length);
                return;
            }
            enc = ByteBuffer.allocate(512);
            encLen = new IntByReference(0);
            //非对称加密
            result = SDF_InternalPrivateKeyOperation_RSA(hsession, keyIndex,
                    inData, inData.length, enc, encLen);
            if (result != SDR_OK) {
                throw new CryptoException(
                        "exception in hsm SDF_InternalPrivateKeyOperation_RSA,ret=0x"
                                + Integer.toHexString(result));
            }
            crypPriva = new byte[encLen.getValue()];
            enc.get(crypPriva);
            // The unpadded plaintext is the random KEK genKEK created in its RSA branch.
            // rc4.encrypt's result is not assigned, so the code relies on it changing priKey in
            // place.
            crypPriva = SoftCryptoAndStore.pkcs1UnPadding(crypPriva);
            RC4 rc4 = new RC4(crypPriva);
            //对称加密
            rc4.encrypt(priKey);
        } finally {
            // Both cleanup statuses are stored in result and not acted on, so a cleanup failure
            // never replaces an exception already thrown by the try block.
            result = SDF_ReleasePrivateKeyAccessRight(hsession, keyIndex);
            if (pHandle != null) {
                result = SDF_DestroyKey(hsession, pHandle);
            }
        }

    }

    /**
     * Matches names ignoring case and returns the SGD_SM4_ECB or SGD_SM1_ECB value; any other
     * name, including null, throws.
     */
    private static int getSymAlgId(String symAlg) throws CryptoException {
        int gsoAlgorithmID;
        if ("SM4".equalsIgnoreCase(symAlg)) {//SM2密钥对加密私钥时使用算法，SM1|SM4
            gsoAlgorithmID = 0x401;
        } else if ("SM1".equalsIgnoreCase(symAlg)) {
            gsoAlgorithmID = 0x101;
        } else {
            throw new CryptoException("kek alg [" + symAlg + "] NOT support");
        }
        return gsoAlgorithmID;
    }

    /**
     * Opens the device-protected private key with the KEK and re-encrypts it as an envelope for
     * the user's external public key, using one session for both steps. keyIndexStr is parsed and
     * the session opened without a catch, so errors are not wrapped here.
     */
    @Override
    public WrapedEncKeyByUser wrapPrivKeyByUserPubKey(byte[] keyData, byte[] wrappedKek, String wrapAlg, 
            String keyIndexStr, String kKeyAlg, char[] password, PublicKey pubkey, String symAlg)
            throws CryptoException {
        Pointer hsession=null;
        int keyIndex = Integer.parseInt(keyIndexStr);
        try {
            PointerByReference phSessionRef = new PointerByReference();
            int ret = SDF_OpenSession(hDev, phSessionRef);
            if (ret != SDR_OK) {
                throw new CryptoException("exception in hsm SDF_OpenSession,ret=0x"
                        + Integer.toHexString(ret));
            }
            hsession = phSessionRef.getValue();
            // The password is passed as the access password for keyIndex, converted with the
            // platform default charset as in sign.
            byte[] priKey = unWrapPrvKey(hsession, wrappedKek, wrapAlg, keyIndex, 
                    kKeyAlg, (new String(password)).getBytes(), keyData);
            return wrapPrivKeyByExteralPubKey(hsession, priKey, pubkey, symAlg);
        }finally{
            if (hsession != null) {
                SDF_CloseSession(hsession);
            }
        }
    }

    /**
     * Reverses wrapPrvKey. The SM2 branch imports the KEK and decrypts keyData into a new array
     * with SDF_Decrypt. Any other kKeyAlg recovers the RC4 key with the internal RSA private key
     * and decrypts keyData in place, so that branch returns the caller's own keyData array.
     */
    private byte[] unWrapPrvKey(Pointer hsession, byte[] wrapedKek, String wrapAlg, int keyIndex, 
            String kKeyAlg, byte[] randomPin, byte[] keyData) throws CryptoException {
        ECCCipher SM2CipherStruct;
        ByteBuffer enc;
        IntByReference encLen;
        PointerByReference phKeyHandle = null;
        Pointer pHandle = null;//临时密钥的handle
        int result = SDF_GetPrivateKeyAccessRight(hsession, keyIndex, randomPin, randomPin.length);
        if (result != SDR_OK) {
            throw new CryptoException(
                    "exception in hsm wrap privatekey,GetPrivateKeyAccessRight,ret=0x"
                            + Integer.toHexString(result));
        }
        try {
            if ("SM2".equalsIgnoreCase(kKeyAlg)) {
                // Resolves wrapAlg before parsing or importing, so an unsupported name fails with
                // no device key created.
                int gsoalgorithmID = getSymAlgId(wrapAlg);
                SM2CipherStruct = new ECCCipher();
                SM2Cipher sm2 = SM2Cipher.parse(wrapedKek);
                System.arraycopy(sm2.x, 0, SM2CipherStruct.x, 32, 32);
                System.arraycopy(sm2.y, 0, SM2CipherStruct.y, 32, 32);
                System.arraycopy(sm2.M, 0, SM2CipherStruct.M, 0, 32);
                SM2CipherStruct.clength = sm2.cLen;
                System.arraycopy(sm2.C, 0, SM2CipherStruct.C, 0, sm2.cLen);
                phKeyHandle = new PointerByReference();
                result = SDF_ImportKeyWithISK_ECC(hsession, keyIndex, SM2CipherStruct,
                        phKeyHandle);
                if (result != SDR_OK) {
                    throw new CryptoException(
                            "exception in hsm SDF_ImportKeyWithISK_ECC,ret=0x"
                                    + Integer.toHexString(result));
                }
                pHandle = phKeyHandle.getValue();
                // Sized to the ciphertext, which is enough because the decrypted data reported by
                // the device is not expected to be longer than keyData.
                enc = ByteBuffer.allocate(keyData.length);
                encLen = new IntByReference(0);
                result = SDF_Decrypt(hsession, pHandle, gsoalgorithmID, this.IV, keyData,
                        keyData.length, enc, encLen);
                if (result != SDR_OK) {
                    throw new CryptoException(
                            "exception in hsm SDF_Decrypt,ret=0x"
                                    + Integer.toHexString(result));
                }
                byte[] realPriva = new byte[encLen.getValue()];
                enc.get(realPriva);
                return realPriva;
            }
            enc = ByteBuffer.allocate(512);
            encLen = new IntByReference(0);
            result = SDF_InternalPrivateKeyOperation_RSA(hsession, keyIndex,
                    wrapedKek, wrapedKek.length, enc, encLen);
            if (result != SDR_OK) {
                throw new CryptoException(
                        "exception in hsm SDF_InternalPrivateKeyOperation_RSA,ret=0x"
                                + Integer.toHexString(result));
            }

            byte[] wrapkek_tmp_RSA = new byte[encLen.getValue()];
            enc.get(wrapkek_tmp_RSA);
            wrapkek_tmp_RSA = SoftCryptoAndStore.pkcs1UnPadding(wrapkek_tmp_RSA);
            // RC4 XORs the data with a keystream derived from the key, so the same encrypt call
            // that wrapped keyData also unwraps it.
            RC4 rc4 = new RC4(wrapkek_tmp_RSA);
            rc4.encrypt(keyData);
            return keyData;
        }finally{
            // Releases the right and destroys any imported key whether the unwrap succeeded or
            // threw; their statuses are not checked.
            result = SDF_ReleasePrivateKeyAccessRight(hsession, keyIndex);
            if (pHandle != null) {
                result = SDF_DestroyKey(hsession, pHandle);
            }
        }

    }

    /**
     * Builds an envelope around data for an external public key and returns the encrypted data
     * with the encrypted key. For EC or SM2 keys, the device creates a 16-byte session key under
     * the external SM2 key and encrypts data with SM1 or SM4. For RSA keys, a random 16-byte key
     * is drawn in Java, data is encrypted in software, and the key is RSA-encrypted on the device.
     */
    private WrapedEncKeyByUser wrapPrivKeyByExteralPubKey(Pointer hSessionHandle, byte[] data, 
            PublicKey pub, String wrapKeyAlg) throws CryptoException {
        byte[] randomKey = null;//数字信封密钥，对称密钥
        // The session key length is in bytes; it is doubled into bits where the device needs a key
        // size, so 16 becomes 128.
        int enclen = 16;
        ByteBuffer enc = null;//专门为对称密钥准备的
        IntByReference encLen = null;//对称密钥加密返回长度
        PointerByReference phKeyHandle = null;//临时的密钥句柄，SM2加密类需要
        ECCCipher.ByReference keyAfterEnc = null;//SM2加密类返回的对称密钥(常规密钥)
        Pointer pHandle = null;//临时密钥的handle
        int result;
        byte[] en_priva = null;
        byte[] wrapKekByUerPub = null;

        try {
            String keyAlg = pub.getAlgorithm();
            if (keyAlg.equals("1.2.840.10045.2.1") || keyAlg.equalsIgnoreCase("EC")
                    || keyAlg.equalsIgnoreCase("EC") || keyAlg.equalsIgnoreCase("SM2")) {
                
                // Checked first so that an unsupported symmetric algorithm fails before the device
                // generates a session key.
                int algorithmID = getSymAlgId(wrapKeyAlg);
                
                //数字信封方法，利用临时密钥加密待加密密钥
                byte[] pubKey = SoftCryptoAndStore.sm2PublicKeyToByte(pub);
                // The code reads x from offset 1 and y from offset 33, so it expects a leading
                // byte followed by 32-byte coordinates, the layout exportPublicKey builds. The
                // curve size is fixed at 256 bits.
                ECCrefPublicKey pubKeyStruct = new ECCrefPublicKey.ByReference();//SM2密钥对公钥部分使用类
                pubKeyStruct.bits = 256;
                System.arraycopy(pubKey, 1, pubKeyStruct.x, 32, 32);
                System.arraycopy(pubKey, 33, pubKeyStruct.y, 32, 32);
                
                keyAfterEnc = new ECCCipher.ByReference();
                phKeyHandle = new PointerByReference();
                // The device returns the session key encrypted under the external key in
                // keyAfterEnc and keeps a usable handle in phKeyHandle for the encryption below.
                result = SDF_GenerateKeyWithEPK_ECC(hSessionHandle, enclen * 8, SGD_SM2_3,
                        pubKeyStruct, keyAfterEnc, phKeyHandle);
                if (result != SDR_OK) {
                    throw new CryptoException(
                            "exception in hsm SDF_GenerateKeyWithEPK_ECC,ret=0x"
                                    + Integer.toHexString(result));
                }
                pHandle = phKeyHandle.getValue();
                
                encLen = new IntByReference(0);
                // Sized to data.length, so the device ciphertext must not be longer than the
                // input.
                enc = ByteBuffer.allocate(data.length);
                result = SDF_Encrypt(hSessionHandle, pHandle, algorithmID, this.IV, data, data.length, enc, encLen);
                if (result != SDR_OK) {
                    throw new CryptoException(
                            "exception in hsm SDF_Encrypt [" + wrapKeyAlg + "],ret=0x"
                                    + Integer.toHexString(result));
                }
                byte[] encdata = new byte[encLen.getValue()];
                enc.get(encdata);
                en_priva = encdata;
                
                // Encodes the device struct as an SM2Cipher, taking the last 32 bytes of each
                // coordinate as genKEK does, so the recipient receives the same encoding format.
                SM2Cipher sm2 = new SM2Cipher();
                System.arraycopy(keyAfterEnc.x, 32, sm2.x, 0, 32);
                System.arraycopy(keyAfterEnc.y, 32, sm2.y, 0, 32);
                System.arraycopy(keyAfterEnc.M, 0, sm2.M, 0, 32);
                sm2.cLen = keyAfterEnc.clength;
                sm2.C = new byte[sm2.cLen];
                System.arraycopy(keyAfterEnc.C, 0, sm2.C, 0, sm2.cLen);
                wrapKekByUerPub = sm2.getEncode();
                
            } else if (keyAlg.equals(PKCSObjectIdentifiers.rsaEncryption.getId()) || keyAlg.equalsIgnoreCase("RSA")) {
                
                // The RSA branch never creates a device key handle, so the finally block has
                // nothing to destroy on this path.
                SecureRandom secureRandom = new SecureRandom();
                randomKey = new byte[enclen];
                secureRandom.nextBytes(randomKey);

                en_priva = SoftCryptoAndStore.symEnc(wrapKeyAlg, randomKey, null, data);
                // Passing "ENC" adds PKCS#1 encryption padding before the raw public-key
                // operation, unlike verify, which passes null.
                wrapKekByUerPub = RSA_ExternalPubkeyOp(hSessionHandle, randomKey, pub, "ENC");
            } else {
                throw new CryptoException(keyAlg + " Not support");
            }

            // Pairs the encrypted data with the encrypted session key; the recipient needs both.
            WrapedEncKeyByUser wrapedEncKeyByUser = new WrapedEncKeyByUser();
            wrapedEncKeyByUser.setEncPrivKey(en_priva);
            wrapedEncKeyByUser.setEncUserKek(wrapKekByUerPub);
            return wrapedEncKeyByUser;
        } catch (Exception e) {
            // Wraps every failure, including unsupported key algorithms and CryptoExceptions from
            // the steps above.
            throw new CryptoException(e);
        }finally{
            // Destroys the session-key handle whether or not encryption succeeded.
            if (pHandle != null) {
                result = SDF_DestroyKey(hSessionHandle, pHandle);
            }
        }
    }

    /**
     * Applies an external RSA public key on the device. The key is copied into the device struct,
     * the input is optionally padded for purpose, and only the reported output bytes are returned.
     * pubkey must be an RSAPublicKey, otherwise a ClassCastException is thrown.
     */
    private byte[] RSA_ExternalPubkeyOp(Pointer hsession, byte[] inData, 
            PublicKey pubkey, String purpose) throws CryptoException {
        byte[] toBeEncData = inData;
        ByteBuffer enc = null;
        IntByReference encLen = null;
        int result;
        enc = ByteBuffer.allocate(512);
        encLen = new IntByReference(0);
        RSAPublicKey rsa = (RSAPublicKey)pubkey;
        RSArefPublicKeyLite pubKeyStruct = new RSArefPublicKeyLite();
        // Rounds the modulus length up to whole bytes and expresses it in bits: a 2047-bit modulus
        // gives (2047 + 7) / 8 = 256 bytes, so bits = 2048, and a 2048-bit modulus also gives
        // 2048.
        pubKeyStruct.bits = (rsa.getModulus().bitLength() + 7)/8 *8;
        // Right-aligns exponent and modulus bytes from the end. A leading 0x00 sign byte from
        // toByteArray either lands in a position that is zero anyway or is dropped by the bound
        // check once the struct array is full.
        byte[] e = rsa.getPublicExponent().toByteArray();
        for(int i = 1; i <= e.length; i++) {
            if (i <= pubKeyStruct.e.length)
                pubKeyStruct.e[pubKeyStruct.e.length-i] = e[e.length-i];
        }
        byte[] m = rsa.getModulus().toByteArray();
        for(int i = 1; i <= m.length; i++) {
            if (i <= pubKeyStruct.m.length)
            pubKeyStruct.m[pubKeyStruct.m.length-i] = m[m.length-i];
        }
        // without a purpose the input is processed raw, e.g. for signature verification
        if (purpose != null)
            toBeEncData = SoftCryptoAndStore.pkcs1Padding(toBeEncData, pubKeyStruct.bits, purpose);
        // The 512-byte output buffer allocated above covers moduli up to 4096 bits; encLen tells
        // how many of its bytes are the result.
        result = SDF_ExternalPublicKeyOperation_RSA(hsession, pubKeyStruct,
                toBeEncData, toBeEncData.length, enc, encLen);
        if (result != SDR_OK) {
            throw new CryptoException(
                    "exception in hsm SDF_ExternalPublicKeyOperation_RSA,ret=0x"
                            + Integer.toHexString(result));
        }

        byte[] wrapkek_tmp_RSA = new byte[encLen.getValue()];
        enc.get(wrapkek_tmp_RSA);
        
        return wrapkek_tmp_RSA;
    }
    
    @Override
    public byte[] reWrapPrivKeyByKek(String keyIndex, byte[] wrappedKek,
            byte[] kboxPassAfterEnc, byte[] kek, String kKeyAlg,
            int wrapAlg, String wrapedSymEncAlg, char[] password)
            throws CryptoException {
        return null;
    }

    /**
     * Returns the public half of the device key at keyIndex. Any keyUsage other than "SIGN",
     * ignoring case, selects the encryption key. The key is built as an RSA or EC JCA key through
     * the "INFOSEC" provider and cached. keyIndexStr is parsed before the cache lookup, so a bad
     * index fails even for cached requests.
     */
    @Override
    public PublicKey exportPublicKey(String keyAlg,
            String keyUsage, String keyIndexStr, int keyLen, char[] password)
            throws CryptoException {
        Pointer hsession=null;
        int keyIndex = Integer.parseInt(keyIndexStr);
        // keyLen is part of the cache key but not sent to the device, so requests differing only
        // in keyLen export the same key into separate cache entries.
        KeyID keyID = new KeyID(keyAlg, keyUsage, keyIndexStr, keyLen);
        if (pubkeyCache.containsKey(keyID)) {
            PublicKey publicKey = (PublicKey)pubkeyCache.get(keyID);
            return publicKey;
        }
        PublicKey publicKey = null;
        try{
            PointerByReference phSessionRef = new PointerByReference();
            int ret = SDF_OpenSession(hDev, phSessionRef);
            if (ret != SDR_OK) {
                throw new CryptoException("exception in hsm SDF_OpenSession,ret=0x"
                        + Integer.toHexString(ret));
            }
            hsession = phSessionRef.getValue();
            if ("RSA".equalsIgnoreCase(keyAlg)) {
                RSArefPublicKeyLite.ByReference pubinst = new RSArefPublicKeyLite.ByReference();
                if ("SIGN".equalsIgnoreCase(keyUsage)) {
                    ret = SDF_ExportSignPublicKey_RSA(hsession, keyIndex, pubinst);
                    if (ret != SDR_OK) {
                        throw new CryptoException(
                                "exception in hsm SDF_ExportSignPublicKey_RSA,ret=0x"
                                        + Integer.toHexString(ret));
                    }
                } else {
                    ret = SDF_ExportEncPublicKey_RSA(hsession, keyIndex, pubinst);
                    if (ret != SDR_OK) {
                        throw new CryptoException(
                                "exception in hsm SDF_ExportEncPublicKey_RSA,ret=0x"
                                        + Integer.toHexString(ret));
                    }
                }
                // BigInteger(1, ...) reads the struct arrays as unsigned big-endian numbers, so
                // the zero bytes that pad them at the front do not change the value.
                RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(1, pubinst.m),new BigInteger(1, pubinst.e));
    
                // The "INFOSEC" provider must be registered with the JCA; if it is not,
                // getInstance fails and the catch wraps the error.
                KeyFactory factory = KeyFactory.getInstance("RSA", "INFOSEC");
                publicKey = factory.generatePublic(spec);
            } else {
                // Only RSA and SM2 are supported; any other keyAlg ends here before a struct is
                // allocated.
                if (!"SM2".equalsIgnoreCase(keyAlg)) {
                    throw new CryptoException(keyAlg + " NOT support.");
                }
                ECCrefPublicKey.ByReference ecdsaPubKeyStruct = new ECCrefPublicKey.ByReference();
                if ("SIGN".equalsIgnoreCase(keyUsage)) {
                    ret = SDF_ExportSignPublicKey_ECC(hsession, keyIndex, ecdsaPubKeyStruct);
                    if (ret != SDR_OK) {
                        throw new CryptoException(
                                "exception in hsm SDF_ExportSignPublicKey_ECC,ret=0x"
                                        + Integer.toHexString(ret));
                    }
                }else{
                    ret = SDF_ExportEncPublicKey_ECC(hsession, keyIndex, ecdsaPubKeyStruct);
                    if (ret != SDR_OK) {
                        throw new CryptoException(
                                "exception in hsm SDF_ExportEncPublicKey_ECC,ret=0x"
                                        + Integer.toHexString(ret));
                    }
                }
                // Builds a 65-byte uncompressed point, 0x04 followed by the last 32 bytes of x and
                // of y, the layout wrapPrivKeyByExteralPubKey reads back with offsets 1 and 33.
                byte[] pubKey = new byte[1 + 32 + 32];
                pubKey[0] = 4;
                System.arraycopy(ecdsaPubKeyStruct.x, 32, pubKey, 1, 32);
                System.arraycopy(ecdsaPubKeyStruct.y, 32, pubKey, 1+32, 32);
                
                // Uses the same OID that wrapPrivKeyByExteralPubKey accepts as an EC key
                // algorithm, with a second OID as the parameter, so the EC key factory can decode
                // the SubjectPublicKeyInfo.
                AlgorithmIdentifier algInf = new AlgorithmIdentifier(new DERObjectIdentifier("1.2.840.10045.2.1"), new DERObjectIdentifier("1.2.156.10197.1.301"));
                byte[] spkis = new SubjectPublicKeyInfo(algInf, pubKey).getEncoded();
                X509EncodedKeySpec spec = new X509EncodedKeySpec(spkis);
                KeyFactory factory = KeyFactory.getInstance("EC", "INFOSEC");
                publicKey = factory.generatePublic(spec);
            }
        }catch(Exception e){
            throw new CryptoException(e);
        }finally{
            if (hsession != null) {
                SDF_CloseSession(hsession);
            }
        }
        // Reached only after a successful export, because every failure throws from the catch;
        // failed lookups are therefore never cached and are retried on the next call.
        pubkeyCache.put(keyID, publicKey);
        return publicKey;
    }
}
