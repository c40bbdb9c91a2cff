/*
 * Adapts one hardware security module to the IHSM interface, reaching it only through the static
 * methods of the wsthsm ECCCryptoHSM class: device start and stop, RSA and SM2 signing, KEK
 * generation, and wrapping, unwrapping and rewrapping of private keys. exportPublicKey turns the
 * device's raw public key bytes into JCA PublicKey objects built by the INFOSEC provider and keeps
 * them in a static map shared by all instances. sign calls exportPublicKey when an SM2 signer ID
 * is given, so it may use a cached key. init() opens the device session and release() ends it,
 * while verify runs in software.
 */
package cn.com.brivotia.netcert.framework.crypto.impl;

import cn.com.brivotia.asn1.DERObjectIdentifier;
import cn.com.brivotia.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.brivotia.asn1.x509.AlgorithmIdentifier;
import cn.com.brivotia.asn1.x509.SubjectPublicKeyInfo;
import cn.com.brivotia.netcert.framework.crypto.CipherUtil;
import cn.com.brivotia.netcert.framework.crypto.CryptoException;
import cn.com.brivotia.netcert.framework.crypto.IHSM;
import cn.com.brivotia.netcert.framework.crypto.WrapedEncKeyByUser;
import cn.com.brivotia.netcert.framework.crypto.impl.wsthsm.ECCCryptoHSM;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SHJ0901Impl implements IHSM {
    /**
     * Shared by all instances; the map is thread-safe but the check and put are not one step, so
     * concurrent first exports of one key may each query the device; entries are never evicted or
     * cleared, even by release().
     */
    private static Map<KeyID, PublicKey> pubkeyCache = new ConcurrentHashMap<KeyID, PublicKey>();

    /**
     * Only the getter and setter use this field; no method in the class reads it. It starts empty,
     * and the setter accepts any array, including null.
     */
    private String[] supportedSymAlg_GM = new String[]{};

    public PublicKey exportPublicKey(String keyAlg, String usage,
                                     String pubKeyReferenceNoStr, int keylen,
                                     char[] pin) throws CryptoException {
        // Builds the cache key from algorithm, usage, key reference and length. The PIN is not
        // part of it and this method never reads pin, so any PIN gets back the cached key.
        KeyID id = new KeyID(keyAlg, usage, pubKeyReferenceNoStr, keylen);
        PublicKey pub = null;
        if (pubkeyCache.containsKey(id)) {
            pub = pubkeyCache.get(id);
        } else {
            pub = null;
            byte[] pubkeyInBytes = new byte[0];
            byte[] pubkeyEcc = new byte[0];
            // keyAlg and usage match case-insensitively. Any usage other than SIGN, including
            // null, selects the encryption key.
            if ("RSA".equalsIgnoreCase(keyAlg)) {

                if ("SIGN".equalsIgnoreCase(usage)) {
                    pubkeyInBytes = ECCCryptoHSM
                            .exportRSAPubKey(pubKeyReferenceNoStr);
                } else {
                    pubkeyInBytes = ECCCryptoHSM
                            .exportRSAEncPubKey(pubKeyReferenceNoStr);
                }

                // the modulus follows a 4-byte header; the exponent is fixed at 65537
                int n_len = pubkeyInBytes.length - 4;
                // Example: a 260-byte export gives n_len 256, a 2048-bit modulus. An export
                // shorter than 4 bytes makes n_len negative, so this allocation throws
                // NegativeArraySizeException, which is not wrapped in CryptoException.
                byte[] n_bytes = new byte[n_len];
                System.arraycopy(pubkeyInBytes, 4, n_bytes, 0, n_len);
                byte[] e_bytes = new byte[]{(byte) 1, (byte) 0, (byte) 1};

                // Signum 1 reads both arrays as unsigned big-endian values, so a modulus whose top
                // bit is set stays positive.
                RSAPublicKeySpec rsaSpec = new RSAPublicKeySpec(new BigInteger(
                        1, n_bytes), new BigInteger(1, e_bytes));

                try {
                    // RSA and SM2 keys are both built by the INFOSEC provider. If that provider is
                    // not registered, getInstance fails and the error reaches the caller as a
                    // CryptoException.
                    KeyFactory keyfactory = KeyFactory.getInstance("RSA",
                            "INFOSEC");
                    pub = keyfactory.generatePublic(rsaSpec);

                } catch (Exception e) {
                    throw new CryptoException(e);
                }

            } else if ("SM2".equalsIgnoreCase(keyAlg)) {
                if ("SIGN".equalsIgnoreCase(usage)) {
                    pubkeyEcc = ECCCryptoHSM.exportPubKey(pubKeyReferenceNoStr);
                } else {
                    pubkeyEcc = ECCCryptoHSM
                            .exportEncPubKey(pubKeyReferenceNoStr);
                }
                // uncompressed point: 0x04 || x || y
                pubkeyInBytes = new byte[65];
                pubkeyInBytes[0] = 0x04;
                // Reads only the first 64 exported bytes, x from 0..31 and y from 32..63. Extra
                // bytes are ignored, and a shorter export throws ArrayIndexOutOfBoundsException.
                for (int i = 0; i < 32; i++) {
                    pubkeyInBytes[i + 1] = pubkeyEcc[i];
                }
                for (int i = 0; i < 32; i++) {
                    pubkeyInBytes[i + 33] = pubkeyEcc[i + 32];
                }

                // Places the point in a SubjectPublicKeyInfo whose algorithm is the EC public key
                // OID with the SM2 curve OID as parameter, so the provider's EC KeyFactory can
                // parse it as an X.509 encoding.
                AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(new DERObjectIdentifier("1.2.840.10045.2.1"), new DERObjectIdentifier("1.2.156.10197.1.301"));
                SubjectPublicKeyInfo subjectpublickeyinfo = new SubjectPublicKeyInfo(algorithmIdentifier, pubkeyInBytes);

                try {
                    byte[] encodebyte = subjectpublickeyinfo.getEncoded();
                    X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encodebyte);
                    pub = KeyFactory.getInstance("EC", "INFOSEC").generatePublic(keySpec);
                } catch (Exception e) {
                    throw new CryptoException(e);
                }

            } else {
                throw new CryptoException(keyAlg + " NOT support.");
            }

            // Reached only after a key was built. Unsupported algorithms and provider failures
            // throw before this line, so nothing is cached for them.
            pubkeyCache.put(id, pub);

        }

        return pub;
    }

    public void init() throws CryptoException {
        ECCCryptoHSM.init();
    }

    public void release() throws CryptoException {
        ECCCryptoHSM.release();
    }

    public byte[] sign(String sigPrivKeyHandle, int modulusBits, char[] pin,
                       byte[] source, String sigAlg, String fingerSM3)
            throws CryptoException {
        // Names and OIDs compare case-insensitively. Both SHA-1 forms become the PKCS#1 SHA-1 OID
        // string, and both SHA-256 forms the SHA-256 one. The unhashed source is passed to the
        // device together with modulusBits. A null sigAlg falls through to the last else and
        // raises "null NOT support.".
        if (sigAlg != null
                && (sigAlg.equalsIgnoreCase("SHA1withRSA") || sigAlg
                .equalsIgnoreCase(PKCSObjectIdentifiers.sha1WithRSAEncryption
                        .getId()) || sigAlg.equalsIgnoreCase("SHA256withRSA") || sigAlg
                .equalsIgnoreCase(PKCSObjectIdentifiers.sha256WithRSAEncryption
                        .getId()))) {
            if (sigAlg.equalsIgnoreCase("SHA1withRSA")
                    || sigAlg
                    .equalsIgnoreCase(PKCSObjectIdentifiers.sha1WithRSAEncryption
                            .getId())) {
                return ECCCryptoHSM
                        .sign(
                                PKCSObjectIdentifiers.sha1WithRSAEncryption
                                        .getId(), sigPrivKeyHandle, modulusBits,
                                pin, source);
            } else {
                return ECCCryptoHSM
                        .sign(
                                PKCSObjectIdentifiers.sha256WithRSAEncryption
                                        .getId(), sigPrivKeyHandle, modulusBits,
                                pin, source);
            }
        } else if (sigAlg != null && sigAlg.equalsIgnoreCase("SM3withSM2")) {
            byte[] signedHash = null;
            // With a non-empty signer ID, the digest mixes in the ID bytes (platform default
            // charset) and the public key exported for this handle, using SIGN usage and length
            // 256; that key is cached after the first call. A null or empty ID gives a plain SM3
            // hash.
            if (fingerSM3 != null && fingerSM3.length() > 0) {
                signedHash = SoftCryptoAndStore.SM3WithId(source, fingerSM3.getBytes(),
                        exportPublicKey("SM2", "SIGN", sigPrivKeyHandle, 256, pin));
            } else {
                signedHash = SoftCryptoAndStore.hash("SM3", source);
            }
            // The device receives the precomputed hash, not the source, under the algorithm name
            // SM2.
            return ECCCryptoHSM.sign("SM2", sigPrivKeyHandle, modulusBits, pin, signedHash);
        } else {
            throw new CryptoException(sigAlg + " NOT support.");
        }
    }

    public boolean verify(byte[] source, byte[] sigValue, PublicKey pubKey,
                          String sigAlg, String fingerSM3)
            throws CryptoException {
        // Each call creates a new SoftImpl, so verification never goes through the device class.
        SoftImpl soft = new SoftImpl();
        return soft.verify(source, sigValue, pubKey, sigAlg, fingerSM3);
    }

    public byte[] genKEK(int keyLen, String keyIdx, int keyIdxNum, char[] pwd,
                         String keyAlg) throws CryptoException {
        // The argument order differs from the interface: keyAlg moves to the front for the device
        // call.
        return ECCCryptoHSM.wrapKek(keyAlg, keyLen, keyIdx, keyIdxNum, pwd);
    }

    public byte[][] genEncKeyPair(byte[] encKek, String keyIdx, int keyIdxNum,
                                  char[] pwd, String keyAlg, String symAlg,
                                  String encAlg, int encLen)
            throws CryptoException {

        // encAlg is the algorithm of the generated pair; only the private half,
        // index 1, is wrapped under the KEK and the public half is returned as packaged.
        byte[][] twoArrays = genRawKeyPair(encAlg, encLen);
        twoArrays[1] = ECCCryptoHSM.wrapPrvKey(encKek, keyIdx, keyIdxNum,
                keyAlg, symAlg, pwd, twoArrays[1]);
        return twoArrays;
    }

    private byte[][] genRawKeyPair(String algID, int modulusBits)
            throws CryptoException {
        byte[][] twoArrays = null;
        // The device generates the raw pair, and CipherUtil reformats it for algID. Packaging
        // failures are wrapped in CryptoException, while device errors pass through as thrown.
        twoArrays = ECCCryptoHSM.genKeyPair(algID, modulusBits);
        try {
            return CipherUtil.packageKeyPair(twoArrays, algID);
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    public WrapedEncKeyByUser wrapPrivKeyByUserPubKey(byte[] encPriKey,
                                                      byte[] encKek, String symAlg, String keyIdx, String keyAlg, char[] pwd, PublicKey userPubKey, String userSymAlg) throws CryptoException {

        // The private key is unwrapped under the KEK into a local byte array. It is then wrapped
        // under the user's public key with userSymAlg.
        byte[] rawKey = ECCCryptoHSM.unWrapPrvKey(encKek, symAlg, keyIdx, keyAlg, pwd, encPriKey);
        return ECCCryptoHSM.wrapPrivKeyByExteralPubKey(rawKey, userPubKey, userSymAlg);
    }

    public byte[] reWrapPrivKeyByKek(String symAlg, byte[] encOldPriKey, byte[] oldEncKek,
                                     byte[] newEncKek, String keyIdx, int keyIdxNum, String keyAlg, char[] pwd) throws CryptoException {

        // Unwraps with the old KEK, then wraps with the new one. Both steps share keyIdx, keyAlg,
        // symAlg and pwd, so both KEKs are used under the same index and password; keyIdxNum is
        // passed only to the wrap.
        return ECCCryptoHSM.wrapPrvKey(newEncKek, keyIdx, keyIdxNum, keyAlg, symAlg, pwd,
                ECCCryptoHSM.unWrapPrvKey(oldEncKek, symAlg, keyIdx, keyAlg, pwd, encOldPriKey));
    }

    public void setSupportedSymAlg_GM(String[] supportedSymAlg_GM) {
        this.supportedSymAlg_GM = supportedSymAlg_GM;
    }

    public String[] getSupportedSymAlg_GM() {
        return supportedSymAlg_GM;
    }
}
